package com.meldenor.a.v5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TabHost;

import com.meldenor.a.v5.activities.AppRunner;
import com.meldenor.a.v5.activities.LanderRibbonActivity;
import com.meldenor.a.v5.activities.Startup;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): the host's part only. TestMyApp starts the replacement backend and points
 * Config.apiUrl at it; this starts the launcher (-Dapp=viewer picks the viewer's Startup), runs the main looper
 * until the lander's content has loaded, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Any other value of the app property, or none, starts the course app's launcher instead
		// of the viewer's Startup.
		boolean viewer = "viewer".equals(System.getProperty("app"));
		Activity lander = AppRunner.launch(viewer ? Startup.class : MeldenorV5SingleStartActivity.class, LanderRibbonActivity.class);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A null bundle ends the wait at once, as a ready one does; only a bundle that is
				// present and not yet ready holds it.
				return Config.bundle == null || Config.bundle.getReady();
			}
		});
		// The services the launcher started run here on the test thread, and their results are
		// posted to the main looper.
		AppRunner.runServices();
		final TabHost tabs = (TabHost) lander.findViewById(R.id.tabHost);
		final List<List<String>> seen = new ArrayList<List<String>>();
		AppRunner.waitFor(new Callable<Boolean>() {	// the services' results come on the main looper: until the screen settles
			public Boolean call() throws Exception {
				Thread.sleep(200);
				seen.add(AppRunner.texts(tabs.getCurrentView()));
				// Only two samples in a row that match end the wait, so at least two samples, 200
				// ms apart, are always taken.
				return seen.size() > 1 && seen.get(seen.size() - 1).equals(seen.get(seen.size() - 2));
			}
		});
		System.out.println("Screen: " + lander.getClass().getSimpleName() + ", tab " + tabs.getCurrentTabTag());
		List<String> names = new ArrayList<String>();
		for (String tag : new String[] { Constants.tabTopics, Constants.tabMyTopics, Constants.tabReview, Constants.tabMeldenor, Constants.tabConfig, Constants.tabAbout }) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tag);
			// A tag the launched app never added has no spec, and it is left out of the printed
			// names.
			if (spec != null) {
				names.add(shadowOf(spec).getIndicatorLabel());
			}
		}
		System.out.println("Tabs: " + names);
		System.out.println("Shows: " + AppRunner.texts(tabs.getCurrentView()));
	}
}
