/*
 * Stand-in for the Google Play (Market Billing v2) BillingService, which can't be had here.
 * Billing is never available: it answers unpaid, a purchase request never goes out (and so never
 * completes) and restoring transactions finds nothing. Only for an item a test has marked owned
 * (PurchaseDatabase.markOwned) does a purchase request hand back that item's purchase, as Google Play does.
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;
import android.os.Bundle;

public class BillingService {
	private Context context;

	public BillingService() {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (context == null || !new PurchaseDatabase(context).isOwned(productId)) {
			return false;
		}
		return ResponseHandler.purchaseResponse(productId);
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void stopSelf() {
	}

	public void unbind() {
	}

	public static class RequestPurchase {
		public String mProductId;

		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putString("productId", mProductId);
			return b;
		}
	}

	public static class RestoreTransactions {
	}
}
