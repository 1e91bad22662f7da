/*
 * Stand-in for the Google Play (Market Billing v2) ResponseHandler, which can't be had here.
 * No billing response ever arrives, except the purchase of an item a test has marked owned, which it
 * hands to the registered observer on the observer's handler, as the real one does.
 */
package com.meldenor.a.v5.single.billing;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	static synchronized boolean purchaseResponse(String productId) {
		if (sPurchaseObserver == null) {
			return false;
		}
		final Security.MeldenorVerifiedPurchase purchase = new Security.MeldenorVerifiedPurchase();
		purchase.purchaseState = Consts.PurchaseState.PURCHASED;
		purchase.productId = productId;
		final PurchaseObserver observer = sPurchaseObserver;
		observer.mHandler.post(new Runnable() {
			public void run() {
				observer.onPurchaseStateChange(purchase);
			}
		});
		return true;
	}
}
