/*
 * Robolectric tests for startup in both the course app and the viewer. They cover the first-launch
 * download, offline relaunch, a missing network and the ribbon of hot topics. homeTab waits until
 * any configured bundle is ready and returns the texts of the current tab, so callers can compare
 * them against expected topic names in order. The last test checks that the icon manager shrinks
 * the hot-topics layout and clears the reused image when given fewer topics.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TabHost;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;
import com.meldenor.a.v5.single.activities.SingleLanderActivity;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	static List<String> homeTab(Activity lander) throws Exception {
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Without a bundle there is nothing to wait for, so the condition is met at once.
				return Config.bundle == null || Config.bundle.getReady();
			}
		});
		return AppRunner.texts(((TabHost) lander.findViewById(R.id.tabHost)).getCurrentView());
	}

	@Test
	public void courseAppLoadsItsTopicsOnFirstLaunchAndNeedsNoServerAfter() throws Exception {
		Activity lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		List<String> course = Arrays.asList("Capitals of Europe", "Rivers and Lakes", "Mountains", "Oceans");
		List<String> shown = homeTab(lander);
		// Entry 0 is skipped and entries 1 to 4 must be the course topics in this order.
		assertEquals(course, shown.subList(1, 5));
		assertTrue(shown.contains("Hot topics"));
		assertTrue(shown.contains("Deserts"));

		lander.finish();
		// The second launch runs with the server stopped, so its topics must come from what the
		// first launch stored.
		TestMyApp.server.stop();
		lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		assertEquals(course, homeTab(lander).subList(1, 5));
	}

	@Test
	public void firstLaunchWithoutNetworkSaysSoAndCloses() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		assertTrue(AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(lander.getString(R.string.noNetworkOnStart)));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work queued by the button click, which finishes the
		// lander.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lander.isFinishing());
	}

	@Test
	public void aTopicsLoadThatFindsNoNetworkTellsItsHandlerItFailed() throws Exception {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		final List<Integer> said = new ArrayList<Integer>();
		// An empty topic list is enough, because the load fails on the network check.
		TopicsLoader loader = new TopicsLoader(new ArrayList<Topic>(), app, app.getHelper(), app);
		loader.setHandler(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message m) {
				said.add(m.what);
			}
		});
		// run executes on the test thread, while the handler's messages wait on the main looper
		// until the idle call below delivers them.
		loader.run();
		shadowOf(Looper.getMainLooper()).idle();
		// The test treats message code 3 as the failure signal.
		assertTrue(said.contains(3));
	}

	@Test
	public void viewerShowsTheRibbonsHotTopicsAfterTheUpdateService() throws Exception {
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		final List<String> hot = Arrays.asList("Hot topics", "Rivers and Lakes", "Capitals of Europe", "Hot missions", "Globetrotter");
		AppRunner.waitFor(() -> homeTab(lander).containsAll(hot));	// the service's results come on the main looper
		assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());	// the main thread keeps its priority
	}

	@Test
	public void hotTopicIconsReusedForFewerTopicsDropTheRestAndTheOldImage() throws Exception {
		LanderRibbonActivity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		AppRunner.waitFor(() -> homeTab(lander).contains("Deserts"));
		// The first hot-topic icon has an image once the update has loaded it.
		ImageView first = (ImageView) lander.hotTopicsLayout.getRowChildren().get(0).findViewById(R.id.ribbonImage);
		assertNotNull(first.getDrawable());
		Topic noIcon = new Topic("t9");
		noIcon.setName("Volcanoes");
		// Updating with one topic that has no icon makes the manager reuse the first view.
		lander.iconManager.update(new ArrayList<Topic>(Arrays.asList(noIcon)), lander.hotTopicsLayout, null);
		assertEquals(1, lander.hotTopicsLayout.getItemCount());
		assertEquals(1, lander.hotTopicsLayout.getRowChildren().size());
		// The reused view loses its old image, and the surplus rows are dropped, leaving one.
		assertNull(first.getDrawable());
	}
}
