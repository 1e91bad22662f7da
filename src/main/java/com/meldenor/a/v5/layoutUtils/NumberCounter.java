/*
 * Shows a single integer: setInflater and setDisplayValue supply the inputs, and update draws the
 * value.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class NumberCounter extends LinearLayout
{
	LayoutInflater inflater;
	int displayValue = 0;
	TextView numberText;

	public NumberCounter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public NumberCounter(Context context)
	{
		super(context);
	}
	
	// shows the display value
	public void update()
	{
		if(numberText == null)
		{
			// The first update inflates the template into this layout and keeps its text view, so
			// setInflater must come before it; later updates reuse that view.
			inflater.inflate(R.layout.template_number_counter, this);
			numberText = (TextView)findViewById(R.id.numberCounterTextView);
		}
		// The stored int is shown as its decimal string, e.g. 7 shows "7".
		numberText.setText(String.valueOf(displayValue));
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setDisplayValue(int displayValue) {
		this.displayValue = displayValue;
	}

}
