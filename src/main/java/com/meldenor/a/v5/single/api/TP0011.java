/*
 * Sends one GET for the current user's hot topics through the shared API base. The request
 * requires a session and is tagged with this class's constant. Returns the base result, or null
 * after logging when the call throws.
 */
package com.meldenor.a.v5.single.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;

public class TP0011 extends API {

	public TP0011(MyApp myapp, String api_url, Context context) {
		super(myapp, api_url, context);
		this.what = Constants.api_TP0011;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		APIResult apiresult = null;
		String api_url = "/topics/@me/@hot";
		try {
			apiresult = get(api_url,false);
		} catch (Exception e) {
			Log.e("" + this, "Error getting hot topics " + e.getMessage());
		}
		return apiresult;
	}

}
