/*
 * Searches the user's topics with a session-bound GET. The search word, URL-encoded as UTF-8, is
 * placed as the last path segment.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TP0006 extends API {
	/**
	 * Search all topics
	 */
	String search_word = null;
	
	public TP0006(MyApp app, String api_url, String s_word, Context activity) {
		super(app, api_url, activity);
		try {
			this.search_word = URLEncoder.encode(s_word, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, the raw word is used unencoded.
			this.search_word = s_word;
		}
		this.TAG = "TP0006";
		this.what = Constants.api_TP0006;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		APIResult result = null;
		
		try {
			// URLEncoder turns spaces into "+", so a search for "red car" is sent as "red+car".
			result = this.get("/topics/@me/@search/" + this.search_word, false);
			return result;
		} catch (Exception e) {
			// Errors are logged with this call's tag and context, and null is returned.
			MeldenorLog.Log("e", TAG, "run", context, e);
		}

		return result;
	}
}
