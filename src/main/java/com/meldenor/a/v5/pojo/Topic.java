/*
 * Topic is an ORMLite-mapped topic row. It tracks how far the topic's content has been loaded from
 * its topic.json file, using the flags json_loaded, files_loaded, summary_ready, priority_ready
 * and all_ready. Its query methods count and fetch rows of the question table by topic_id.
 * updateFromJson loads the priority files and questions first and resets the readiness flags.
 * prepareNextQuestions is then meant to be called repeatedly: each pass adds up to 20 more
 * questions and caches the file list once, until all_ready is set. Play time is kept in memory
 * between playStarted and playEnded. checkIfInDate asks the TP0018 API on a background executor
 * whether the topic is current, and stamps last_refreshed when it is.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.TP0018;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.CacheQuestions;
import com.meldenor.a.v5.cacheutils.LoadFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonNode;

@DatabaseTable
public class Topic extends DBModel {
    /**
     * Log tag used by setAwaitingReloadFromJson, getNextQuestions and updateFromTP0018Result.
     */
    String TAG = Topic.class.getSimpleName();

	@DatabaseField
	private String name;
	@DatabaseField
	private String desc;
	@DatabaseField
	private String url_icon;
	@DatabaseField
    private String lesson;
	@DatabaseField
	private String author_message;
	@DatabaseField
	private String author_link;
	/**
	 * Colon-separated topic ids written by setNextTopics and split by getNextTopics; an empty
	 * string means there are no next topics.
	 */
	@DatabaseField
	private String next_topics_id = "";
	/**
	 * Expected total of questions, set in updateFromJson as the priority count plus the regular
	 * count. getPercentCompleted uses it as the denominator, and prepareNextQuestions and
	 * isCompleted use it as the target.
	 */
	@DatabaseField
	private int number_of_questions = 0;
	@DatabaseField
	private int number_of_questions_loaded = 0;
	@DatabaseField
	private Boolean ad;
	@DatabaseField
	private Boolean json_loaded = false;
	@DatabaseField
	private Boolean files_loaded = false;
	/**
	 * Set to true by updateFromJson once the metadata has been copied and the icon cache has been
	 * attempted.
	 */
	@DatabaseField
	private Boolean summary_ready = false;
	@DatabaseField
	private Boolean priority_ready = false;
	/**
	 * Set by prepareNextQuestions once every question row exists and the files were cached without
	 * error; updateFromJson clears it again.
	 */
	@DatabaseField
	private Boolean all_ready = false;
    /**
     * Starts true. It turns false in beforeSaveAsUser, and in the trophy and like setters when the
     * value changes, so it marks rows that carry local user changes.
     */
    @DatabaseField
    private Boolean synced = true;
    @DatabaseField
    private Boolean shuffle_answers;
    /**
     * Stamped by beforeSaveAsUser. The topic list queries order by this column, newest first.
     */
    @DatabaseField
    private Date updated_ts = null;
    /**
     * Seconds accumulated across play sessions by playEnded, each session rounded to the nearest
     * second.
     */
    @DatabaseField
    private int total_seconds_played = 0;
    @DatabaseField
    private boolean out_of_date = false;
    @DatabaseField
    private boolean user_declined_refresh = false;
    @DatabaseField
    private boolean hotTopic;
    @DatabaseField
    private String missionId;

    /**
     * Not a DatabaseField, so it is never persisted. A value of 0 means no play session is in
     * progress.
     */
    private Long playStartedMS = 0L;
	
	@DatabaseField
	private Boolean silver_trophy = false;
	@DatabaseField
	private Boolean gold_trophy = false;
	@DatabaseField
    private Boolean user_liked_topic;
	
	@DatabaseField
	private int last_modified;
        @DatabaseField
	private Double rating = -1.0;
	
	/**
	 * Nullable flag; the getter treats null as false. refreshFromNewTopicJson acts only while it
	 * is true, and updateFromJson clears it.
	 */
	@DatabaseField
	private Boolean awaitingReloadFromJson;
        
        
        /**
         * A null value makes isOut_of_date report true.
         */
        @DatabaseField
    	private Date last_refreshed;
	
	/**
	 * ORMLite needs a no-argument constructor to build instances from rows.
	 */
	public Topic(){
	}
	public Topic(String newId) {
		super.setId(newId);
	}
	
	
	public int getTimeTaken() {
		return total_seconds_played;
	}
	
	public void setTimeTaken(int seconds) {
		total_seconds_played = seconds;
	}
	
	/**
	 * Hook run when the user edits and saves the topic. It marks the row unsynced and stamps
	 * updated_ts, which moves the topic to the front of the lists ordered by updated_ts
	 * descending.
	 */
	@Override
	protected void beforeSaveAsUser() throws SQLException {
		synced = false;
		updated_ts = new Date();
	}

	public Boolean getShuffleAnswers() {
		return shuffle_answers;
	}
	
	public void setShuffleAnswers(Boolean shuffle_answers) {
		this.shuffle_answers = shuffle_answers;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDesc() {
		return desc;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAuthorMessage() {
		return author_message;
	}

	public void setAuthorMessage(String author_message) {
		this.author_message = author_message;
	}

	public String getAuthorLink() {
		return author_link;
	}

	public void setAuthorLink(String author_link) {
		this.author_link = author_link;
	}
	
	public String getUrlIcon() {
		return this.url_icon;
	}
	
	public void setUrlIcon(String url_icon) {
		this.url_icon  = url_icon;
	}

	public String getLesson() {
		return lesson;
	}

	public void setLesson(String lesson) {
		this.lesson = lesson;
	}

	public int getNumberOfQuestions() {
		return number_of_questions;
	}

	public void setNumberOfQuestions(int number_of_questions) {
		this.number_of_questions = number_of_questions;
	}

	/**
	 * Counts the live question rows that carry this topic's id rather than reading a stored
	 * counter; returns -1 if the query fails.
	 */
	public int getNumberOfQuestionsLoaded(DatabaseHelper helper) {
        int result;
        try {
            Dao<Question, String> question_dao = helper.getQuestionDao();
            GenericRawResults<Object[]> rawResults =
            question_dao.queryRaw("select count(*) from question where topic_id = ?",
                				new DataType[] {DataType.INTEGER}, this.getId());

            // count(*) always yields exactly one row, and DataType.INTEGER makes its single column
            // an Integer.
            Integer count = (Integer)rawResults.getResults().get(0)[0];
            result = count.intValue();
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            result = -1;
    	}
		return result;
	}

	/**
	 * Returns false whatever value setAd stored.
	 */
	public Boolean getAd() {
		return false;
	}

	public void setAd(Boolean ad) {
		this.ad = ad;
	}

	/**
	 * Puts ':' only between ids, so topics a, b and c give "a:b:c", one topic gives its bare id
	 * and an empty list gives "".
	 */
	public void setNextTopics(ArrayList<Topic> topics) {
		StringBuffer buf = new StringBuffer();
		for (Topic topic:topics) {
			if (!buf.toString().equals("")) {
				buf.append(":");
			}
			buf.append(topic.getId());
		}
		this.next_topics_id = buf.toString();
	}

	/**
	 * Splitting "" gives one empty segment, which the length check skips, so no next topics yields
	 * an empty list. Each id goes through getOrCreateById with autosave on, so an unknown id
	 * creates and saves a placeholder Topic row; an entry is null if that lookup fails.
	 */
	public ArrayList<Topic> getNextTopics(DatabaseHelper helper) {
		String[] topics_id = this.next_topics_id.split(":");
		ArrayList<Topic> next_topics = new ArrayList<Topic>();
		for(String topic_id:topics_id) {

			if(topic_id.length() > 0) {
				next_topics.add(Topic.getOrCreateById(helper, topic_id, true));
			}
		}
		return next_topics;
	}
	public Boolean getJsonLoaded() {
		return json_loaded;
	}

	public void setJsonLoaded(Boolean json_loaded) {
		this.json_loaded = json_loaded;
	}

	public Boolean getFilesLoaded() {
		return files_loaded;
	}

	public void setFilesLoaded(Boolean files_loaded) {
		this.files_loaded = files_loaded;
	}

	/**
	 * Summary is information needed to  display quick stats, it's OK if it's stale
	 */
	public boolean isSummaryReady() {
		return summary_ready;
	}

	public void setSummaryReady(Boolean bool) {
		this.summary_ready = bool;
	}

	/**
	 * If content that I want to be really CURRENT is updated
	 */
	public boolean isPriorityReady() {
		return priority_ready ;
	}

	/**
	 * Passing false just clears the flag. Passing true sets it, then checks up to num_of_max next
	 * questions and clears it on the first one whose content isn't loaded. An empty batch, or a
	 * null batch from a failed query, leaves it true.
	 */
	public boolean requestPriorityReady(boolean start_preloading, DatabaseHelper helper, int num_of_max) {
		if(!start_preloading) {
			priority_ready = start_preloading;
		} else {
			priority_ready = true;
			List<Question> questions = this.getNextQuestions(helper, num_of_max);
			if(questions != null) {
				priority_ready = true;
				for(Question q: questions) {
					if(!q.isContentLoaded()) {
						priority_ready = false;
						break;
					}
				}
			}
		}
		return priority_ready;
	}


	/**
	 * Ready is if all content is updated
	 */
	public boolean isAllReady() {
		return all_ready;
	}

	public void setAllReady(Boolean bool) {
		this.all_ready = bool;
	}
	  /*
	    get the location to store files for this topic
	    */
	 public static String getFileStorageDirForTopic(String topic_key) {
     	return  "topics"+"/"+topic_key+"/";
     }
     public String getFileStorageDir() {
     	return getFileStorageDirForTopic(this.getId());	
     }

    /**
     * In-memory only. The icon is loaded at most once per instance unless the load returns null,
     * and handler is created lazily.
     */
    private Bitmap icon;
    private Handler handler;

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it, so the first call
     * must come from the UI thread for the posted updates to reach the ImageView.
     */
    private Handler getHandler() {
        if(this.handler == null) {
        	this.handler = new Handler();
        }
        return this.handler;
    }

    /**
     * Decodes the icon synchronously on the calling thread the first time and memoizes it; a null
     * result is retried on the next call.
     */
    public Bitmap getIcon(Context context) {
    	if(this.icon == null) {
    		this.icon = Cache.getBitmapFromSDCard(context, this.getFileStorageDir(), Cache.getFilenameFromUrlString(this.url_icon), Constants.bitmapIconSize);
    	}
    	return this.icon;
    }
    /**
     * Does nothing for a null view. A cached icon is set at once; otherwise a new thread decodes
     * the icon and posts the view update back through the handler.
     */
    public void requestIcon(final Context context, final ImageView iView, final int defaultResource) {
    	if(iView != null) {
    		if(this.icon != null) {
    			iView.setImageBitmap(this.icon);	
    		} else {
    			//else, start a new thread to set the image view when loaded
    			final Handler iconRefreshHandler = this.getHandler();
    			Runnable r = new Runnable() {
    				public void run() {
    					// Lowest priority so that decoding does not compete with the UI thread.
    					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
    					Topic.this.icon =  Cache.getBitmapFromSDCard(context, Topic.this.getFileStorageDir(), Cache.getFilenameFromUrlString(Topic.this.url_icon), Constants.bitmapIconSize);
    					// Views may only be changed on the thread that owns them, so the result is
    					// posted back rather than applied here.
    					iconRefreshHandler.post(new Runnable() {
    						@Override
    						public void run() {
    							if(Topic.this.icon != null) {
    								iView.setImageBitmap(Topic.this.icon);	
    							} else if(defaultResource > 0) {
    								iView.setBackgroundResource(defaultResource);
    							}
    						}
    					});
    				}
    			};
    			Thread thread=new Thread(r);
    			thread.start();	
    		}
    	}
    }

	/**
	 * Counts questions with attempted = 1 for this topic; returns -1 if the query fails.
	 */
	public int getNumberOfAnswered(DatabaseHelper helper) {
        int result;
        try {
            Dao<Question, String> question_dao = helper.getQuestionDao();
            GenericRawResults<Object[]> rawResults =
            question_dao.queryRaw("select count(*) from question where attempted = 1 and topic_id = ?",
                				new DataType[] {DataType.INTEGER}, this.getId());
            Integer count = (Integer)rawResults.getResults().get(0)[0];
            result = count.intValue();
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            result = -1;
    	}
		return result;
	}
	
	/**
	 * Counts questions with correct = 1, without checking attempted; returns -1 on failure.
	 */
	public int getNumberOfcorrect(DatabaseHelper helper){
		 int result;
	        try {
	            Dao<Question, String> question_dao = helper.getQuestionDao();
	            GenericRawResults<Object[]> rawResults =
	            question_dao.queryRaw("select count(*) from question where correct = 1 and topic_id = ?",
	                				new DataType[] {DataType.INTEGER}, this.getId());
	            Integer count = (Integer)rawResults.getResults().get(0)[0];
	            result = count.intValue();
	        } catch (SQLException e) {
	    		MeldenorLog.Log(e);
	            result = -1;
	    	}
		 return result;
	}
    
    /**
     * First pathway row linked to this topic, or null when there is none or the query fails.
     */
    public Pathway getPathway(DatabaseHelper helper) {
    	Pathway pathway = null;
    	try {
    		Dao<Pathway, String> pdao = helper.getPathwayDao();
    		QueryBuilder<Pathway, String> qb = pdao.queryBuilder();
    		qb.where().eq("topic_id", this.getId());
    		pathway = pdao.queryForFirst(qb.prepare());
    	} catch(SQLException e) {
    		MeldenorLog.Log(e);
    	}
    	return pathway;
    }

    /**
     * When the topic has no pathway, a new one is saved with a number one past the highest
     * existing number: a highest of 4 gives 5, and no pathways at all gives 1. Returns null if any
     * query or the save fails.
     */
    public Pathway getOrCreatePathway(DatabaseHelper helper) {
    	Pathway pathway = null;
    	try {
        	Dao<Pathway, String> pathway_dao = helper.getPathwayDao();
            pathway = this.getPathway(helper);
            if(pathway == null) {
            	//find the max number
                QueryBuilder<Pathway, String> qb = pathway_dao.queryBuilder();
                qb.orderBy("number", false);
                qb.limit(1);
                Pathway last = pathway_dao.queryForFirst(qb.prepare());
            	int num = 0;
                if (last == null) {
                } else {
                	num = last.getNumber();	
                }
            	
            	pathway = new Pathway(UUID.randomUUID().toString());
                pathway.setDao(pathway_dao);
                pathway.setTopic(this);
            	pathway.setName(this.getName());
                pathway.setNumber(num+1);
                pathway.save();
            }
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
    		pathway = null;
    	}
    	return pathway;
    }
	
    /**
     * Starred questions of this topic in ascending number order, at most num_of_max; null on
     * failure.
     */
    public List<Question> getStarredQuestions(DatabaseHelper helper, int num_of_max) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId()).and().eq("starred", true);
    		qb.orderBy("number", true);
    		qb.limit(num_of_max);
    		questions = dao.query(qb.prepare());
    	} catch (SQLException e) {
    		MeldenorLog.Log(e);
    		questions = null;
    	}
    	return questions;
    }
    /**
     * Questions that were attempted but not answered correctly, in number order, at most
     * num_of_max; null on failure.
     */
    public List<Question> getIncorrectQuestions(DatabaseHelper helper, int num_of_max) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId()).and().eq("attempted", true).and().eq("correct", false);
    		qb.orderBy("number", true);
    		qb.limit(num_of_max);
    		questions = dao.query(qb.prepare());
    	} catch (SQLException e) {
    		MeldenorLog.Log(e);
    		questions = null;
    	}
    	return questions;
    }

	/**
	 * First num_of_max questions by number, whether attempted or not. An empty result falls back
	 * to incorrect questions, and then to the least recently updated questions.
	 */
	public List<Question> getStartFirstQuestions(DatabaseHelper helper, int num_of_max) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId());
    		qb.orderBy("number", true);
    		qb.limit(num_of_max);
    		questions = dao.query(qb.prepare());
    		
    		//if no questions is not good, we forgot about this topic, so return some of the old incorrect questions
    		if(questions.size() == 0) {
        		questions = this.getIncorrectQuestions(helper, num_of_max);
        		//if this is also empty, start fresh, else we will not come back to this topic anymore
        		if(questions.size() == 0) {
            		qb = dao.queryBuilder();
            		qb.where().eq("topic_id", this.getId());
            		qb.orderBy("updated_ts", true);
            		qb.limit(num_of_max);
    	    		questions = dao.query(qb.prepare());
        		}
    		}
    	} catch (SQLException e) {
    		MeldenorLog.Log(e);
    		questions = null;
    	}
    	return questions;
    }

	/**
	 * Unattempted questions in number order. When none remain, it falls back to incorrect
	 * questions and then to the least recently updated ones (updated_ts ascending), so a fully
	 * answered topic still yields a batch. requestPriorityReady, ensureNextQuestionsCached and
	 * isNextQuestionsReady all draw on this batch.
	 */
	public List<Question> getNextQuestions(DatabaseHelper helper, int num_of_max) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId()).and().eq("attempted", false);
    		qb.orderBy("number", true);
    		qb.limit(num_of_max);
    		questions = dao.query(qb.prepare());
    		
    		//if no questions was not good, we forgot about this topic, so return some of the old incorrect questions
    		if(questions.size() == 0) {
        		questions = this.getIncorrectQuestions(helper, num_of_max);
        		//if this is also empty, start fresh, else we will not come back to this topic anymore
        		if(questions.size() == 0) {
            		qb = dao.queryBuilder();
            		qb.where().eq("topic_id", this.getId());
            		qb.orderBy("updated_ts", true);
            		qb.limit(num_of_max);
    	    		questions = dao.query(qb.prepare());
        		}
    		}
    	} catch (SQLException e) {
            // Logs the topic id, message and cause as text rather than the exception object.
            String e1 = "Topic:" + this.getId() + " error:" + e.getMessage() + " cause:" + e.getCause();
    		MeldenorLog.Log("e", TAG, "getNextQuestions", null, e1);
    		questions = null;
    	}
    	return questions;
    }

	/**
	 * Fetches the latest attempts newest first, then reverses them into oldest-to-newest order.
	 * For example, attempts at t1 to t5 with num_of_max 3 come back as t5, t4, t3 and are returned
	 * as t3, t4, t5.
	 */
	public List<Question> getLastAttemptedQuestions(DatabaseHelper helper, int num_of_max) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId()).and().eq("attempted", true);
    		qb.orderBy("updated_ts", false);
    		qb.limit(num_of_max);
    		questions = dao.query(qb.prepare());
    		Collections.reverse(questions);
    	} catch (SQLException e) {
    		MeldenorLog.Log(e);
    		questions = null;
    	}
    	return questions;
    }

	/**
	 * Every question of the topic, without ordering or limit; null on failure.
	 */
	public List<Question> getAllMyQuestions(DatabaseHelper helper) {
    	List<Question> questions = null;
    	try {
    		Dao<Question, String> dao = helper.getQuestionDao();
    		QueryBuilder<Question, String> qb = dao.queryBuilder();
    		qb.where().eq("topic_id", this.getId());
    		questions = dao.query(qb.prepare());
    	} catch (SQLException e) {
    		MeldenorLog.Log(e);
    		questions = null;
    	}
    	return questions;
    }
	
	/**
	 * Rounded share of answered questions against the stored total; for example, 7 answered of 20
	 * gives round(700/20) = 35.
	 */
	public int getPercentCompleted(DatabaseHelper helper) {
		if(this.number_of_questions > 0 ) {
			return Math.round((float)100.00*this.getNumberOfAnswered(helper)/(float)this.number_of_questions);	
		} else {
			return 0;
		}
	}

	
	/**
	 * Rounded share of correct answers among the answered ones; for example, 3 correct of 4
	 * answered gives 75.
	 */
	public int getCorrectRate(DatabaseHelper helper){
		if(this.number_of_questions > 0 ){
			return Math.round((float)100.00*this.getNumberOfcorrect(helper)/(float)this.getNumberOfAnswered(helper));
		}else{
			return 0;
		}
	}
	
	
	/**
	 * A raw query returns the ids of topics with at least one starred question, newest updated_ts
	 * first. Each id is then loaded separately with queryForId. Returns null if any query fails.
	 */
	public static ArrayList<Topic> getStarredTopics(DatabaseHelper helper) {
        ArrayList<Topic> topics;
        try {
        	Dao<Topic, String> topic_dao = helper.getTopicDao();
            GenericRawResults<Object[]> rawResults =
            topic_dao.queryRaw("select a.id from topic a where exists (select 1 from question b where b.starred = 1 and a.id=b.topic_id) order by a.updated_ts desc ",
                				new DataType[] {DataType.STRING});

            List<Object[]> results = rawResults.getResults();
            topics = new  ArrayList<Topic>();
            for (Object[] i:results) {
            	String topic_id = (String)i[0];
            	Topic topic = topic_dao.queryForId(topic_id);
                topics.add(topic);
            }
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topics = null;
    	}
        return topics;
    }



    public static List<Topic> getAllTopics(DatabaseHelper helper) {
        List<Topic> topics;
        try {
        	Dao<Topic, String> topic_dao = helper.getTopicDao();
            topics = topic_dao.queryForAll();
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topics = null;
    	}
        return topics;
    }
	
	/**
	 * Same pattern as getStarredTopics, but selects topics with at least one attempted question.
	 */
	public static ArrayList<Topic> getHistoryTopics(DatabaseHelper helper) {
        ArrayList<Topic> topics;
        try {
        	Dao<Topic, String> topic_dao = helper.getTopicDao();
            GenericRawResults<Object[]> rawResults =
            topic_dao.queryRaw("select a.id from topic a where exists (select 1 from question b where a.id=b.topic_id and b.attempted = 1) order by a.updated_ts desc ",
                				new DataType[] {DataType.STRING});

            List<Object[]> results = rawResults.getResults();
            topics = new  ArrayList<Topic>();
            for (Object[] i:results) {
            	String topic_id = (String)i[0];
            	Topic topic = topic_dao.queryForId(topic_id);
                topics.add(topic);
            }
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topics = null;
    	}
        return topics;
    }

	/**
	 * Same pattern, but selects topics with at least one attempted question answered incorrectly.
	 */
	public static ArrayList<Topic> getIncorrectTopics(DatabaseHelper helper) {
        ArrayList<Topic> topics;
        try {
        	Dao<Topic, String> topic_dao = helper.getTopicDao();
            GenericRawResults<Object[]> rawResults =
            topic_dao.queryRaw("select a.id from topic a where exists (select 1 from question b where a.id=b.topic_id and b.attempted = 1 and b.correct = 0) order by a.updated_ts desc ",
                				new DataType[] {DataType.STRING});

            List<Object[]> results = rawResults.getResults();
            topics = new  ArrayList<Topic>();
            for (Object[] i:results) {
            	String topic_id = (String)i[0];
            	Topic topic = topic_dao.queryForId(topic_id);
                topics.add(topic);
            }
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topics = null;
    	}
        return topics;
    }

	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public static Topic getById(DatabaseHelper helper, String id) {
        Topic topic;
        try {
        	Dao<Topic, String> topic_dao = helper.getTopicDao();
            topic = topic_dao.queryForId(id);
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topic = null;
    	}
        return topic;
	}
	
	/**
	 * A missing topic is built with this id and the topic DAO attached. It is saved only when
	 * autosave is true; otherwise it is returned unsaved. Returns null on SQL failure.
	 */
	public static Topic getOrCreateById(DatabaseHelper helper, String id, Boolean autosave) {
        Topic topic;
        try {
        	topic = Topic.getById(helper,id);
        	if(topic == null){
        		topic = new Topic(id);
        		Dao<Topic, String> topic_dao = helper.getTopicDao();
        		topic.setDao(topic_dao);
        		if(autosave) {
        			topic.save();
        		}
        	} 
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            topic = null;
    	}
        return topic;
	}
	
    /**
     * A null stored value reads as false.
     */
    public Boolean getSilver_trophy() {
    	if(this.silver_trophy != null) {
            return silver_trophy;	
    	} else {
        	return false;
    	}
    }
    /**
     * synced becomes false only when the argument is != the stored value; nothing is saved here.
     */
    public void setSilver_trophy(Boolean silver_trophy) {
    	if(silver_trophy != this.silver_trophy) {
    		this.silver_trophy = silver_trophy;
    		this.synced = false;
    	}
    }
    
    public Boolean getGold_trophy() {
    	if(this.gold_trophy != null) {
            return gold_trophy;	
    	} else {
        	return false;
    	}
    }
    public void setGold_trophy(Boolean gold_trophy) {
    	if(gold_trophy != this.gold_trophy) {
    		this.gold_trophy = gold_trophy;
    		this.synced = false;
    	}
    }

    /**
     * Unlike the trophy getters, this can return null.
     */
    public Boolean getUser_liked_topic() {
        return user_liked_topic;
    }
    public void setUser_liked_topic(Boolean user_liked_topic) {
        if(user_liked_topic != this.user_liked_topic) {
        	this.user_liked_topic = user_liked_topic;
        	this.synced = false;
        }
    }
    
    
    
    public int getLast_modified() {
		return last_modified;
	}
    
    public void setLast_modified(int last_modified) {
		this.last_modified = last_modified;
	}
	/**
	 * Counts questions with starred = 1; returns -1 on failure.
	 */
	public int getNumberOfStarred(DatabaseHelper helper) {
        int result;
        try {
            Dao<Question, String> question_dao = helper.getQuestionDao();
            GenericRawResults<Object[]> rawResults =
            question_dao.queryRaw("select count(*) from question where starred = 1 and topic_id = ?",
                				new DataType[] {DataType.INTEGER}, this.getId());
            Integer count = (Integer)rawResults.getResults().get(0)[0];
            result = count.intValue();
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            result = -1;
    	}
		return result;
	}

	/**
	 * Counts attempted, incorrect questions; the same set as getIncorrectQuestions, but not
	 * limited. Returns -1 on failure.
	 */
	public int getNumberOfIncorrect(DatabaseHelper helper) {
        int result;
        try {
            Dao<Question, String> question_dao = helper.getQuestionDao();
            GenericRawResults<Object[]> rawResults =
            question_dao.queryRaw("select count(*) from question where attempted = 1 and correct = 0 and topic_id = ?",
                				new DataType[] {DataType.INTEGER}, this.getId());
            Integer count = (Integer)rawResults.getResults().get(0)[0];
            result = count.intValue();
        } catch (SQLException e) {
    		MeldenorLog.Log(e);
            result = -1;
    	}
		return result;
	}

	

	/**
	 * Locale-formatted updated_ts, or "" when the topic was never stamped.
	 */
	public String getStrLastUpdated(DatabaseHelper helper) {
		return this.updated_ts != null ? this.updated_ts.toLocaleString() : "";
	}
	
	/**
	 * Start and end times of the most recent play session.
	 */
	Date playStart;
	Date playEnd;
	/**
	 * Ignored while a session is running, so repeated calls keep the earliest start time.
	 */
	public void playStarted() {
		if(playStartedMS == 0) {
			playStart = new Date();
			playStartedMS = playStart.getTime();
		}
	}
	
	/** 
	 * called some time after playStarted above (say on exit)
	 */
	public void playEnded() {
		// Does nothing unless playStarted ran first. It adds the elapsed time rounded to the
		// nearest second: 61,499 ms gives (61499+500)/1000 = 61, and 61,500 ms gives 62. It then
		// clears the start marker and saves the topic.
		if(playStartedMS > 0) {
			playEnd = new Date();
			
			Long msPlayed = playEnd.getTime() - playStartedMS; 
			this.total_seconds_played = this.total_seconds_played + (int)((msPlayed + 500)/1000);
			playStartedMS = 0L;
			//save it so it starts getting updated
			try {
				this.save();
			} catch(SQLException e) {
				MeldenorLog.Log(e);
			}
		}	
	}
	
	/**
	 * The batch is chosen synchronously on the calling thread; only the CacheQuestions work runs
	 * on a background executor, and resultReceiver is passed along to it.
	 */
	public void ensureNextQuestionsCached(final DatabaseHelper helper, final MeldenorResultReceiver resultReceiver, final int num_of_max ) {
		// cache the next questions in the background
		CacheQuestions cacheQuestions = new CacheQuestions(this.getNextQuestions(helper, num_of_max),helper,resultReceiver,this.getId(),this.getName());
		this.submitPriority(cacheQuestions);
	}
	
	/**
	 * Each call creates its own single-thread executor. Calling shutdown right after submit still
	 * lets the submitted task run, and then the thread can exit. The callers shown here ignore the
	 * returned Future.
	 */
	protected Future submitPriority(Callable task){
		ExecutorService  mExecutorService = Executors.newSingleThreadExecutor();
		Future future = mExecutorService.submit(task);
		mExecutorService.shutdown();
		return future;
	}
	
	/**
	 * Does nothing once all_ready is set. Each pass reads topic.json through MyApp.mLoader and
	 * adds at most 20 question rows when the answered count plus 20 exceeds the rows loaded. It
	 * caches the whole file list once, then sets all_ready when every question is present and no
	 * file failed.
	 */
	public void prepareNextQuestions(DatabaseHelper helper) {
		
		// load the next batch of questions from the topic json,
		// cache the topic files and set flags to indicate what we have accomplished
		String nullCulprit = "";
		try {
			int number_of_preload = 20;
			
			if(!this.isAllReady()) {	// still have work that has to be done
				nullCulprit = "mLoader or MyApp.mLoader";
				LoadFile mLoader = MyApp.mLoader;
				nullCulprit = "mLoader.loadJsonFile...";
				JsonNode jsonNode = mLoader.loadJsonFile("topics"+"/"+this.getId()+"/","topic.json");
				nullCulprit = "(getNumberOfAnswered(helper) + number_of_preload) > number_of_questions_loaded";
				// For example, 15 answered with 30 rows loaded gives 35 > 30, so more questions
				// are loaded; 5 answered gives 25 <= 30, so loading is skipped.
				if(this.getNumberOfAnswered(helper) + number_of_preload> this.getNumberOfQuestionsLoaded(helper)){

					//update questions
					Iterator<JsonNode> questions = null;
					JsonNode questionsNode = jsonNode.get("questions");
					if(questionsNode != null) {
						questions = questionsNode.getElements();
					}
					if(questions == null) {
						MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "No questions found, Topic= "+this.getId()+" jsonNode= "+jsonNode.toString());
					}

					// Numbering starts at 10 and is incremented before use, so the first JSON
					// question gets 11. Questions whose number does not exceed the current row
					// count are skipped as already loaded: with 30 rows, JSON items 1 to 20 get 11
					// to 30 and are skipped, and item 21 gets 31 and is loaded.
					int question_number = 10, num_loaded = 0;
					while(questions != null && questions.hasNext()) {
						JsonNode questionJson = questions.next();
						nullCulprit = "question_number or number_of_questions_loaded";
						question_number++;
						if(question_number > this.getNumberOfQuestionsLoaded(helper)) {
							nullCulprit = "String question_id = questionJson.get('id').getTextValue();";
							String question_id = questionJson.get("id").getTextValue();
							nullCulprit = "Question question = Question.getOrCreateByKey(helper, question_id, false);";
							Question question = Question.getOrCreateByKey(helper, question_id, false);
							try {
								question.updateWithJson(questionJson, this, question_number,true);
							} catch (SQLException e) {
								MeldenorLog.Log(e);
								// A save failure abandons the whole pass, leaving files_loaded and
								// all_ready unchanged.
								return;
							}
							num_loaded++;
							// Caps one pass at number_of_preload new questions.
							if(num_loaded == number_of_preload){
								break;	//only load this many at a time
							}
						}
					}	

				}

				// Computed after the batch, so it counts the rows just inserted.
				boolean all_loaded = getNumberOfQuestions() <= this.getNumberOfQuestionsLoaded(helper);

				boolean error = false;
				// The file list is cached only until it succeeds once. Any failed file leaves
				// files_loaded false, so the next pass retries the whole list. A missing "files"
				// node does not count as an error, so files_loaded still becomes true.
				if(!this.getFilesLoaded() ) {
					//update files, this is kinda expensive
					Iterator<JsonNode> files = null;
					JsonNode filesNode = jsonNode.get("files");
					if(filesNode != null) {
						files = filesNode.getElements();
					}
					if(files == null) {
						MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "No files found, Topic= "+this.getId()+" jsonNode= "+jsonNode.toString());
					} else {
						while(files.hasNext() && !error) {
							JsonNode file = files.next();
							nullCulprit = "Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());";
							Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());
							try {
								// Runs synchronously on this thread, unlike the tasks given to
								// submitPriority.
								task2.call();
							} catch (Exception e) {
								MeldenorLog.Log(e);
								error = true;
								break;
							}
						}
					}
					if(!error) {
						this.setFilesLoaded(true);	
						try {
							this.save();
						} catch (SQLException e) {
							MeldenorLog.Log(e);
						}
					}
				}
				//ok, we've loaded in all the files
				if(all_loaded && !error) {
					this.setAllReady(true);
					try {
						this.save();
					} catch(SQLException e) {
						MeldenorLog.Log(e);
					}
				}
			}
		} catch(Exception e) {
			MeldenorLog.Log("e", "Topic", "prepareNextQuestions", null, "look at "+nullCulprit+" regarding:"+e.getLocalizedMessage());
		}		
	}
    

    public Boolean getAwaitingReloadFromJson() {
    	return awaitingReloadFromJson == null ? false : awaitingReloadFromJson;
    }
    
    /**
     * The log snippet is desc from index 1 up to index 20, clamped to the string length; for
     * example, "Hello" logs "ello" and "" logs "".
     */
    public void setAwaitingReloadFromJson(Boolean awaitingReloadFromJson) {
    	this.awaitingReloadFromJson = awaitingReloadFromJson;
    	String currentDesc = this.getDesc();
    	String descSnippet = currentDesc == null ? "" : currentDesc.substring(Math.min(1, currentDesc.length()), Math.min(20, currentDesc.length()));
    	Log.d(TAG,  descSnippet + " set awaiting reload = "+this.getAwaitingReloadFromJson());
    }
    
    public Date getUpdated_ts() {
		return this.updated_ts;
	}
    
    /**
     * A topic with a total of 0 is never complete. Otherwise it needs all_ready and at least as
     * many answered questions as the stored total.
     */
    public boolean isCompleted(DatabaseHelper helper) {
    	boolean completed = this.getNumberOfQuestions() == 0 ? false : this.isAllReady() && this.getNumberOfQuestions() <= this.getNumberOfAnswered(helper); 
        return completed;
    }
