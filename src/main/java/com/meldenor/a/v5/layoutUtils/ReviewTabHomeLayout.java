package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.database.DatabaseHelper;

import java.util.Date;

/**
 * Rebuilds the review tab on a background thread and swaps it in on the handler's thread.
 */
public class ReviewTabHomeLayout extends LinearLayout implements Refreshable.refreshable
{
	DatabaseHelper helper;
	LayoutInflater inflater;
	View.OnClickListener listener;
	Handler myHandler;
	Long lastRefreshedMs = 0L;
	
	public ReviewTabHomeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ReviewTabHomeLayout(Context context)
	{
		super(context);
	}

	@Override
	public void refresh()
	{
		// Handler() binds to the looper of the thread that first calls refresh, and throws if that
		// thread has no looper. The first call should come from the UI thread.
		final Handler handler = getMyHandler();
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{	
//				To prevent refresh happening multiple times in a short space of time, we should check when we last did this refresh and compare it to now
				Date now = new Date();
				Long nowMs = now.getTime();
				Long intervalSinceLastRefresh = nowMs - lastRefreshedMs;
				// Calls within 5000 ms of the last accepted one are dropped. For example, last at
				// 10000 and now at 14000 gives 4000, so nothing happens. The time is stored before
				// building, so a slow build still blocks repeats.
				if(intervalSinceLastRefresh > 5000)
				{
					lastRefreshedMs = nowMs;
//					Build the new view on this background thread
					BuildReviewTab viewBuilder = new BuildReviewTab(ReviewTabHomeLayout.this.getContext(), inflater);
					final View toAdd = viewBuilder.getView(helper, listener);
//					Replace the old views with the new one on the handler's thread
					handler.post(new Runnable(){
						@Override
						public void run()
						{
							displayRefreshedView(toAdd);
						}
					});	
				}
			}
			
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	private void displayRefreshedView(View toAdd)
	{
		// Replaces every existing child with the single new view.
		removeAllViews();
		addView(toAdd);
	}
	
	public LayoutInflater getInflater() {
		return inflater;
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public DatabaseHelper getHelper()
	{
		return helper;
	}

	public void setHelper(DatabaseHelper helper)
	{
		this.helper = helper;
	}

	public View.OnClickListener getListener()
	{
		return listener;
	}

	public void setListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}
	
	private Handler getMyHandler()
	{
		if(myHandler == null)
		{
			myHandler = new Handler();
		}
		return myHandler;
	}

}
