/*
 * A table row that shows one topic of a mission together with its progress, rating, question count
 * and an action button. The caller hands over the topic, database helper, inflater, mission and
 * click listener through the setters, then calls build(), which looks up the child views by id and
 * fills them in. A topic with a gold trophy shows the trophy and no button. Otherwise the row
 * shows either an active Start or Continue button, or a loading spinner when the topic is not
 * priority-ready yet.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.MissionTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.DrawableUtils;
import com.meldenor.a.v5.utils.StringUtils;
import com.meldenor.a.viewer.R;

// This encapsulates a row in the mission table
public class MissionTableRow extends TableRow {

	ProgressBar loadingIndicator;
	ImageView trophy;
	Mission mission;
	LayoutInflater inflater;
	DatabaseHelper helper;
	Topic topic;
	ImageView topicIcon;
	TextView topicDescription;
	MeldenorProgressBar2 progressBar;
	ImageView ratingImage;
	TextView ratingText;
	Button button;
	OnClickListener buttonListener;
	
	public MissionTableRow(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MissionTableRow(Context context) {
		super(context);
		
	}
	
	/**
	 * Fills the row from the current fields, so topic, helper and inflater must be set first.
	 * Mission is read only when a button is shown. The row must already contain the views that
	 * findMyViews looks up.
	 */
	public void build(){
		
		findMyViews();
		
		topic.requestIcon(getContext(), topicIcon, -1);
		progressBar.setInflater(inflater);
		progressBar.initialise(topic, helper, R.layout.template_progress_bar_small);
		
		// Adding 0.0 widens the rating to a double before boxing. DrawableUtils receives the same
		// value that the sign check below tests.
		Double rate = topic.getRating() + 0.0;
		// A negative rating counts as no rating, so the image is removed from the layout instead
		// of showing a background.
		if(topic.getRating() < 0){
			ratingImage.setVisibility(View.GONE);
		}else{
			ratingImage.setVisibility(View.VISIBLE);
			ratingImage.setBackgroundResource(DrawableUtils.getRatingBackgroundResource(rate));	
		}
		
		ratingText.setText(getContext().getString(R.string.questions)+": "+topic.getNumberOfQuestions());
		// Long descriptions are cut to 25 characters. The not-ready branch below replaces this
		// text with the loading message.
		topicDescription.setText(StringUtils.truncateNeatlyTo(25, topic.getDesc()));
		
		if(topic.getGold_trophy()){
			trophy.setVisibility(View.VISIBLE);
			button.setVisibility(View.GONE);
			ratingText.setVisibility(View.VISIBLE);
			loadingIndicator.setVisibility(View.GONE);
		}else{
			
			trophy.setVisibility(View.GONE);
			
			// How many answered?
			if(topic.getNumberOfAnswered(helper) == 0){
				button.setText(R.string.start);
			}else{
				button.setText(R.string._continue);
			}
			
			if(topic.isPriorityReady()){
				// The tag carries both the mission id and the topic id, so one listener shared by
				// many rows can tell which row was pressed.
				button.setTag(new MissionTopic(mission.getId(), topic.getId()));
				button.setOnClickListener(getButtonListener());
				button.setVisibility(View.VISIBLE);
				loadingIndicator.setVisibility(View.GONE);
				ratingText.setVisibility(View.VISIBLE);
			}else{
				button.setVisibility(View.GONE);
				loadingIndicator.setVisibility(View.VISIBLE);
				// The loading message takes the place of the description while the topic is not
				// ready.
				topicDescription.setText(getContext().getString(R.string.loadingMessage));
				ratingText.setVisibility(View.GONE);
			}
		
		}
		
	}
	
	
	/**
	 * The views are looked up again on every build, so they follow the row's current children.
	 */
	private void findMyViews(){
		topicIcon = (ImageView) findViewById(R.id.templateTopicRowIcon);
		topicDescription = (TextView) findViewById(R.id.templateTopicRowText);
		ratingImage = (ImageView) findViewById(R.id.templateTopicRowRatingImage);
		ratingText = (TextView) findViewById(R.id.templateTopicRowRatingText);
		button = (Button) findViewById(R.id.missionTableRowButton);
		progressBar = (MeldenorProgressBar2) findViewById(R.id.missionTableRowProgressBar);
		loadingIndicator = (ProgressBar) findViewById(R.id.missionTableRowProgress);
		trophy = (ImageView) findViewById(R.id.missionTableRowTrophy);
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public DatabaseHelper getHelper() {
		return helper;
	}

	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public OnClickListener getButtonListener() {
		return buttonListener;
	}

	public void setButtonListener(OnClickListener buttonListener) {
		this.buttonListener = buttonListener;
	}

	public Mission getMission() {
		return mission;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}



}
