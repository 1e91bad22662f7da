/*
 * Linear layout that pushes a font size refresh down through its children. updateFontSize visits
 * each direct child and forwards the call to any Meldenor text view, nested Meldenor layout or
 * question layout, each of which carries it further down. getMyChildren copies the current
 * children into a new list.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class MeldenorLinearLayout extends LinearLayout
{

	public MeldenorLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MeldenorLinearLayout(Context context)
	{
		super(context);
	}
	
	public void updateFontSize()
	{
		updateFontSize(this);
	}

	/** Updates the font size of the Meldenor views in a container (MeldenorRelativeLayout and MeldenorTableRow use it too). */
	static void updateFontSize(ViewGroup parent)
	{
		int childCount = parent.getChildCount();
		for(int pos = 0; pos < childCount; pos ++)
		{
			View v = parent.getChildAt(pos);
			// Children of any other type are skipped, including their descendants. So a plain
			// layout placed between Meldenor views stops the refresh from reaching anything below
			// it.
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
	
	public ArrayList<View> getMyChildren()
	{
		// The list is a snapshot, so adding or removing children later does not change it.
		ArrayList<View> result = new ArrayList<View>(this.getChildCount());
		int childCount = this.getChildCount();
		for(int pos = 0; pos < childCount; pos ++)
		{
			result.add(this.getChildAt(pos));
		}
		return result;
	}

}
