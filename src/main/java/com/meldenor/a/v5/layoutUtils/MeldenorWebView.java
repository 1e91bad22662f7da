/*
 * A WebView that offers each touch to an optional GestureDetector before its own handling. It can
 * also stop page audio through its client, when that client is WebViewFactory's.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MeldenorWebView extends WebView
{
	GestureDetector gestureDetector;

	public MeldenorWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public MeldenorWebView(Context context)
	{
		super(context);
	}
	
	// swipes over the question text reach the activity's gesture detector
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A detector that consumes the event takes it from the WebView; with no detector, or one
		// that declines, the WebView handles the touch as usual.
		if(gestureDetector != null && gestureDetector.onTouchEvent(event))
		{
			return true;
		}
		return super.onTouchEvent(event);
	}
	
	// stops audio the page started (played by WebViewFactory's client)
	public void stopPlaying()
	{
		// Any other client is left alone and nothing is stopped.
		if(getWebViewClient() instanceof WebViewFactory.myWebViewClient)
		{
			((WebViewFactory.myWebViewClient)getWebViewClient()).stopPlaying();
		}
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
	}

}
