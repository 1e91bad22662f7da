/*
 * Linear layout for one topic that can show a loading state. While loading, it stops taking
 * clicks, as does its parent layout if one was set, and it shows its progress bar. When loading
 * ends, it takes clicks again and hides the bar.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.meldenor.a.v5.pojo.ShowsLoading;
import com.meldenor.a.viewer.R;

/**
 * Used in TopicIconTableManager to display a topic
 */
public class TopicIcon extends LinearLayout implements ShowsLoading.showsLoading
{
	private LinearLayout parentLayout;

	public TopicIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public TopicIcon(Context context)
	{
		super(context);
	}

	@Override
	public void showLoading(boolean isShowingLoading)
	{
		if(getParentLayout() != null)
		{
			getParentLayout().setClickable(isShowingLoading != true);
		}
		setClickable(isShowingLoading != true);
		ProgressBar progressBar = (ProgressBar)findViewById(R.id.progress);
		// The bar is looked up by id on each call. An icon without one still has its clickability
		// switched.
		if(progressBar != null)
		{
			if(isShowingLoading)
			{
				progressBar.setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE rather than INVISIBLE, so the hidden bar takes up no space.
				progressBar.setVisibility(View.GONE);
			}
		}
	}

	public LinearLayout getParentLayout()
	{
		return parentLayout;
	}

	public void setParentLayout(LinearLayout parentLayout)
	{
		this.parentLayout = parentLayout;
	}

}
