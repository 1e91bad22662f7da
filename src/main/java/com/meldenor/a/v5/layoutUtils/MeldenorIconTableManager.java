/*
 * Abstract base that keeps the database helper, layout inflater and layout animation controller
 * given at construction, plus a table layout and a click listener that callers supply afterwards
 * through setters.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LayoutAnimationController;

import com.meldenor.a.v5.database.DatabaseHelper;

public abstract class MeldenorIconTableManager
{
	View.OnClickListener listener;
	MeldenorIconTableLayout myTableLayout;
	DatabaseHelper helper;
	LayoutInflater inflater;
	LayoutAnimationController animController;
	Context _context;
	
	
	/**
	 * Only these three collaborators are set here. myTableLayout and listener stay null until
	 * their setters run, so code must not use them before then.
	 */
	public MeldenorIconTableManager(DatabaseHelper helper,
			LayoutInflater inflater,
			LayoutAnimationController animController)
	{
		this.helper = helper;
		this.inflater = inflater;
		this.animController = animController;
	}


	public MeldenorIconTableLayout getMyTableLayout() {
		return myTableLayout;
	}


	public void setMyTableLayout(MeldenorIconTableLayout myTableLayout) {
		this.myTableLayout = myTableLayout;
	}


	public View.OnClickListener getListener() {
		return listener;
	}


	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
	
}
