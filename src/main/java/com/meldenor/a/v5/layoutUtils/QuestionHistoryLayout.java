package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

// holds the question history chart (questionHistoryDataPlot) built by BuildReviewTab
public class QuestionHistoryLayout extends MeldenorLinearLayout
{
	public QuestionHistoryLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public QuestionHistoryLayout(Context context)
	{
		super(context);
	}

}
