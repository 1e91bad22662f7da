/*
 * Keeps the app object and the application context taken from it in the constructor, for
 * subclasses to use.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.meldenor.a.v5.MyApp;

public class BillingHelper {
	protected Context context;
	protected MyApp myApp;
	
	public BillingHelper(MyApp application){
		myApp = application;
		context = myApp.getApplicationContext();
	}
}
