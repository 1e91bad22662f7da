/*
 * Builds a review screen listing starred topics, using the context, inflater, helper, listener and
 * topics members inherited from ReviewViewBuilder. build inflates a template, sets its title and
 * asks getRow for one row per topic from Topic.getStarredTopics. Each row shares the inherited
 * click listener and carries a path tag identifying the topic.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

public class BuildStarredQuestionView extends ReviewViewBuilder {

	public BuildStarredQuestionView(Context c, LayoutInflater inflater, DatabaseHelper helper) {
		super(c,inflater,helper);
	}
	
	@Override
	public LinearLayout build(int what) {
		// The resolved string serves as both the title text and the middle segment of every row's
		// tag.
		String type = context.getString(what);
		LinearLayout result = (LinearLayout)inflater.inflate(R.layout.template_review_view, null);
		ScrollView scroll = (ScrollView)result.findViewById(R.id.reviewScrollView);
		TableLayout table = (TableLayout)scroll.findViewById(R.id.reviewTableLayout);

		MeldenorTextView titleBarText = (MeldenorTextView)result.findViewById(R.id.titleBarText);
		if(titleBarText != null) {
			titleBarText.setText(type);
		}

		// Stores into the inherited field, so it holds the topics of the most recent build call.
		topics = Topic.getStarredTopics(helper);
		for(Topic topic : topics) {
			// Add a row for each topic with starred questions
			TableRow row = getRow(topic);
			if(row != null) {
				row.setOnClickListener(listener);
				// For a type of "Starred" and topic id 7, the tag is "/Starred/7".
				row.setTag("/" + type + "/" + topic.getId());
				table.addView(row);
			}
		}
		return result;
	}
	
	private TableRow getRow(Topic topic) {
		TableRow result = (TableRow)inflater.inflate(R.layout.template_review_row, null);
		
		String rowDesc = topic.getName();
		
		ImageView image = (ImageView)result.findViewById(R.id.reviewTableRowImage);
		topic.requestIcon(context,image,-1);
		
		MeldenorTextView text = (MeldenorTextView)result.findViewById(R.id.reviewTableRowText);
		if(text != null) {
			text.setText(rowDesc);
		}
		
		MeldenorTextView text2 = (MeldenorTextView)result.findViewById(R.id.reviewTableRowText2);
		if(text2 != null) {
			// Shows the starred count, a space, then the starredLC string.
			text2.setText(topic.getNumberOfStarred(helper) + " " + context.getString(R.string.starredLC));
		}	
		
		MeldenorTextView whenText = (MeldenorTextView)result.findViewById(R.id.reviewTableRowWhenText);
		if(whenText != null) {
			whenText.setText(topic.getStrLastUpdated(helper));
		}
		
		return result;
	}
}
