/*
 * Fetches a single bundle for the signed-in user by sending a GET to /bundles/@me/ with the given
 * bundle id appended. A session is required, and any exception from the request is logged and
 * turns into a null result.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

public class BD0002 extends API {

	String bundleId;
	
	public BD0002(MyApp myapp, String api_url, String bundleId, Context context) {
		super(myapp, api_url, context);
		this.bundleId = bundleId;
		TAG = "BD0002";
		what = Constants.api_BD0002;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		String request = "/bundles/@me/" + bundleId;
		APIResult result;
		try {
			result = get(request, false);
		}
		catch (Exception e) {
			MeldenorLog.Log(e);
			result = null;
		}
		return result;
	}
	
}
