/*
 * Displays a single mission as a tile with an icon, a name and left and right summary lines.
 * setMission and setHelper must be called before refresh. refresh fills the child views from the
 * mission and passes the helper to the mission's icon and summary methods.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.viewer.R;

public class MissionIconLayout extends LinearLayout implements Refreshable.refreshable{
	private   Mission myMission;
	private   DatabaseHelper helper;
    private   TextView myMissionTextDetail;
	private   ImageView myMissionIcon;
	private   TextView mySubTextLeft;
	private   TextView mySubTextRight;

	public MissionIconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MissionIconLayout(Context context) {
		super(context);
	}
	
	/**
	 * Looks the child views up again on every call, so it also works on a layout that was inflated
	 * or reused just before. It throws if no mission was set.
	 */
	public void refresh(){
		findMyViews();				
		// The mission loads its own icon into the image view; -1 is passed through unchanged.
		myMission.requestIcon(this.getContext(),helper,myMissionIcon,-1);
		myMissionTextDetail.setText(myMission.getName());
		mySubTextLeft.setText(myMission.getIconSummaryLeft(helper));
		mySubTextRight.setText(myMission.getIconSummaryRight(helper));

	}
	
	/**
	 * The inflated layout must contain all four ids, or the later setText and requestIcon calls
	 * receive null.
	 */
	private void findMyViews(){
		myMissionIcon = (ImageView) findViewById(R.id.missionIconLayoutImage);
		myMissionTextDetail = (TextView) findViewById(R.id.missionIconTextDetail);
		mySubTextLeft = (TextView) findViewById(R.id.missionIconSubTextLeft);
		mySubTextRight = (TextView) findViewById(R.id.missionIconSubTextRight);
	}

	public Mission getMission() {
    	return myMission;
    }

	public void setMission(Mission mission) {
    	this.myMission = mission;
    }

	public DatabaseHelper getHelper() {
    	return helper;
    }

	public void setHelper(DatabaseHelper helper) {
    	this.helper = helper;
    }


}
