/*
 * Shows one coloured mark per question as a record of progress through a topic. The caller sets
 * the inflater, questions and current number, then calls build, which recreates every mark each
 * time.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.util.List;

public class QuestionBottomBar extends LinearLayout
{
	LayoutInflater inflater;
	Topic topic;
	List<Question> questions;
	int currentQuestionNumber = 0;

	public QuestionBottomBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public QuestionBottomBar(Context context)
	{
		super(context);
	}
	
	// one element per question: those before the current number are answered and show correct or incorrect
	public void build()
	{
		// Clearing first keeps repeated builds from stacking extra marks.
		removeAllViews();
		for(int pos = 0; pos < questions.size(); pos++)
		{
			View element = inflater.inflate(R.layout.template_question_bottom_bar_element, this, false);
			int color = R.color.lightGrey;
			// E.g. with 5 questions and current number 2, marks 0 and 1 show correct or incorrect
			// and marks 2 to 4 stay light grey.
			if(pos < currentQuestionNumber)
			{
				// Boolean.TRUE.equals treats a null correct flag as incorrect without unboxing it.
				color = Boolean.TRUE.equals(questions.get(pos).getCorrect()) ? R.color.correct_color : R.color.incorrect_color;
			}
			element.setBackgroundColor(getResources().getColor(color));
			addView(element);
		}
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public void setCurrentQuestionNumber(int currentQuestionNumber) {
		this.currentQuestionNumber = currentQuestionNumber;
	}

}