/**
 * Resets each question's user data; the topic's own trophies and time are reset separately by
 * resetUserData().
 */
public void resetAllQuestions(DatabaseHelper helper) {
        List<Question> questions = this.getAllMyQuestions(helper);
        if(questions != null) {
        	for(Question q : questions) {
        		q.resetUserData(true);
        	}
        }
	}
/**
 * Deletes the question rows, then the topic's storage folder. The result reflects only the folder
 * deletion.
 */
public boolean deleteQuestionsAndContent(DatabaseHelper helper) {
		boolean result = false;
		this.deleteAllMyQuestions(helper);
		//clean up local files
		String fullPath = this.getFullStoragePath();
		if (fullPath != null) {
			result = Cache.deleteRecursively(fullPath);
		}
		return result;
	}
	/**
	 * Deletes with raw SQL on the writable SQLiteDatabase, binding the id as a parameter. Returns
	 * true once the statement has run, and false when the database is null or the statement
	 * throws.
	 */
	public boolean deleteAllMyQuestions(DatabaseHelper helper) {
		boolean result = false;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            String sqlToExecute = "delete from question where topic_id = ?";
            if (db != null) {
        		db.execSQL(sqlToExecute, new Object[] {this.getId()});
            	result = true;
        	}
		} catch (Exception e) {
    		MeldenorLog.Log("e", "Topic", "deleteAllMyQuestions", null, e);
		}
        return result;
	}

