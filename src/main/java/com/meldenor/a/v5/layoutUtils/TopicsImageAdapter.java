/*
 * An adapter over ready-made views: callers add views, the grid shows them in the order added, and
 * clearData empties the list.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// the related topic icons of TopicSummaryLayout's grid; each item is the icon view itself (tagged with its Topic)
public class TopicsImageAdapter extends BaseAdapter {

	ArrayList<View> views = new ArrayList<View>();
	ArrayList<String> topicIds;
	
	public TopicsImageAdapter(Context c) {
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object getItem(int position) {
		return views.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, and the stored view for the position is returned as is, so
		// nothing is inflated here.
		return views.get(position);
	}
	
	public void addView(View v) {
		views.add(v);
	}
	
	public void clearData() {
		// The grid is not told of this change here; notifyDataSetChanged is needed before it
		// redraws.
		views.clear();
	}

	public ArrayList<String> getTopicIds() {
		return topicIds;
	}

	public void setTopicIds(ArrayList<String> topicIds) {
		this.topicIds = topicIds;
	}
}
