package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

// an image button that writes its word (its content description) over its image, which alone doesn't say what it does
public class LabelledImageView extends ImageView
{
	Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabelledImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		wordPaint.setColor(Color.BLACK);
		wordPaint.setTextAlign(Paint.Align.CENTER);
		// 12 is multiplied by scaledDensity to give 12sp in pixels, so the text follows the user's
		// font size setting.
		wordPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The view needs a content description. The baseline is centred vertically: with height
		// 100, ascent -11 and descent 3, y = (100 + 11 - 3) / 2 = 54.
		canvas.drawText(getContentDescription().toString(), getWidth() / 2f, (getHeight() - wordPaint.ascent() - wordPaint.descent()) / 2, wordPaint);
	}
}
