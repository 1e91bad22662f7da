/*
 * Stand-in for Flurry Analytics' com.flurry.android.FlurryAgent, which can't be had here.
 * It sends no analytics traffic: sessions, errors and events are only written to the Android log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	/**
	 * The apiKey is ignored here, unlike Flurry.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.d(TAG, "session started");
	}

	public static void onEndSession(Context context) {
		Log.d(TAG, "session ended");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.d(TAG, errorId + ": " + message);
	}

	public static void logEvent(String eventId) {
		Log.d(TAG, eventId);
	}
}
