/*
 * Shows a topic's progress as a bar plus a two-line headline. The inflater must be set through
 * setInflater before initialise runs. initialise puts the child template into this layout and
 * finds the headline text and the progress bar. reload then refreshes the topic from the database
 * and pushes its counts into both views. reload runs each time the window becomes visible and on
 * every layout pass, and does nothing until initialise has supplied a topic.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;

public class MeldenorProgressBar extends LinearLayout
{
	protected Topic topic;
	TextView headlineText;
	DatabaseHelper helper;

	protected ProgressBar myProgressBar;
	LayoutInflater inflater;
	View myChildLayout;
	/**
	 * May be swapped with setMyChildResource before initialise; if the template lacks either id,
	 * that field stays null and reload skips it.
	 */
	protected int myChildResource = R.layout.template_progress_bar;
	int backgroundWidth;
	
//	All these attributes should be updated each time you reload the view
	protected int perCentCompleted = 0;
	protected int numberOfAnswered = 0 ;
	protected int numberOfQuestions = 0;
	protected int correctRate = 0;
	
	public MeldenorProgressBar(Context context)
	{
		super(context);
	}
	
	public MeldenorProgressBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void initialise(Topic topic, DatabaseHelper helper)
	{
		this.topic = topic;
		this.helper = helper;
		// Clearing first means a repeated initialise replaces the previous template instead of
		// stacking a second copy.
		this.removeAllViews();
		// Inflating with this as root attaches the template and returns this layout, so the
		// lookups below search the new children.
		myChildLayout = inflater.inflate(myChildResource, this);
		headlineText = (TextView)myChildLayout.findViewById(R.id.meldenorProgressBarHeadlineText);
		myProgressBar = (ProgressBar)myChildLayout.findViewById(R.id.meldenorAndroidProgressBar);
	}
	
	public void reload()
	{
		if(topic != null)
		{
			try
			{
				// If the refresh fails, the error is logged and the old counts and display are
				// left as they were.
				topic.refresh();
			}
			catch (SQLException e)
			{
				MeldenorLog.Log(e);
				return;
			}
			numberOfQuestions = topic.getNumberOfQuestions();
			numberOfAnswered = topic.getNumberOfAnswered(helper);
			perCentCompleted = topic.getPercentCompleted(helper);
			correctRate = topic.getCorrectRate(helper);
			setBarParameters();
			if (headlineText != null)
			{
				// For example, 3 answered of 10 with a 60 rate gives "3/10 " plus the completed
				// string, a newline, then "60% " plus the correct-rate string.
				headlineText.setText(numberOfAnswered + "/" + numberOfQuestions + " " + getContext().getString(R.string.completed) + "\n" + correctRate + "% " + getContext().getString(R.string.correctRate));
			}
			this.invalidate();
		}
	}
	
	protected void setBarParameters()
	{
		if(myProgressBar != null)
		{
			// The percentage goes straight in as the progress value.
			myProgressBar.setProgress(perCentCompleted);
		}
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		// Reloading only on becoming visible means returning to the screen shows fresh counts.
		if(visibility == View.VISIBLE)
		{
			reload();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// This also reloads on every layout pass, so each pass refreshes the topic from the
		// database.
		this.reload();
	}

	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public int getMyChildResource() {
		return myChildResource;
	}

	public void setMyChildResource(int myChildResource) {
		this.myChildResource = myChildResource;
	}
	
	

}
