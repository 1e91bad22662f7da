/*
 * Sends a profile edit: run() copies the held User's non-null fields plus its id into a JSON
 * object and posts the string to /users/@me via the inherited post, and requireSession() reports
 * true.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class U0012 extends API{
	/**
	 * Edit user profile.
	 */

	User user;
	
	public U0012(MyApp app, String request, Context activity, User user) {
		super(app, request, activity);
		this.user = user;
	}
	
	@Override
	public APIResult run() {
		JSONObject theData = new JSONObject();
		String data = null;
		try {
			// Optional fields are added only when non-null, so unset ones are left out of the
			// body.
			if (user.getEmail() != null){
				theData.put("email", user.getEmail());
			}
			if (user.getUserName() != null){
				theData.put("username", user.getUserName());
			}
			if (user.getDisplayName() != null){
				theData.put("display_name", user.getDisplayName());
			}
			if (user.getPassword() != null){
				theData.put("current_password", user.getPassword());
			}
			if (user.getFacebookToken() != null){
				theData.put("facebook_token", user.getFacebookToken());
			}
			theData.put("user_id", user.getUserId());
			data = theData.toString();
		} 
		catch (JSONException e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
			// On a JSON error nothing is posted and the caller gets null instead of an APIResult.
			return null;
		}
		return this.post("/users/@me", data, false);
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

}
