/*
 * A splash screen that shows a loading dialog and checks every 500 ms whether the application has
 * finished initialising. Once it has, it fills in missing display preferences and opens the lander
 * activity. It then queues two low-priority background jobs, one cleaning up old pathways and one
 * resetting topics, and closes itself. Until initialisation completes, process re-posts itself on
 * the activity's handler.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.TopicsReset;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

public class Startup extends MeldenorV5Activity {

	/**
	 * Counts polling attempts; it is only used in the log message.
	 */
	int waitCount = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		this.showProgressDialog(R.string.loadingMessage);
		MeldenorLog.Log("i", getLocalClassName(), "logging in", this, "");
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		this.process();
	}

	private void process() {
		// When initialisation is done, finish() drops the splash from the back stack, so Back from
		// the lander does not return here.
		if (myapp().isInitComplete()) {
			this.startApp();
			this.doBackgroundProcessing();
			finish();
		} else {
			waitCount++;
			MeldenorLog.Log("i", "Startup", "process", this, "waiting for dbinit (" + waitCount + ")");
			// Every pending callback is removed before the next one is posted, so at most one
			// retry is ever waiting on this handler.
			getHandler().removeCallbacksAndMessages(null);
			getHandler().postDelayed(new Runnable() {
				public void run() {
					process();
				}
			}, 500);
		}
	}

	protected void startApp() {
		int explanationsPref = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference");
		// A stored 0 is treated as unset and replaced with the show-always setting.
		if (explanationsPref == 0) {
			MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "explanationsPreference", Constants.explanationsShowAlways);
		}

		int size = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize");
		// Any non-positive size, such as 0 or -1, is replaced by the default text size.
		if (size <= 0) {
			MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "preferredTextSize", Constants.defaultTextSize);
		}

		Intent i = this.getLanderIntent();
		// FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing lander instance in the
		// task.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(i);
		this.cancelProgressDialog();
	}

	private void doBackgroundProcessing() {
		this.clearUpPathways();
		this.resetTopics();
	}
	
	private void resetTopics() {
		final TopicsReset checker = new TopicsReset(myapp().getHelper());
		GeneralTask task = new GeneralTask() {
			public Object run() {
				// Lowers the priority of whichever thread runs the task, so it competes less with
				// UI work.
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				checker.run();
				return true;
			}
		};
		submitPriority(task);
	}
	
	private void clearUpPathways() {
		final DatabaseHelper helper = this.myapp().getHelper();
		GeneralTask task = new GeneralTask() {
			public Object run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				Pathway.cleanupOldPathways(helper, 12);
				return true;
			}
		};
		submitPriority(task);
	}

	/**
	 * Subclasses override this to pick the screen started after initialisation.
	 */
	protected Intent getLanderIntent() {
		return new Intent(this, LanderRibbonActivity.class);
	}
}
