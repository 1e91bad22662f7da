/*
 * Stand-in for the Google Play (Market Billing v2) BillingService, which can't be had here.
 * Billing is never available: it answers unpaid, a purchase request never goes out (and so never
 * completes) and restoring transactions finds nothing.
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;
import android.os.Bundle;

public class BillingService {
	public BillingService() {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return false;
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
