/*
 * Posts a caller-supplied body to the user's topics endpoint, with query parameters built either
 * from the given topics or from change markers. The constructor picks the base path by whether
 * Config.bundle is set. run then appends the query string to that stored path, posts it, and
 * returns the result.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;

import java.util.ArrayList;

public class TP0001 extends API {
	/**
	 * Submit and Get Topic
	 */
	String request; 
	ArrayList<Topic> topics;
	int lastModified;
	int lastModifiedProgress;
	String data;

	public TP0001(MyApp app, String api_url, ArrayList<Topic> topics, int lastModified, int lastModifiedProgress, String data, Context activity) {
		super(app, api_url, activity);
		this.topics = topics;
		// No setter exists for lastModified, so run never adds last_modified; only
		// last_modified_progress can reach the query.
		this.lastModified = -1; //always get all
		this.lastModifiedProgress = lastModifiedProgress;
		this.data = data;
		this.what = Constants.api_TP0001;
		if (Config.bundle == null){
			this.request = "/topics/@me";
		}
		else{
			this.request = "/topics/@me/@individual"; 
		}
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		APIResult result = null;
		
		StringBuilder paramBuilder = new StringBuilder();
			
		// A non-empty topic list takes priority over the change markers; for example, topics with
		// ids 7 and 9 give "?topic_id=7,9".
		if (topics.size() > 0){
			paramBuilder.append("?");
			paramBuilder.append("topic_id=");
			StringBuilder topic_ids = new StringBuilder();
			for(Topic t : topics){
				// A comma goes before every id except the first; the first is detected by the
				// builder still being empty.
				if (!topic_ids.toString().equals("")){
					topic_ids.append(",");
				}
				topic_ids.append(t.getId());	
			}
			paramBuilder.append(topic_ids);
		}
		else if (this.lastModified > 0 || this.lastModifiedProgress > 0){
			paramBuilder.append("?");
			if (this.lastModified > 0) paramBuilder.append("last_modified=" + this.lastModified);
			if (this.lastModified > 0 && this.lastModifiedProgress > 0) paramBuilder.append("&");
			if (this.lastModifiedProgress > 0) paramBuilder.append("last_modified_progress=" + this.lastModifiedProgress);
		}
		
		// The query is appended to the stored path, so the request field holds the full path once
		// run has executed.
		this.request += paramBuilder.toString();
		
		try {
			result = this.post(this.request, this.data, false);
		}
		catch (Exception e) {
			// On any exception the error is logged and run returns null.
			Log.e(this + "", "Error in submit and get topics (TP0001):"+e.getMessage());
		}

		return result;
	}
	
	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public ArrayList<Topic> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<Topic> topics) {
		this.topics = topics;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
