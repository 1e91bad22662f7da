/*
 * Shared base for the app's screens: it wires swipe detection, a Flurry analytics session and a
 * static result receiver into the activity lifecycle, and supplies dialog, intent, animation and
 * navigation helpers that subclasses override. Background work such as login, user sync, topic
 * checks and topic reloads is wrapped in tasks passed to submitPriority, and the handlers those
 * tasks carry route results back into methods here. Most fields are static, so the progress
 * dialog, alert, Facebook object, receiver and question set are shared by every instance of every
 * subclass. Opening a topic flows through showTopicActivity, which may refresh the topic or ask
 * the user first, then startTopicActivity checks on a worker thread that questions are loaded
 * before launching the topic screen.
 */
package com.meldenor.a.v5.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.animations.MeldenorAnimations;
import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.FacebookLogin;
import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.api.Login;
import com.meldenor.a.v5.api.TP0018;
import com.meldenor.a.v5.layoutUtils.Refreshable;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.ShowsLoading;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.pojo.UserSynchronizer;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.codehaus.jackson.JsonNode;

import twitter4j.Twitter;

public abstract class MeldenorV5Activity extends Activity implements MeldenorResultReceiver.Receiver {
	
	/**
	 * Overwritten by each onCreate, so it holds the application context of the most recently
	 * created activity; SwipeDetector logging and loginSuccessful read it.
	 */
	public static Context thisApplicationContext;
	protected LayoutInflater inflater;
	protected String [] selectionArgs = new String[]{};
	
	/**
	 * Only dbName is given a value here; the other path strings start as null.
	 */
	public static String externalStorageDirectory, dbStoragePath, fileStoragePath, fileStorageFullPath, dbName = "pathway.sqlite";
	/**
	 * Static, so a single progress dialog is shared by all activities; showProgressDialog replaces
	 * it and cancelProgressDialog cancels it.
	 */
	public static ProgressDialog viewerProgressDialog;
	public static boolean progressDialogIsShowing=false;
	/**
	 * Set true by facebookConnect before launching the connect screen; while it is true,
	 * facebookConnect does nothing.
	 */
	protected static boolean checkingFacebook;
	public static String facebookToken;
	/**
	 * Created lazily by getFacebook and shared by every instance.
	 */
	protected static Facebook facebook;
	/**
	 * The one alert built by showOKDialog or show2WayDialog; clearAllDialogs dismisses it before a
	 * replacement is shown.
	 */
	public static AlertDialog alert;
	/**
	 * Set true once an alert is shown, and set false only by the default OK listener.
	 */
	public static boolean okDialogIsShowing;
	/**
	 * Reset to null at the start of each startTopicActivity and refilled by its worker thread.
	 */
	public static List<Question> questionSet;
	/**
	 * Created lazily by getHandler, bound to the looper of whichever thread first calls it.
	 */
	private Handler handler;
	/**
	 * Filled once from the ADMOB_PUBLISHER_ID application meta-data in onStart and kept for all
	 * later activities.
	 */
	static String adMobPublisherId;
	/**
	 * Created by the first onResume and then re-pointed to whichever activity resumed last.
	 */
	protected static MeldenorResultReceiver resultReceiver;
	protected Twitter twitter;
	
	/**
	 * new Handler() needs a looper on the calling thread, so the first call must come from such a
	 * thread, normally the UI thread.
	 */
	public Handler getHandler(){
		if (handler == null) {
			handler = new Handler();
		}
		return this.handler;
	}
	
	/**
	 * Casts the application context, so this throws ClassCastException unless the application
	 * class is MyApp.
	 */
	public MyApp myapp(){
		MyApp result = (MyApp)this.getApplicationContext();
		return result;
	}
	
	/* Begin Gesture Code */
	protected GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	
	/**
	 * Null until the first okToRefresh call; afterwards the time of the last accepted refresh.
	 */
	protected Time lastScreenRefresh;
	/**
	 * Scratch value reused by okToRefresh to avoid allocating a Time per call.
	 */
	Time now = new Time();
	
