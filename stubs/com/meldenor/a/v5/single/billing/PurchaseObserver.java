/*
 * Stand-in for the Google Play (Market Billing v2) PurchaseObserver, which can't be had here.
 * The base of the app's observer; the stand-in billing calls it back only with the purchase of an item
 * a test has marked owned.
 */
package com.meldenor.a.v5.single.billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	protected final Activity mActivity;
	final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Security.MeldenorVerifiedPurchase purchase);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
