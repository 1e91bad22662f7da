/*
 * Stand-in for the Google Play (Market Billing v2) ResponseHandler, which can't be had here.
 * No billing response ever arrives, so there is nothing to hand to the registered observer.
 */
package com.meldenor.a.v5.single.billing;

public class ResponseHandler {
	public static void register(PurchaseObserver observer) {
	}

	public static void unregister(PurchaseObserver observer) {
	}
}
