/*
 * Stand-in for the legacy AdMob SDK's com.admob.android.ads.AdManager, which can't be had here.
 * Only keeps the publisher id it is given; nothing is sent anywhere.
 */
package com.admob.android.ads;

import android.content.Context;

public class AdManager {
	private static String publisherId;

	public static String getPublisherId(Context context) {
		return publisherId;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}
}
