/*
 * Fetches the signed-in user's ribbons with a GET on /ribbons/@me, which needs a session.
 * Exceptions are written to the Android log and produce a null result.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;

public class RB0001 extends API {

	public RB0001(MyApp myapp, String api_url, Context context) {
		super(myapp, api_url, context);
		what = Constants.api_RB0001;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		String request = "/ribbons/@me";
		APIResult result;
		try {
			result = get(request, false);
		}
		catch (Exception e) {
			Log.e("" + this, "Error getting ribbon data (RB0001):" + e.getMessage());
			result = null;
		}
		return result;
	}

}
