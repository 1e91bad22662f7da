/*
 * Brings the rows of a MeldenorIconTableLayout in line with a list of missions. Existing rows are
 * reused in order, surplus rows are removed and missing rows are inflated and appended. inflater,
 * helper, listener, myTableLayout and _context are fields inherited from the base manager.
 */
package com.meldenor.a.v5.layoutUtils;

import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.List;

public class MissionIconTableManager extends MeldenorIconTableManager {
	
	
	public MissionIconTableManager(DatabaseHelper helper, LayoutInflater inflater,LayoutAnimationController animController) {
		super(helper,inflater,animController);
	}
	

	/**
	 * For example, 5 rows and 3 missions reuse rows 0 to 2 and remove rows 3 and 4, while 2 rows
	 * and 4 missions reuse rows 0 and 1 and append two new rows. Reused rows keep their earlier
	 * click listener; only new rows get this one.
	 */
	public void update(List<Mission> missions, MeldenorIconTableLayout myTableLayout, View.OnClickListener listener) {
		_context=myTableLayout.getContext();
		this.myTableLayout=myTableLayout;
		this.listener=listener;
				
		// Hands the table this manager's inflater only if it has none yet.
		if (myTableLayout.getInflater() == null) {
			myTableLayout.setInflater(inflater);
		}
		
		ArrayList<LinearLayout> currentViews = myTableLayout.getRowChildren();
		ArrayList<LinearLayout> viewsToAdd = new ArrayList<LinearLayout>();
		
		int pos = 0;
		for (Mission mission : missions) {
			if (currentViews.size() > pos) {
				LinearLayout currentView = currentViews.get(pos);
				// Relies on each row's first child being the MissionIconLayout that
				// getNewDetailView adds.
				MissionIconLayout currentIcon = (MissionIconLayout) currentView.getChildAt(0);
				currentView.setTag(mission.getId());
				setUpMissionIcon(mission,currentIcon);
			} else {
				viewsToAdd.add(getNewDetailView(mission));
			}
			pos++;
		}
		// pos now equals the mission count, so every row from there on is surplus.
		for (; pos < currentViews.size(); pos++) {
			myTableLayout.removeItem(currentViews.get(pos));
		}
		
		// New rows are appended only after the surplus rows are gone, so they land after the
		// reused ones.
		for(LinearLayout toAdd : viewsToAdd){
	   		 myTableLayout.addItem(toAdd,false);
		}
		
	}
	
	
		
		
	 /**
	  * Inflates the holder and the icon separately with no parent, then nests the icon in the
	  * holder, which carries the mission id tag and the click listener.
	  */
	 private LinearLayout getNewDetailView(Mission mission) {	 
		 LinearLayout itemParent =  (LinearLayout) inflater.inflate(R.layout.template_meldenor_icon_table_item_holder, null);
		 MissionIconLayout missionIcon = (MissionIconLayout) inflater.inflate(R.layout.template_mission_icon, null);
		 missionIcon=setUpMissionIcon(mission,missionIcon);			
		 itemParent.setTag(mission.getId());
		 itemParent.setOnClickListener(listener); 
		 itemParent.addView(missionIcon);
		
		return itemParent;
		
	 }
	 
	 
	 
	 /**
	  * The mission and helper must be set before refresh, which reads both.
	  */
	 private MissionIconLayout setUpMissionIcon(Mission mission,MissionIconLayout missionIcon){
		missionIcon.setMission(mission);
		missionIcon.setHelper(helper);
		missionIcon.refresh();
		return missionIcon;
	 }
}
