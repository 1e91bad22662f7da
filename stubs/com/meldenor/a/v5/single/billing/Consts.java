/*
 * Stand-in for the Google Play (Market Billing v2 "Dungeons" sample) billing package's Consts,
 * which can't be had here. Only the purchase states and response codes the app reads.
 */
package com.meldenor.a.v5.single.billing;

public class Consts {
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}
}
