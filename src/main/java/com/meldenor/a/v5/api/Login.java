/*
 * Opens a session by posting the username, the password and a platform field set to the Android
 * constant to /sessions/@me. It needs no session of its own. On success the password is stored on
 * the result.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends API {

	String username;
	String password;

	// constructor
	public Login(MyApp myapp, String api_url, String username, String password, Context context) {
		super(myapp, api_url, context);
		this.username = username;
		this.password = password;
	}

	@Override
	protected Boolean requireSession() {
		return false;
	}

	public APIResult run() {
		APIResult result = new APIResult();
		JSONObject json = new JSONObject();
		String data;

		try {
			json.put("username", username);
			json.put("password", password);
			json.put(Constants.platform, Constants.android);
			data = json.toString();
		}
		catch (JSONException e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
			// A JSON build failure returns an empty APIResult rather than null.
			return result;
		}

		try {
			result = post("/sessions/@me", data, false);
			// This call is inside the try block, so any exception here, including one from
			// posting, makes run return null.
			result.setPassword(password);
		}
		catch (Exception e) {
			Log.e("" + this, "Error posting login data:" + e.getMessage());
			result = null;
		}

		return result;
	}
}
