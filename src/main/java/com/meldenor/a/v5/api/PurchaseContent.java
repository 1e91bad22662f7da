/*
 * Forwards a store purchase response, with its signature and nonce, to "/purchases/@me/@content"
 * within a session, tagged type "android".
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;

import java.util.Hashtable;
import java.util.UUID;

public class PurchaseContent extends API {
	protected String json;
	protected String signature;
	protected String nonce;

	public PurchaseContent(MyApp myapp, String api_url, Context context, String json, String signature, String nonce) {
		super(myapp, api_url, context);
		this.json = json;
		this.signature = signature;
		this.nonce = nonce;
		what = Constants.api_purchaseContent;
	}

	public APIResult run() {
		Hashtable<String, String> data = new Hashtable<String, String>();
		APIResult result = null;

		// Hashtable rejects null values, so a null json, signature or nonce throws
		// NullPointerException here, outside the try below.
		data.put("response_json_from_store", json);
		data.put("signature", signature);
		data.put("nonce", nonce);
		data.put("type", "android");
		// A new random UUID is made on each run call, so retries send different values.
		data.put("uuid", UUID.randomUUID().toString());

		try {
			result = post("/purchases/@me/@content", data);
		}
		catch (Exception e) {
			Log.e("" + this, "Error posting buy content:" + e.getMessage());
			result = null;
		}
		return result;
	}

	@Override
	protected Boolean requireSession() {
		return true;
}

}
