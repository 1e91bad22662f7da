/*
 * Shows a login form and a signup form inside one ViewFlipper, opening whichever the intent's
 * "loginRegisterMode" extra asks for, with login as the default. Button listeners swap forms
 * through showLayout, read the text fields, and either call the inherited login or submit a
 * Register call wrapped in an ApiTask. The checkingFacebook flag, shared with the parent class,
 * blocks the login-side buttons while it is set. On success the activity either opens the home
 * page or returns RESULT_OK and finishes.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.Register;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.UUID;

public class LoginRegisterActivity extends MeldenorV5Activity {

	/**
	 * Any value other than Constants.loginMode opens signup at creation; onFacebookButton reacts
	 * only to loginMode or registerMode.
	 */
	private int mode;
	/**
	 * Chooses between opening the home page and returning RESULT_OK when login succeeds.
	 */
	private boolean gotoHomePageOnLogin = false;
	private LinearLayout loginLayout;
	private LinearLayout registerLayout;
	private Intent myIntent;
	private ViewFlipper myViewFlipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login_register_activity);
		// Cleared here and in onResume so the login-side buttons respond; while it is true they do
		// nothing.
		checkingFacebook = false;

		myIntent = this.getIntent();
		// An absent intent becomes an empty one, so both extra reads below fall back to their
		// defaults.
		if (myIntent == null) {
			myIntent = new Intent();
		}
		mode = myIntent.getIntExtra("loginRegisterMode", Constants.loginMode);
		gotoHomePageOnLogin = myIntent.getBooleanExtra("goToHomePage", false);

		loginLayout = (LinearLayout) inflater.inflate(R.layout.template_login_layout, null);
		loginLayout.setTag("loginLayout");

		registerLayout = (LinearLayout) inflater.inflate(R.layout.template_register_layout, null);
		registerLayout.setTag("registerLayout");

		myViewFlipper = (ViewFlipper) this.findViewById(R.id.loginRegisterViewFlipper);

		Button btnGotoSignup = (Button) loginLayout.findViewById(R.id.btnGotoSignup);
		btnGotoSignup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkingFacebook) {
					showLayout(registerLayout);
				}
			}
		});

		Button btnLogin = (Button) loginLayout.findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!checkingFacebook) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

					// Looked up through the activity rather than loginLayout, so they are found
					// only while that layout is attached to the flipper.
					EditText inputUsername = (EditText) findViewById(R.id.editUsername);
					EditText inputPassword = (EditText) findViewById(R.id.editPassword);
					login(inputUsername.getText().toString(), inputPassword.getText().toString());
				}
			}
		});

		Button btnGotoLogin = (Button) registerLayout.findViewById(R.id.btnGotoLogin);
		btnGotoLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showLayout(loginLayout);
			}
		});

		Button btnRegister = (Button) registerLayout.findViewById(R.id.btnSignup);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				signup();
			}
		});

		if (mode == Constants.loginMode) {
			showLayout(loginLayout);
		}
		else {
			showLayout(registerLayout);
		}

	}

	/**
	 * An empty flipper gets the view shown without animation. Otherwise, unless it is already
	 * current, the view is removed first because addView rejects a view that already has a parent,
	 * then appended and flipped to; e.g. with [login] shown, asking for register gives [login,
	 * register] and showNext lands on index 1.
	 */
	private void showLayout(View v) {
		int viewCount = this.myViewFlipper.getChildCount();
		this.myViewFlipper.getCurrentView();
		if (viewCount == 0) {
			myViewFlipper.addView(v);
			setFlipNone(myViewFlipper);
			myViewFlipper.showNext();
		}
		else {
			if (v != this.myViewFlipper.getCurrentView()) {
				myViewFlipper.removeView(v);
				myViewFlipper.addView(v);
				setFlipToLeft(myViewFlipper);
				myViewFlipper.showNext();
				cleanUpFlipper(myViewFlipper, 2);
			}
		}
	}

	@Override
	public void loginSuccessful(APIResult r, boolean facebook, String facebookToken) {
		super.loginSuccessful(r, facebook, facebookToken);

		cancelProgressDialog();

		if (gotoHomePageOnLogin) {
			this.goToHomePage();
		}
		else {
			Intent returnIntent = new Intent();
			this.setResult(RESULT_OK, returnIntent);
			this.finish();
		}

	}

	private void goToHomePage() {
		try {
			Intent i = this.getHomePageIntent();
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(i);
		}
		catch (Exception e) {
			Log.e("" + this, "Error in loginSuccessful:" + e.getMessage());
		}

		// Runs even when starting the home page failed, so this screen still closes.
		this.finish();
	}

	public void onFacebookButton(View v) {
		// In login mode the guest flag is cleared and facebookConnect runs even during a check,
		// but the Facebook-user flag is set only when no check is running; register mode connects
		// only when idle.
		if (mode == Constants.loginMode) {
			if (!checkingFacebook) {
				myapp().getAppUser().setFacebookUser(true);
			}
			myapp().getAppUser().setGuestUser(false);
			facebookConnect();
		}
		else {
			if (mode == Constants.registerMode) {
				if (!checkingFacebook) {
					facebookConnect();
				}
			}
		}
	}

	public void onResume() {
		checkingFacebook = false;
		super.onResume();
	}

	protected void signup() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		EditText inputUsername;
		EditText inputPassword;
		inputUsername = (EditText) findViewById(R.id.editSignupUsername);
		inputPassword = (EditText) findViewById(R.id.editSignupPassword);

		String reqUser = inputUsername.getText().toString();
		String reqPwd = inputPassword.getText().toString();

		boolean showForm = true;

		// Only the first failing check shows a dialog, because showForm gates the second; e.g.
		// user "ann" with password "abc" (3 chars) gets pleaseEnterPassword.
		if (reqUser == null || reqUser.length() == 0) {
			showForm = false;
			this.showOKDialog(getString(R.string.pleaseEnterUserName));
		}

		if (showForm && (reqPwd == null || reqPwd.length() < 4)) {
			showForm = false;
			this.showOKDialog(getString(R.string.pleaseEnterPassword));
		}

		if (showForm) {
			// Signup is never a guest account; it sends the locale's country and a fresh random
			// UUID as the platform id.
			Register api = new Register(myapp(), Config.apiUrl, reqUser, reqPwd, false, getResources().getConfiguration().locale.getCountry(), UUID.randomUUID().toString(), getApplicationContext());
			ApiTask task = new ApiTask(api, new APIHandler() {
				public void handleMessage(APIResult result) {
					cancelProgressDialog();
					if (result != null && result.isSuccess()) {
						signupSuccessful(result);
					} else {
						String error = getString(R.string.genericErrorMessage);
						if (result != null && result.getErrorMessage() != null) {
							error = result.getErrorMessage();
						}
						LoginRegisterActivity.this.showOKDialog(error);
					}
				}
			});
			showProgressDialog(R.string.registering);
			submitPriority(task);
		}
	}

	protected void signupSuccessful(APIResult r) {
		// Calls the parent's loginSuccessful directly, skipping this class's override, so a signup
		// always returns RESULT_OK and never opens the home page.
		super.loginSuccessful(r, false, null);
		Intent returnIntent = new Intent();
		this.setResult(RESULT_OK, returnIntent);
		finish();
	}

}
