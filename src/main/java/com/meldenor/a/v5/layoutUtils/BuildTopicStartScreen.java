package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.meldenor.a.viewer.R;

public class BuildTopicStartScreen extends ViewBuilder {

	public BuildTopicStartScreen(Context c, LayoutInflater inflater) {
		super(c, inflater);
	}
	
	// the topic's start page; its topicStartButton is wired by the caller
	public View build() {
		return inflater.inflate(R.layout.template_topic_start_layout_v2, null);
	}
}
