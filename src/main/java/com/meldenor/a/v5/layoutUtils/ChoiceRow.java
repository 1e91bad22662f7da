/*
 * A table row bound to one answer Choice, whose correct icon shows in review mode whether that
 * choice is right. setChoice must come before isCorrect or setShowCorrect(true).
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.viewer.R;

public class ChoiceRow extends MeldenorTableRow
{
	Choice choice;

	public ChoiceRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ChoiceRow(Context context)
	{
		super(context);
	}

	public Choice getChoice() {
		return choice;
	}

	public void setChoice(Choice choice) {
		this.choice = choice;
	}
	
	public boolean isCorrect() {
		// Depends on a choice having been set through setChoice.
		return choice.getCorrect();
	}

	// shows whether this choice is correct or wrong (review mode)
	public void setShowCorrect(boolean showCorrect) {
		ImageView correctIcon = (ImageView) findViewById(R.id.choiceTableRowCorrectIcon);
		// A row whose layout has no icon view is left unchanged.
		if(correctIcon != null){
			if(showCorrect){
				correctIcon.setImageResource(isCorrect() ? R.drawable.correct : R.drawable.wrong);
				correctIcon.setVisibility(View.VISIBLE);
			}else{
				correctIcon.setVisibility(View.GONE);
			}
		}
	}
}
