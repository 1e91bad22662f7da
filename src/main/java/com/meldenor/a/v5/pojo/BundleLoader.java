/*
 * Fetches a single bundle with BD0002 on the calling thread and creates or updates its local
 * Bundle record from the returned JSON. When the record changed, the bundle's topics that are not
 * all ready go to a TopicsLoader on a separate low-priority thread. run returns true whenever the
 * API call succeeded, even if later database steps fail.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.BD0002;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class BundleLoader{
	protected Context _context;
	protected DatabaseHelper helper;
	private MyApp myapp;

	public BundleLoader(Context cxt, DatabaseHelper helper, MyApp myapp){
		this._context = cxt;
		this.helper = helper;
		this.myapp = myapp;
	}

	/**
	 * @param bundleID - the id of the bundle to load
	 * @return Boolean indicating success of the API call (NOT the success of the loading of the Items within the Bundle)
	 */
	public Boolean run(String bundleID) {
	    Boolean returnVal = false;
	    // Without an internet connection no request is made and false is returned.
	    if(myapp.internetConnection()){
	    	BD0002 getSingleBundleAPI = new BD0002(myapp, Config.apiUrl, bundleID ,_context);
	    	ApiTask apiCall = new ApiTask(getSingleBundleAPI);
	    	// ApiTask.call runs here synchronously and leaves this calling thread at minimum
	    	// priority.
	    	APIResult bundleListResult = apiCall.call();
	    	if(bundleListResult != null && bundleListResult.isSuccess()){
	    		JsonNode jsonNode = bundleListResult.getJson();
	    		try{
	    			boolean updatedBundle = false;
	    			Dao<Bundle, String> bundleDao = helper.getBundleDao();
	    			Bundle bundle = bundleDao.queryForId(bundleID);
	    			if(bundle == null){
	    				bundle = new Bundle(bundleID);
	    				bundle.setDao(helper.getBundleDao());
	    			}
	    			// Topics are queued only when updateWithJson reports a change.
	    			updatedBundle = bundle.updateWithJson(jsonNode, helper);// with this done you can safely load the topics
					if(updatedBundle){
						ArrayList<Topic> topicsToLoadNow = new ArrayList<Topic>();
						try{
							Dao<BundleTopic, String> btDao = helper.getBundleTopicDao();
							QueryBuilder<BundleTopic, String> btQb = btDao.queryBuilder();
							btQb.where().eq("bundle_id", bundleID);
							// Ascending position queues topics in bundle order.
							btQb.orderBy("position", true);
							PreparedQuery<BundleTopic> preparedQ = btQb.prepare();
							List<BundleTopic> topics = btDao.query(preparedQ);
							Iterator<BundleTopic> it = topics.iterator();
							while(it.hasNext()){
								BundleTopic nextBundleTopic = it.next();
								if(!nextBundleTopic.getTopic().isAllReady()){// topics not yet fully loaded are queued for loading
									topicsToLoadNow.add(nextBundleTopic.getTopic());
								}
							}
						} catch (SQLException e) {
							MeldenorLog.Log(e);
						}
				    	TopicsLoader tl = new TopicsLoader(topicsToLoadNow, this._context, this.helper, myapp);
						// run returns without waiting for the topic loading thread.
						Thread bundleLoaderThread = new Thread(tl);
						bundleLoaderThread.setPriority(Thread.MIN_PRIORITY);
						bundleLoaderThread.start();
					}
	    		}catch(SQLException ex){MeldenorLog.Log(ex);}
	    		returnVal = true;
	    	}
	    }
	    return returnVal;
	}

}
