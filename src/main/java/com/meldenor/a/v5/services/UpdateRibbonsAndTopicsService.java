/*
 * Refreshes local content and then uploads unsynced quiz answers, in a fixed order on the
 * service's worker thread. Categories load first, then either ribbons or the configured bundle,
 * then answers are submitted and topics downloaded; the first and last steps are skipped on the
 * app's first run. Each step is a Runnable invoked through Thread.run(), which executes it on the
 * calling thread, so each step finishes before the next starts. The ResultReceiver taken from the
 * intent is told as each step completes.
 */
package com.meldenor.a.v5.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.BundleLoader;
import com.meldenor.a.v5.pojo.CategoriesLoader;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.DBModel;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.RibbonsLoader;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class UpdateRibbonsAndTopicsService extends IntentService {

    private MyApp myapp;
    private final String TAG = "UpdateRibbonsAdnTopicsService";
    /**
     * Taken from the intent's "receiver" extra; it may be null, so every send below checks it
     * first.
     */
    private ResultReceiver receiver; 

    /**
     * Taken from the application in onHandleIntent and shared by the loaders and the question DAO
     * built afterwards.
     */
    protected DatabaseHelper helper;
    
    public UpdateRibbonsAndTopicsService() {
		super("UpdateRibbonsAndTopicsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		this.myapp = (MyApp) getApplicationContext();
		helper = myapp.getHelper();
		
		receiver = intent.getParcelableExtra("receiver");
		
		if (!myapp.firstRun()){
			Log.d(TAG, "run categories loading");
			runCategoriesLoader();
		}
		Log.d(TAG, "done categories loading");
		
		// A non-null Config.bundle replaces ribbon loading with loading of that bundle by its id.
		if (Config.bundle == null){
			Log.d(TAG, "run ribbons loading");
			runLoadRibbons();
			Log.d(TAG, "done ribbons loading");
		}else{
			Log.d(TAG, "run ribbons loading");
			runLoadBundle();
			Log.d(TAG, "done ribbons loading");
		}
		
		if (!myapp.firstRun()){
			Log.d(TAG, "run submit and download topics");
			runSubmitAndDownloadTopics();
			Log.d(TAG, "done submit and download topics"); 
		}
	}
	
	private void runCategoriesLoader() {
		Runnable r = new Runnable(){
			@Override
			public void run(){
				// Because the Runnable is run directly, this lowers the priority of the service's
				// own worker thread.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				CategoriesLoader loader = new CategoriesLoader(getApplicationContext(), (MyApp) getApplicationContext());
				loader.run();
				if (receiver != null)
				{
					receiver.send(Constants.serviceResultCategoriesLoaded, Bundle.EMPTY);
				}
			}
		};
		
		new Thread(r).run();
	}

	private void runLoadRibbons() {
		Runnable r = new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				RibbonsLoader ribbons_loader = getRibbonsLoader();
				ribbons_loader.setReceiver(receiver); 
				ribbons_loader.run();
				if (receiver != null)
				{
					receiver.send(Constants.serviceResultRibbonsLoaded, Bundle.EMPTY);
				}
			}
		};
		
		new Thread(r).run();
	}
	
	private void runLoadBundle() {
		Runnable r = new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				BundleLoader bundle_loader = new BundleLoader(getApplicationContext(),helper, (MyApp) getApplicationContext());
				bundle_loader.run(Config.bundle.getId());
				if (receiver != null)
				{
					receiver.send(Constants.serviceResultBundlesLoaded, Bundle.EMPTY);
				}
			}
		};
		
		new Thread(r).run();
	}

	/**
	 * runLoadRibbons gets its loader through this protected method, so a subclass can override it
	 * and return a different RibbonsLoader.
	 */
	protected RibbonsLoader getRibbonsLoader() {
		return new RibbonsLoader(getApplicationContext(), helper, (MyApp) getApplicationContext());
	}

	
	/*
	 * submits up to 50 unsynced answers and marks them as synced on success
	 */
	private void runSubmitAndDownloadTopics() {
	
		Log.d(TAG, "submit and download topics started");
		
		ObjectMapper objectMapper = new ObjectMapper();	
		
		final ObjectNode submitJson = objectMapper.createObjectNode();
		
		// A fresh random uuid is sent with each submission.
		submitJson.put("uuid", UUID.randomUUID().toString());
		
		ArrayNode topicsNode = submitJson.putArray("topics");
		
		Date last_updated_ts = null;
		final ArrayList<String> submittedIds = new ArrayList<String>();
		final Dao<Question, String> dao;
		try {
			
			dao = this.helper.getQuestionDao();
			
			QueryBuilder<Question, String> build = dao.queryBuilder();
			
			// Takes at most 50 not-yet-synced answers, oldest updated_ts first.
			build.where().eq("sync_status",  DBModel.not_synced);
			build.orderBy("updated_ts", true);
			build.limit(50);
			
			ArrayNode resultsArray = null;
			String previous_topic_id = null;
			
			for (Question q : dao.query(build.prepare())){
				// A new topic entry starts whenever the topic id differs from the previous row's.
				// Rows are ordered by time, not topic, so answers for topics t1, t2, t1 yield
				// three entries: t1, t2, then t1 again. The first row always starts an entry, so
				// resultsArray is set before use.
				if (previous_topic_id == null || !previous_topic_id.equals(q.getTopic().getId()))
				{
					previous_topic_id = q.getTopic().getId();
					ObjectNode topicNode = topicsNode.addObject();
					topicNode.put("id", q.getTopic().getId());
					topicNode.put("time_taken", q.getTopic().getTimeTaken());
					if (q.getTopic().getUser_liked_topic() != null)
					{
						topicNode.put("liked", q.getTopic().getUser_liked_topic().booleanValue());
					}

					resultsArray = topicNode.putArray("result");
				}
				
				ObjectNode resultNode = resultsArray.addObject();
				
				resultNode.put("question_id", q.getId());
				
				ArrayNode selected_answers = resultNode.putArray("selected_answers");
				
				ArrayList<String> selectedChoices = q.getSelectedChoices();
				
				for (String choice : selectedChoices)
				{
					selected_answers.add(choice);
				}
				
				resultNode.put("correct", q.getCorrect().booleanValue());
				
				// Rows are ascending, so after the loop this holds the newest updated_ts among the
				// submitted answers.
				last_updated_ts = q.getUpdatedTs();
				submittedIds.add(q.getId());
			}
			
			// With no rows the method returns without calling the loader or notifying the
			// receiver.
			if (last_updated_ts == null) return;
			
		} catch (SQLException ex) {
			MeldenorLog.Log(ex);
			return;
		}
		
		final Date lastUpdated = last_updated_ts;
		
		Runnable r = new Runnable(){
			@Override
			public void run(){
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				
				TopicsLoader topics_loader = new TopicsLoader(new ArrayList<Topic>(), submitJson, getApplicationContext(),helper, (MyApp) getApplicationContext());
				topics_loader.run();
				
				// Answers are marked synced only when the loader reports success; otherwise they
				// stay not_synced and are picked up again next run.
				if (topics_loader.isSuccess())
				{
					try {
						UpdateBuilder<Question, String> updateBuilder = dao.updateBuilder();
						updateBuilder.updateColumnValue("sync_status", DBModel.synced);
						// Restricting to updated_ts no later than the newest submitted value
						// leaves any answer whose updated_ts moved past it after the query as
						// not_synced, so it is submitted again.
						updateBuilder.where().in("id", submittedIds).and().eq("sync_status",  DBModel.not_synced).and().le("updated_ts",  lastUpdated);
						dao.update(updateBuilder.prepare());

					} catch (SQLException ex) {
						MeldenorLog.Log(ex);
						// A failed status update returns before the completion message is sent.
						return;
					}
				}
				
				// Sent whether or not the submission succeeded.
				if (receiver != null)
				{
					receiver.send(Constants.serviceResultSubmitAndDownloadTopicsCompleted, Bundle.EMPTY);
				}
			}
		};
		
		new Thread(r).run();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "destroy submit and download");  
	}
	
}
