/*
 * Base for builders of review lists, holding a DatabaseHelper, a topic list and a click listener
 * beside the inherited context and inflater. Subclasses implement build.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;

import java.util.ArrayList;

public abstract class ReviewViewBuilder extends ViewBuilder {

	protected DatabaseHelper helper;
	protected ArrayList<Topic> topics;
	protected View.OnClickListener listener;
	
	public ReviewViewBuilder(Context c, LayoutInflater inflater, DatabaseHelper helper) {
		super(c, inflater);
		this.helper = helper;
	}
	
	// builds the review list titled with the string viewTitleId; its rows go to listener
	public abstract LinearLayout build(int viewTitleId);

	/**
	 * Must be set before build for the built rows to receive it.
	 */
	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
