/*
 * A TableRow that updates its font size through the same static
 * MeldenorLinearLayout.updateFontSize the other custom layouts use; ChoiceRow builds on it.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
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
		MeldenorLinearLayout.updateFontSize(this);
	}

}