/**
 * Absolute path from Config.fileStorageFullPath; unlike getFileStorageDir, it has no trailing
 * slash.
 */
public String getFullStoragePath() {
    return Config.fileStorageFullPath + "topics/"+this.getId();
}
public Double getRating() {
	return rating;
}
public void setRating(Double rating) {
	this.rating = rating;
}



public String getMissionId() {
	return missionId;
}
public void setMissionId(String missionId) {
	this.missionId = missionId;
}
public Date getLast_refreshed() {
	return last_refreshed;
}
public void setLast_refreshed(Date last_refreshed) {
	this.last_refreshed = last_refreshed;
}
/**
 * Derived from last_refreshed and Constants.topicRefreshValidityMS rather than the stored
 * out_of_date column. A null time is out of date, and an elapsed time exactly equal to the
 * validity still counts as in date.
 */
public boolean isOut_of_date() {

	boolean result;
	if(this.getLast_refreshed() == null){
		result = true;
	}else{
		Date now = new Date();
		Long nowMs = now.getTime();
		Long refreshedMs = getLast_refreshed().getTime();
		result = (nowMs-refreshedMs) <= Constants.topicRefreshValidityMS ? false : true;
	}
	return result;
}
public boolean isUser_declined_refresh() {
	return user_declined_refresh;
}
public void setUser_declined_refresh(boolean user_declined_refresh) {
	this.user_declined_refresh = user_declined_refresh;
}



