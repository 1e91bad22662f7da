/*
 * Shows one mission's summary: progress counts, the objective as HTML in a WebView, a table of
 * topic rows, and buttons for completing and applying. The caller sets the mission, database
 * helper, inflater, loader and listeners through the setters, then calls refresh. refresh first
 * calls loadTopics, which, if the mission still has topics to load, runs the loader on its own
 * single-thread executor; the handler given to that task calls refresh on this layout again.
 * refresh then looks up its child views by id and fills them from the mission and the helper.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Implements Refreshable.refreshable so that loadTopics can hand this layout to the background
 * task as the view to refresh.
 */
public class MissionSummaryLayout extends LinearLayout implements Refreshable.refreshable{
	static final String TAG = "MissionSummaryLayout";
	DatabaseHelper helper;
    LayoutInflater inflater;
    TopicsLoader loader;
	Mission mission;
	View.OnClickListener applyNowButtonListener;
	View.OnClickListener rowButtonListener;
	View.OnClickListener missionCompletedButtonListener;
	
	Button applyNowButton;
    Button missionCompletedButton;
    ImageView cupImage;
    TextView missionName;
    RelativeLayout missionProgressDivider;
    TextView progressText;
    TextView progressSubText;
    RelativeLayout missionObjectiveDivider;
    WebView objectiveWebView;
    RelativeLayout missionNextTopicsDivider;
    TableLayout nextTopicsTable;

    
	public MissionSummaryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);		
	}

	public MissionSummaryLayout(Context context) {
		super(context);
		
	}
	
	

	
	/**
	 * findMyViews must run before any view field is used, because the fields stay null until it
	 * has looked them up. Running it on every call also picks up the current children.
	 */
	public void refresh(){
		loadTopics();
		findMyViews();
		TextView progressTextLeft = (TextView) missionProgressDivider.findViewById(R.id.dividerTextLeft);
		TextView progressTextRight = (TextView) missionProgressDivider.findViewById(R.id.dividerTextRight);
    	progressTextLeft.setVisibility(View.VISIBLE);
    	progressTextLeft.setText(R.string.missionProgress);
    	// A negative finished count hides the right-hand label. At zero or above it is shown, but
    	// its number comes from the gold-trophy count, not from getNumber_of_finished.
    	if(mission.getNumber_of_finished()>=0){
    		progressTextRight.setText(mission.getNumberOfTopicsWithGoldTrophy(helper)+" "+this.getContext().getString(R.string.finished));
        	progressTextRight.setVisibility(View.VISIBLE);
    	}else{
    		progressTextRight.setVisibility(View.GONE);
    	}
		
    	missionName.setText(mission.getName());
    	
    	TextView objectiveTextLeft = (TextView) missionObjectiveDivider.findViewById(R.id.dividerTextLeft);
		TextView objectiveTextRight = (TextView) missionObjectiveDivider.findViewById(R.id.dividerTextRight);
    	objectiveTextLeft.setVisibility(View.VISIBLE);
    	objectiveTextLeft.setText(R.string.missionObjective);
    	objectiveTextRight.setVisibility(View.GONE);
    	
    	TextView nextTopicsTextLeft = (TextView) missionNextTopicsDivider.findViewById(R.id.dividerTextLeft);
		TextView nextTopicsTextRight = (TextView) missionNextTopicsDivider.findViewById(R.id.dividerTextRight);
    	nextTopicsTextLeft.setVisibility(View.VISIBLE);
    	nextTopicsTextLeft.setText(R.string.nextTopics);
    	nextTopicsTextRight.setVisibility(View.GONE);
		
    	// Joins the completed count, the outOf string and the topic total with spaces, e.g. 3,
    	// outOf and 5 give "3 outOf-text 5".
    	progressText.setText(mission.getNumberOfTopicsCompleted(helper)+" "+this.getContext().getString(R.string.outOf)+" "+mission.getNumberOfTopics());
		cupImage.setBackgroundResource(R.drawable.gold_trophy);
    	progressSubText.setText(mission.getTotalQuestionsAnswered(helper)+" "+this.getContext().getString(R.string.of)+" "+mission.getTotalQuestions(helper)+" "+this.getContext().getString(R.string.questionsCompleted));
    
    	// objective stays null if encoding throws, and then the WebView and its divider are
    	// hidden.
    	String objective = null;
    	try{
		  objective = StringUtils.urlEncode(mission.getObjective());
    	}catch(Exception e){
    		MeldenorLog.Log("e",TAG,"build - encoding objective for mission:"+mission.getId(),this.getContext(),e);
    	}
    	 if(objective!=null){
           objectiveWebView.setVisibility(View.VISIBLE);
           missionObjectiveDivider.setVisibility(View.VISIBLE);
           // WebView.loadData reads the data as percent-encoded unless base64 is given, which is
           // why the objective is URL-encoded above.
           objectiveWebView.loadData(objective, "text/html",null);
  		}else{
  		   objectiveWebView.setVisibility(View.GONE);
  		   missionObjectiveDivider.setVisibility(View.GONE);
  		}
        
        
    	// Clears the old rows first, so repeated refresh calls do not stack duplicate rows.
    	nextTopicsTable.removeAllViews();
    
       	ArrayList<Topic> topics  = mission.getTopics(helper);
		for(Topic t : topics){
		   t.checkIfInDate(helper, this.getContext(), false);
		   // The row is inflated with no parent and gets its inflater, helper, topic, mission and
		   // listener before build(). Each row shares the same rowButtonListener.
		   MissionTableRow row = (MissionTableRow) inflater.inflate(R.layout.template_mission_table_row, null);
 		   row.setInflater(inflater);
		   row.setHelper(helper);
		   row.setTopic(t);
		   row.setMission(mission);
		   row.setButtonListener(rowButtonListener);
		   row.build();
		   nextTopicsTable.addView(row);
		}
		
		
			
		// Both buttons stay hidden until the percent correct reaches 100, e.g. 99 hides both and
		// 100 shows the completed button.
		if(mission.getPercentCorrect(getHelper())<100){
			missionCompletedButton.setVisibility(View.GONE);
			applyNowButton.setVisibility(View.GONE);
		}else{
			missionCompletedButton.setVisibility(View.VISIBLE);
			missionCompletedButton.setOnClickListener(missionCompletedButtonListener);
			missionCompletedButton.setText(this.getContext().getString(R.string.missionCompletedButtonText));
			// The mission id in the tag lets the shared click listener tell which mission the
			// button belongs to.
			missionCompletedButton.setTag(mission.getId());
			// The mission is marked completed and saved only when refresh does not return the
			// error marker Constants.errorInt.
			if(mission.refresh() != Constants.errorInt){
				mission.setToCompleted();
				mission.save();
			}
			// Apply is offered only when the mission allows applying and no request has been made
			// yet.
			if(mission.isApply() == true && mission.isApplyRequested() == false){
				applyNowButton.setVisibility(View.VISIBLE);
				applyNowButton.setTag(mission.getId());
				applyNowButton.setOnClickListener(applyNowButtonListener);
			}else{
				applyNowButton.setVisibility(View.GONE);	
			}
		}
	}
	
	
	/**
	 * Each lookup is cast to a fixed view type, so an id that names a different widget in the
	 * inflated XML throws ClassCastException.
	 */
	private void findMyViews(){
		missionProgressDivider = (RelativeLayout)  findViewById(R.id.missionProgressDivider);
		missionObjectiveDivider = (RelativeLayout)  findViewById(R.id.missionObjectiveDivider);
		missionNextTopicsDivider = (RelativeLayout)  findViewById(R.id.missionNextTopicsDivider);
		missionCompletedButton = (Button) findViewById(R.id.missionSummaryTopicProgressMissionCompletedButton);
		applyNowButton = (Button) findViewById(R.id.missionSummaryTopicProgressApplyNowButton);
		progressText = (TextView) findViewById(R.id.missionSummaryTopicProgressText);
		cupImage = (ImageView) findViewById(R.id.missionSummaryTopicProgressCupImage);
		progressSubText = (TextView) findViewById(R.id.missionSummaryTopicProgressSubText);
		objectiveWebView = (WebView) findViewById(R.id.missionSummaryObjectiveWebView);
		nextTopicsTable=(TableLayout) findViewById(R.id.missionSummaryNextTopicsTable);
		missionName = (TextView) findViewById(R.id.missionSummaryMissionName);
		
	}



	
	/**
	 * Nothing is started when getTopicsToLoad returns an empty list. In that case refresh goes on
	 * with the data already stored.
	 */
	private void loadTopics(){
	    ArrayList<Topic> topicsToLoad = mission.getTopicsToLoad(helper);  
	    if(topicsToLoad.size()>0){
	    	loader.set_topics(topicsToLoad);
	    	// Load the topics in the background, then refresh this summary
	    	GeneralTask task = new GeneralTask(new JobHandler(){
	    		// The anonymous handler cannot take constructor arguments, so setTopicAndSummary
	    		// stores the summary and returns the handler for chaining.
	    		private MissionSummaryLayout missionSummary;
			   	public void handleMessage(Object result) {
			   		missionSummary.refresh();
			   	}
			   	public JobHandler setTopicAndSummary(MissionSummaryLayout summary){
			   		missionSummary = summary;
			   		return this;
			    }
		    }.setTopicAndSummary(this)){
	    			private ArrayList<Topic> topicArray;
	    			private Refreshable.refreshable viewToRefresh;
	    			// Sets the stored list on the shared loader again before loader.run(). The
	    			// true result is what the handler receives.
	    			public Object run() {
						// Lowest priority keeps the topic loading from competing with the UI
						// thread.
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);  
						loader.set_topics(topicArray);
					  	loader.run();
					  	return true;
				    }
	    			// Like setTopicAndSummary, this chained setter passes in the list and view
	    			// that an anonymous class cannot get through a constructor.
	    			public GeneralTask setup(ArrayList<Topic> alt,Refreshable.refreshable viewToRefresh){
	    				this.topicArray = alt;
	    				this.viewToRefresh = viewToRefresh;
	    				return this;
	    			 }
		    }.setup(topicsToLoad,this);	    
		    submitPriority(task);
	    }
	}
	

	/**
	 * Each call creates a new single-thread executor. shutdown right after submit still lets the
	 * submitted task finish, and then the executor's thread ends. loadTopics ignores the returned
	 * Future.
	 */
	protected Future submitPriority(Callable task){
		ExecutorService es = Executors.newSingleThreadExecutor();
		Future future = es.submit(task);
		es.shutdown();
		return future;
	}



	public Mission getMission() {
    	return mission;
    }

	/**
	 * Must be set before refresh, which reads the mission on its first line and throughout.
	 */
	public void setMission(Mission mission) {
    	this.mission = mission;
    }

	public DatabaseHelper getHelper() {
    	return helper;
    }

	/**
	 * refresh and the topic rows read all counts and topic lists through this helper.
	 */
	public void setHelper(DatabaseHelper helper) {
    	this.helper = helper;
    }

	public LayoutInflater getInflater() {
    	return inflater;
    }

	public void setInflater(LayoutInflater inflater) {
    	this.inflater = inflater;
    }

	public View.OnClickListener getRowButtonListener() {
    	return rowButtonListener;
    }

	public void setRowButtonListener(View.OnClickListener rowButtonListener) {
    	this.rowButtonListener = rowButtonListener;
    }

	public TopicsLoader getLoader() {
    	return loader;
    }

	/**
	 * The loader is used only when the mission has topics left to load. The background task reuses
	 * this same instance.
	 */
	public void setLoader(TopicsLoader loader) {
    	this.loader = loader;
    }

	public View.OnClickListener getMissionCompletedButtonListener() {
    	return missionCompletedButtonListener;
    }

	public void setMissionCompletedButtonListener(
            View.OnClickListener missionCompletedButtonListener) {
    	this.missionCompletedButtonListener = missionCompletedButtonListener;
    }

	public View.OnClickListener getApplyNowButtonListener() {
    	return applyNowButtonListener;
    }

	/**
	 * Attached to the apply button only while it is shown.
	 */
	public void setApplyNowButtonListener(View.OnClickListener applyNowButtonListener) {
    	this.applyNowButtonListener = applyNowButtonListener;
    }


}
