/*
 * Shows one topic's summary screen (name, icon, description, author note, lesson link, progress
 * and related topics) and keeps it current by reloading the topic off the UI thread. The owner
 * sets the helper, inflater, loader, result receiver and listeners, then calls build, which binds
 * the child views and triggers refresh. refresh does database and cache work on a low-priority
 * thread, then posts view updates through one lazily created Handler, which also throttles
 * repeated refresh calls. Topics that are not yet priority-ready go to the shared TopicsLoader,
 * and when a load finishes the layout calls refresh again. An out-of-date topic can prompt a
 * dialog asking the user to update it.
 */
package com.meldenor.a.v5.layoutUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.protocol.HttpContext;

public class TopicSummaryLayout extends MeldenorLinearLayout implements Refreshable.refreshable {
	
	private Topic topic;

	private LayoutAnimationController animController;
	private DatabaseHelper helper;
	protected ImageView topicSummaryIcon;
	protected ProgressBar topicSummaryProgress;
	protected MeldenorTextView topicSummaryName;
	protected MeldenorTextView topicSummaryAuthorTextview;
	protected MeldenorTextView topicSummaryAuthorTitle;
	
	protected Button topicSummaryStartButton;
	protected MeldenorTextView topicDetailTextview;
	private LinearLayout topicSummaryLessonLayout;
	private LinearLayout relatedTopicsLayout;
	private GridView relatedTopicsGridView;
	private TopicsImageAdapter relatedTopicsGridAdapter;
	
	protected Button topicSummaryAuthorWebsiteButton;
	private AdapterView.OnItemClickListener relatedTopicListener;
	protected boolean reviewMode = false;
	protected MeldenorProgressBar2 myProgressBar;
	private TopicsLoader topicsLoader;
	protected LayoutInflater inflater;
	private HttpContext httpContext;
	private MeldenorResultReceiver resultReceiver;
	/**
	 * When true, related-topic tiles never show the "new" banner, even for topics not yet taken.
	 */
	boolean hideNewBanner = false;
	/**
	 * Guards against stacking update dialogs; set only after show succeeds and cleared by either
	 * dialog button.
	 */
	private boolean updateDialogShowing = false;
	/**
	 * Start time of the last accepted refresh, read by okToRefresh to throttle calls.
	 */
	private Date last_refreshed;
	/**
	 * Written by the refresh worker thread and read later in the posted UI runnable.
	 */
	Bitmap topicIcon;
	/**
	 * Created on first use by getMyHandler; it carries both posted view updates and delayed
	 * refreshes.
	 */
	private Handler myHandler;
	final String TAG = "TopicSummaryLayout";

	public TopicSummaryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    public TopicSummaryLayout(Context context) {
    	super(context);
    }
    
