/*
 * Offers a text message to any app that can receive plain text, and holds a private helper that
 * ranks an app by how much its activity name looks like Twitter.
 */
package com.meldenor.a.v5.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class ShareUtils {
	
  /**
   * Returns true as soon as the chooser has been started, not when anything is posted, and returns
   * false only if no activity can take the intent.
   */
  public static boolean sendTweet(Context context, String message) {
	  String TAG = "sendTweet";
	  
    boolean success = false;
    try {
      Intent share = new Intent();
      share.setAction(Intent.ACTION_SEND);
      share.putExtra(Intent.EXTRA_TEXT, message);
      share.setType("text/plain"); 
      context.startActivity(Intent.createChooser(share, "Tweet !"));
      success = true;
    }
    catch(ActivityNotFoundException e) {
    	MeldenorLog.Log("e", TAG, "Error sending tweet, will retry on local activity", context, e);
    }

    return success;
  }

  /**
   * Adds a weight for each word found in the activity name. For example, "sendtweetactivity" holds
   * "tweet" and "sendtweet" for 10 + 15 = 25, while "twitter" alone gives 10.
   */
  private static int score(ResolveInfo app) {

    String tests[] = {"twitter", "tweet", "sendtweet"};
    int testScores[] = {10, 10, 15};

    int score = 0;
    int pos = 0;
    for(String test : tests) {
      if(StringUtils.containsIgnoreCase(app.activityInfo.name, test)) {
        score += testScores[pos];
      }
      pos++;
    }

    return score;
  }
}
