package com.meldenor.a.v5.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldenor.a.v5.MyApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for tests and the start launcher: starts activities as the system would and runs the
 * main looper while the app's background threads work.
 */
public class AppRunner {

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Every wait in the tests has a 20 s limit, measured in wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// The main looper's clock moves on 100 ms, so that delayed messages run too. The sleep
			// then gives the background threads time to post.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
		// One last idle runs whatever is still queued once the condition holds, so the caller
		// always sees a settled main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the launcher and follows the activities it starts until one of the given class shows. */
	public static <T extends Activity> T launch(Class<? extends Activity> launcher, final Class<T> lander) throws Exception {
		final MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);	// a new process's main thread, whatever an earlier test ran on it
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.isInitComplete();
			}
		});
		Activity current = Robolectric.buildActivity(launcher).setup().get();
		// Each step waits for the current activity to start the next one. A chain that never
		// reaches the lander class ends in the timeout.
		while (!lander.isInstance(current)) {
			final Activity from = current;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return shadowOf(from).peekNextStartedActivity() != null;
				}
			});
			current = start(shadowOf(from).getNextStartedActivity());
		}
		return lander.cast(current);
	}

	/** Starts the activity an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity start(Intent intent) throws Exception {
		// The intent must name its component; an intent without one cannot be started here.
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	/** Returns from an activity started for a result, as the system would: the starter gets the result and resumes. */
	public static void returnTo(Activity starter, Intent started, Activity finished) {
		shadowOf(starter).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		// The starter is resumed and made visible again, because receiveResult alone leaves it as
		// if it were still in the background.
		new android.app.Instrumentation().callActivityOnResume(starter);
		starter.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
	}

	/** A finished activity leaves and the one beneath it comes back to the front, as the system would. */
	public static void backTo(Activity beneath, Activity finished) {
		new android.app.Instrumentation().callActivityOnPause(finished);
		new android.app.Instrumentation().callActivityOnResume(beneath);
	}

	/** Runs the services the app has started so far, as the system would. */
	@SuppressWarnings("unchecked")
	public static void runServices() throws Exception {
		Intent intent;
		// Services that are started while others run are picked up as well, since the loop only
		// stops when none is left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends IntentService> c = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			int priority = Thread.currentThread().getPriority();
			Robolectric.buildIntentService(c, intent).create().handleIntent();
			Thread.currentThread().setPriority(priority);	// on Android the service works on a thread of its own
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts a person sees under a view, in screen order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		// A view that is not visible hides its whole subtree, so nothing beneath it is collected.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text views with empty text add nothing to the list.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}
}
