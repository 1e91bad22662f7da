/*
 * Starts the Facebook authorize flow as soon as it is created and never shows a layout of its own.
 * Success ends with RESULT_OK. Cancel or either kind of error ends with RESULT_CANCELED, and
 * errors are also logged and shown as a toast. Every path runs through done, which also clears the
 * inherited checkingFacebook flag.
 */
package com.meldenor.a.v5.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

/**
 * Signs in with Facebook, then returns to the caller (request 2), which logs in with the token.
 */
public class FacebookConnectActivity extends MeldenorV5Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getFacebook().authorize(this, new Facebook.DialogListener() {
			public void onComplete(Bundle values) {
				// The values bundle is not read here; only the result code goes back to the
				// caller.
				done(RESULT_OK);
			}

			public void onFacebookError(FacebookError e) {
				failed(e.getMessage());
			}

			public void onError(DialogError e) {
				failed(e.getMessage());
			}

			public void onCancel() {
				done(RESULT_CANCELED);
			}
		});
	}

	private void failed(String error) {
		MeldenorLog.Log("e", "FacebookConnectActivity", "authorize", this, error);
		Toast.makeText(this, getString(R.string.unableToConnectByFacebook), Toast.LENGTH_LONG).show();
		done(RESULT_CANCELED);
	}

	private void done(int resultCode) {
		// Cleared on every outcome, success, cancel or error, before the activity closes.
		checkingFacebook = false;
		setResult(resultCode);
		finish();
	}
}
