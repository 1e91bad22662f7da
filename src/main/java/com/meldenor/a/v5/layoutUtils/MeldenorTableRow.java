package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;

public class MeldenorTableRow extends TableRow
{

	public MeldenorTableRow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MeldenorTableRow(Context context)
	{
		super(context);
	}
	
	public void updateFontSize()
	{
		int childCount = this.getChildCount();
		for(int pos = 0; pos < childCount; pos ++)
		{
			View v = this.getChildAt(pos);
			if(v instanceof MeldenorTextView)
			{
				((MeldenorTextView)v).updateFontSize();
			}
			else if(v instanceof MeldenorLinearLayout)
			{
				((MeldenorLinearLayout)v).updateFontSize();
			}
			else if(v instanceof MeldenorRelativeLayout)
			{
				((MeldenorRelativeLayout)v).updateFontSize();
			}
			else if(v instanceof QuestionLayoutInterface.questionLayout)
			{
				((QuestionLayoutInterface.questionLayout)v).updateFontSize();
			}
		}
	}

}
