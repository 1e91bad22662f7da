/*
 * Fetches a JSON document with an HTTP GET from the URL given at construction and wraps it in an
 * APIResult, with no session required. The request is made by runForSpecificURL, which uses the
 * inherited HTTP client and the app's shared HTTP context, and gives null when the call or parsing
 * fails.
 */
package com.meldenor.a.v5.single.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.JsonNode;

public class GetMarketId extends API{
	
	/**
	 * Kept here as well as handed to the superclass, so runForSpecificURL can build its GET from
	 * it.
	 */
	String api_url;
	
	public GetMarketId(MyApp myapp, String api_url, Context context) {
		super(myapp, api_url, context);
		this.api_url = api_url;
		
	}

	@Override
	protected Boolean requireSession() {
		return false;
	}

	@Override
	public APIResult run() {
		
		return null;
	}
	
	/**
	 * Blocks the calling thread for the whole network round trip and JSON parse.
	 */
	public APIResult runForSpecificURL(){
		
		HttpClient httpclient = getHttpClient(context);
		HttpGet httpget = new HttpGet(api_url);
		APIResult apiresult = null;
		try {
			// Create Request to server and get response
			HttpResponse response = httpclient.execute(httpget, myapp.httpContext);
			// Read the response body as JSON
			InputStream is = response.getEntity().getContent();				
			JsonNode json = JsonUtils.mapper().readValue(is, JsonNode.class);
			// The result is tagged with the inherited requestId and what values.
			apiresult = new APIResult(json, this.requestId, what);
		} catch (IOException e) {
			// Jackson's parse errors are IOExceptions too, so a network failure and a malformed
			// body both end here, are logged, and leave apiresult null.
			String message = e.getMessage();
			MeldenorLog.Log("e", "GetMarketId" ,"getSpecificURL", context, message);
		}		
		return apiresult;
	}

}
