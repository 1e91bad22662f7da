/*
 * Holds process-wide state for the app: the current User loaded from shared preferences, one HTTP
 * context with a cookie store, static helpers for shared preferences and file loading and saving,
 * a lazily built DatabaseHelper and MissionLoader, and a billing helper. onCreate sets the storage
 * paths in Config, records whether the app has run before and creates the storage directory. It
 * then starts a worker thread that prepares the database and copies assets. isInitComplete lets
 * callers tell when that worker has finished.
 */
package com.meldenor.a.v5;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.cacheutils.LoadFile;
import com.meldenor.a.v5.cacheutils.SaveFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.BillingHelper;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.MissionLoader;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.io.File;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MyApp extends Application { 
	
	private User user; 			
	
	public HttpContext httpContext;
	
	public static SharedPreferenceManager sharedPreferenceManager;
	
	/**
	 * Written by the startup worker thread and read from other threads through isInitComplete;
	 * volatile makes that write visible to them without locking.
	 */
	private volatile boolean initComplete = false;
	
	/**
	 * Keeps the stored flag as it was read at startup, before onCreate writes true, so firstRun
	 * stays true for the whole first launch.
	 */
	private boolean runBefore = false;
	
	// DatabaseHelper and MissionLoader are stored in the Application layer so that they don't get destroyed with Activities
	private DatabaseHelper helper;

	/**
	 * Synchronized because both the startup worker thread and UI code may call it, so only one
	 * helper is ever created; its writable database is opened as soon as it is built.
	 */
	public synchronized DatabaseHelper getHelper() {
		if (helper == null) {
			helper = new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
		}
		return helper;
	}

	private MissionLoader missionLoader;
	
	/**
	 * Created on first call and then reused; it shares the single DatabaseHelper from getHelper.
	 */
	public MissionLoader getMissionLoader() {
		if (missionLoader == null) {
			missionLoader = new MissionLoader(this, getApplicationContext(), getHelper());
		}
		
		return missionLoader;
	}

	// Called by the system at app startup
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		setUser(User.loadUserFromSharedPrefs(getApplicationContext()));
		
		// These paths must be set before the loaders and the directory check below read
		// Config.fileStorageFullPath, which is the external storage root, a slash, then the
		// SDCardFilePath resource string.
		Config.externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		Config.fileStoragePath = getString(R.string.SDCardFilePath);
		Config.fileStorageFullPath = Config.externalStorageDirectory + "/" + Config.fileStoragePath;
		
		// store the http cookie manager in application storage
		
		if (httpContext == null)
		{
			// One cookie store is attached to the shared context, so HTTP calls that pass
			// httpContext keep their cookies across requests.
			httpContext = new BasicHttpContext();
			CookieStore store = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, store);
		}
		
		
		// -------------- store shared preferences here
		
		if (sharedPreferenceManager == null)
			sharedPreferenceManager = new SharedPreferenceManager(getApplicationContext());
		
		// Reads the stored flag first and only then marks it, so the next process start sees true.
		this.runBefore = sharedPreferenceManager.getSharedPreferencesBoolean("login", "runBefore");
		if (!this.runBefore) {
			sharedPreferenceManager.putSharedPreferencesBoolean("login", "runBefore", true);
		}
		
		
		// -----------------------------------
		//   store globals here
	
		mLoader = new LoadFile(Config.fileStorageFullPath, this);
		fileSaver = new SaveFile(Config.fileStorageFullPath);
		
		// Create storage directory for mission files
		File myPath = new File(Config.externalStorageDirectory + "/" + Config.fileStoragePath);
		// mkdirs also creates any missing parent folders; its result is not checked.
		if (!myPath.exists()) {
			myPath.mkdirs();
		}
			
		if (httpContext == null)
		{
			httpContext = new BasicHttpContext();
			CookieStore store = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, store);
		}
		
		
		// Do hard work in a new thread to save Main Thread time
		new Thread(new Runnable() {
			public void run() {
				// Gives the worker thread a Looper so that code reached from setupDatabase can
				// create handlers on this thread.
				Looper.prepare();
				setupDatabase();
				
			}
		}).start();
		
		
	}


	/**
	 * Runs on the startup worker thread. In embedded-content mode it deletes the storage folder
	 * and the database; otherwise it sets up the database from assets and copies assets once per
	 * app version. initComplete is set at the end on every path, including when the package lookup
	 * fails.
	 */
	private void setupDatabase() {
		
		if (Config.creatingEmbeddedContents) {
			// first delete any existing cache
			
			File cachefolder = new File(Config.fileStorageFullPath);
			if (cachefolder.exists())
				AssetsUtils.deleteRecursively(cachefolder);
			
			DatabaseHelper.deleteDatabase(getApplicationContext());
			
		}
		else {
		
			//	 make sure we have required assets
			DatabaseHelper.setupDbFromAsset(getApplicationContext());
			
			
			  int versionCode = 0;
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				versionCode = pi.versionCode;
				
				
				// copy any required assets to local filesystem
				// this uses a version number stored in shared prefs to only run this if needed !
				
				// read in from prefs
				SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
				// The default of -1 means a fresh install always copies; for example, a stored 7
				// with versionCode 8 triggers a copy and stores 8, and a later launch of version 8
				// skips it.
				if (prefs.getInt("assets_ready_version", -1) != versionCode) {
					
					AssetsUtils.CopyAssets(getApplicationContext(), httpContext, getHelper());
					
					SharedPreferences.Editor edit = prefs.edit();
					edit.putInt("assets_ready_version", versionCode);
					// commit writes synchronously, which blocks only this worker thread.
					edit.commit();
					
				}
				
				
				
				
			} catch (PackageManager.NameNotFoundException e) {
				// the app can't inspect itself
				MeldenorLog.Log(e);
			}
			
		}
		
		// INIT is complete !
		initComplete = true;
	}
	
	
    /**
     * Persists the current user to shared preferences, exactly as saveUser does.
     */
    public void onPause() {
    	
    	User.saveUserToSharedPrefs(getApplicationContext(), getAppUser());
    	
    }
    
    /**
     * True only when Build.PRODUCT is exactly "google_sdk".
     */
    public static Boolean isEmulator() {
		if ("google_sdk".equals(Build.PRODUCT)) 
			return true;
		return false;
	}
    
    /**
     * Removes only the password key from the "login" preferences; commit writes the change
     * synchronously.
     */
    protected void clearCachedPassword() {
		
		// save it
		SharedPreferences settings = this.getSharedPreferences("login", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");	
		editor.commit();
		
	}
    
	/**
	 * In embedded-content mode it returns true without checking. Otherwise it returns true only
	 * when an active network exists and reports connected, and false if the connectivity service
	 * is unavailable.
	 */
	public boolean internetConnection() {
		// if this is not a local build, then check for any active network connection
		if (!Config.creatingEmbeddedContents) {
			ConnectivityManager conMgr =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    if (conMgr != null)
		    {
		        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		        if (netInfo == null || !netInfo.isConnected())
		        	return false;
		        else
		        	return true;
		     }
			return false;
		}
		
		return true;
	}
	
	
	private NotificationManager mNotificationManager;

	public NotificationManager getNotificationManager() {
	    if (mNotificationManager == null) {
	        mNotificationManager = (NotificationManager)
	                getSystemService(Context.NOTIFICATION_SERVICE);
	    }
	    return mNotificationManager;
	}
	
	
	/**
	 * Every call uses the same notification id, so each new notification replaces the previous
	 * one; tapping it opens MeldenorV5Activity through a PendingIntent with request code 0.
	 */
	public void notify(String title, String message, String tickerText) {
		int icon = R.drawable.meldenor_small;        // icon from resources
	    long when = System.currentTimeMillis();         // notification time
	    
	    Notification notification = new Notification(icon, tickerText, when);

	    Intent intent = new Intent(this, MeldenorV5Activity.class);
	    
	    PendingIntent activity = PendingIntent.getActivity(this, 0, intent, 0);
	    notification.setLatestEventInfo(this, title, message, activity);

	    getNotificationManager().notify(Constants.default_notification_id, notification);
	  }
	
	
	public MyApp () {
		
	}

	public User getAppUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
	
	/**
	 * True when the stored flag was unset at startup, until topicPlayed is called.
	 */
	public boolean firstRun() {
		return !this.runBefore;
	}
	
	public void saveUser() {
		User.saveUserToSharedPrefs(getApplicationContext(), getAppUser());
	}
	
	public boolean isInitComplete() {
		
		return this.initComplete;
	}
	
	
	
	
	
	
	
	// holds the loader
	public static LoadFile mLoader;
	public static SaveFile fileSaver;

	// Billing
	private BillingHelper billingHelper;
	
	/**
	 * Changes only the in-memory flag so that firstRun returns false; the preference itself was
	 * already written in onCreate.
	 */
	public void topicPlayed() {
		this.runBefore = true;
		
	}

	/**
	 * Null until setBillingHelper is called; this class never creates one.
	 */
	public BillingHelper getBillingHelper() {
		return this.billingHelper;
	}

	public void setBillingHelper(BillingHelper billingHelper) {
		this.billingHelper = billingHelper;
	}


	
	
}