/**
 * Acts only while awaitingReloadFromJson is true. If topic.json cannot be read, the flag stays
 * set, so a later call tries again.
 */
public void refreshFromNewTopicJson(Context context, DatabaseHelper helper){
	if(this.getAwaitingReloadFromJson()){
		String fileName = "topic.json";
        String dirname = "topics"+"/"+this.getId()+"/";
        LoadFile loading = new LoadFile(Config.fileStorageFullPath, context);
        JsonNode tnode = loading.loadJsonFile(dirname, fileName);
        if(tnode != null){
        	try{
        		this.updateFromJson(tnode, helper, context);
        	}catch(Exception e){
        		MeldenorLog.Log("e", "Topic", "refreshFromNewTopicJson", context, e);
        	}
        }
	}
	
}
/**
 * Re-reads the row, then copies metadata, caches the icon and marks the summary ready. It then
 * caches the priority files, upserts the priority questions as numbers 1 to n, and refreshes
 * already-stored regular questions, continuing the numbering. Finally it sets totals and flags and
 * saves. Any exception returns false, and the topic row is saved only at the very end.
 */
private boolean updateFromJson(JsonNode tnode, DatabaseHelper helper, Context context){
	boolean result = false;
	try{

		// Must come before the setters below, or the re-read would overwrite them.
		this.refresh(); //updates the object in case it changed otherwise
		this.setAwaitingReloadFromJson( false);
		this.setName( JsonUtils.toString( tnode.get("name")));
		this.setDesc(JsonUtils.toString( tnode.get("desc")));
		this.setUrlIcon(JsonUtils.toString( tnode.get("url_icon")));
		
		JsonNode myLessonNode = tnode.get("lesson");
		if (myLessonNode != null) {
			String myLessonText = JsonUtils.toString(myLessonNode.get("text"));
			this.setLesson(myLessonText);
		} else {
			this.setLesson(null);
		}

		
		this.setLast_modified(JsonUtils.toInt(tnode.get("last_modified")));

		 this.setLast_refreshed(new Date());
		 this.setUser_declined_refresh (false);

        // The icon is cached synchronously before summary_ready is set, and the call's Boolean
        // result is not checked.
        Callable<Boolean> icon_task = new CacheFileTask(this.getUrlIcon(), this.getFileStorageDir());
        icon_task.call();
		this.setSummaryReady(true);
		// The priority node must contain both questions and files; if either is missing, the
		// exception is caught below and false is returned.
		Iterator<JsonNode> questions = tnode.get("priority").get("questions").getElements();
		Iterator<JsonNode> files = tnode.get("priority").get("files").getElements();
		int num_of_done = 0, number_of_questions_loaded = 0;
		//first load priority files and questions
		while(files.hasNext()) {
			JsonNode file = files.next();
			Callable<Boolean> task2 = new CacheFileTask(file.getTextValue(), this.getFileStorageDir());
			task2.call();
			num_of_done++;	
		}	
		while(questions.hasNext()) {
			JsonNode questionJson = questions.next();
			String question_id = questionJson.get("id").getTextValue();
			number_of_questions_loaded++;
			Question question = Question.getOrCreateByKey(helper, question_id, false);
			question.updateWithJson(questionJson,this,number_of_questions_loaded, true);
			num_of_done++;
		}

		// then refresh the already stored regular questions, stopping at the first unknown one
		questions = tnode.get("questions").getElements();
		// Regular questions continue numbering after the priority ones; for example, 3 priority
		// questions make the first regular one number 4.
		int current_number = number_of_questions_loaded;
		while(questions.hasNext()) {
			current_number++;
			JsonNode questionJson = questions.next();
			String question_id = questionJson.get("id").getTextValue();

			Question question = Question.getByKey(helper, question_id);
			// Stops at the first question not yet stored, leaving it and everything after it for
			// prepareNextQuestions to insert.
			if(question == null) break;
			question.updateWithJson(questionJson,this,current_number, true);
			number_of_questions_loaded++;
			// Runs a loading pass for each refreshed question. It returns at once while all_ready
			// still holds its old true value, because that flag is cleared only below.
			this.prepareNextQuestions(helper);
		}
		// For example, 5 priority questions and 40 regular ones give a total of 45.
		this.setNumberOfQuestions( tnode.get("priority").get("questions").size() + tnode.get("questions").size());
		// tnode.path returns a missing node instead of null when "lesson" is absent; this replaces
		// the lesson set earlier.
		this.setLesson( JsonUtils.toString(tnode.path("lesson").get("text")));
		this.setAuthorMessage( JsonUtils.toString(tnode.get("author_message")));
		this.setAuthorLink(JsonUtils.toString(tnode.get("author_link")));
		this.setAd( JsonUtils.toBoolean(tnode.get("ad")));
		this.setShuffleAnswers( JsonUtils.toBoolean(tnode.get("shuffle_answers")));
		this.requestPriorityReady(true, helper, 10);
		// Clearing these makes the next prepareNextQuestions pass recache the full file list and
		// re-check that every question is loaded.
		this.setFilesLoaded(false);
		this.setAllReady(false);
		
		this.save();
		MeldenorLog.Log("d", "Topic", "Updated topic ", context, this.getId()+ " from json");
		result = true;

	}
	catch (Exception e){
		MeldenorLog.Log("e", "Topic", "updateFromJson", context, e);
		
	}
	
	return result;
}
/**
 * True when at least one ribbontopic row references this topic; the stored hotTopic column is not
 * read. Returns false if the query fails.
 */
