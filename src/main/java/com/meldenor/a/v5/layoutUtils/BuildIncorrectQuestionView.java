/*
 * Builds a review screen listing topics that have incorrect answers. build inflates the review
 * template, sets the title from a string resource id, loads the topics through the database helper
 * and appends one row per topic. getRow fills each row with the topic icon, name, incorrect count
 * and last-updated text. All rows share the inherited click listener and differ only by their tag.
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

public class BuildIncorrectQuestionView extends ReviewViewBuilder{

	public BuildIncorrectQuestionView(Context c, LayoutInflater l,
			DatabaseHelper d) {
		super(c, l, d);
	}

	@Override
	public LinearLayout build(int viewTitleId){
		String viewTitle = context.getString(viewTitleId);
		
		LinearLayout main = (LinearLayout) inflater.inflate(R.layout.template_review_view, null);
		ScrollView scrollView = (ScrollView)main.findViewById(R.id.reviewScrollView);
		TableLayout tableLayout = (TableLayout)scrollView.findViewById(R.id.reviewTableLayout);

		final MeldenorTextView titleText = (MeldenorTextView) main.findViewById(R.id.titleBarText);
		if(titleText!=null){
			titleText.setText(viewTitle);
		}

		//Setup the table view
		this.topics = Topic.getIncorrectTopics(helper);
		for(Topic t: topics){
			TableRow row = getRow(t);
			if (row!=null){
				row.setOnClickListener(listener);
				// The tag joins title and topic id as a path, e.g. title "Review" and id 7 give
				// "/Review/7".
				row.setTag("/"+viewTitle+"/"+t.getId());
				tableLayout.addView(row);
			}
		}
		return main;
	}
	
	private TableRow getRow(Topic t){
		TableRow row = (TableRow) inflater.inflate(R.layout.template_review_row, null);
		String rowDesc = t.getName();
		
		ImageView image = (ImageView) row.findViewById(R.id.reviewTableRowImage);
		t.requestIcon(context, image, -1);
		
		final MeldenorTextView rowText = (MeldenorTextView) row.findViewById(R.id.reviewTableRowText);
		if(rowText!=null){
			rowText.setText(rowDesc);
		}
		
		final MeldenorTextView rowText2 = (MeldenorTextView) row.findViewById(R.id.reviewTableRowText2);
		if(rowText2!=null){
			// Shows the count, a space, then the localized lowercase word, e.g. 3 becomes "3 "
			// followed by that string.
			rowText2.setText(t.getNumberOfIncorrect(helper) + " " + context.getString(R.string.incorrectLC));
		}
		
		final MeldenorTextView whenText = (MeldenorTextView) row.findViewById(R.id.reviewTableRowWhenText);
		if(whenText!=null){
			whenText.setText(t.getStrLastUpdated(helper));
		}
		
		return row;
	}
	
	
}
