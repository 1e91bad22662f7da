/*
 * Fetches missions for the session by GET, passing the ids joined by commas in one query
 * parameter.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.ArrayList;

public class MS0001 extends API {

	private ArrayList<String> missionIds;

	public MS0001(MyApp myapp, ArrayList<String> missionIds, String api_url, Context context) {
		super(myapp, api_url, context);
		this.missionIds = missionIds;
		TAG = "MS0001";
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	public APIResult run() {
		StringBuilder getString = new StringBuilder();
		getString.append("/missions/@me?mission_id=");
		APIResult result;
		int countMissions = 0;
		if (this.missionIds != null) {
			countMissions = this.missionIds.size();
		}
		// A comma goes before every id but the first, e.g. ["a", "b"] gives
		// "/missions/@me?mission_id=a,b"; a null or empty list leaves the path ending at "=".
		for (int pos = 0; pos < countMissions; pos++) {
			if (pos > 0) {
				getString.append(",");
			}
			getString.append(missionIds.get(pos));
		}

		try {
			result = get(getString.toString(), false);
		}
		catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
			result = null;
		}

		return result;
	}

}
