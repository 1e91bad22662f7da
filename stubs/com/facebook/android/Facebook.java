/*
 * Stand-in for the old Facebook Android SDK's com.facebook.android.Facebook, which can't be had here.
 * Nothing is sent to Facebook: no session is ever valid and no access token is ever made, so every
 * sign-in or dialog ends with an error to its listener.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {
	private final String appId;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return false;
	}

	public String getAccessToken() {
		return null;
	}

	public void authorize(Activity activity, DialogListener listener) {
		listener.onFacebookError(new FacebookError("Facebook sign-in is not available (app " + appId + ")"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		listener.onError(new DialogError("Facebook dialog " + action + " is not available"));
	}

	public static interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