    /**
     * The current helper and inflater are passed to the progress bar here, so setHelper and
     * setInflater need to be called before build for it to receive non-null values.
     */
    public void build(Topic t) {
    	this.topic = t;
    	this.topicSummaryProgress = (ProgressBar) findViewById(R.id.topicSummaryProgress);
    	
    	this.topicSummaryProgress.setIndeterminate(true);
        this.topicSummaryProgress.setVisibility(View.GONE);
        
        this.topicSummaryStartButton = (Button) this.findViewById(R.id.topicSummaryStartButton);
    	this.topicSummaryStartButton.setVisibility(View.GONE);
    	this.topicSummaryIcon = (ImageView) this.findViewById(R.id.topicSummaryIcon);
    	this.topicDetailTextview = (MeldenorTextView) this.findViewById(R.id.topicSummaryDescriptionTextview);
    	this.topicSummaryAuthorTextview = (MeldenorTextView) this.findViewById(R.id.topicSummaryAuthorTextview);
    	this.topicSummaryAuthorTitle = (MeldenorTextView) this.findViewById(R.id.topicSummaryAuthorTitle);
    	
    	// The start button carries the topic id and the website button the whole topic, so click
    	// handlers can tell which topic was chosen.
    	this.topicSummaryStartButton.setTag(topic.getId());
    	this.topicSummaryName = (MeldenorTextView) findViewById(R.id.topicSummaryName);
    	this.topicSummaryAuthorWebsiteButton = (Button) this.findViewById(R.id.topicSummaryAuthorWebsiteButton);
    	this.topicSummaryAuthorWebsiteButton.setTag(topic);

    	this.topicSummaryLessonLayout = (LinearLayout) this.findViewById(R.id.topicSummaryLessonLayout);
    	this.relatedTopicsLayout = (LinearLayout) this.findViewById(R.id.topicSummaryRelatedTopicsLayout);
    	this.relatedTopicsGridView = (GridView) this.relatedTopicsLayout.findViewById(R.id.relatedTopicsGridView);
    	this.relatedTopicsGridAdapter = new TopicsImageAdapter(this.getContext());
    	this.relatedTopicsGridView.setAdapter(this.relatedTopicsGridAdapter);
    	this.myProgressBar = (MeldenorProgressBar2) this.findViewById(R.id.topicSummaryProgressBar);
    	if (this.myProgressBar!=null) {
    		this.myProgressBar.setInflater(this.inflater);
    		this.myProgressBar.initialise(topic, this.helper);
    	}
    	// Null and empty author links are treated alike; INVISIBLE keeps the button's space in the
    	// layout, unlike GONE.
    	if (topic.getAuthorLink() != null && !topic.getAuthorLink().equals("")) {
    	    this.topicSummaryAuthorWebsiteButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		this.topicSummaryAuthorWebsiteButton.setVisibility(View.INVISIBLE);
    	}
    	if (topic.getAuthorMessage() != null && !topic.getAuthorMessage().equals("")) {
    		this.topicSummaryAuthorTextview.setText(topic.getAuthorMessage());
    		this.topicSummaryAuthorTitle.setVisibility(View.VISIBLE);
    	}
    	else {
    		this.topicSummaryAuthorTextview.setVisibility(View.INVISIBLE);
    		this.topicSummaryAuthorTitle.setVisibility(View.INVISIBLE);
    	}
   	 	// Runs last so every view field above is bound before the posted UI update uses it.
   	 	this.refresh();
    }
    
	public boolean isReviewMode() {
		return reviewMode;
	}

