/*
 * Persists a mission row through ORMLite and builds mission views from the Topic rows it lists.
 * The topics column holds the topic ids in one string, and the counters for completion,
 * correctness and answered share reload those Topic rows on each call and sum their values. Server
 * JSON enters through updateFromJson, which copies the fields present, upserts each listed Topic
 * with this mission's id, and then saves. save stamps updated_date, which orders the hot,
 * unstarted and to-sync queries. Icons come from the first topic or from a cached file, with UI
 * updates posted through a lazily made Handler.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Mission extends DBModel
{
	
	private final String TAG = "Mission";
	
	@DatabaseField
	private String name;
	
	@DatabaseField
	private String objective;
	
	@DatabaseField
	private String topics;
	
	@DatabaseField
	private String url_icon;
	
	@DatabaseField
	private String completionMessage;
	
	@DatabaseField
	private int number_of_joined;
	@DatabaseField
	private int number_of_finished;
	
	@DatabaseField
	private Date created_date;
	@DatabaseField
	private Date updated_date;
	
	/**
	 * Defaults to true, so every newly created mission matches the getHotMissions filter until it
	 * is cleared.
	 */
	@DatabaseField
	private boolean hotMission = true;
	/**
	 * Queried by getMyMissions and getTopicIdsToLoad, while isStarted reads date_started instead;
	 * start and resetAllMissions change both.
	 */
	@DatabaseField
	private boolean started;
	@DatabaseField
	private Date date_started;
	@DatabaseField
	private Date date_completed;
	@DatabaseField
	private boolean completed = false;
	
	/**
	 * Selects the rows returned by getMissionsToSync, which MissionLoader scans for pending
	 * applications.
	 */
	@DatabaseField
	private boolean toSync = false; 
	
	@DatabaseField
	private String condition;
	
	/**
	 * Together with completed, apply and applyRequested make MissionLoader send the mission's
	 * application; applySubmitted turns true after the server accepts it, so it is not sent again.
	 */
	@DatabaseField
	private boolean apply = false;
	
	@DatabaseField
	private boolean applyRequested = false;
	
	@DatabaseField
	private boolean applySubmitted = false;
	

	/**
	 * Kept only in memory, with no DatabaseField; holds the decoded icon from prepareIcon, which
	 * lets requestIcon skip its background load.
	 */
	private Bitmap myIcon;
	/**
	 * Created on first use by getHandler, so it is bound to the Looper of the thread that first
	 * needs it.
	 */
	private Handler handler;
	
	/**
	 * ORMLite builds rows through this no-argument constructor; it sets no dates.
	 */
	public Mission()
	{
	}

    public Mission(String newId)
    {
        // Stamps both the created and updated dates with the current time; the row is not written
        // until save is called.
        super();
        this.setId(newId);
        this.created_date = new Date();
        this.setUpdated_date(new Date());
    }

	/* (non-Javadoc)
	 * @see com.meldenor.a.v5.pojo.DBModel#refresh()
	 */
	@Override
	public int refresh()
	{
		// Returns Constants.errorInt instead of throwing when the database refresh fails.
		int result = Constants.errorInt;
		try
		{
			result = super.refresh();
		}
		catch (SQLException e)
		{
			MeldenorLog.Log("e", TAG, "refresh", null, e);
		}
		return result;
	}
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getUrl_icon()
	{
		return url_icon;
	}

	public void setUrl_icon(String url_icon, boolean cacheNow)
	{
		// Caches when the caller asks, or when a non-null URL differs from the stored one; for
		// example, stored "a.png", new "b.png" and cacheNow false still downloads, while a null
		// URL is stored without forcing a cache.
		boolean cache = cacheNow;
		if (url_icon != null && !url_icon.equals(this.url_icon))
		{
			cache = true;
		}
		this.url_icon = url_icon;
		
		if (cache)
		{
			//cache image now
			Callable<Boolean> icon_task = new CacheFileTask(getUrl_icon(), getFileStorageDir());
			// call() runs the download on the calling thread, so this blocks until it ends;
			// failures are only logged and the new URL stays set.
			try
			{
				icon_task.call();
			} catch (Exception e)
			{
				MeldenorLog.Log("e", TAG, "setUrl_icon", null, e);
			}
		}
		
	}


	public String getObjective()
	{
		return objective;
	}

	public void setObjective(String objective)
	{
		this.objective = objective;
	}

	public ArrayList<String> getTopicIds()
	{
		return ArrayListUtils.stringToList(topics);
	}

	public ArrayList<Topic> getTopics(DatabaseHelper helper)
	{
		// Keeps the stored id order and silently drops ids with no Topic row, so the result can be
		// shorter than getNumberOfTopics.
		ArrayList<String> ids = getTopicIds();
		ArrayList<Topic> result = new ArrayList<Topic>(ids.size());
		for (String id : ids)
		{
			Topic t = Topic.getById(helper, id);
			if (t != null)
			{
				result.add(t);
			}
		}
		return result;
	}

	public void setTopics(ArrayList<String> topics)
	{
		this.topics = ArrayListUtils.listToString(topics);
	}

	public int getNumber_of_joined()
	{
		return number_of_joined;
	}

	public void setNumber_of_joined(int number_of_joined)
	{
		this.number_of_joined = number_of_joined;
	}

	public int getNumber_of_finished()
	{
		return number_of_finished;
	}

	public void setNumber_of_finished(int number_of_finished)
	{
		this.number_of_finished = number_of_finished;
	}

	public Date getCreated_date()
	{
		return created_date;
	}

	public Date getUpdated_date()
	{
		return updated_date;
	}

	public void setUpdated_date(Date updated_date)
	{
		this.updated_date = updated_date;
	}

	/* (non-Javadoc)
	 * @see com.meldenor.a.v5.pojo.DBModel#save()
	 */
	@Override
	public Dao.CreateOrUpdateStatus save()
	{
		// Stamps updated_date before persisting, which moves this mission to the front of the
		// queries ordered by updated_date; returns null if the write fails.
		MeldenorLog.Log("d", TAG, "Saving " + getName(), null, " started:" + started);
		
		Dao.CreateOrUpdateStatus result = null;
		
		this.setUpdated_date(new Date());
		
		try
		{
			result = super.save();
		} catch (SQLException e)
		{
			MeldenorLog.Log("e", TAG, "save", null, e);
		}
		
		return result;
	}

	public static Mission getById(DatabaseHelper helper, String id)
	{
		// Returns null both when no row has this id and when the query throws.
		Dao<Mission, String> missionDao;
		Mission s = null;
		try
		{
			missionDao = helper.getMissionDao();
			s = missionDao.queryForId(id);
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		
		return s;
	}
	
	public static Mission getOrCreateById(DatabaseHelper helper, String id, Boolean autosave )
	{
		// An existing row is returned as loaded; only a new one gets the DAO set and, when
		// autosave is true, a first save. autosave is unboxed, so it must not be null.
		Mission m = null;
		try
		{
			m = getById(helper, id);
			if (m == null)
			{
				m = new Mission(id);
				Dao<Mission, String> missionDao = helper.getMissionDao();
				m.setDao(missionDao);
				if (autosave)
				{
					m.save();
				}
			}
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		
		return m;
	}
	
	public void updateFromJson(JsonNode missionNode, DatabaseHelper helper)
	{
		if (missionNode != null)
		{
			try
			{
				// Each field is overwritten only when the node carries a value for it, so a
				// partial update keeps the other stored fields.
				if (JsonUtils.toString(missionNode.get("id")) != null)
				{
					// The id from the payload replaces the current one before the final save.
					this.setId(JsonUtils.toString(missionNode.get("id")));
				}
				
				if (JsonUtils.toBoolean(missionNode.get("apply")) != null)
				{
					this.setApply(JsonUtils.toBoolean(missionNode.get("apply")));
				}
				if (JsonUtils.toString(missionNode.get("condition")) != null)
				{
					this.setCondition(JsonUtils.toString(missionNode.get("condition")));
				}

				if (JsonUtils.toString(missionNode.get("completion_message")) != null)
				{
					this.setCompletionMessage(JsonUtils.toString(missionNode.get("completion_message")));
				}
				
				if (JsonUtils.toString(missionNode.get("name")) != null)
				{
					this.setName(JsonUtils.toString(missionNode.get("name")));
				}
				
				if (JsonUtils.toString(missionNode.get("objective")) != null)
				{
					this.setObjective(JsonUtils.toString(missionNode.get("objective")));
				}
				// Called even without a topics key; a null node leaves the stored topic ids
				// unchanged.
				this.setTopicsFromJson(missionNode.get("topics"), helper);
				
				// Counts are applied only when the parsed value is non-negative.
				if (JsonUtils.toInt(missionNode.get("number_of_joined")) >= 0)
				{
					this.setNumber_of_joined(JsonUtils.toInt(missionNode.get("number_of_joined")));
				}
				if (JsonUtils.toInt(missionNode.get("number_of_finished")) >= 0)
				{
					this.setNumber_of_finished(JsonUtils.toInt(missionNode.get("number_of_finished")));
				}
				if (JsonUtils.toString(missionNode.get("url_icon")) != null)
				{
					// Passing false means the icon is downloaded only if the URL changed.
					this.setUrl_icon(JsonUtils.toString(missionNode.get("url_icon")), false);
				}
				
				
				// Any exception above skips the remaining fields and this save; it is only logged.
				this.save();
				
			}
			catch (Exception e)
			{
				MeldenorLog.Log("e", TAG, "updateFromJson", null, e);
			}
			
		}
	}
	
	private void setTopicsFromJson(JsonNode topicsNode, DatabaseHelper helper)
	{
		ArrayList<String> topics = new ArrayList<String>();
		if (topicsNode != null)
		{
			try
			{
				Iterator<JsonNode> iter = topicsNode.iterator();
				while (iter != null && iter.hasNext())
				{
					JsonNode node = iter.next();
					// Every topic element must carry an id; each one is upserted as a Topic
					// pointing back to this mission, with its rate applied when non-negative.
					String id = node.get("id").getTextValue();
					topics.add(id);
					
					Topic topic = Topic.getOrCreateById(helper, id, false);
					topic.setMissionId(this.getId());
					
					if (JsonUtils.toDouble(node.get("rate")) >= 0)
					{
						topic.setRating(JsonUtils.toDouble(node.get("rate")));
					}
					
					topic.save();
				}
				
				// The id list is stored only after the loop finishes, so a failure midway keeps
				// the old list even though topics saved before the failure stay saved.
				setTopics(topics);
			}  catch (Exception e)
			{
				MeldenorLog.Log("e", TAG, "setTopicsFromJson", null, e);
			}
		
		}
	}
	
	public void prepareIcon(Context mContext, DatabaseHelper mHelper)
	{
		ArrayList<Topic> mTopics = getTopics(mHelper);
		// The first topic's icon wins; otherwise an icon set earlier is kept, and only if none
		// exists is the cached file loaded from the SD card at Constants.bitmapIconSize.
		if (mTopics != null && mTopics.size() > 0 && mTopics.get(0).getIcon(mContext) != null)
		{
			myIcon = mTopics.get(0).getIcon(mContext);
		}
		
		if (myIcon == null)
		{
			myIcon = Cache.getBitmapFromSDCard(mContext, this.getFileStorageDir(), Cache.getFilenameFromUrlString(url_icon), Constants.bitmapIconSize);
		}

	}
	
	public void requestIcon(final Context context, final DatabaseHelper helper, final ImageView iView, final int defaultResource)
	{
		// A prepared icon is shown at once; otherwise topic rows are read off the calling thread
		// and the view is updated through the handler.
		if (myIcon != null)
		{
			iView.setImageBitmap(myIcon);
		}
		else
		{
			// Fetched here on the calling thread, so posted work runs on that thread's Looper; the
			// caller must have one, as the UI thread does.
			final Handler iconRefreshHandler = getHandler();
			Runnable r = new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					
					final ArrayList<Topic> topics = getTopics(helper);
					
					if (topics != null && topics.size() > 0)
					{
						iconRefreshHandler.post(new Runnable()
						{
							public void run()
							{
								// Icon loading for the view is handed to the first topic.
								topics.get(0).requestIcon(context, iView, defaultResource);
								
							}
						});
					}
					else if (defaultResource > 0)
					{
						iconRefreshHandler.post(new Runnable()
						{
							public void run()
							{
								iView.setBackgroundResource(defaultResource);
							}
						});
					}
				}
			};
			
			new Thread(r).start();
			
		}
	}
	
	public String getFileStorageDir() {
	    return Mission.getFileStorageDirForMission(this.getId());
	}
	
	public static String getFileStorageDirForMission(String mission_key) {
	    // Yields one shared relative directory that setUrl_icon and prepareIcon both use for the
	    // icon file.
	    return "missions/";
	}
	
	public static List<Mission> getHotMissions(DatabaseHelper helper, int num_of_max)
	{
		Dao<Mission, String> aDao;
		List<Mission> result = null;
		
		try
		{
			aDao = helper.getMissionDao();
			QueryBuilder<Mission, String> queryBuilder = aDao.queryBuilder();
			// Hot missions, most recently updated first, at most num_of_max; null is returned if
			// the query fails.
			queryBuilder.where().eq("hotMission", true);
			queryBuilder.orderBy("updated_date", false);
			queryBuilder.limit(num_of_max);
			
			PreparedQuery<Mission> preparedQuery = null;
			preparedQuery = queryBuilder.prepare();
			result = aDao.query(preparedQuery);
			
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		
		return result;
	}

	public static ArrayList<String> getTopicIdsToLoad(DatabaseHelper helper, int num_of_max)
	{
		// Returns an empty list when nothing qualifies but null on a database error, so callers
		// must check for both.
		ArrayList<String> result = new ArrayList<String>();
		
		Dao<Mission, String> aDao;

		
		try
		{
			aDao = helper.getMissionDao();
			QueryBuilder<Mission, String> queryBuilder = aDao.queryBuilder();
			// Scans missions whose started column is false, newest update first.
			queryBuilder.where().eq("started", false);
			queryBuilder.orderBy("updated_date", false);
			queryBuilder.limit(num_of_max);
			
			PreparedQuery<Mission> preparedQuery = null;
			preparedQuery = queryBuilder.prepare();
			List<Mission> missions = aDao.query(preparedQuery);
			
			if (missions == null)
			{
				return result;
			}
			
			for (Mission m: missions)
			{
				ArrayList<String> topics = m.getTopicIds();
				if (topics != null && topics.size() > 0)
				{
					// Only the first topic of each mission is considered; its id is queued when
					// the Topic row is missing or not yet priority ready.
					Topic t = Topic.getById(helper, topics.get(0));
					if (t == null || !t.isPriorityReady())
					{
						result.add(topics.get(0));
					}
				}
			}
			
			
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
			return null;
		}
		
		return result;
	}
	
	public static List<Mission> getMissionsToSync(DatabaseHelper helper, int num_of_max)
	{
		Dao<Mission, String> aDao;
		List<Mission> result = null;
		
		try
		{
			aDao = helper.getMissionDao();
			QueryBuilder<Mission, String> queryBuilder = aDao.queryBuilder();
			// Returns missions flagged toSync, newest update first; null if the query fails.
			queryBuilder.where().eq("toSync", true);
			queryBuilder.orderBy("updated_date", false);
			queryBuilder.limit(num_of_max);
			
			PreparedQuery<Mission> preparedQuery = null;
			preparedQuery = queryBuilder.prepare();
			result = aDao.query(preparedQuery);
			
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		
		return result;
	}

	public boolean isHotMission()
	{
		return hotMission;
	}

	public void setHotMission(boolean hotMission)
	{
		this.hotMission = hotMission;
	}
	
	public String getIconSummaryLeft(DatabaseHelper helper)
	{
		// The numerator counts only topics with rows, while the denominator counts every stored
		// id; for example, 2 completed of 5 ids gives "2/5".
		int completedTopics = this.getNumberOfTopicsCompleted(helper);
		int numberOfTopics = this.getNumberOfTopics();
		
		return completedTopics + "/" + numberOfTopics;
	}
	
	public int getPercentCorrect(DatabaseHelper helper)
	{
		ArrayList<Topic> topics = this.getTopics(helper);
		int correctQuestions = 0;
		int totalQuestions = 0;
		int percentCorrect = 0;
		
		for (Topic t: topics)
		{
			correctQuestions += t.getNumberOfcorrect(helper);
			totalQuestions += t.getNumberOfQuestions();
		}
		
		if (totalQuestions > 0)
		{
			// Integer division truncates, so 7 correct of 9 questions gives 700 / 9 = 77; with no
			// questions the result stays 0.
			percentCorrect = (correctQuestions * 100) / totalQuestions;
		}
		
		return percentCorrect;
	}
	
	public String getIconSummaryRight(DatabaseHelper helper)
	{
		
		ArrayList<Topic> topics = this.getTopics(helper);
		int attemptedQuestions = 0;
		int totalQuestions = 0;
		for (Topic t: topics)
		{
			attemptedQuestions += t.getNumberOfAnswered(helper);
			totalQuestions += t.getNumberOfQuestions();
		}
		
		int percentComplete = 0;
		
		if (totalQuestions > 0)
		{
			// Same truncation, with a percent sign: 3 answered of 8 gives 300 / 8 = 37 and returns
			// "37%".
			percentComplete = (attemptedQuestions * 100) / totalQuestions;
		}
		
		return (percentComplete + "%");
	}

	public int getNumberOfTopics()
	{
		// Counts stored ids, including ones whose Topic row is missing.
		return this.getTopicIds().size();
	}
	
	public int getNumberOfTopicsCompleted(DatabaseHelper helper)
	{
		int result = 0;
		
		for (Topic t: this.getTopics(helper))
		{
			if (t.isCompleted(helper))
			{
				result += 1;
			}
		}
		
		return result;
	}
	
	public int getNumberOfTopicsWithGoldTrophy(DatabaseHelper helper)
	{
		int result = 0;
		
		for (Topic t: this.getTopics(helper))
		{
			if (t.getGold_trophy())
			{
				result += 1;
			}
		}
		
		return result;
	}

	public int getTotalQuestions(DatabaseHelper helper)
	{
		int result = 0;
		
		for (Topic t: this.getTopics(helper))
		{
			result += t.getNumberOfQuestions();
		}
			
		return result;
	}
	
	public int getTotalQuestionsAnswered(DatabaseHelper helper)
	{
		int result = 0;
		
		for (Topic t: this.getTopics(helper))
		{
			result += t.getNumberOfAnswered(helper);
		}
			
		return result;
	}

	
	public ArrayList<Topic> getTopicsToLoad(DatabaseHelper helper)
	{
		ArrayList<String> topicIds = getTopicIds();
		ArrayList<Topic> result = new ArrayList<Topic>(topicIds.size());
		for (String id : topicIds)
		{
			// Uses autosave true, so building this list creates rows for topics not yet stored;
			// only those not summary ready are returned.
			Topic t = Topic.getOrCreateById(helper, id, true);
			if (!t.isSummaryReady())
			{
				result.add(t);
			}
		}
		return result;
	}

	public static List<Mission> getMyMissions(DatabaseHelper helper, int num_of_max)
	{
		Dao<Mission, String> aDao;
		List<Mission> result = null;
		
		try
		{
			aDao = helper.getMissionDao();
			QueryBuilder<Mission, String> queryBuilder = aDao.queryBuilder();
			// Started missions, latest start first; on failure only the exception message is
			// logged and null is returned.
			queryBuilder.where().eq("started", true);
			queryBuilder.orderBy("date_started", false);
			queryBuilder.limit(num_of_max);
			
			PreparedQuery<Mission> preparedQuery = null;
			preparedQuery = queryBuilder.prepare();
			result = aDao.query(preparedQuery);

		} catch (SQLException ex)
		{
			String error = ex.getLocalizedMessage();
			MeldenorLog.Log("e", "Mission", "getMyMissions", null, error);
		}
		
		return result;
	}
	
	public static List<Mission> getAllMissions(DatabaseHelper helper)
	{
		Dao<Mission, String> aDao;
		List<Mission> result = null;
		
		try
		{
			aDao = helper.getMissionDao();
			QueryBuilder<Mission, String> queryBuilder = aDao.queryBuilder();
			// No filter or limit: every mission, ordered by start date, newest first.
			queryBuilder.orderBy("date_started", false);
	
			PreparedQuery<Mission> preparedQuery = null;
			preparedQuery = queryBuilder.prepare();
			result = aDao.query(preparedQuery);

		} catch (SQLException ex)
		{
			String error = ex.getLocalizedMessage();
			MeldenorLog.Log("e", "Mission", "getAllMissions", null, error);
		}
		
		return result;
	}
	
	public static void resetAllMissions(DatabaseHelper helper)
	{
		// Clears both start fields and saves each mission, which also refreshes its updated_date;
		// a failed query leaves everything untouched.
		List<Mission> missions = Mission.getAllMissions(helper);
		if (missions != null)
		{
			for (Mission mission: missions)
			{
				mission.setDate_started(null);
				mission.setStarted(false);
				mission.save();
			}
		}
	}

	public Date getDate_started()
	{
		return date_started;
	}

	public void start()
	{
		// Keeps the first start date if the mission was already started; nothing is saved here.
		if (this.date_started == null)
		{
			this.date_started = new Date();
		}
		this.started = true;
	}
	

	public boolean isStarted()
	{
		// Derived from date_started, not from the started column, so it turns false only when the
		// date is cleared, as resetAllMissions does.
		return (this.date_started != null);
	}

	private Handler getHandler()
	{
		// Lazily created: new Handler() binds to the current thread's Looper, so the first call
		// must run on a thread that has one.
		if (handler == null)
		{
			handler = new Handler();
		}
		return this.handler;
	}

	public void setStarted(boolean started)
	{
		this.started = started;
	}

	public String getCompletionMessage() {
		return completionMessage;
	}

	public void setCompletionMessage(String completionMessage) {
		this.completionMessage = completionMessage;
	}

	public Date getDate_completed() 
	{
		return date_completed;
	}

	public void setToCompleted()
	{
		this.completed = true;
		// Keeps the first completion time on repeated calls; the change is not saved here.
		if (this.date_completed == null)
		{
			this.date_completed = new Date();
		}
	}
	
	public boolean isCompleted()
	{
		return this.completed;
	}

	public void setDate_started(Date date_started) {
		this.date_started = date_started;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public boolean isApply()
	{
		return apply;
	}

	public void setApply(boolean apply)
	{
		this.apply = apply;
	}

	public boolean isApplySubmitted()
	{
		return applySubmitted;
	}

	public void setApplySubmitted(boolean applySubmitted)
	{
		this.applySubmitted = applySubmitted;
	}

	public boolean isApplyRequested() {
		return applyRequested;
	}

	public void setApplyRequested(boolean applyRequested) {
		this.applyRequested = applyRequested;
	}

	
}
