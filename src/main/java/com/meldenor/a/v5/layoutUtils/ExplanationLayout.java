package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 
 * Shows a question's explanation the way QuestionLayout shows its text.
 * 
 */

public class ExplanationLayout extends QuestionLayout {

	public ExplanationLayout(Context context) {
		super(context);
	}
	
	public ExplanationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected String getData(){
		return question.getExplanation();
	}
}
