package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.os.Bundle;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.TP0014;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

/**
 * Pulls the user's topic progress from the server, one request at a time. Each request carries the
 * timestamp of the last question processed. The loop ends when a response adds nothing new or an
 * error stops it.
 */
public class UserSynchronizer implements Callable<Boolean> {

	
	String apiUrl;
	Context context;
	MeldenorResultReceiver receiver;
	Number lastSynced;
	int networkRetryCount = 0;
	
	
	String lastJson;
	TP0014 api;
	TopicsLoader loader;
	
	String TAG = "UserSynchronizer";
	
	MyApp myapp;
	
	public UserSynchronizer(String apiUrl2,
			Context context2, MeldenorResultReceiver receiver2, MyApp myapp2) {
		context = context2;
		apiUrl = apiUrl2;
		receiver = receiver2;
		myapp = myapp2;
	}

	@Override
	public synchronized Boolean call() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		APIResult result;
		boolean stopSync = false;
		
		api = new TP0014(myapp, apiUrl, context, null);
		// Null on the first request. After that, processQuestionNode sets it, so each request
		// continues from the last answer seen.
		lastSynced = null;
		
		loader = new TopicsLoader(null, context, myapp.getHelper(), myapp);
		
		while (stopSync == false)
		{
			api.setLastSynced(lastSynced);
			
			result = api.run();
			
			stopSync = handleResult(result);
		}
		
