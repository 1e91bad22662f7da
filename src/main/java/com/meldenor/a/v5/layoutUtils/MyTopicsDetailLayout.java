/*
 * Shows the user's recently used topics as rows of a table held inside this scroll view. refresh
 * clears the table and builds one inflated row per recent pathway, with icon, name, progress text
 * and last-updated date. Each row is tagged with its topic id and given the shared click listener.
 * setHelper and setInflater must be called before refresh, and the listener should be set before
 * it so rows receive it.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.TimeUtils;
import com.meldenor.a.viewer.R;

import java.util.List;

public class MyTopicsDetailLayout extends ScrollView {

	DatabaseHelper helper;
	LayoutInflater inflater;
	TableLayout myTableLayout;
	View.OnClickListener myOnClickListener;
	
	
	public MyTopicsDetailLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	public MyTopicsDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	public MyTopicsDetailLayout(Context context) {
		super(context);
	
	}
	
	public void refresh(){
		// The table is looked up only once, then cleared on every refresh so rows are rebuilt
		// rather than duplicated.
		if(myTableLayout==null) myTableLayout = (TableLayout) findViewById(R.id.myTopicsDetailLayoutTable);
		myTableLayout.removeAllViews();
			// Loading runs on the calling thread; a null result leaves the table empty.
			List<Pathway> pathways = Pathway.getRecentPathways(helper, 12);
			if (pathways!=null) {
				for(Pathway p : pathways){
					Topic t = p.getTopic();
					TableRow viewToAdd = (TableRow)inflater.inflate(R.layout.template_tab_my_topics_detail_row, null);
					ImageView imageView = (ImageView) viewToAdd.findViewById(R.id.templateMyTopicRowIcon);
					t.requestIcon(getContext().getApplicationContext(), imageView, R.drawable.meldenor_logo);
					TextView topicDesc =  (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowText);
					topicDesc.setText(t.getName());
					TextView topicSubText =  (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowSubText);
					// With 3 of 10 questions answered and a rate of 80, the line reads "3/10
					// completed, 80% correct rate".
					topicSubText.setText(t.getNumberOfAnswered(helper)+"/"+t.getNumberOfQuestions()+" completed, "+t.getCorrectRate(helper)+"% correct rate");
					TextView topicWhen =  (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowWhenText);
					// A topic without an update timestamp gets an empty date instead of keeping
					// text from the template.
					if(t.getUpdated_ts() != null){
						topicWhen.setText(TimeUtils.GetPrettyDate(t.getUpdated_ts()));
					}else{
						topicWhen.setText("");
					}
					// The shared listener can tell which topic was tapped by reading this id tag.
					viewToAdd.setTag(t.getId());
					viewToAdd.setOnClickListener(getMyOnClickListener());
					myTableLayout.addView(viewToAdd);
				}
			}
	}
	
	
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
	public android.view.View.OnClickListener getMyOnClickListener() {
		return myOnClickListener;
	}
	public void setMyOnClickListener(android.view.View.OnClickListener myOnClickListener) {
		this.myOnClickListener = myOnClickListener;
	}

}
