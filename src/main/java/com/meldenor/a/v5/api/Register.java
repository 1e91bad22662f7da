/*
 * Creates an account by posting username, password, guest flag, country, platform and a platform
 * id as JSON to "/users/" without a session; the username doubles as display_name. On success it
 * fills the app's user from the request and the response JSON, saves it, and copies the password
 * onto the result.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends API {

	String username;
	String password;
	Boolean guest;
	String country;
	Context context;
	String uid;

	// constructor
	public Register(MyApp myapp, String api_url, String username, String password, Boolean guest, String country, String uid, Context context) {
		super(myapp, api_url, context);
		this.username = username;
		this.password = password;
		this.guest = guest;
		this.country = country;
		this.context = context;
		this.uid = uid;
		TAG = "Register";
		what = Constants.api_register;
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
			json.put("guest", guest);
			json.put("country", country);
			json.put("platform", "android");
			json.put("uid_in_platform", uid);
			json.put("display_name", username);
			data = json.toString();
		}
		catch (JSONException e) {
			// A JSON error returns the empty APIResult made at the start, not null.
			MeldenorLog.Log("e", TAG, "run", context, e);
			return result;
		}

		try {
			result = post("/users/", data, false);

			// Set the myapp.user details
			if (result.isSuccess()) {
				myapp.getAppUser().setGuestUser(guest);
				myapp.getAppUser().setUserName(username);
				// The password and UUID are set after updateFromJson, so the response can't
				// replace them, and saveUser runs last so the saved user holds every field.
				myapp.getAppUser().updateFromJson(result.getJson());
				myapp.getAppUser().setPassword(password);
				myapp.getAppUser().setUUID(uid);
				myapp.saveUser();
				result.setPassword(password);
			}
		}
		catch (Exception e) {
			// Any exception, including one while updating the app user, makes run return null.
			MeldenorLog.Log("e", TAG, "run;", context, e);
			result = null;
		}

		return result;
	}

}
