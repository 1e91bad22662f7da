/*
 * Fetches the signed-in user's categories with a session-bound GET on /categories/@me. Exceptions
 * are logged and make run return null.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

public class CT0001 extends API {

	public CT0001(MyApp myapp, String api_url, Context context) {
		super(myapp, api_url, context);
		what = Constants.api_CT0001;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		String request = "/categories/@me";
		APIResult result = null;
		try {
			result = get(request, false);
		}
		catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
		}
		return result;
	}

}
