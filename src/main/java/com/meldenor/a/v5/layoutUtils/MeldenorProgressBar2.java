/*
 * A progress bar whose child layout resource is given per call: initialise stores it, then runs
 * the inherited two-argument initialise.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;

public class MeldenorProgressBar2 extends MeldenorProgressBar
{
	public MeldenorProgressBar2(Context context)
	{
		super(context);
	}
	
	public MeldenorProgressBar2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void initialise(Topic topic, DatabaseHelper helper, int childResource)
	{
		// Set first, so the inherited initialise already sees the chosen resource.
		setMyChildResource(childResource);
		initialise(topic, helper);
	}

}
