/*
 * Stand-in for the Google Play (Market Billing v2) Security class, which can't be had here.
 * Holds only the verified-purchase record the app reads; no purchase is ever verified here.
 */
package com.meldenor.a.v5.single.billing;

import android.os.Bundle;

public class Security {
	public static class MeldenorVerifiedPurchase {
		public Consts.PurchaseState purchaseState;
		public String productId;

		public Bundle toBundle() {
			Bundle b = new Bundle();
			b.putString("productId", productId);
			return b;
		}
	}
}
