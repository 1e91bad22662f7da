/*
 * Reports an issue by posting JSON with a question id, an issue category code and text to
 * /issues/@me, which requires a session. The constructor appends a newline and system information
 * from the context to the text. If building the JSON fails, run logs the error and returns null.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class IS0001 extends API {

	String text;
	int typeCode;
	String questionId;

	public IS0001(MyApp myapp, String api_url, Context context, int typeCode, String text, String questionId) {
		super(myapp, api_url, context);
		this.typeCode = typeCode;
		this.text = text + " \n" + MeldenorLog.getSystemInfo(context);
		this.questionId = questionId;
	}

	public APIResult run() {
		APIResult result;

		JSONObject json = new JSONObject();
		String data;
		try {
			json.put("question_id", questionId);
			json.put("issue_category_id", typeCode);

			if (text != null) {
				json.put("text", text);
			}

			data = json.toString();
		}
		catch (JSONException e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
			return null;
		}

		result = post("/issues/@me", data, false);

		return result;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

}
