/*
 * Shows the "Meldenor" home tab: a hot-topics table built from the first ribbon's summary-ready
 * topics and a hot-missions table, each read from the database on a low-priority worker thread and
 * then posted through a Handler to build the views. onResume reloads both tables and may start the
 * ribbon/topic update service, whose result codes come back through onReceiveResult and trigger
 * the matching reloads while the Meldenor tab is current. The tab's ViewFlipper works as a page
 * stack, with the home page at the bottom, summaries pushed on top and the back key popping them.
 * Reloads run only while the home page is the visible page, and ribbon reloads are also throttled
 * by ribbonsLastRefreshed.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.layoutUtils.MissionIconLayout;
import com.meldenor.a.v5.layoutUtils.MissionSummaryLayout;
import com.meldenor.a.v5.layoutUtils.MeldenorIconTableLayout;
import com.meldenor.a.v5.layoutUtils.Refreshable;
import com.meldenor.a.v5.layoutUtils.TopicIconTableManager;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Ribbon;
import com.meldenor.a.v5.pojo.RibbonTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.services.UpdateRibbonsAndTopicsService;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LanderRibbonActivity extends LanderActivity implements MeldenorResultReceiver.Receiver {
	ArrayList<String> currentHotTopicIds;
	MeldenorIconTableLayout hotMissionsLayout;
	/**
	 * Start time of the last ribbon reload. Null means it has never run, so load measures from 0
	 * and always proceeds the first time.
	 */
	Date ribbonsLastRefreshed = null;
	RelativeLayout hotMissionsBanner;
	
	MeldenorIconTableLayout hotTopicsLayout;
	RelativeLayout hotTopicsBanner;
	/**
	 * Holds the topic id from the most recent next-questions result.
	 */
	String topicId;
	Handler handler;
	/**
	 * Built lazily on the first onResume and reused on every later resume.
	 */
	private Intent serviceIntent1;
	TopicIconTableManager iconManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler();
		iconManager = new TopicIconTableManager(myapp().getHelper(),inflater, animController);	
	}	
	
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Clears the click guard set by onRibbonIconClick, so a tap works again after returning
		// from the topic screen.
		handlingClickEvent = false;
		if(serviceIntent1 == null)serviceIntent1 = getServiceIntent1();
		load();
		loadMissions();
		// The service starts only when no config bundle exists or the bundle reports ready; the
		// local reloads above run either way.
		if(Config.bundle == null || Config.bundle.getReady()) startService(serviceIntent1);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch(resultCode)
		{
		case Constants.serviceResultRibbonsLoaded:
			if(tabHost.getCurrentTabTag().equals("Meldenor")){
				// Forced reload, so the new ribbons show even within the 30 second throttle
				// window.
				load(true);
			}
			break;
		case Constants.serviceResultMissionsLoaded:
			if(tabHost.getCurrentTabTag().equals("Meldenor")){
				loadMissions();
			}
			break;
		case Constants.serviceResultAvailableTopicsUpdated:
			// Refreshes the banner count whatever tab is current.
			setupHotTopicsBanner();
			break;
		case Constants.serviceResultMissionTopicsLoaded:
			if(tabHost.getCurrentTabTag().equals("Meldenor")){
				loadMissions();
			}
			break;
		case Constants.serviceResultTopicsDeleted:
			if(tabHost.getCurrentTabTag().equals("Meldenor")){
				loadMissions();
				// Deleted topics can affect both tables, so both are reloaded.
				load(true);
			}
			break;
		case Constants.serviceResultContentSynced:
			// Re-finds the TabHost and replays the current tab so that tab redraws with the synced
			// content.
			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabChanged(tabHost.getCurrentTabTag());
			break;
		case Constants.serviceResultTopicNextQuestionsCached:
			topicId = resultData.getString("topic_id");
			// Redraws only when the result is for the topic currently open. Both the cached and
			// not-cached results take this same path.
			if(currentTopic != null && currentTopic.getId().equals(topicId)){
				tabHost = (TabHost) findViewById(R.id.tabHost);
				tabChanged(tabHost.getCurrentTabTag());
			}
				
			break;
		case Constants.serviceResultTopicNextQuestionsNotCached:
			topicId = resultData.getString("topic_id");
			if(currentTopic != null && currentTopic.getId().equals(topicId)){
				tabHost = (TabHost) findViewById(R.id.tabHost);
				tabChanged(tabHost.getCurrentTabTag());
			}
				
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void setMyContentView() {
		setContentView(R.layout.lander_ribbon);
	}
	
	@Override
	protected void getMyViewDetail() {
		tabMeldenorViewFlipper = (ViewFlipper) findViewById(R.id.tabMeldenorViewFlipper);
		
		LinearLayout meldenorTabLayout = (LinearLayout) inflater.inflate(R.layout.template_meldenor_home_tab, null);
		// meldenorHomeIsShowing matches this tag to decide whether reloads may run.
		meldenorTabLayout.setTag("tabMeldenorHomePage");
		
		hotTopicsLayout = (MeldenorIconTableLayout) meldenorTabLayout.findViewById(R.id.tabMeldenorHomeHotTopicsTableLayout);
		hotMissionsLayout = (MeldenorIconTableLayout) meldenorTabLayout.findViewById(R.id.tabMeldenorHomeHotMissionsTableLayout);
		hotMissionsBanner = (RelativeLayout) meldenorTabLayout.findViewById(R.id.hotMissionsBanner);
		
		TextView textLeft = (TextView) hotMissionsBanner.findViewById(R.id.dividerTextLeft);
		TextView textRight =(TextView) hotMissionsBanner.findViewById(R.id.dividerTextRight);
		
		textLeft.setText(getString(R.string.hotMissions));
		textRight.setVisibility(View.GONE);
		
		hotTopicsLayout.setInflater(inflater);
		hotMissionsLayout.setInflater(inflater);
		
		// Leaves the home page as the only child, so it is child 0, the page showTabMeldenor keeps
		// when it trims the stack.
		tabMeldenorViewFlipper.removeAllViews();
		tabMeldenorViewFlipper.addView(meldenorTabLayout);
		tabMeldenorViewFlipper.showNext();
		setupAdView();	
		
		// Runs after the page is added because setupHotTopicsBanner finds the banner with the
		// activity's findViewById, which only searches views already in the hierarchy.
		setupHotTopicsBanner();
	}	
	
	protected LinearLayout adLayout;
	protected ViewFlipper tabMeldenorViewFlipper;
	
	protected void setupAdView()
	{
		adLayout = (LinearLayout) findViewById(R.id.adLayout);
		// With adRemoved set to true the condition is false, so the else branch hides the ad
		// layout.
		boolean adRemoved = true;
		if(!adRemoved && !MyApp.isEmulator())
		{			
			AdView adView = (AdView) findViewById(R.id.ad);
			if(adView != null){
				adView.setAdListener(new AdListener() {
					
					@Override
					public void onFailedToReceiveAd(AdView arg0) {
						adLayout.setVisibility(View.GONE);
					}
					
					@Override
					public void onFailedToReceiveRefreshedAd(AdView arg0) {
						adLayout.setVisibility(View.GONE);
					}
					
					@Override
					public void onReceiveAd(AdView arg0) {
						adLayout.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onReceiveRefreshedAd(AdView arg0) {
						adLayout.setVisibility(View.VISIBLE);
					}
				});
				// Keeps the layout hidden until the listener reports a received ad.
				adLayout.setVisibility(View.GONE);
				adView.requestFreshAd();
			}
		}
		else
		{
			adLayout.setVisibility(View.GONE);
		}
	}
	
	private void setupHotTopicsBanner()
	{
		hotTopicsBanner = (RelativeLayout) findViewById(R.id.hotTopicsBanner);
		
		TextView bannerText =(TextView) hotTopicsBanner.findViewById(R.id.dividerTextRight);
		
		TextView textLeft = (TextView) hotTopicsBanner.findViewById(R.id.dividerTextLeft);
		textLeft.setText(getString(R.string.hotTopics));
		// Only the left label is set when the right text view is missing; the case is logged.
		if(bannerText != null)
		{
			int numberOfTopics =
				MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "totalTopics");
			// The count comes from the "login" preferences under "totalTopics". For 12 the label
			// reads "12 " followed by the hotTopicsMore string. At 0 or below the right text keeps
			// its previous state and click listener.
			if(numberOfTopics > 0)
			{
				bannerText.setVisibility(View.VISIBLE);
				bannerText.setText(numberOfTopics + " " +
						getString(R.string.hotTopicsMore));

				bannerText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onBannerTextClick(v);						
					}
				});
			}
		}
		else
		{
			MeldenorLog.Log("e", getLocalClassName(), "setupHotTopicsBanner", this, "bannerText is null");
		}
	}
	
	private void onBannerTextClick(View v)
	{
		((TabHost) findViewById(R.id.tabHost)).setCurrentTab(3);
		showTabTopics(null);
	}
	
	protected Intent getServiceIntent1()
	{
		Intent result = new Intent(this, UpdateRibbonsAndTopicsService.class);
		// Passes resultReceiver under "receiver", which the service can use to send back the
		// result codes handled in onReceiveResult.
		result.putExtra("receiver", resultReceiver);
		return result;
	}
	
	protected void load()
	{
		load(false);
	}
	
	protected void load(boolean force)
	{
		// Skips all work unless the home page is visible, so ribbons pushed behind a summary page
		// are not reloaded.
		if(meldenorHomeIsShowing())
		{
			Long lastRefreshed = Long.valueOf(0);
			Date now = new Date();
			Long timeNow = now.getTime();
			if(ribbonsLastRefreshed != null)
			{
				lastRefreshed = ribbonsLastRefreshed.getTime();
			}
			// Example: last refresh at 100000 ms and now 120000 ms gives 20000, below 30000, so
			// the call is skipped unless forced.
			if(timeNow - lastRefreshed >= 30000 || force)//update ribbons & topics icon every 30 seconds
			{
				// Stamped before the thread starts, so a second call within 30 seconds is skipped
				// even while this query is still running or if it fails.
				ribbonsLastRefreshed = new Date();
				
				final View.OnClickListener ribbonItemListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						onRibbonIconClick(v);
					}
				};
				
				final Handler ribbonRefreshHandler = getHandler();
				Runnable r = new Runnable()
				{
					@Override
					public void run() {
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						try
						{
							Dao<Ribbon,String> ribbonDao = myapp().getHelper().getRibbonDao();
							QueryBuilder<Ribbon, String> query = ribbonDao.queryBuilder();
							// Ribbons are sorted by ascending position and only the first is used;
							// any others are ignored.
							query.orderBy("position",true);
							PreparedQuery<Ribbon> q = query.prepare();
							
							List<Ribbon> ribbons = ribbonDao.query(q);
							Iterator<Ribbon> iter = ribbons.iterator();
							int ribbonCount = 0;
							if(iter.hasNext()){
								Ribbon ribbon = iter.next();
								updateHotTopics(ribbon.getId(), ribbonItemListener, ribbonRefreshHandler); //only interested in the first one
								ribbonCount++;
							}
							if(ribbonCount==0)
							{
								MeldenorLog.Log("e","LanderRibbonActivity","load",null,
										"no ribbons found, internetConnection="+myapp().internetConnection());
							}
							// updateHotTopics posts its table update to this same Handler before
							// this post is made, so the banner is set up after the icons are
							// replaced.
							ribbonRefreshHandler.post(new Runnable(){
								@Override
								public void run() {
									performPostRibbonLoading();
								}
								
							});
						} catch (SQLException e) {
							MeldenorLog.Log(e);
						}
					}
				};
				Thread t = new Thread(r);
				t.start();
			}
		}
	}
	
	private void updateHotTopics(String ribbonId, final View.OnClickListener itemListener, 
			final Handler ribbonRefreshHandler) {
		
		final ArrayList<Topic> hotTopics = new ArrayList<Topic>();
		
		try {
			Dao<RibbonTopic,String> ribbonTopicDao = myapp().getHelper().getRibbonTopicDao();
			QueryBuilder<RibbonTopic, String> query = ribbonTopicDao.queryBuilder();
			query.where().eq("ribbon_id", ribbonId);
			query.orderBy("position", true);
			PreparedQuery<RibbonTopic> q = query.prepare();
			List<RibbonTopic> ribbonTopics = ribbonTopicDao.query(q);
			
			Iterator<RibbonTopic> iter = ribbonTopics.iterator();
			
			int topicCount = 0;
			// Walks the ribbon's topics in ascending position, skips those whose summary is not
			// ready, and stops once Constants.numberHotTopics ready topics are collected.
			while(iter.hasNext() && topicCount < Constants.numberHotTopics){
				RibbonTopic ribbonTopic = iter.next();
				Topic topic = ribbonTopic.getTopic();
				if(topic.isSummaryReady()){		
					topicCount++;
					hotTopics.add(topic);					
				}				
			}	
			
			// The table is replaced when it is empty, when the full count is ready, or when no
			// fewer topics are ready than it now shows. Example: with 4 icons shown and only 3
			// ready, the old icons stay; with 5 ready, they are replaced.
			if(hotTopicsLayout.getItemCount() == 0 ||
					hotTopics.size() == Constants.numberHotTopics || //as expected
					hotTopics.size() <= Constants.numberHotTopics && hotTopics.size() >= hotTopicsLayout.getItemCount() //as expected, just in case some are being processed in background
			)
			{				
				ribbonRefreshHandler.post(new Runnable()
				{
					public void run()
					{
						// View work is done in the posted runnable, not on the worker thread that
						// ran the query.
						hotTopicsBanner.setVisibility(View.VISIBLE);
						iconManager.update(hotTopics, hotTopicsLayout, itemListener);
					}
				});				
			}							
		} catch (SQLException ex) {
			MeldenorLog.Log("e","LanderRibbonActivity","updateHotTopics",this,ex);
		}		
	}
	
	private void loadMissions() 
	{
		if(meldenorHomeIsShowing())
		{
			final View.OnClickListener missionItemListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					onMeldenorTabMissionIconClick(v);
				}
			};
			final Handler missionsUpdateHandler = getHandler();
			Runnable updateMissions = new Runnable()
			{
				@Override
				public void run() {
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					// Asks for at most 6 hot missions. Each mission's icon is prepared on this
					// worker thread before any view is built.
					final List<Mission> hotMissions = Mission.getHotMissions(myapp().getHelper(), 6);
						if(hotMissions != null){
							for(Mission m:hotMissions){
								m.prepareIcon(getApplicationContext(),myapp().getHelper());
							}
						}
						
						missionsUpdateHandler.post(new Runnable(){					
							public void run()
							{
								// Null or empty hides the table. The banner is made visible only
								// when at least one mission is added and is never hidden here.
								if(hotMissions == null || hotMissions.size() == 0){
									hotMissionsLayout.setVisibility(View.GONE);
								}else{
									hotMissionsLayout.setVisibility(View.VISIBLE);
									// Cleared before adding, so repeated loads do not stack
									// duplicate icons.
									hotMissionsLayout.ClearData();
									for(Mission m:hotMissions){
										MissionIconLayout missionIconLayout = (MissionIconLayout) inflater.inflate(R.layout.template_mission_icon, null);
										missionIconLayout.setMission(m);
										missionIconLayout.setHelper(myapp().getHelper());
										missionIconLayout.refresh();
										LinearLayout itemParent = (LinearLayout) inflater.inflate(R.layout.template_meldenor_icon_table_item_holder, null);
										itemParent.addView(missionIconLayout);
										// The Mission tag is what onMeldenorTabMissionIconClick
										// reads to open the summary.
										itemParent.setTag(m);
										itemParent.setOnClickListener(missionItemListener);
										hotMissionsLayout.addItem(itemParent,false);
										hotMissionsBanner.setVisibility(View.VISIBLE);
									}
								}
							}
						});
				}
			};
			new Thread(updateMissions).start();
		}
	}
	
	protected void performPostRibbonLoading(){
		setupHotTopicsBanner();
	}
	
	protected void onRibbonIconClick(View v){
		try{
			// The guard stays set until onResume or a successful onActivityResult clears it, so
			// rapid repeat taps open only one topic screen.
			if(!this.handlingClickEvent)
			{
				// A tag can be a topic id String or a Topic. Either way the topic opens in
				// next-questions mode, and any other tag is only logged.
				if(v.getTag() instanceof String)
				{
					handlingClickEvent = true;
					showTopicActivity(false,(String) v.getTag(),Constants.nextQuestionsMode,v);
				}
				else if(v.getTag() instanceof Topic)
				{
					handlingClickEvent = true;
					showTopicActivity(false,((Topic) v.getTag()).getId(),Constants.nextQuestionsMode,v);
				}
				else
				{
					MeldenorLog.Log("e",this.getLocalClassName(),"onRibbonIconClick",this,
							"ribbon icon had unexpected tag");
				}
			}
		}
		catch(Exception e)
		{
			MeldenorLog.Log("e",this.getLocalClassName(),"onRibbonIconClick",this,e);
		}
	}
	
	private boolean meldenorHomeIsShowing()
	{
		// True only when the current tab is "Meldenor" and the flipper's visible page is the home
		// page tagged in getMyViewDetail.
		return
			"Meldenor".equals(currentTab) &&
			tabMeldenorViewFlipper != null &&
			tabMeldenorViewFlipper.getCurrentView() != null &&
			tabMeldenorViewFlipper.getCurrentView().getTag() instanceof String &&
			"tabMeldenorHomePage".equals(tabMeldenorViewFlipper.getCurrentView().getTag());
	}
	
	public void onMeldenorTabMissionIconClick(View v) 
	{
		if(v != null){
			if(v.getTag() instanceof Mission)
			{
				// Views without a Mission tag, and null views, are ignored.
				showMissionSummary((Mission) v.getTag(), tabMeldenorViewFlipper);
			}
		}
	}
	
	@Override
	protected void showMissionSummary(Mission m, ViewFlipper flipper)
	{
				// Pushes a new summary page onto the flipper and slides it in from the left.
				// backButtonHandled pops it and removes it again.
				MissionSummaryLayout summary = (MissionSummaryLayout) inflater.inflate(R.layout.template_mission_summary_layout, null);				
				summary.setMission(m);
				summary.setHelper(myapp().getHelper());
				summary.setInflater(inflater);	
				summary.setLoader(getTopicsLoader(null));
				summary.setRowButtonListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						onMissionTopicButtonClick(v);
					}
				});
				summary.setMissionCompletedButtonListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						onMissionCompletedButton(v);
					}
				});
				summary.setApplyNowButtonListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						onApplyNowButton(v);
					}
				});
				summary.refresh();
				
				flipper.addView(summary);
				setFlipToLeft(flipper);
				flipper.showNext();
	}
	
	protected View getRibbonView(Ribbon ribbon){
		return null;
	}
	
	@Override
	protected void showTabMeldenor(){
		// completedTopicId is handled once and then nulled, so later visits to the tab skip this
		// block.
		if(completedTopicId != null)
		{
			Topic t = Topic.getById(myapp().getHelper(), completedTopicId);
			completedTopicId = null;			
			if(t.getMissionId() == null)
			{
				// For a topic outside a mission, the stack is trimmed to the home page and the
				// topic summary is shown without animation.
				View v = tabMeldenorViewFlipper.getChildAt(0); //keep just the first one
				tabMeldenorViewFlipper.removeAllViews();
				if(v != null)tabMeldenorViewFlipper.addView(v);
				
				tabMeldenorViewFlipper.setInAnimation(null);
				tabMeldenorViewFlipper.setOutAnimation(null);
				
				showTopicSummary(Topic.getById(myapp().getHelper(), t.getId()),tabMeldenorViewFlipper);
			}
			else
			{
				//refresh mission
				View v =  tabMeldenorViewFlipper.getCurrentView();
				// For a mission topic, the visible page is refreshed in place when it supports
				// refresh.
				if(v != null && v instanceof Refreshable.refreshable)
				{
					((Refreshable.refreshable) v).refresh();
				}
				setupHotTopicsBanner();
			}
		}
		
		// These reload only if the home page is the visible page, and load still applies its 30
		// second throttle.
		load();
		loadMissions();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only successful returns from the topic or topic-review screens are handled. Other
		// results leave the click guard set.
		if(resultCode == RESULT_OK && (requestCode==Constants.topicActivity || requestCode==Constants.topicReviewActivity))
		{
			handlingClickEvent = false;
			String topic_id = data.getStringExtra("topic_id");
			if(topic_id != null)
			{
				Intent thisIntent = getIntent();
				// Records the completed topic in this activity's own intent extras under
				// "topicCompleted" and "topic_id".
				thisIntent.putExtra("topicCompleted", true);
				thisIntent.putExtra("topic_id", topic_id);
			}
		}
		
	}
	
	@Override
	protected boolean backButtonHandled(KeyEvent event) {
		boolean result = true;
		clearSelectedViews(); //prevent the highlit colours from sticking around
		
		// With more than one page on the Meldenor tab, it animates back to the previous page,
		// removes the page just left, and reloads the ribbons (throttled). Otherwise the parent
		// class handles the key.
		if("Meldenor".equals(currentTab) && tabMeldenorViewFlipper.getChildCount() > 1)
		{
			View v = tabMeldenorViewFlipper.getCurrentView();
			setFlipToRight(tabMeldenorViewFlipper);
			tabMeldenorViewFlipper.showPrevious();
			tabMeldenorViewFlipper.removeView(v);
			load();
		}
		else
		{
			result = super.backButtonHandled(event);
		}
		return result;
	}
	
	@Override
	protected void handleMissionApplyResult(APIResult result)
	{
		super.handleMissionApplyResult(result);
			
		// After a successful apply, the visible page is refreshed when it supports refresh, so a
		// mission summary shows the new state.
		if(
			result != null &&
			result.isSuccess() &&
			tabMeldenorViewFlipper != null &&
			tabMeldenorViewFlipper.getCurrentView() != null &&
			tabMeldenorViewFlipper.getCurrentView() instanceof Refreshable.refreshable
		)
		{
			View v = tabMeldenorViewFlipper.getCurrentView();
			((Refreshable.refreshable) v).refresh();
		}
	}
}
