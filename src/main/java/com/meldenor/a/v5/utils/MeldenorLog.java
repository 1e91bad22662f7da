/*
 * Sends diagnostic messages either to the Android log or to Flurry analytics. The five-argument
 * overloads choose the route from Constants.debug and the level letter, while the one-argument
 * overloads always write to the Android log and report through FlurryAgent.onError. Release-mode
 * error reports get a device and package summary built by getSystemInfo.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class MeldenorLog {
  private static String TAG = "MeldenorLog";

  /**
   * Turns the exception into its message, or "unknown" when e is null, and passes it to the string
   * overload. A non-null exception without a message gives null, which prints as "null".
   */
  public static void Log(String type, String TAG, String text, Context context, Exception e) {
	  String error = Constants.unknown;
	  if (e != null) {
		  error = e.getMessage();
	  }
	  Log(type, TAG, text, context, error);
  }
  
  /**
   * Levels "d", "i" and "w" map to their Android calls, and any other letter, including null, is
   * logged as an error.
   */
  public static void Log(String type, String TAG, String text, Context context, String error) {
      if(Constants.debug) {
          if("d".equals(type)) {
              // "" + context turns the Context into its toString text, or "null", and uses that as
              // the log tag.
              Log.d("" + context, TAG + " " + text + " " + error);
          }
          else if("i".equals(type)) {
              Log.i("" + context, TAG + " " + text + " " + error);
          }
          else if("w".equals(type)) {
              Log.w("" + context, TAG + " " + text + " " + error);
          }
          else {
        	  //defaulting to e
              Log.e("" + context, TAG + " " + text + " " + error);
          }
        } else {
          // With debug off, only the exact letter "e" goes anywhere; every other level is dropped.
          if("e".equals(type)) {
              // The device and package summary goes after a newline, so each Flurry event carries
              // its own environment details.
              logToFlurry("type e log:" + TAG + " " + text + " " + error + "\n" + getSystemInfo(context));
          }
        }
  }
	
	/**
	 * This runs whatever the debug flag says, sending the exception to both the Android log and
	 * Flurry.
	 */
	public static void Log(Exception e) {
		Log.e(TAG, e.toString(), e);
		FlurryAgent.onError("error", e.toString(), "");
	}
	
	public static void Log(String str) {
		Log.e(TAG, str);
		FlurryAgent.onError("error", str, "");
	}
	
	  public static void logToFlurry(String data) {
		    try {
		      // The catch keeps a failure inside analytics from reaching the caller; the failure
		      // and its data go to the Android log instead.
		      FlurryAgent.logEvent(data);
		    } catch(Exception e) {
		      Log.e("MeldenorLog", "logToFlurry:" + e.getLocalizedMessage() + ", data:" + data);
		    }
		  }
	  
	  //generate information about the current device
	  public static String getSystemInfo(Context c) {
		  // With a null Context the package part stays empty, so only the device lines are
		  // returned.
		  String packageInfo = "";
		  if (c != null) {
			  String packageName = c.getPackageName();
			  packageInfo = "\n Package name:" + packageName;
			  
			  try {
			        // Flags 0 asks for basic package info, which is enough for versionCode and
			        // versionName.
			        PackageInfo pinfo = c.getPackageManager().getPackageInfo(packageName, 0);
			        
			        int versionNumber = pinfo.versionCode;
			        String versionName = pinfo.versionName;
	    			
			        packageInfo += "\n VersionNumber:" + versionNumber;
			        packageInfo += "\n VersionName:"  + versionName;
			        
			  } catch (final PackageManager.NameNotFoundException ex) {
				  //error on retrieving version info
				  packageInfo += "\n Error on retrieving package info:" + ex.getMessage();
			  }
			
		  }

		  //use Build to retrieve specific information about the hardware/os build
		  String result = "Device-info:\n"
		        + " OS:" + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")\n"
		        + " API: " + android.os.Build.VERSION.SDK + "\n"
		        + " Dev: " + android.os.Build.DEVICE + "\n"
		        + " Model (Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		  
		  if (packageInfo != null) {
			  result += packageInfo;
		  }
		  return result;
	  }
  }