public boolean isHotTopic(DatabaseHelper helper) {
	boolean result = false;
    try {
    	Dao<RibbonTopic, String> dao = helper.getRibbonTopicDao();
    	GenericRawResults<Object[]> rawResults =
            dao.queryRaw("select count(*) from ribbontopic where topic_id = ?",
                				new DataType[] {DataType.INTEGER}, this.getId());
            Integer count = (Integer)rawResults.getResults().get(0)[0];
            if(count > 0){
                	result = true;
            }
	} catch (SQLException e) {
		MeldenorLog.Log("e", "Topic", "isHotTopic", null, e);
	}
	return result;
}

/**
 * Reads topic.json through the shared MyApp.mLoader, from the relative directory returned by
 * getFileStorageDir.
 */
public JsonNode getTopicJson() {
	return  MyApp.mLoader.loadJsonFile(this.getFileStorageDir(),"topic.json");
}
/**
 * Returns true without querying when the topic has never been played and priority_ready is set.
 * Otherwise it checks the next batch and fails on the first question whose content isn't loaded; a
 * null batch counts as ready.
 */
public boolean isNextQuestionsReady(DatabaseHelper helper, int num_of_max) {
	boolean result = true;
	if(this.getTimeTaken() > 0 || ! this.isPriorityReady()) {
  		List<Question> questions = this.getNextQuestions(helper, num_of_max);
  		if(questions != null) {
  			for(Question q: questions) {
  				if(!q.isContentLoaded()) {
  		  			result = false;
  		  			break;
  				}
  			}
  		}
	}
	return result;
}

