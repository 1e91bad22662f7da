/*
 * Keeps an icon table's items in step with a list of topics, reusing existing item views in order,
 * creating new ones for extra topics and removing leftovers. Each item is a holder layout tagged
 * with its Topic and carrying the shared click listener, with a TopicIcon as its first child.
 * setUpTopicIcon fills in the icon's image, name and banner. update stores the context, table and
 * listener in inherited fields that the two helpers read, so it sets them before building
 * anything.
 */
package com.meldenor.a.v5.layoutUtils;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;

public class TopicIconTableManager extends MeldenorIconTableManager
{

	public TopicIconTableManager(DatabaseHelper helper, LayoutInflater inflater, LayoutAnimationController animController)
	{
		super(helper, inflater, animController);
	}
	
	public void update(ArrayList<Topic> topics, MeldenorIconTableLayout myTableLayout, View.OnClickListener listener)
	{
		// setUpTopicIcon reads _context to load topic icons, and getNewDetailView reads listener.
		_context = myTableLayout.getContext();
		this.myTableLayout = myTableLayout;
		this.listener = listener;
		
		// An inflater the table already has is kept.
		if(myTableLayout.getInflater() == null)
		{
			myTableLayout.setInflater(inflater);
		}
		ArrayList<LinearLayout> currentViews = myTableLayout.getRowChildren();
//		New item views, added to the table after the loop
		ArrayList<LinearLayout> viewsToAdd = new ArrayList<LinearLayout>();
		int pos = 0;
		for(Topic topic : topics)
		{
			// Matching is by position. With 5 rows and 3 topics, rows 0 to 2 are reused and rows 3
			// and 4 removed. With 2 rows and 4 topics, both rows are reused and two new items are
			// built.
			if(currentViews.size() > pos)
			{
				LinearLayout itemParent = currentViews.get(pos);
				// Relies on the holder's first child being the TopicIcon, as getNewDetailView
				// builds it.
				TopicIcon currentIcon = (TopicIcon)itemParent.getChildAt(0);
				// The tag lets the click listener find the topic from the clicked view.
				itemParent.setTag(topic);
				itemParent.setOnClickListener(listener);
				this.setUpTopicIcon(topic, currentIcon);
			}
			else
			{
				viewsToAdd.add(getNewDetailView(topic));
			}
			pos++;
		}
//		Remove the items left over beyond the number of topics
		for(;pos<currentViews.size();pos++)
		{
			// pos carries on from the topic count, so removal starts at the first row with no
			// topic.
			myTableLayout.removeItem(currentViews.get(pos));
		}
		
		for(LinearLayout toAdd : viewsToAdd)
		{
			// New items are added only after the leftover rows are removed.
			myTableLayout.addItem(toAdd, false);
		}
	}
	
	private LinearLayout getNewDetailView(Topic topic)
	{
		LinearLayout itemParent = (LinearLayout)inflater.inflate(R.layout.template_meldenor_icon_table_item_holder, null);
		TopicIcon topicIcon = (TopicIcon)inflater.inflate(R.layout.template_topic_icon, null);
		topicIcon = setUpTopicIcon(topic, topicIcon);
		itemParent.setTag(topic);
		itemParent.setOnClickListener(listener);
		itemParent.addView(topicIcon);
		return itemParent;
	}
	
//	Set up a TopicIcon for the given topic. Called on both the reused TopicIcon objects and the new ones
	private TopicIcon setUpTopicIcon(Topic topic, TopicIcon topicIcon)
	{
		ImageView imageView = (ImageView)topicIcon.findViewById(R.id.ribbonImage);
		Bitmap icon = topic.getIcon(_context);
		if(icon != null)
		{
			imageView.setImageBitmap(icon);
		}
		else
		{
			// Clearing the drawable stops a reused view from keeping the previous topic's bitmap
			// behind the default background.
			imageView.setImageDrawable(null);
			imageView.setBackgroundResource(R.drawable.meldenor_icon);
		}
		
//		Set the text, if there is any
		TextView imageText = (TextView)topicIcon.findViewById(R.id.ribbonImageText);
		if(imageText != null)
		{
			imageText.setText(topic.getName());
		}
		
		LinearLayout banner = (LinearLayout)topicIcon.findViewById(R.id.ribbonBannerLayout);
		// The banner shows when time taken is zero or less. The animation controller is set only
		// if the banner has none yet, so reused icons keep theirs.
		if(topic.getTimeTaken() <= 0)
		{
			if(banner.getLayoutAnimation() == null)
			{
				banner.setLayoutAnimation(animController);
			}
			banner.setVisibility(View.VISIBLE);
		}
		else
		{
			banner.setVisibility(View.GONE);
		}
		return topicIcon;
	}

}
