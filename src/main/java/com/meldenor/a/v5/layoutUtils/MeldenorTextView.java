package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.meldenor.a.v5.utils.Constants;

public class MeldenorTextView extends TextView
{
	// the size the layout gave this text, which is its size at the default user text size
	float baseTextSize;

	public MeldenorTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		baseTextSize = getTextSize();
	}
	
	public MeldenorTextView(Context context)
	{
		super(context);
		baseTextSize = getTextSize();
	}
	
	public void updateFontSize()
	{
		setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * FontProvider.getUserSpecifiedFontSizeForWebView(getContext()) / Constants.defaultTextSize);
	}

}