	/**
	 * Turns mostly horizontal flings into swipeTo("L") or swipeTo("R"); the gesture is consumed
	 * only when swipeTo returns true.
	 */
	class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		/**
		 * Distances are in pixels and the velocity threshold in pixels per second, matching what
		 * onFling receives.
		 */
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean result = false;
			try {
				// Flings drifting more than 100 px vertically are rejected: starting at y 200 and
				// ending at y 350 gives 150, so nothing happens.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
          return result;
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Example: e1.x 400 and e2.x 250 give 150 px leftward travel, above 100, and a
					// velocityX of -300 has magnitude above 150, so "L" is sent.
					result = swipeTo("L");
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					result = swipeTo("R");
				}
			} catch (Exception e) {
				// Any exception is logged and the fling is reported as unhandled.
				MeldenorLog.Log("e", "SwipeDetector", "onFling", MeldenorV5Activity.thisApplicationContext, e);
			}
			return result;
		}
	}
	/* End Gesture Code */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);     
		// Static assignment, so every activity instance sees the context from the latest onCreate.
		thisApplicationContext = this.getApplicationContext();

			/* Begin Gesture Code */
		gestureDetector = new GestureDetector(new SwipeDetector());
		// Subclasses can attach this listener to child views so touches on them also reach the
		// swipe detector; onTouchEvent covers touches not consumed by children.
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
			/* End Gesture Code */
		
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  try {
			// Reads the FLURRY key from application meta-data; the session started here is closed
			// by onEndSession in onStop.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(thisApplicationContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String flurry_key = bundle.getString("FLURRY");
			FlurryAgent.onStartSession(this, flurry_key);
			// The publisher id is read only while still null or empty, so the first activity to
			// start fills it for all others.
			if (MeldenorV5Activity.adMobPublisherId == null || MeldenorV5Activity.adMobPublisherId.length() == 0) {
				MeldenorV5Activity.adMobPublisherId = bundle.getString("ADMOB_PUBLISHER_ID");
			}
	  } catch (PackageManager.NameNotFoundException ex) {
	  	// Only NameNotFoundException is caught here.
	  	MeldenorLog.Log(ex);
	  }
	}
	
	@Override
	public void onStop() {
	   super.onStop();
	   FlurryAgent.onEndSession(this);
	}
	
	/*
	 * Detaches this activity from the shared result receiver while paused.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Detaching stops results from being delivered to a paused activity; onResume re-attaches
		// whichever activity comes forward, and this relies on onResume having created the
		// receiver.
		resultReceiver.setReceiver(null);

    myapp().onPause();

	}

	@Override
	public void onResume() {
	  super.onResume();
    // Created once on the UI thread, since lifecycle callbacks run there, so its Handler delivers
    // results on that thread.
    if (resultReceiver == null){
  		resultReceiver = new MeldenorResultReceiver(new Handler());
    }
  	resultReceiver.setReceiver(this);
  	
  }
	
	/**
	 * Routes a message carrying an APIResult: success goes to signupSuccessful, a failed result to
	 * apiFailed with it, and a null message, null obj or other object type to apiFailed(null),
	 * which shows the generic error.
	 */
	protected void registerResult(Message m) {
		cancelProgressDialog();
		if(m!=null && m.obj !=null && m.obj instanceof APIResult){
			APIResult r = (APIResult)m.obj;
	    
			if (r!=null && r.isSuccess()) {
				signupSuccessful(r);
	    } else {
	    	// todo: handle other types of error.
	    	apiFailed(r);
	    }
		}else{
			apiFailed(null);
		}
	}
	
	/**
	 * Starts a login request in the background while showing a progress dialog.
	 * The outcome is handled by loginResult.
	 * 
	 * @param userEmail
	 * @param password
	 */
	protected void login(String userEmail, String password) {
		// The progress dialog is shown before the task is queued; loginResult cancels it when the
		// outcome arrives.
		Login l = new Login(myapp(),Config.apiUrl,userEmail,password,getApplicationContext());
		this.cancelProgressDialog();
		this.showProgressDialog(R.string.loggingIn);
		ApiTask task = new ApiTask(l, new APIHandler(){
			@Override
			public void handleMessage(APIResult r) {
				MeldenorV5Activity.this.loginResult(r);
				
			}
    });
		this.submitPriority(task);
			
	}
	
	/**
	 * Wrapper around the executor service submit.
	 * Runs one job at once.
	 * Can be cancelled with 
	 * Future f;
	 * f.cancel(true);
	 * @param job
	 */
	protected Future submitPriority(Callable job){
		// Each call gets its own single-thread executor; shutdown right after submit still lets
		// the queued job run to completion but accepts nothing more, so the thread ends when the
		// job does. Jobs from separate calls therefore run on separate threads.
		ExecutorService es = Executors.newSingleThreadExecutor();
		Future f = es.submit(job);
		es.shutdown();
		return f;
	}

	/**
	 * Method is called when connection comes back from login attempt.
	 * Takes the appropriate action depending on success or failure
	 * @param r
	 */
	protected void loginResult(APIResult r) {
		// A null result is treated as a failed login.
		this.cancelProgressDialog();
		if(r!=null && r.isSuccess()){
			loginSuccessful(r, false, null);
		}else{
			loginFailed(r);
		}
	}
	
	/**
	 * The boolean parameter facebook and the String facebookToken shadow the static fields of the
	 * same names, so the user receives the parameter values.
	 */
	protected void loginSuccessful(APIResult r, boolean facebook, String facebookToken) {
	    try{
	   	  // A fresh User built with a random UUID string replaces the app's current user, then is
	   	  // filled from the response JSON, flagged as non-guest and saved.
	   	  myapp().setUser(new User(this.thisApplicationContext,UUID.randomUUID().toString()));
	   	JsonNode userNode = r.getJson();
	   	myapp().getAppUser().updateFromJson(userNode);
	   	myapp().getAppUser().setFacebookUser(facebook);
	   	myapp().getAppUser().setFacebookToken(facebookToken);
	   	myapp().getAppUser().setGuestUser(false);	
	   	myapp().getAppUser().setPassword(r.getPassword());
	   	myapp().saveUser();
				 }catch(Exception e){
					 // Failures here are only logged; the method still marks sync pending and
					 // starts the synchronizer.
					 Log.e(""+this,"Error creating user:" + e.getMessage());
				 }
				 
		myapp().getAppUser().setSyncPending(true);
		
		// The synchronizer is given the shared resultReceiver, so its results reach
		// onReceiveResult of whichever activity is attached at that time.
		UserSynchronizer uSync = new UserSynchronizer(Config.apiUrl,this,resultReceiver,myapp());
		submitPriority(uSync);
	}
	
	/**
	 * Invoked on an unsuccessful login.
	 * @param r
	 */
	protected void loginFailed(APIResult r) {
    // The cached password is removed before the message is shown, so a failed login cannot be
    // retried from it.
    this.cancelProgressDialog();
    // Remove cached password if one exists
    clearCachedPassword();
    String errorMessage;
    try {
    	// Jackson's get returns null for a missing field, so a null result or absent "error"
    	// throws here and falls back to the loginFailed string.
    	errorMessage = r.getJson().get("error").getTextValue();
    	// Todo: error message overrides.
    } catch (Exception e) {
    	errorMessage = this.getString(R.string.loginFailed);
    }
    this.showOKDialog(errorMessage);
	}
	
	private void clearCachedPassword(){
		  // Mode 0 is MODE_PRIVATE; only the "password" entry of the "login" preferences is
		  // removed, and commit writes it synchronously.
		  SharedPreferences settings = getSharedPreferences("login", 0);
	      SharedPreferences.Editor editor = settings.edit();
	      editor.remove("password");
		  editor.commit();

	}
	
	/**
	 * The default listener clears okDialogIsShowing and dismisses the dialog.
	 */
	public void showOKDialog(String message){
		DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id) {
				MeldenorV5Activity.okDialogIsShowing=false;
				dialog.dismiss();
			}	
		};
		showOKDialog(message,onOK);
	}
	
	/**
	 * Safe to call off the UI thread in the sense that creation and show are posted through
	 * runOnUiThread; the builder is configured on the caller's thread.
	 */
	public void showOKDialog(String message,DialogInterface.OnClickListener onOK ){
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		     .setCancelable(false)
		     .setPositiveButton(this.getString(R.string.ok), onOK);
		this.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				// Dismissing again inside the posted runnable covers any alert shown after the
				// earlier check.
				clearAllDialogs();
				alert = builder.create();

				try { 
		      	// Any progress dialog is cancelled before the alert appears.
		      	MeldenorV5Activity.this.cancelProgressDialog();
		    		alert.show();
		    		MeldenorV5Activity.okDialogIsShowing=true;
				} catch (Exception e) {
					// show can throw when the activity's window is gone; the error is logged and
					// okDialogIsShowing is left unchanged.
					Log.e(""+this,"OK Dialog for message:\"" + message + "\" encountered error:" + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Same posting pattern as showOKDialog with two buttons; unlike it, any progress dialog stays
	 * showing, and the caller's listeners must dismiss the dialog.
	 */
	public void show2WayDialog(String message, String yesMessage, String noMessage,DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo ){
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		     .setCancelable(false)
		     .setPositiveButton(yesMessage, onYes)
		     .setNegativeButton(noMessage, onNo);
		
		
		this.runOnUiThread(new Runnable(){
			@Override
			public void run(){
				clearAllDialogs();
				alert = builder.create();

				
		    	try { alert.show();
		    	MeldenorV5Activity.okDialogIsShowing=true;
				} catch (Exception e) {
					Log.e(""+this,"2way Dialog for message:\"" + message + "\" encountered error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * if anything else is showing hide it.
	 */
	public void clearAllDialogs() {
		// Only the static alert is dismissed; exceptions from dismiss are ignored and
		// okDialogIsShowing is not reset here.
		if (alert != null && alert.isShowing()) {
			try {alert.dismiss();} catch(Exception e) {};
		}
	}
	
	/**
	 * Returns false if the screen was refreshed within the minimum refresh interval, otherwise returns true
	 * @return
	 */
	protected boolean okToRefresh() {
		// A call made less than Constants.screenRefreshMinIntervalMs after the last accepted one
		// returns false without moving the timestamp, so a run of rejected calls does not push the
		// window forward.
		boolean result  = false;
		// The first call always succeeds and records the current time.
		if(lastScreenRefresh == null) {
			result = true;
			lastScreenRefresh = new Time();
			lastScreenRefresh.setToNow();
		}
		else {
			now.setToNow();
			// toMillis(true) ignores the daylight-saving flag when converting.
			long lastMillis = lastScreenRefresh.toMillis(true);
			long nowMillis  = now.toMillis(true);
			long diffInMilliseconds = nowMillis - lastMillis;
			if (diffInMilliseconds >= Constants.screenRefreshMinIntervalMs) {
				result = true;
				lastScreenRefresh.setToNow();
			} else {
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // The back key is offered to backButtonHandled first; when it returns false the default
	    // handling runs, which normally finishes the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	if(backButtonHandled(event)) {
	    		return true;
	    	}
					// drop through intentionally
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * By default the back button is not handled.
	 * Override in a subclass to handle the back button some other way.
	 */
	protected boolean backButtonHandled(KeyEvent event) {
		return false;
	}
	
	/**
	 * Uses request code topicReviewActivity, which onActivityResult here ignores unless a subclass
	 * handles it.
	 */
	protected void showTopicExplanations(String topicId ,int mode) {
		Intent i = this.getTopicActivityIntent();
		i.putExtra("topic_id", topicId);
		i.putExtra("mode", mode);
		startActivityForResult(i, Constants.topicReviewActivity);
	}
	
	/**
	 * The action is returned under "returnedAction" with RESULT_OK before the activity finishes.
	 */
	public void finishWithAction(int action) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("returnedAction", action);
		setResult(RESULT_OK, returnIntent);   
		finish();  		
	}
	
	/**
	 * Returns false when parsing or startActivity throws, for example when no app handles the URI.
	 */
	protected boolean launchBrowser(String urlString) {
		boolean result = false;
		try {
			Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(urlString));
			startActivity(browserIntent);
			result = true;
		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "launchBrowser", this, e);
		}
		return result;
	}
	
	/**
	 * A null recipient becomes a single empty address; null subject or body are simply left out of
	 * the intent.
	 */
	protected boolean sendEmail(String recipient, String subject, String bodyText) {
		boolean result = false;
		try {
			String recipientString = recipient;
			if(recipientString == null) {
				recipientString="";
			}
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { recipientString });
			if(subject != null) {
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			}
			if(bodyText != null) 	{
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, bodyText);
			}
			startActivity(emailIntent);
			
			result = true;
		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "launchBrowser", this, e);
		}
		return result;
	}
	
	public void onTextRowClick(View v) {
		// subClasses should implement this if they want something to happen 
		// when a Text Row is clicked
		
	}
	
	/**
	 * Uses v's window token, so v must be attached to this window.
	 */
	protected void hideSoftKeyboard(View v) {
	  InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	  mgr.hideSoftInputFromWindow(v.getWindowToken(), 0); 		
	}
	
	/**
	 * Returns false by default so flings are not consumed; subclasses return true when they handle
	 * "L" or "R".
	 */
	protected boolean swipeTo(String direction) {
		return false;
	}

	public void onTitleBarButton(View v) {
		//If a class wants to overwrite a title bar button then it should implement this
		
	}
	
	public void onStartButtonClick(View v) {
		//If a class wants to overwrite a start button button then it should implement this
			
	}
	
	/**
	 * Cleared by refreshTopics and by startTopicActivity when content is not yet loaded.
	 */
	protected boolean handlingClickEvent = false;
	protected void showTopicActivity(boolean userOptionToUpdate, String topic_key, int mode, View viewToRefresh) {
		this.showTopicActivity(userOptionToUpdate, topic_key, mode, viewToRefresh, false);
	}
	/**
	 * Three paths: with refreshWithTP0018, online and an out-of-date topic, a TP0018 check runs in
	 * the background and then re-enters with refreshWithTP0018 false, so at most one check happens
	 * per open; otherwise the user may be asked to refresh; otherwise the topic opens directly.
	 */
	protected void showTopicActivity(boolean userOptionToUpdate, String topic_key, int mode, View viewToRefresh, boolean refreshWithTP0018) {
		
		Topic topic = null;
		if(topic_key != null && topic_key.length() > 0) {
		 // topic stays null for a null or empty key, or when no topic has that id.
		 topic = Topic.getById(myapp().getHelper(), topic_key);
		}
		final Topic finalTopic = topic;
		
		// topic != null is tested before isOut_of_date, so a null topic never reaches that call.
		if (refreshWithTP0018 && (myapp().internetConnection() && topic != null) && topic.isOut_of_date()) {
			TP0018 api = new TP0018(myapp(), topic, Config.apiUrl, this, myapp().getHelper());

	    // Mode, view and id are passed through setContent because an anonymous class cannot take
	    // constructor arguments.
	    JobHandler jh = new JobHandler() {
	  		private String topicId;
	  		private View toRefresh;
				private int mode;

				@Override
	  		public void handleMessage(Object msg) {
	  			if (msg instanceof APIResult) {
	  				APIResult r = (APIResult)msg;
	  				updateTopicFromTP0018(r, topicId);
	  			}
	  			// Re-enters with refreshWithTP0018 false, so the next pass takes the else branch
	  			// and cancels the progress dialog shown below.
	  			showTopicActivity(userOptionToUpdate, topicId, this.mode, this.toRefresh, false);
	  		}

	  		public JobHandler setContent(int mode,	View toRefresh, String topicId){
	  			this.mode= mode;
	  			this.toRefresh=toRefresh;
	  			this.topicId=topicId;
	  			return this;
	  		}
	  	}.setContent(mode,viewToRefresh, topic_key);
	  	
			submitPriority(new GeneralTask(jh){
				private API api;
			
				@Override
				public Object run(){
						// The worker thread drops to minimum priority before running the API,
						// which is injected through setApi.
						Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
						return this.api.run();
				}
			
				public GeneralTask setApi(API api){
						this.api = api;
						return this;
				}
			}.setApi(api));
			
	    this.showProgressDialog(R.string.loadingMessage);
		} else {
	  	this.cancelProgressDialog();
	  	// The prompt appears only when the user may update, the topic exists, is out of date, has
	  	// not been declined and the device is online.
	  	if (userOptionToUpdate && (finalTopic != null) && finalTopic.isOut_of_date() && (!finalTopic.isUser_declined_refresh())  && myapp().internetConnection()) {
	      // Yes shows the view's loading state when supported and refreshes the topic with a toast
	      // but no completion dialog; the topic is not opened on this path.
	      DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
	          public void onClick(DialogInterface dialog, int id) {
	              dialog.dismiss();
	              
	              if(viewToRefresh instanceof ShowsLoading.showsLoading){
	            	  ((ShowsLoading.showsLoading)viewToRefresh).showLoading(true);
	              }
	              
	      			refreshTopic(finalTopic, viewToRefresh, false, true);
	      		}
	  		};

		    // No reloads the topic, marks the refresh as declined so the prompt is skipped next
		    // time, saves it, then opens the topic.
		    DialogInterface.OnClickListener onNo = new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
				    	  try {
				        	  finalTopic.refresh();
									finalTopic.setUser_declined_refresh(true);
									finalTopic.save();
								} catch (SQLException e) {
		  			    	// Save failures are only logged; the topic still opens.
		  			    	MeldenorLog.Log("e", "showTopicActivity", "negativeListener", null, e);
						} 
									
				    	  startTopicActivity(topic_key, mode);
		      		}
		    };
		    
		    
		    String message = getString(R.string.topicOutOfDate);
		    String yesMessage = getString(R.string.ok);
		    String noMessage = getString(R.string.noThanks);
		    this.show2WayDialog(message, yesMessage, noMessage, onYes, onNo);
	  	} else {
				startTopicActivity(topic_key, mode);
	  	}
		}
	}

	/**
	 * Same background TP0018 pattern as showTopicActivity but without a progress dialog; on an
	 * APIResult the topic is updated and toRefresh, which may be null, is redrawn.
	 */
	protected void checkTopicIsLatest(Topic topic, final Refreshable.refreshable toRefresh) {
		TP0018 api = new TP0018(myapp(), topic, Config.apiUrl, this, myapp().getHelper());
		final String topicId = topic.getId();
    JobHandler jh = new JobHandler() {
  		private String topicId;
  		private Refreshable.refreshable toRefresh;

			@Override
  		public void handleMessage(Object msg) {
  			if (msg instanceof APIResult) {
  				APIResult r = (APIResult)msg;
  				updateTopicFromTP0018(r, topicId);
  				if (this.toRefresh != null) {
  					this.toRefresh.refresh();
  				}
  			}
  		}
  		public JobHandler setContent(Refreshable.refreshable toRefresh, String topicId){
  			this.toRefresh=toRefresh;
  			this.topicId=topicId;
  			return this;
  		}
  	}.setContent(toRefresh, topicId);
  	
		submitPriority(new GeneralTask(jh){
			private API api;
		
			@Override
			public Object run(){
					Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					return this.api.run();
			}
		
			public GeneralTask setApi(API api){
					this.api = api;
					return this;
			}
		}.setApi(api));
	}

	/**
	 * The topic is reloaded by id and updated only on success; exceptions, such as a null result
	 * or a missing topic, are logged.
	 */
	private void updateTopicFromTP0018(APIResult r, String topicId) {
		try {
			if (r.isSuccess()) {
				Topic t = Topic.getById(myapp().getHelper(), topicId);
				t.updateFromTP0018Result(r);
			}
		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "updateTopicFromTP0018", this, e);
		}
	}

	/**
	 * Show a toast about what we are downloading.
	 *   Start a refresh of the topic.
	 *   When it is finished show an alert.
	 * @param t
	 */
	protected void refreshTopic(Topic t, View viewToRefresh, boolean showCompletionDialog, boolean showToast) {
  	// Wraps the single topic in a one-element list for refreshTopics.
  	if (showToast) {
	  	Toast.makeText(this, getString(R.string.refreshing) + " " + t.getName(), Toast.LENGTH_LONG).show();
  	}
  	ArrayList<Topic> topics = new ArrayList<Topic>(1);
  	topics.add(t);
  	refreshTopics(topics, viewToRefresh, showCompletionDialog);
	}
	
	protected void refreshTopics(ArrayList<Topic> topics, View viewToRefresh, boolean showCompletionDialog) {
		// Clears the click guard so another tap is accepted while the refresh runs.
		this.handlingClickEvent = false;
		if (topics != null && topics.size() > 0) {
			String finalCompletionMessage_;
	  	// One named topic gives "name refreshed", one unnamed topic gives null and so no
	  	// notification, and three topics give "3 " plus the topics and refreshed strings.
	  	if (topics.size() == 1) {
	  		if (topics.get(0).getName() != null) {
		  		finalCompletionMessage_ = topics.get(0).getName() + " " + getString(R.string.refreshed);
	  		} else {
	  			finalCompletionMessage_ = null;
	  		}
	  	} else {
	  		finalCompletionMessage_ = topics.size() + " " + getString(R.string.topics) + " " + getString(R.string.refreshed);
	  	}
	  	// Each non-null topic is reloaded, marked not ready and saved before loading starts; null
	  	// entries are skipped but still count in the size used for the message.
	  	for (Topic t : topics) {
		  	if (t != null) {
			  	try {
							t.refresh();
							t.setAllReady(false);
							t.setSummaryReady(false);
							t.save();
						} catch (SQLException e) {
		  			    	MeldenorLog.Log("e", "QuipperV5Activity", "refreshTopics", this, e);
			  	}
		  	}
	  	}
	  	final String finalCompletionMessage = finalCompletionMessage_;
	  	GeneralTask launchTopicsLoader = new GeneralTask(new JobHandler() {
	  		private View toRefresh;
	  		private boolean showCompletionDialog;

				@Override
	  		public void handleMessage(Object msg) {
	  			if (this.toRefresh != null) {
	  				if (toRefresh instanceof Refreshable.refreshable) {
	  					((Refreshable.refreshable)toRefresh).refresh();
	  				}
	  				if (toRefresh instanceof ShowsLoading.showsLoading) {
	  					((ShowsLoading.showsLoading)toRefresh).showLoading(false);
	  				}
	  			}
	  			
	  			if (finalCompletionMessage != null) {
	  				notifyTopicsUpdated(finalCompletionMessage, msg);
	  			}
	  		}
	  		public JobHandler setObjectToRefresh(View toRefresh, boolean showCompletionDialog) {
	  			this.toRefresh = toRefresh;
	  			this.showCompletionDialog = showCompletionDialog;
	  			return this;
	  		}
	  	}.setObjectToRefresh(viewToRefresh, showCompletionDialog))
	  	{
				private ArrayList<Topic> topicArray;
				
				@Override
				public Object run() {
	  			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
					// The loader comes from the overridable getTopicsLoader; run returns true once
					// the loader's run completes, and any exception it throws propagates out of
					// run.
					TopicsLoader tl = getTopicsLoader(topicArray);
      		tl.run();
	  			return true;
				}
				
				public GeneralTask setTopics(ArrayList<Topic> alt) {
					this.topicArray = alt;
					return this;
				}
			}.setTopics(topics)
	  	;

		  submitPriority(launchTopicsLoader);
		}
	  
	}
	
	private void notifyTopicsUpdated(String msg, Object result) {
		// Only a Boolean true raises the content-updated notification; anything else is logged
		// with its string or "null result".
		if (result != null && (result instanceof Boolean) && ((Boolean)result) == true) {
			myapp().notify(getString(R.string.contentUpdated), msg, getString(R.string.contentUpdated));
		} else {
			String resultString;
			if (result == null) {
				resultString = "null result";
			} else {
				resultString = result.toString();
			}
			MeldenorLog.Log("e", getLocalClassName(), "notifyTopicsUpdated", this, resultString);
		}
	}
	
	/**
	 * Overridable factory so subclasses can supply their own loader.
	 */
	protected TopicsLoader getTopicsLoader(ArrayList<Topic> topics) {
		return new TopicsLoader(topics, getApplicationContext(),myapp().getHelper(),(MyApp)this.getApplicationContext()); 
	}
	
	/**
	 * Resets questionSet, then on a new thread loads the topic and its questions; the decision is
	 * posted back through the handler obtained on the calling thread.
	 */
	private void startTopicActivity(final String topic_key, final int mode) {
  	questionSet=null;
    final Handler startTopicHandler = getHandler();
		Runnable startTopic = new Runnable() {
			@Override
			public void run() {
		  	final Topic topic = Topic.getById(myapp().getHelper(), topic_key);
			
		  	boolean allLoaded = false;
		    // Flashcard mode skips every check and opens even when the topic is null.
		    if (mode == Constants.flashCardMode) {
		    	allLoaded = true;
		    } else if(topic != null) {
		    	allLoaded = true;
		    	questionSet = getQuestionSet(mode, topic);
		    	// Simplifies to timeTaken above zero or priority not ready; a topic with timeTaken
		    	// 0 that is priority ready skips the content check and counts as loaded.
		    	if (topic.getTimeTaken() > 0 || ((topic.getTimeTaken() <= 0) && (!topic.isPriorityReady()))) {
			    	// A null question set, as from an unknown mode, leaves allLoaded true, so the
			    	// topic opens anyway.
			    	if (questionSet != null) {
			    		for (Question q : questionSet) {
					    	if (!q.isContentLoaded()) {
					    		allLoaded = false;
					    		break;
					    	}
			    		}
			    	}
		    	}

		    	if (!allLoaded) {
		    		// Asks the topic to cache its next questions, passing the shared receiver so
		    		// progress reaches the attached activity, while the user is told content is
		    		// still loading.
		    		topic.ensureNextQuestionsCached(myapp().getHelper(), resultReceiver, getNumberOfQuestions(topic));
		    	} 
		    }
		    final boolean loaded = allLoaded;
		    startTopicHandler.post(new Runnable(){
		    	public void run() {
				    if (loaded) {
					    Intent i;
				    	try {
				    		i = getTopicActivityIntent();
				    		i.putExtra("topic_id", topic_key);
				    		// CLEAR_TOP reuses an existing topic screen in the task rather than
				    		// stacking another.
				    		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							i.putExtra("mode", mode);
					        startActivityForResult(i, Constants.topicActivity);
						} catch (Exception e) {
				    		MeldenorLog.Log("e", "QuipperV5Activity", "showTopicActivity", null, e);
						}
							            
				  	} else {
				  		// A null topic in a non-flashcard mode also lands here, since allLoaded
				  		// stays false.
				  		showOKDialog(getString(R.string.contentStillLoading));
				  		handlingClickEvent=false;					
			    	}
		    	}
		    });
			}
    };
    
    new Thread(startTopic).start();
    
    
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch not consumed by a child view goes to the swipe detector.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Overridable so subclasses can open a different topic screen.
	 */
	protected Intent getTopicActivityIntent() {
		return new Intent(this, TopicActivity.class);
	}
	
	/**
	 * Keeps the last viewsToLeave children; with 5 children and 2 to keep, children 0, 1 and 2 are
	 * collected first and then removed, so index shifts during removal do not matter.
	 */
	protected void cleanUpFlipper(ViewFlipper flipper, int viewsToLeave) {
		if (flipper != null) {
			try {
			  int childCount = flipper.getChildCount();
			  if (childCount > viewsToLeave) {
			  	View [] views = new View[childCount-viewsToLeave];
			  	for(int pos=0; pos<views.length; pos++) {
			  		// collect the first children for removal, keeping the last ones
			  		views[pos]= flipper.getChildAt(pos);
			  	}
			  	for (View v: views) {
			  		flipper.removeView(v);
			  	}
			  }
			} catch (Exception e) {
	    	MeldenorLog.Log(e);
			}
  	}
	}
	
	/**
	 * Each setter pairs an in and out animation from MeldenorAnimations; setFlipNone clears both.
	 */
	protected void setFade(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.fadeInAnimation());
		flipper.setOutAnimation(MeldenorAnimations.fadeOutAnimation());
	}
	
	protected void setGrowFromMiddle(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.growFromMiddleAnimation());
		flipper.setOutAnimation(MeldenorAnimations.shrinkToMiddleAnimation());
	}
	
	protected void setFlipToLeft(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.inFromRightAnimation());
		flipper.setOutAnimation(MeldenorAnimations.outToLeftAnimation());		
	}

	protected void setFlipToRight(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.inFromLeftAnimation());
	  flipper.setOutAnimation(MeldenorAnimations.outToRightAnimation());
	}

	protected void setFlipToTop(ViewFlipper flipper) {
	  flipper.setOutAnimation(MeldenorAnimations.outToTopAnimation());
	  flipper.setInAnimation(MeldenorAnimations.inFromBottomAnimation());
	}
	
	protected void setFlipNone(ViewFlipper flipper) {
		flipper.setOutAnimation(null);
		flipper.setInAnimation(null);
	}
	
	/**
	 * Opens LanderRibbonActivity with CLEAR_TOP and a topicCompleted flag set to true.
	 */
	protected Intent getTopicCompletedIntent() {
		Intent i = new Intent(this, LanderRibbonActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("topicCompleted", true);
		return i;
	}
	
	// Facebook
	public Facebook getFacebook() {
  	// The Facebook object is created once with the FACEBOOK_APP_ID string and reused afterwards.
  	Log.i("" + this,"facebook created in Viewer");
  	if(facebook == null){
  		facebook = new Facebook(getString(R.string.FACEBOOK_APP_ID));
  	}
  	return facebook;
	}
	
	protected void share(Bundle b) {
		Intent i = getShareIntent();
		// All extras in b are copied onto the share intent.
		i.putExtras(b);
		startActivity(i);
	}
	
	protected Intent getShareIntent() {
		return new Intent(this, ShareActivity.class);
	}
	
	// Button methods
	public void onLoginButton(View v){
		Intent i = getLoginIntent();
		startActivity(i);
	}
	
	public void onContactButton(View v){
		// The blank lines leave room above the appended system information in the email body.
		sendEmail(getString(R.string.meldenorSupportEmail), getString(R.string.meldenorSupportSubject), "\n\n\n\n\n\n" + MeldenorLog.getSystemInfo(this));
	}
	
	/**
	 * Replaces any showing dialog; an empty message shows nothing and returns false, and
	 * exceptions are logged with false returned.
	 */
	public boolean showProgressDialog(int messageId){
		boolean result=false;
		try{
			String message = getString(messageId);
			// Cancel previous dialog if it exists.
			if(viewerProgressDialog!=null&& viewerProgressDialog.isShowing()){
				viewerProgressDialog.cancel();
				progressDialogIsShowing=false;
			}
			
			if (message != null && message.length() > 0) {
				viewerProgressDialog = new ProgressDialog(this);
				viewerProgressDialog.setCancelable(false);
				viewerProgressDialog.setMessage(message);
				viewerProgressDialog.show();
				result=true;
			}
		}catch(Exception e){
			Log.e("" + this,"Error showing progress dialog:" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * The reference is kept after a normal cancel and nulled only when cancel throws.
	 */
	public void cancelProgressDialog(){
		try{
			if(viewerProgressDialog != null && viewerProgressDialog.isShowing()){
				viewerProgressDialog.cancel();
			}

		}catch(Exception e){
				// Dialog is already cancelled. Ignore this.
				viewerProgressDialog=null;
		}
	}
	
  /**
   * Returns false when there is no active network.
   */
  public boolean internetConnection()
  {
      //Check if connected to internet, output accordingly
      ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      if (ni == null)
      {
      	return false;
      } 
      else
      {
         return ni.isConnected();
      }
  }
	
	/**
	 * Cancels any progress dialog, then runs the Facebook login in the background; on success the
	 * logging-in dialog is shown and left for later code to cancel.
	 */
	protected void facebookLogin(String facebook_token){
		FacebookLogin fl = new FacebookLogin(myapp(), Config.apiUrl, facebook_token, getApplicationContext(), myapp().getAppUser());
		this.cancelProgressDialog();
		ApiTask task = new ApiTask(fl, new APIHandler(){
			@Override
			public void handleMessage(APIResult r) {
				if (r != null) {
					MeldenorLog.Log("i", "QuipperV5Activity", "facebookLogin", null, r.toString());
				} else {
					MeldenorLog.Log("i", "QuipperV5Activity", "facebookLogin", null, "result is null");
				}
				if (r!=null && r.isSuccess()) {
					showProgressDialog(R.string.loggingIn);
		    }
			}
    });
		submitPriority(task);
	}
	
	/**
	 * stage records how far the method got, so the error log shows where an exception occurred.
	 * Nothing happens when offline or while a connect is already in progress.
	 */
	protected void facebookConnect() {
		String stage = "A";
		try {
		  if (internetConnection() && (!checkingFacebook)) {
				if(facebook!=null && facebook.isSessionValid()){
					stage = "B";
					facebookLogin(facebook.getAccessToken());
				}else{
					stage = "C";
					checkingFacebook = true;
					stage = "D";
					// The progress dialog is shown and then cancelled just before the connect
					// screen is launched.
					showProgressDialog(R.string.connectingToFacebook);
					stage = "E";
					Intent fb = getFacebookConnectIntent();
					stage = "F";
					fb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					stage = "G";
					this.cancelProgressDialog();
					startActivityForResult(fb, Constants.facebookConnectActivity);
				}
      }
		} catch (Exception e) {
			Log.e("" + this,"Error at stage " + stage + " Error:" + e.getMessage() + " " + e.getLocalizedMessage() + " " + e.getCause());
		}
	}
	
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, FacebookConnectActivity.class);
	}
	
	protected Intent getHomePageIntent() {
		return new Intent(this, LanderRibbonActivity.class);
	}
	
	protected Intent getAgreementIntent() {
		return new Intent(this, AgreementActivity.class);
	}
	
	/**
	 * Login and register open the same activity and differ only in the loginRegisterMode extra.
	 */
	protected Intent getLoginIntent() {
		Intent i = new Intent(this, LoginRegisterActivity.class);
		i.putExtra("loginRegisterMode", Constants.loginMode);
		return i;
	}

	protected Intent getRegisterIntent() {
		Intent i = new Intent(this, LoginRegisterActivity.class);
		i.putExtra("loginRegisterMode", Constants.registerMode);
		return i;
	}
	
	/**
	 * Logs the new user in, which creates, saves and syncs them, then opens the agreement screen;
	 * this activity finishes even if that launch fails.
	 */
	protected void signupSuccessful(APIResult r) {
    this.loginSuccessful(r, false, null);
		Intent intent = getAgreementIntent();
		try {
			startActivity(intent);
		} catch (Exception e) {
  		MeldenorLog.Log("e", getLocalClassName(), "signupSuccessful", this, e);
		}
  	this.finish();
	}
	
	/**
	 * Shows the result's error text, or the generic message when no result exists.
	 */
	protected void apiFailed(APIResult r) {
		cancelProgressDialog();
		if (r != null) {
			Toast.makeText(this, r.getErrorMessage(), Toast.LENGTH_LONG).show();
		} else {
  		Toast.makeText(this, getString(R.string.genericErrorMessage), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
  	// Only requests a collection, which the VM may ignore.
  	System.gc();
		
		cancelProgressDialog();
		switch (requestCode) {
    // After the connect screen returns, a login is attempted with the current token when a
    // Facebook object exists, and this activity finishes either way.
    case Constants.facebookConnectActivity:
    	if(facebook!=null)facebookLogin(facebook.getAccessToken());
    	finish();
    	break;
    case Constants.meldenorDialog:
    	if (resultCode == RESULT_OK) {
    		// -2 is returned when the option extra is missing.
    		int option = data.getIntExtra(Constants.returnedOption, -2);
    		meldenorDialogReturnedValue(option);
    	}
    	break;
    case Constants.facebookSingleSignon:
    	// result of the Facebook authorization activity
  	    if(facebook != null){
  	    	// authorizeCallback must process the result before the access token is read for login.
  	    	facebook.authorizeCallback(requestCode, resultCode, data);
  			facebookLogin(facebook.getAccessToken());
  	    }
  	    break;
	  default:
	  	break;
		}

	}
	
	/**
	 * Opens MeldenorDialog for a result; the chosen option comes back through onActivityResult to
	 * meldenorDialogReturnedValue.
	 */
	protected void showMeldenorDialog(int viewId, String title, String message, int [] options) {
		Intent dialogIntent = new Intent(this, MeldenorDialog.class); 
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		dialogIntent.putExtra("contentView", viewId);
		dialogIntent.putExtra(Constants.title, title);
		dialogIntent.putExtra("message", message);
		dialogIntent.putExtra(Constants.options, options);
		startActivityForResult(dialogIntent, Constants.meldenorDialog);
	}
	
	/**
	 * No-op by default; called only when the dialog returns RESULT_OK.
	 */
	protected void meldenorDialogReturnedValue(int optionThatWasChosen) {
		// subClasses should override this is they want the result.
	}
	
	/**
	 * Default is false; subclasses override it to require payment.
	 */
	protected boolean requiresPayment(Topic t) {
		return false;
	}
	
	/**
	 * Limits differ by mode: 10 incorrect questions, up to 999 starred, and getNumberOfQuestions
	 * for next, start-first and mode 1, which returns the last attempted; any other mode logs an
	 * error and returns null.
	 */
	protected List<Question> getQuestionSet(int mode, Topic topic) {
		List<Question> qList;
		if (mode == Constants.incorrectQuestionMode) {
			qList = topic.getIncorrectQuestions(myapp().getHelper(), 10);
	  } else if (mode == Constants.nextQuestionsMode) {
	  	qList = topic.getNextQuestions(myapp().getHelper(), getNumberOfQuestions(topic));
	  }  else if (mode == Constants.startFirstQuestionMode) {
	  	qList = topic.getStartFirstQuestions(myapp().getHelper(), getNumberOfQuestions(topic));
	  } else if (mode == Constants.starredQuestionMode) {
	  	qList = topic.getStarredQuestions(myapp().getHelper(), 999);
	  } else if (mode == 1) {
	  	qList = topic.getLastAttemptedQuestions(myapp().getHelper(), getNumberOfQuestions(topic));
	  } else {
	  	qList = null;
	  	MeldenorLog.Log("e", getLocalClassName(), "getQuestionSet", this, "got bad mode value of:" + mode);
	  }
		return qList;
	}
	
	/**
	 * Default batch size of 10, used both for question lists and for caching the next questions.
	 */
	protected int getNumberOfQuestions(Topic t) {
		return 10;
	}
	
	/**
	 * Receives results from the shared resultReceiver only while this activity is resumed; does
	 * nothing by default.
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// sub classes should impliment this		
	}
	
}
