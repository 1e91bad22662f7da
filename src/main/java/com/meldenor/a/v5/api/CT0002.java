/*
 * Sends a list of category strings as JSON of the form {"categories": [...]} by POST to
 * "/categories/@me" within a session.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CT0002 extends API {

	String categories[];

	public CT0002(MyApp myapp, String api_url, String categories[], Context context) {
		super(myapp, api_url, context);
		this.categories = categories;
		TAG = "CT0002";
		what = Constants.api_CT0002;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		JSONObject categoriesJson = new JSONObject();
		JSONArray categoriesArray = new JSONArray();
		// A null array is sent as an empty list rather than skipped.
		if (categories == null) {
			categories = new String[0];
		}

		for (int pos = 0; pos < categories.length; pos++) {
			categoriesArray.put(categories[pos]);
		}

		APIResult result = null;
		String data = "";
		try {
			categoriesJson.put("categories", categoriesArray);
			data = categoriesJson.toString();
		}
		catch (JSONException e) {
		}

		try {
			result = post("/categories/@me", data, false);
		}
		catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
		}
		return result;
	}

}