	public void setReviewMode(boolean reviewMode) {
		this.reviewMode = reviewMode;
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	public void refresh() {
		// Calls arriving too soon after the last accepted one are dropped or deferred by
		// okToRefresh.
		if (okToRefresh()) {
			final MyApp myApp = (MyApp)getContext().getApplicationContext();
			// Stamped before the worker starts, so the throttle window counts from the start of
			// this refresh, not its end.
			this.last_refreshed = new Date();
			final Handler refresherHandler = getMyHandler();
			Runnable refresher = new Runnable(){
				public void run() {
					// Database and cache work runs here, at minimum priority so the UI thread
					// stays responsive.
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					try {
						topic.refresh();
						topic.checkIfInDate(helper, getContext(), false);
						topicIcon = topic.getIcon(getContext());
						// make sure quiz and next question prefetching etc is all ready
						if (!topic.isNextQuestionsReady(helper, 10)) {
							topic.ensureNextQuestionsCached(helper, resultReceiver, 10);
						}
						// Starts its own thread and returns at once; the related grid updates
						// independently of this worker.
						refreshRelatedTopics(refresherHandler);
					} catch (Exception e) {
						MeldenorLog.Log("e", TAG, "refresh", getContext(), e);
					}
					refresherHandler.post(new Runnable(){
						public void run() {
							// Name|Icon|Desc
							if (topic.getName()!=null) {
								topicSummaryName.setText(topic.getName());
							}
							if (topicIcon!=null) {
								topicSummaryIcon.setImageBitmap(topicIcon);
							}
							// Starts from an empty span so a null description clears old text
							// instead of leaving it.
							Spanned descSpan = Html.fromHtml("");
							if (topic!=null && topic.getDesc()!=null) {
								descSpan = Html.fromHtml(topic.getDesc());
							}
							if (topicDetailTextview!=null) {
								topicDetailTextview.setText(descSpan);
			    	    	}
							// show lesson layout if available 
							String lesson = topic.getLesson();
							if (topicSummaryLessonLayout!=null) {
								// The lesson string is stored as the layout's tag so a click
								// handler can open it.
								if (lesson ==null || lesson.length()==0) {
									topicSummaryLessonLayout.setVisibility(LinearLayout.GONE);
								}
								else {
									topicSummaryLessonLayout.setVisibility(LinearLayout.VISIBLE);
									topicSummaryLessonLayout.setTag(lesson);
								}
							}
							myProgressBar = (MeldenorProgressBar2) findViewById(R.id.topicSummaryProgressBar);
				        	myProgressBar.reload();
				        	// The start button appears only when the topic is priority-ready and
				        	// 10 next questions are cached; otherwise the spinner shows.
				        	setProgressSpinner(topic.isPriorityReady() && topic.isNextQuestionsReady(helper, 10));
				        	// ask the user to update the topic if it is out of date
				        	if (!updateDialogShowing && myApp.internetConnection() && topic.isOut_of_date() && !topic.isUser_declined_refresh() && topicSummaryProgress.getVisibility()!=ProgressBar.VISIBLE && topic.isSummaryReady()) {
				        		askUserUpdateTopic();
				        	}
						}});
				}};
				new Thread(refresher).start();
		}
	}
	
	/**
	 * Spinner and start button are mutually exclusive: exactly one is shown.
	 */
	private void setProgressSpinner(boolean isReady) {
		if (isReady) {
    		topicSummaryProgress.setVisibility(ProgressBar.GONE);
    		topicSummaryStartButton.setVisibility(Button.VISIBLE);
    	}
		else {
    		topicSummaryProgress.setVisibility(ProgressBar.VISIBLE);
    		topicSummaryStartButton.setVisibility(Button.GONE);
    	}		
	}
	
	/**
	 * Dialog cannot be cancelled by back or outside touch, so one of the two buttons always runs
	 * and clears updateDialogShowing.
	 */
	private void askUserUpdateTopic() {
		// show dialog
		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int id) {
			        dialog.dismiss();
			        refreshThisTopic();
			        updateDialogShowing = false;
			   }
			};
			// Declining saves user_declined_refresh on a background thread, which makes later
			// refresh calls skip the prompt for this topic.
			DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
			             dialog.dismiss();
			             updateDialogShowing = false;
			             new Thread(new Runnable(){
								public void run() {
									try {
										topic.refresh();
										topic.setUser_declined_refresh(true);
										topic.save();
									} catch (SQLException e) {
										MeldenorLog.Log("e", TAG, "askUserUpdateTopic", null, e);
									}
								}}).start();
			        }
			};
			String message = getContext().getString(R.string.topicOutOfDate);
			String positiveText = getContext().getString(R.string.ok); 
			String negativeText = getContext().getString(R.string.noThanks); 
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(positiveText, positiveListener)
			       .setNegativeButton(negativeText, negativeListener);
			Dialog alert = builder.create();
			try {
				alert.show();
				// Set after show so a failed show leaves the flag false and the dialog can be
				// offered again.
				updateDialogShowing = true;
			} catch (Exception e) {
				MeldenorLog.Log("e", TAG, "askUserUpdateTopic", getContext(), e);
			}
	}
	
	/**
	 * Reloads the topic, resets its readiness and saves, then hands it to the loader; when loading
	 * finishes the loader's handler calls refresh.
	 */
	private void refreshThisTopic() {
		
		try {
			topic.refresh();
			topic.setAllReady(false);
			topic.requestPriorityReady(false, null, 0);
			topic.save();
		} catch (SQLException e) {
			MeldenorLog.Log(e);
			// Returns before touching the views or loader if any database step fails.
			return;
		}
		// Recomputed right after the reset so the spinner reflects the topic's new readiness.
		setProgressSpinner(topic.isPriorityReady() && topic.isNextQuestionsReady(helper, 10));
		
		// topics loader
		ArrayList<Topic> topicsToLoad = new ArrayList<Topic>(1);
		topicsToLoad.add(topic);
		loadTopics(topicsToLoad);
	}
	
	private void refreshRelatedTopics(Handler refreshRelatedHandler) {
		Runnable refreshRelated = new Runnable(){
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				// Gives this fresh worker thread a message queue; Looper.prepare may be called
				// only once per thread, which holds since each call starts a new thread.
				Looper.prepare();
				ArrayList<Topic> relatedTopics = topic.getNextTopics(helper);
				// We should only refresh related topics if the list has changed ie any adds or removes. 
				ArrayList<String> existingTopicIds = relatedTopicsGridAdapter.getTopicIds();
				boolean refresh = true;
				// Rebuilds unless both lists have the same size and every new id is already shown.
				// For example, shown [a,b] and new [b,a] skips the rebuild; new [a,c] rebuilds.
				if (existingTopicIds != null && relatedTopics != null && existingTopicIds.size()==relatedTopics.size()) {
					int pos = 0;
					refresh = false;
					for (Topic t : relatedTopics) {
						if (!ArrayListUtils.contains(existingTopicIds, t.getId())) {
							refresh = true;
							break;
						}
						pos += 1;
					}
				}
				if (refresh) {
					ArrayList<String> topicIds = new ArrayList<String>(relatedTopics.size()); ;
					ArrayList<Topic> topicsToLoad = new ArrayList<Topic>();
					ArrayList<Topic> existingTopics = new ArrayList<Topic>();
					int relTopicsCount = 0;
					for (Topic t : relatedTopics) {
						try {
							t.refresh();
						} catch (SQLException e) {
							MeldenorLog.Log("e", TAG, "Error refreshing topic:" + t.getId(), getContext(), e);	
						}
						// check if priority is ready. If yes, store it, otherwise add to queue for next topics loader to process.
						if (t.isPriorityReady()) {
							topicIds.add(t.getId());	
							existingTopics.add(t);
							relTopicsCount += 1;
						}
						else {
							topicsToLoad.add(t);	
						}
					}
					// Called with an empty list when every related topic is ready, in which case
					// loadTopics does nothing.
					loadTopics(topicsToLoad);
					
					final int numberRelTopics = relTopicsCount;
					
					refreshRelatedHandler.post(new Runnable(){
						public void run() {
							// add views to grid view
							if (numberRelTopics>0) {
								relatedTopicsLayout.setVisibility(LinearLayout.VISIBLE);
							}
							else {
								relatedTopicsLayout.setVisibility(LinearLayout.GONE);
							}
							relatedTopicsGridAdapter.clearData();
							for (Topic t : existingTopics) {
								relatedTopicsGridAdapter.addView(getRelatedTopicView(t));									
							}
							relatedTopicsGridView.setOnItemClickListener(getRelatedTopicListener());
							relatedTopicsGridAdapter.notifyDataSetChanged();
							// Stores only the ready ids, so with 3 related topics of which 2 are
							// ready the next comparison sees 3 against 2 and rebuilds, picking up
							// topics once they finish loading.
							relatedTopicsGridAdapter.setTopicIds(topicIds);
				    	}});
				}
			}
		};
		new Thread(refreshRelated).start();
	}
	
	/**
	 * An empty list submits nothing, so refresh is not re-triggered.
	 */
	private void loadTopics(ArrayList<Topic> topicsToLoad) {
		if (topicsToLoad.size()>0) { 
			// The handler is given this layout through a setter that returns itself, so the task
			// can call back into refresh when its job finishes.
			GeneralTask task = new GeneralTask(new JobHandler(){
				private TopicSummaryLayout topicSummary;
				@Override
				public void handleMessage(Object message) {
					topicSummary.refresh();
		        }
				public JobHandler setTopicAndSummary(TopicSummaryLayout value) {
					this.topicSummary = value;
					return this;
				}
				
			}.setTopicAndSummary(this) ) {
				private ArrayList<Topic> topicArray;
				
				@Override
				public Object run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			    	// Reuses the one loader set by setTopicsLoader, replacing its topic list
			    	// before each run.
			    	topicsLoader.set_topics(topicArray);
			    	topicsLoader.run();
					return true; 
				}
				public GeneralTask setTopics( ArrayList<Topic> alt) {
					this.topicArray = alt;
					return this;
			    }
			}.setTopics(topicsToLoad);
			submitPriority(task);
		}
	}
	
    /**
     * Each call gets its own single-thread executor; shutdown right after submit still lets the
     * queued task finish, after which the thread ends.
     */
    protected Future submitPriority(Callable task ) {    
        ExecutorService es = Executors.newSingleThreadExecutor();
        
        Future future = es.submit(task);
        es.shutdown();
        
        return future;
    }
	
    /**
     * Tiles are tagged with their topic so the related-topic click listener can tell which one was
     * picked.
     */
    private LinearLayout getRelatedTopicView(final Topic topic) {
        TopicIcon result = (TopicIcon)inflater.inflate(R.layout.template_topic_icon, null);
        if (result!=null) {
        	ImageView imageView = (ImageView) result.findViewById(R.id.ribbonImage);
        	Bitmap icon = topic.getIcon(getContext());
        	// Falls back to the app logo as a background when the topic has no icon bitmap.
        	if (icon==null) {
        		imageView.setBackgroundResource(R.drawable.meldenor_logo);	
        	}
        	else {
        		imageView.setImageBitmap(icon);	
        	}
        	TextView imageText = (TextView) result.findViewById(R.id.ribbonImageText);
        	if (imageText!=null) {
        		imageText.setText(topic.getName());
        	}
        	LinearLayout banner = (LinearLayout) result.findViewById(R.id.ribbonBannerLayout);
    		// A time taken of zero or less marks an unplayed topic, which gets the animated "new"
    		// banner unless hideNewBanner is set.
    		if (topic.getTimeTaken()<=0 && !hideNewBanner) { 
        		banner.setVisibility(View.VISIBLE);
            	banner.setLayoutAnimation(this.animController);
        	}
        	else {
        		banner.setVisibility(View.GONE);
        	}
        }
        result.setTag(topic);
        return result;
    }

	public Topic getTopic() {
		return topic;
	}

	public LinearLayout getTopicSummaryLessonLayout() {
		return topicSummaryLessonLayout;
	}

	public DatabaseHelper getHelper() {
		return helper;
	}

	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}

	public AdapterView.OnItemClickListener getRelatedTopicListener() {
		return relatedTopicListener;
	}

	public void setRelatedTopicListener(
			AdapterView.OnItemClickListener relatedTopicListener) {
		this.relatedTopicListener = relatedTopicListener;
	}

	public LayoutAnimationController getAnimController() {
		return animController;
	}

	public void setAnimController(LayoutAnimationController animController) {
		this.animController = animController;
	}

	public TopicsLoader getTopicsLoader() {
		return topicsLoader;
	}

	public void setTopicsLoader(TopicsLoader topicsLoader) {
		this.topicsLoader = topicsLoader;
	}

	public boolean isHideNewBanner() {
		return hideNewBanner;
	}

	public void setHideNewBanner(boolean hideNewBanner) {
		this.hideNewBanner = hideNewBanner;
	}

	public MeldenorProgressBar2 getMyProgressBar() {
		return myProgressBar;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}

	public MeldenorResultReceiver getResultReceiver() {
		return resultReceiver;
	}

	public void setResultReceiver(MeldenorResultReceiver resultReceiver) {
		this.resultReceiver = resultReceiver;
	}
	
	/**
	 * Example: a call 100 ms after the last refresh is dropped, one at 300 ms is deferred by 500
	 * ms, and one at 800 ms runs at once.
	 */
	private boolean okToRefresh() {
		boolean result;
		// ok to refresh if the interval is longer than 750 ms
		if (this.last_refreshed ==null) {
			result = true;
		}
		else {
			Long lastRef = this.last_refreshed.getTime();
			Long now = new Date().getTime();
			if ((now-lastRef)>750) {
				result = true;
			}
			// otherwise if less than 200 ms, just ignore
			else if ((now-lastRef)<200) {
				result = false;
			}
			// between 200 and 750, delay
			else {
				result = false;
				// Clears everything queued on the shared handler, both earlier deferred refreshes
				// and UI updates not yet run, so only the newest deferred refresh remains.
				this.getMyHandler().removeCallbacksAndMessages(null);
				this.getMyHandler().postDelayed(new Runnable(){
					public void run() {
						refresh();
					}},500);
			}
		}
		return result;
	}
	
	/**
	 * The no-argument Handler binds to the Looper of whichever thread first calls this, and all
	 * later posts run on that thread.
	 */
	private Handler getMyHandler() {
		if (this.myHandler==null) {
			this.myHandler = new Handler();
		}
		return this.myHandler;
	}

}
