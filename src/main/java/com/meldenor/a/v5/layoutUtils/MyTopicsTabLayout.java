/*
 * Builds a tab with two sections, recent topics and the user's missions, each under its own
 * banner. refresh looks up the child views, then starts one background thread per section to query
 * the database. Each thread posts its result through a Handler so the views are changed on the
 * thread that called refresh. Topic and mission grids are filled by lazily created icon table
 * managers that receive the helper and inflater current at their creation, so both should be set
 * before the first refresh.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class MyTopicsTabLayout extends LinearLayout implements Refreshable.refreshable {

	DatabaseHelper helper;
	LayoutInflater inflater;
	/**
	 * Click listener attached to the topics banner's "view more" text when there are recent
	 * topics.
	 */
	View.OnClickListener topBannerListener;
	
	RelativeLayout myTopBanner;
	MeldenorIconTableLayout myTopicsLayout;
	TopicIconTableManager myTopicIconManager;
	OnClickListener myTopicItemListener;
	
	RelativeLayout myMissionBanner;
	MeldenorIconTableLayout myMissionsLayout;
	MissionIconTableManager myMissionIconManager;
	OnClickListener myMissionItemListener;
	
	/**
	 * Created on first use by getMyHandler, so it is bound to the Looper of the thread that first
	 * calls refresh.
	 */
	Handler myHandler;
	
	public MyTopicsTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MyTopicsTabLayout(Context context) {
		super(context);
	}
	
	@Override
	public void refresh(){
		
		// Views are looked up again on every refresh before either loader uses them.
		findMyViews();
		populateMyTopics();
		populateMyMissions();
	
	}
	
	private void populateMyMissions() {
		
		// The missions banner text is set at once on the calling thread; only the data load
		// happens in the background.
		TextView textLeft = (TextView) myMissionBanner.findViewById(R.id.dividerTextLeft);
		TextView textRight = (TextView) myMissionBanner.findViewById(R.id.dividerTextRight);
		textLeft.setText(getContext().getString(R.string.myMissions));
		textRight.setVisibility(View.GONE);
		
		// The two loaders run on separate threads and may finish in either order; each touches
		// only its own section.
		final Handler h = getMyHandler();
		Runnable myMissionsLoader = new Runnable(){

			@Override
			public void run() {
				
				// Lowers the priority of this loader thread only.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				final List<Mission> myMissions = Mission.getMyMissions(helper, 999);
				// Views may only be changed on their own thread, so the result is handed back
				// through the Handler.
				h.post(new Runnable(){

					@Override
					public void run() {
						
						// An empty or null list hides both the banner and the grid; any missions
						// make both visible and rebuild the grid.
						if(myMissions != null && myMissions.size() > 0){
							myMissionsLayout.setVisibility(View.VISIBLE);
							myMissionBanner.setVisibility(View.VISIBLE);
							getMyMissionIconManager().update(myMissions, myMissionsLayout, myMissionItemListener);
						}else{
							myMissionBanner.setVisibility(View.GONE);
							myMissionsLayout.setVisibility(View.GONE);
						}
					}});
				
			}};
			
			new Thread(myMissionsLoader).start();
		
	}

	private void populateMyTopics() {
		
		final Handler h = getMyHandler();
		Runnable myTopicsLoader = new Runnable(){

			@Override
			public void run() {
				
				
	
				// Queried off the calling thread; the list is captured as final so the posted
				// runnable can read it.
				final List<Pathway> pathways = Pathway.getRecentPathways(helper, 12);
				h.post(
				new Runnable(){

					@Override
					public void run() {
						TextView textLeft = (TextView) myTopBanner.findViewById(R.id.dividerTextLeft);
						TextView textRight = (TextView) myTopBanner.findViewById(R.id.dividerTextRight);
						// Without recent pathways the "view more" text is cleared and loses its
						// listener, so it cannot be tapped.
						if(pathways == null || pathways.size() == 0 ){
							textRight.setText("");
							textRight.setOnClickListener(null);
						}else{
							textRight.setText(getContext().getString(R.string.viewMore));
							textRight.setOnClickListener(getTopBannerListener());
						}
						textLeft.setText(getContext().getString(R.string.recentTopics));
						
						// The tag is set in both cases, letting a shared listener recognise this
						// view.
						textRight.setTag("myTopicsViewMore");
						ArrayList<Topic> topics = new ArrayList<Topic>();
						// Pathways whose topic is null are skipped, so the grid may show fewer
						// items than pathways loaded.
						if(pathways != null){
							for(Pathway p : pathways){
								Topic t = p.getTopic();
								if (t != null) {
									topics.add(t);
								}			
							}
						}
						
						// Called even with an empty list, so a previous set of topic icons is
						// replaced.
						getMyTopicIconManager().update(topics, myTopicsLayout, myTopicItemListener);
						
					}});
			}};
		
		new Thread(myTopicsLoader).start();
	}

	/**
	 * The two grids are cast to MeldenorIconTableLayout, so the layout must declare them with that
	 * class.
	 */
	private void findMyViews(){
		
		myTopBanner = (RelativeLayout) findViewById(R.id.MyTopicsTabLayoutTopicsBanner);
		myMissionBanner = (RelativeLayout) findViewById(R.id.MyTopicsTabLayoutMissionsBanner);
		myMissionsLayout = (MeldenorIconTableLayout) findViewById(R.id.MyTopicsTabLayoutMissionsLayout);
		myTopicsLayout = (MeldenorIconTableLayout) findViewById(R.id.MyTopicsTabLayoutTopicsLayout);
	}
	
	
	/**
	 * 
	 * ------------------------------------------------------------------ GETTERS & SETTERS ----------------------------------------------------------
	 * 
	 * 
	 */
	
	
	public DatabaseHelper getHelper() {
		return helper;
	}

	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public android.view.View.OnClickListener getTopBannerListener() {
		return topBannerListener;
	}

	public void setTopBannerListener(android.view.View.OnClickListener topBannerListener) {
		this.topBannerListener = topBannerListener;
	}

	public android.view.View.OnClickListener getMyMissionItemListener() {
		return myMissionItemListener;
	}

	public void setMyMissionItemListener(android.view.View.OnClickListener myMissionItemListener) {
		this.myMissionItemListener = myMissionItemListener;
	}

	public android.view.View.OnClickListener getMyTopicItemListener() {
		return myTopicItemListener;
	}

	public void setMyTopicItemListener(android.view.View.OnClickListener myTopicItemListener) {
		this.myTopicItemListener = myTopicItemListener;
	}

	
	private Handler getMyHandler(){
		
		if(myHandler == null){
			// The no-argument Handler constructor binds to the current thread's Looper and fails
			// on a thread without one.
			myHandler = new Handler();
		}
		
		return myHandler;
	}
	
	/**
	 * Created once; later setHelper or setInflater calls do not reach an existing manager.
	 */
	private TopicIconTableManager getMyTopicIconManager(){
		if(myTopicIconManager == null){
			myTopicIconManager = new TopicIconTableManager(helper, inflater, null);
		}
		
		return myTopicIconManager;
	}
	
	private MissionIconTableManager getMyMissionIconManager() {
		if(myMissionIconManager == null){
			myMissionIconManager = new MissionIconTableManager(helper, inflater, null);
		}
		
		return myMissionIconManager;

	}
	
}
