/*
 * A RelativeLayout that updates its font size by passing itself to MeldenorLinearLayout's static
 * updateFontSize, sharing that logic with the other custom layouts.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeldenorRelativeLayout extends RelativeLayout
{

	public MeldenorRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MeldenorRelativeLayout(Context context)
	{
		super(context);
	}
	
	public void updateFontSize()
	{
		MeldenorLinearLayout.updateFontSize(this);
	}

}
