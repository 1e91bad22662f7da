package com.meldenor.a.v5.pojo;

import android.util.Log;

import com.meldenor.a.v5.utils.JsonUtils;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonNode;

/*
 The server has endpoints that have a return of form { "success" : boolean, ...[other data if not success]... }
 
 This class was created to abstract much of the common code to handle these server calls.
 */
public class APIResult{
	JsonNode _json;
	Boolean networkError = false;
	String requestId;
	int what;
	String password;
	String response;
	InputStream _is;

	/**
	 * Marks a network error: isSuccess() is false and getErrorMessage() returns "Network error".
	 */
	public APIResult(){
		networkError = true;
	}
	
	public APIResult(String response, String requestId, int what){
		this.requestId = requestId;
		this.what = what;
		this.response = response;
	}
	public APIResult(JsonNode json, String requestId, int what){
		this.requestId = requestId;
		this.what = what;
		_json = json;
	}
	
	/**
	 * Parsed as (networkError || json == null) ? false : the "success" value, so an unparseable
	 * response counts as failure.
	 */
	public Boolean isSuccess(){
		// if there is a networkError that is also considered a failure!
		return this.networkError || this.getJson() == null ? false :  this.getJson().get("success").getBooleanValue();// if successful
	}
	
	public Boolean isNetworkError(){
		return this.networkError;
	}
	
	/**
	 * Parses the response on first access and keeps the result.
	 */
	public JsonNode getJson(){
		// A failed parse returns null without caching, so every later call parses again.
		if(_json == null){
			try{
				_json = JsonUtils.mapper().readValue(this.response, JsonNode.class);
			} catch (IOException e) {
				Log.e("APIResult", "Error posting data:" + e.getMessage());
				return null;
			}
		}
		return _json;
	}
	
	public String getErrorMessage(){
		String errorMessage = this.networkError ? "Network error" : null;
		if(null != errorMessage)
			return errorMessage;
		
		// Uses the server's "error" text if present, otherwise the generic "Error".
		JsonNode errorMessageJson = this.getJson() == null ? null : this.getJson().get("error");
		return null != errorMessageJson ? errorMessageJson.getTextValue() : "Error";
	}

	
	public String toString(){
		StringBuilder work = new StringBuilder();

		if(isSuccess()){
			work.append("success=true,");
		}else{
			work.append("success=false,");			
		}
		
		if(isNetworkError()){
			work.append("networkError=true,");			
		}else{
			work.append("networkError=false,");						
		}
		
		if(this.getJson() == null){
			work.append("jsonNode is null");
		}else{
			work.append("jsonNode:" + this.getJson().toString());
		}
		
		return work.toString();
	}
	
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