/**
 * Clears the trophies (marking the topic unsynced if either was set), the play time and the
 * declined-refresh flag. Nothing is saved and the questions are not touched.
 */
public void resetUserData(){
	this.setGold_trophy(false);
	this.setSilver_trophy(false);
	this.setTimeTaken(0); // total_seconds_played
	this.setUser_declined_refresh(false);
}

/**
 * Runs only when forced or stale. The API call and the follow-up update happen on a background
 * executor, so last_refreshed changes later, not before this method returns.
 */
public void checkIfInDate(DatabaseHelper helper, Context context, boolean force) {
	if(force || this.isOut_of_date()) {
		TP0018 api = new TP0018((MyApp) context.getApplicationContext(), this, Config.apiUrl, context, helper);
		// ask the server in the background whether this topic is still the latest version
		Callable<APIResult> task = new Callable<APIResult>() {
			private TP0018 api;
			private Topic topic;

			// Returns this, so the anonymous Callable can be filled in within the expression that
			// creates it.
			public final Callable<APIResult> setAPIandTopic(TP0018 api, Topic topic) {
				this.api = api;
				this.topic = topic;
				return this;
			}

			@Override
			public APIResult call() throws Exception {
				APIResult result = this.api.run();
				if(result != null && result.isSuccess()) {
					this.topic.updateFromTP0018Result(result);
				}
				return result;
			}
		}.setAPIandTopic(api, this);
		this.submitPriority(task);
	}
}

/**
 * Acts only on a successful result whose JSON "latest" is true. It re-reads the row so the save
 * keeps other current values, then stamps last_refreshed, which keeps isOut_of_date false for the
 * validity window. A false "latest" changes nothing here.
 */
public void updateFromTP0018Result(APIResult result) {
	try {
		if(result.isSuccess()) {
			boolean latest = result.getJson().get("latest").getBooleanValue();
			if(latest) {
				this.refresh();
				this.setLast_refreshed(new Date());
				this.save();
			}
		}
	} catch (SQLException e) {
		MeldenorLog.Log("e", TAG, "updateFromTP0018Result", null, e.getMessage());
	}
}
}