		return true;
	}

	/**
	 * handles TP0014 output
	 * returns true if the sync should stop
	 * returns false if the sync should continue (the API is called again)
	 * @param result is the APIResult of the API call
	 * @return boolean true if the sync should stop
	 */
	private boolean handleResult(APIResult result) {
		
		boolean happyEnding = true;
		
		// A null result leaves happyEnding true, which stops the sync.
		if (result != null)
		{		
			if (result.isSuccess())
				happyEnding = handleApiSuccess(result);
			else if (result.isNetworkError())
				happyEnding = handleNetworkError();
			else
				happyEnding = handleOtherError(result);
		}
		return happyEnding;
	}

	private boolean handleApiSuccess(APIResult result) {
		boolean endOfSync = true;
				
		// A success resets the counter, so the retry limit counts only consecutive network errors.
		networkRetryCount = 0;
		
		JsonNode rootJson = result.getJson();
		
		if (rootJson != null)
		{
			// The same body twice in a row means the server sent nothing new. Stopping here keeps
			// the loop from repeating the same request forever.
			if (rootJson.toString().equals(lastJson)) {
				endOfSync = true;
			}
			else
			{
				lastJson = rootJson.toString();
			
				JsonNode topics = rootJson.get("topics");
				
				if (topics != null)
				{
					Iterator<JsonNode> topicsIter = topics.getElements();
					
					while (topicsIter != null && topicsIter.hasNext())
					{
						// Only a response with at least one topic keeps the loop going. A missing
						// or empty "topics" ends it.
						endOfSync = false;
						try {
							processTopicNode(topicsIter.next());
						} catch (SQLException e) {
							String msg = "handleApiSuccess";
							MeldenorLog.Log("e", TAG, msg, context, e);
							// A database error drops the remaining topics and stops the whole
							// sync.
							return true;
						}
					}
				}			
			}
		}
		return endOfSync;
	}

	/*
	 * (no API results) the user either has no internet connection or
	 * there was an error downloading the results.
	 * 
	 * check if current attemp is the last attempt 
	 * TODO: maybe there is no internet and trying to connect yielded a disconnect event
	 */
	private boolean handleNetworkError() {
		
		boolean stopSyncing = true;
		
		// Allows Constants.userSynchronizerAttempts retries after the first failure, then stops.
		if (networkRetryCount < Constants.userSynchronizerAttempts)
		{
			stopSyncing = false;
			networkRetryCount++;
		}

		return stopSyncing;
	}

	/**
	 * Handles any errors other than network or success
	 * @param result the failed APIResult
	 * @return always true, the sync stops
	 */
	private boolean handleOtherError(APIResult result) {
		
		String errorMessage = "unknown";
		
		try 
		{
			errorMessage = result.getErrorMessage();
		}
		catch (Exception e) // you never know...
		{
			
		}
		
		MeldenorLog.Log("e", TAG, "handleOtherError", context,
				errorMessage);
		
		return true;
	}
	
	private void processTopicNode(JsonNode topicNode) throws SQLException 
	{
			String topicId = null;
			
			JsonNode idnode = topicNode.get("id");
			
			if (idnode != null)
			{
				topicId = idnode.getTextValue();
			}
			
			// A topic without a text "id" is logged and skipped; the other topics are still
			// processed.
			if (topicId == null) {
				MeldenorLog.Log("e",TAG, "processTopicNode", context,
						"could not get topic id from json:" + topicNode.toString());
				return;
			}
			
			// load topic and update
			
			Topic topic = Topic.getOrCreateById(myapp.getHelper(), topicId, true);
			
			ArrayList<Topic> topics = new ArrayList<Topic>(1);
			topics.add(topic);
			loader.set_topics(topics);
			loader.run();
			// Reloads the fields the loader wrote before the values from this response overwrite
			// them.
			topic.refresh();
			
			JsonNode timeTakenNode = topicNode.get("time_taken");
			if (timeTakenNode != null)
			{
				Double timeTaken = timeTakenNode.getDoubleValue();
				// The fraction is dropped, so 12.9 becomes 12.
				topic.setTimeTaken(timeTaken.intValue());
				
			}
			
			JsonNode numberOfQuestionsNode = topicNode.get("number_of_questions");
			if (numberOfQuestionsNode != null)
			{
				topic.setNumberOfQuestions(numberOfQuestionsNode.getIntValue());
			}
			
			Pathway p = topic.getOrCreatePathway(myapp.getHelper());
			
			// An existing timestamp is kept; only a pathway that has none gets the current time.
			if (p.getUpdated_ts() == null)//TODO: expiration? 
			{
				p.updatedNow();
			}
			
			p.save();
			topic.save();
			
			// create or retrieve all questions
			
			JsonNode progress = topicNode.get("progress");
			
			if (progress != null)
			{
				Iterator<JsonNode> questionIter = progress.getElements();
				
				while (questionIter != null && questionIter.hasNext())
				{
					JsonNode question = questionIter.next();
					
					processQuestionNode(question, topic);
				}
			}
			
			if (receiver != null)
			{
				// Sent once for each topic processed.
				receiver.send(Constants.serviceResultContentSynced, Bundle.EMPTY);
			} 
	}
	
	private void processQuestionNode(JsonNode question, Topic topic) throws SQLException 
	{
		
		
		String questionId = question.get("question_id").getTextValue();
		
		Question q = Question.getOrCreateByKey(myapp.getHelper(), questionId, true);
		
		q.setStarred(question.get("starred").getBooleanValue());
		
		JsonNode lastSubmittedTsNode = question.get("last_submitted_ts");
		Number updateTs = lastSubmittedTsNode.getDecimalValue();
		// Overwritten for every question, so the next request uses the last question in response
		// order.
		lastSynced = updateTs;
		if (updateTs != null)
		{
			try
			{
				// server timestamp is in seconds
				Long t = Long.valueOf(lastSynced.longValue());
				// Converts seconds to milliseconds. longValue drops any fraction, so 1.5 becomes
				// 1000 ms.
				t = t * 1000L;
				Date updated_ts = new Date(t);
				q.setUpdatedTs(updated_ts);
			}
			catch (Exception e)
			{
				// fall back to now when no timestamp is set yet
				if (q.getUpdatedTs() == null) q.setUpdatedTs(new Date());
			}
		}
		
		q.setCorrect(question.get("correct").getBooleanValue());
		q.setAttempted(true);
		
		ArrayList<String> selectedChoices = new ArrayList<String>();
		
		JsonNode selectedChoicesNode = question.get("selected_answer");
		if (selectedChoicesNode != null)
		{
			Iterator<JsonNode> selectedChoicesIter = selectedChoicesNode.getElements();
			
			while (selectedChoicesIter != null && selectedChoicesIter.hasNext())
			{
				selectedChoices.add(selectedChoicesIter.next().getTextValue());
			}
		}
		
		q.setSelectedChoices(selectedChoices);
		
		q.save();
	}

}
