/*
 * Applies to one mission by posting {"id": missionId} to "/missions/@me/@apply" within a session.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MS0002 extends API {

	String missionId;

	public MS0002(MyApp myapp, String api_url, Context context, String missionId) {
		super(myapp, api_url, context);
		this.missionId = missionId;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		APIResult result;

		JSONObject json = new JSONObject();
		String data;
		try {
			json.put("id", missionId);
			data = json.toString();
		}
		catch (JSONException e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
			return new APIResult();
		}

		result = post("/missions/@me/@apply", data, false);

		return result;
	}

}
