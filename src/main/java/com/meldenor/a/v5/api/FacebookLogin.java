/*
 * Posts a Facebook token, tagged with platform "android", to the sessions endpoint without needing
 * a session; on success it marks the given user as a Facebook user and stores the token on it.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.Hashtable;

public class FacebookLogin extends API {
	protected String token;
	private Context context;
	private User user;

	public FacebookLogin(MyApp myapp, String api_url, String token, Context context, User user) {
		super(myapp, api_url, context);
		this.token = token;
		this.context = context;
		this.user = user;
		TAG = "FacebookLogin";
		what = Constants.api_facebookLogin;
	}

	@Override
	protected Boolean requireSession() {
		return false;
	}

	public APIResult run() {
		Hashtable<String, String> data = new Hashtable<String, String>();
		APIResult result = null;
		// A null or empty token sends nothing and returns null.
		if (token != null && token.length() > 0) {
			data.put("token", token);
			data.put("platform", "android");

			try {
				result = post("/sessions/@me/@facebook", data);
				MeldenorLog.Log("i", "FacebookLogin", "run", context, result.toString());
				if (result.isSuccess()) {
					user.setFacebookUser(true);
					user.setFacebookToken(token);
				}
			}
			catch (Exception e) {
				Log.e("" + this, "Error posting facebook data (S0004):" + e.getMessage());
				result = null;
			}
		}
		return result;
	}

}
