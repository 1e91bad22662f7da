/*
 * Builds a dialog from launch-intent extras: an optional layout id, a title, a message, and an int
 * array of string ids that each become a button. Leaving without a press returns RESULT_CANCELED.
 * A press returns RESULT_OK with that button's id.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

/**
 * A dialog with a title, a message and one button per option (string ids); the chosen option's id
 * goes back to the caller as Constants.returnedOption (request 3 in MeldenorV5Activity).
 */
public class MeldenorDialog extends MeldenorV5Activity {
	private Intent returnIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent launchIntent = getIntent();
		// Falls back to R.layout.meldenor_dialog; any other layout passed in must still hold the
		// title, message and parent ids looked up below.
		setContentView(launchIntent.getIntExtra("contentView", R.layout.meldenor_dialog));

		((TextView) findViewById(R.id.meldenorDialogTitle)).setText(launchIntent.getStringExtra(Constants.title));
		((TextView) findViewById(R.id.meldenorDialogMessage)).setText(launchIntent.getStringExtra("message"));

		returnIntent = new Intent();
		// Set before any button exists, so the back key returns RESULT_CANCELED with an empty
		// intent.
		setResult(RESULT_CANCELED, returnIntent);

		LinearLayout parent = (LinearLayout) findViewById(R.id.meldenorDialogParent);
		int[] options = launchIntent.getIntArrayExtra(Constants.options);
		for (int option : options) {
			parent.addView(getButton(option));
		}
	}

	private Button getButton(final int option) {
		Button b = (Button) inflater.inflate(R.layout.template_dialog_button, null);
		b.setText(getString(option));
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The value returned is the same string resource id the button's label came from,
				// so the caller matches it against the ids it passed in.
				returnIntent.putExtra(Constants.returnedOption, option);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		return b;
	}
}
