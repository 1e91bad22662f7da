/*
 * Shows the terms-of-use page in a WebView, loading the URL held in a string resource, and closes
 * when the agree button is pressed.
 */
package com.meldenor.a.v5.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.meldenor.a.viewer.R;

/**
 * Shows the terms of use after sign-up; "Agree" closes it.
 */
public class AgreementActivity extends MeldenorV5Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_of_use);

		WebView termsOfUseWebview = (WebView) findViewById(R.id.termsOfUseWebview);
		termsOfUseWebview.loadUrl(getString(R.string.termsOfUseResource));

		findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only finishes and sets no result, so a caller that started this for a result
				// gets RESULT_CANCELED.
				finish();
			}
		});
	}
}
