/*
 * Slices the given topic ids and their last-modified values into batches of at most five and posts
 * each batch to the user's topics endpoint. run does the slicing, updateTopics builds and posts
 * the JSON body for one batch, and updateTopic writes one returned topic to topics/<id>/topic.json
 * under the storage path, then flags it in the database. A failed batch or topic is logged and
 * later ones still run.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBundledContent extends API{
	/**
	 * Requests the given topics in batches and stores the returned topic JSON,
	 * flagging each topic for reload
	 */
	
	/**
	 * Don't take more than this many topics per API call
	 */
	private final int MAX_PER_API_CALL = 5;
	String request; 
	String data;
	DatabaseHelper helper;
	String[] topics;
	/**
	 * Read by index together with topics, so it must be at least as long as topics or run fails
	 * reading past its end.
	 */
	int[] lastModified;
	
	public UpdateBundledContent(MyApp app, String[] topics, int[] lastModified, String api_url, Context activity, DatabaseHelper helper) {
		super(app, api_url, activity);
		this.topics = topics;
		this.lastModified = lastModified;
		this.helper = helper;
		this.what = Constants.api_updateBundledContent;
		this.request = "/topics/@me";
	}
	
	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		int posAll = 0; //Global pos in all topics
		// Both batch arrays are reused for every batch, so each slot is either overwritten or
		// cleared on every pass.
		String[] topicsNextN = new String[MAX_PER_API_CALL];
		int[] lastModifiedNextN = new int[MAX_PER_API_CALL];
		
		while (posAll < topics.length) {
			// Twelve topics give batches of 5, 5 and 2; in the last batch, three slots are set to
			// null and -1.
			for (int posBatch=0; posBatch < MAX_PER_API_CALL; posBatch++) {
				if (posAll < topics.length) {
					topicsNextN[posBatch] = topics[posAll];
					lastModifiedNextN[posBatch] = lastModified[posAll];
					posAll++;
				} else {
					topicsNextN[posBatch] = null; //End of tail
					lastModifiedNextN[posBatch] = -1;
				}
			}
			
			this.updateTopics(topicsNextN, lastModifiedNextN);
		}
		
		Log.d("UpdateBundledContent", "Completed");
		
		// Always null; the outcome shows only in the stored files and topic flags.
		return null;
	}
	
	private void updateTopics(String[] topics, int[] lastModified){
		//Build data (string representation of a JSON)
		JSONObject jsonObject = new JSONObject();
		try {
			// Each batch body gets a fresh random uuid.
			jsonObject.put("uuid", UUID.randomUUID());
			
			JSONArray requestTopics = new JSONArray();

			// The null slots from a short final batch are dropped here, so the last of twelve
			// topics sends only two entries.
			for (int posTopics = 0; (topics != null) && (posTopics < topics.length); posTopics++){
				
				//Skip the empty slots at the end of the last batch
				if (topics[posTopics] != null) {
					JSONObject topicRequestJSON = new JSONObject();
					topicRequestJSON.put("topic_id", topics[posTopics]);
					topicRequestJSON.put("last_modified", lastModified[posTopics]);
					requestTopics.put(topicRequestJSON);
				}
			}
			
			jsonObject.put("request_topics", requestTopics);		
			// The topics array is always sent empty; only request_topics carries the ids.
			JSONArray topicsArray = new JSONArray();
			jsonObject.put("topics", topicsArray);
			
			data = jsonObject.toString();
		}
		catch (JSONException e) {
			MeldenorLog.Log("e", "UpdateBundledContent api", "build JSON", context, e);
		}

		try {
			// Posts whatever data currently holds to the fixed path.
			APIResult result = post(request, data, false);
			if (result.isSuccess()) {
				JsonNode json = result.getJson();
				if (json != null) {
					JsonNode topics_node = json.get("topics");
					if (topics_node != null) {
						// Each element of the response's topics array is stored separately;
						// updateTopic catches its own errors, so the rest continue.
						Iterator<JsonNode> it = topics_node.getElements();
						while (it.hasNext()) {
							updateTopic(it.next());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e( this + "", "Error in submit and get topics (TP0001):"+e.getMessage());
		}
	}
	
	private void updateTopic(JsonNode topic){
		try {
			String topicId = topic.get("id").getTextValue();
			String filename = "topic.json";
			String json = topic.toString();
			String path = Config.fileStorageFullPath + "topics/" + topicId;
			File file = new File(path + "/" + filename);
			String basePath = new File(Config.fileStorageFullPath + "topics/").getCanonicalPath();
			// Canonical paths resolve ".." and links, so an id such as "../x" that leads outside
			// the topics folder is refused before anything is written.
			if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
				Log.e("UpdateBundledContent", "Topic path outside storage folder: " + topicId);
				return;
			}
			
			//Save json
			if(file.exists()){
				// An existing file is deleted before rewriting. If there is no file, its folder
				// may not exist yet, so the parent directories are created.
				file.delete();
			}
			else{
				file.getParentFile().mkdirs();
			}
			
			InputStream is = StringUtils.StringToInputStream(json, "UTF-8");
			OutputStream out = new FileOutputStream(path + "/" + filename);
			AssetsUtils.copyFile(is, out);
			is.close();
			// The streams are closed only when the copy succeeds.
			out.close();
			
			//Mark as having new data downloaded
			Topic thisTopic = Topic.getOrCreateById(helper, topicId, true);
			if(thisTopic != null){
				thisTopic.setAwaitingReloadFromJson(true);
				thisTopic.save();
				thisTopic.checkIfInDate(helper, context, false);
				
				Log.d("UpdateBundledContent", "Flagged topic " + thisTopic.getId() + " for update");
			}
		} catch (Exception e) {
			MeldenorLog.Log("e", "UpdateBundledContent", "UpdateTopic", null, e);
		}
	}

}
