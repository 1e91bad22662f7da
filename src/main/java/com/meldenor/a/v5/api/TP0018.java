/*
 * Checks whether a topic needs an update by refreshing the topic and then sending its id and
 * last-modified value to the server. Unlike the other topic calls here, no session is required.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;

public class TP0018 extends API {
	/**
	 * Check if a topic needs an update
	 */
	Topic topic;
	DatabaseHelper helper;
	
	public TP0018(MyApp app, Topic topic, String api_url, Context activity, DatabaseHelper helper) {
		super(app, api_url, activity);
		this.topic = topic;
		this.helper = helper;
		this.what = Constants.api_TP0018;
	}

	@Override
	protected Boolean requireSession() {
		return false;
	}

	@Override
	public APIResult run() {
		APIResult result = null;
		
		try {
			// The refresh comes before the id and last-modified value are read. If it throws
			// SQLException, run returns null and no request is sent.
			topic.refresh();
		} 
		catch (SQLException e) {
			MeldenorLog.Log("e", TAG, "run", null, e);
			return result;
		}

		// Topic id 42 with last_modified 1700 gives "/topics/@last_modified/42/1700". This call
		// sits outside any try block.
		result = get("/topics/@last_modified/" + topic.getId() + "/" + topic.getLast_modified(), false);
		
		return result;
	}
	
	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}
	

}
