/*
 * Fetches the current user's topics in one category with a session-bound GET whose path ends in
 * the category id.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

public class TP0004 extends API {
	/**
	 * Get topics by category ID
	 */
	String categoryId = null;
	
	public TP0004(MyApp app, String api_url, String categoryId, Context activity) {
		super(app, api_url, activity);
		this.categoryId = categoryId;
		this.TAG = "TP0004";
		this.what = Constants.api_TP0004;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		APIResult result = null;
		
		try {
			result = this.get("/topics/@me/@category/" + this.categoryId, false);
			return result;
		}
		catch (Exception e) {
			// Failures are logged here and run returns null instead of throwing.
			MeldenorLog.Log(e);
		}

		return result;
	}
}
