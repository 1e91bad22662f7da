/*
 * Runs as a background task that pulls mission data from the server and then sends pending mission
 * applications. run first calls MS0001, optionally limited to missionIds, and upserts each
 * returned mission through Mission.updateFromJson. It then scans missions flagged toSync and calls
 * MS0002 for each one that is completed, applied for, requested and not yet submitted. A failed
 * fetch is reported to the optional handler as a Constants.failed message.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.MS0001;
import com.meldenor.a.v5.api.MS0002;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.Constants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;

public class MissionLoader implements Runnable
{
	/**
	 * Ids to ask the server for; null when built with the shorter constructor, and passed to
	 * MS0001 as is.
	 */
	private ArrayList<String> missionIds = null;

	/**
	 * Optional; it receives a message only when the fetch fails, never on success.
	 */
	private Handler handler;

	protected Context _context;
	
	private DatabaseHelper helper = null;
	
	private MyApp myapp = null;
	
	public MissionLoader(MyApp mapp, Context context, DatabaseHelper helper)
	{
		_context = context;
		myapp = mapp;
		this.helper = helper;
	}
	
	public MissionLoader(ArrayList<String> missionIds, MyApp mapp, Context context, DatabaseHelper helper)
	{
		this.missionIds = missionIds;
		_context = context;
		myapp = mapp;
		this.helper = helper;
	}

	@Override
	public synchronized void run()
	{
		// Does nothing while Config.creatingEmbeddedContents is set; run is synchronized, so runs
		// of one loader instance do not overlap.
		if (!Config.creatingEmbeddedContents)
		{
			getMissions();
			postMissions();
		}
	}
	
	private void postMissions()
	{
		// 999 caps how many flagged missions are checked per run.
		List<Mission> missionsToSync = Mission.getMissionsToSync(helper, 999);
		if (missionsToSync != null)
		{
			for (Mission mission : missionsToSync)
			{
				if (mission.isCompleted()
					&& mission.isApply()
					&& mission.isApplyRequested()
					&& !mission.isApplySubmitted())
				{
					MS0002 api = new MS0002(myapp, 
											Config.apiUrl,
											_context,
											mission.getId());
					
					APIResult result = api.run();
					
					if (result.isSuccess())
					{
						// Only a successful call marks the mission, so later runs skip it.
						mission.setApplySubmitted(true);
					}
				}
			}
		}
	}
	
	private void getMissions()
	{
		MS0001 api = new MS0001(myapp, missionIds, Config.apiUrl, _context);
		ApiTask task = new ApiTask(api);
		// call() is invoked directly, so the request runs on this loader's thread.
		APIResult result = task.call();
		if (result != null && result.isSuccess() ) 
		{
			JsonNode missionsNode = result.getJson().get("missions");
			
			if (missionsNode != null)
			{
				Iterator<JsonNode> missions_iter = missionsNode.iterator();
				
				//updates summary info
				while (missions_iter != null && missions_iter.hasNext())
				{
					JsonNode missionNode = missions_iter.next();
					
					// Each mission object must carry an id; it is upserted with autosave, then
					// updated and saved from the JSON.
					String missionId = missionNode.get("id").getTextValue();
					Mission m = Mission.getOrCreateById(helper, missionId, true);
					m.updateFromJson(missionNode, helper);
					
					
				}
			}
		}
		else
		{
			if (handler!=null)
			{
				Message message = new Message();
				message.what = Constants.failed;
				handler.sendMessage(message);
			}
		}
	}

	public Handler getHandler()
	{
		return handler;
	}

	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}

	public ArrayList<String> getMissionIds()
	{
		return missionIds;
	}

	public void setMissionIds(ArrayList<String> missionIds)
	{
		this.missionIds = missionIds;
	}
}
