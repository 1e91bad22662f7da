/*
 * Robolectric tests that drive the viewer and course lander through missions, category browsing
 * and topic search, asserting on what the screens show and what the test server records. Each test
 * launches an activity through AppRunner, usually runs its services, and then polls with
 * AppRunner.waitFor so results posted to the main looper arrive before any assertion. find walks a
 * view tree to the row a user would tap, and dialog reads the message of the most recent alert, so
 * a test must trigger that alert first.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.api.Register;
import com.meldenor.a.v5.layoutUtils.MissionSummaryLayout;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.services.UpdateServiceTest;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;
import com.meldenor.a.v5.single.activities.SingleLanderActivity;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MissionsAndSearchTest {

	/** The first view under v whose tag is the mission with this id, or the first row showing this text. */
	static View find(View v, String missionIdOrText) {
		// A view matches either by carrying a Mission tag with this id or by being clickable and
		// showing the text. The view itself is checked before its children, so a clickable row
		// wins over the text view inside it.
		if ((v.getTag() instanceof Mission && ((Mission) v.getTag()).getId().equals(missionIdOrText))
				|| (v.isClickable() && AppRunner.texts(v).contains(missionIdOrText))) {
			return v;
		}
		// The instanceof test in the loop condition makes leaf views skip the loop, and the first
		// match in child order is returned.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), missionIdOrText);
			if (found != null) {
				return found;
			}
		}
		// No match gives null, which is why tests poll with waitFor until find succeeds before
		// calling performClick on its result.
		return null;
	}

	static String dialog() {
		// Reads only the latest AlertDialog, so an older message is lost once a newer dialog has
		// been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void aCompletedMissionShowsItsMessageAndApplyingReachesTheServerAndTheSummary() throws Exception {
		final LanderRibbonActivity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		MyApp app = (MyApp) lander.getApplication();
		// Registering signs in as "ann", so the later apply request is recorded under that user on
		// the test server.
		assertTrue(new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uid-ann", app).run().isSuccess());
		// The mission row only appears once the service's results reach the main looper.
		AppRunner.waitFor(() -> find(lander.tabMeldenorViewFlipper, "m2") != null);
		find(lander.tabMeldenorViewFlipper, "m2").performClick();
		// Tapping the mission flips the Home flipper to its summary, which becomes the current
		// view.
		MissionSummaryLayout summary = (MissionSummaryLayout) lander.tabMeldenorViewFlipper.getCurrentView();
		assertTrue(AppRunner.texts(summary).containsAll(Arrays.asList("Ocean explorer", "0 out of 1")));
		View apply = summary.findViewById(R.id.missionSummaryTopicProgressApplyNowButton);
		// With 0 of the mission's 1 topic done, the apply button stays hidden.
		assertEquals(View.GONE, apply.getVisibility());

		summary.findViewById(R.id.missionTableRowButton).performClick();
		// The row button starts the player as a separate activity, so the test captures its intent
		// instead of running it.
		AppRunner.waitFor(() -> shadowOf(lander).peekNextStartedActivity() != null);
		Intent play = shadowOf(lander).getNextStartedActivity();
		assertEquals("t4", play.getStringExtra(Constants.topic_id));
		// Every question of t4 is answered in the database, then RESULT_OK with the topic id is
		// returned as the player would return it.
		UpdateServiceTest.answerAll(app.getHelper(), "t4");
		shadowOf(lander).receiveResult(play, Activity.RESULT_OK, new Intent().putExtra(Constants.topic_id, "t4"));
		// onResume is called by hand so the lander refreshes the summary from the updated
		// progress.
		lander.onResume();
		// A condition that is always true just gives queued main-looper work one chance to run.
		AppRunner.waitFor(() -> true);

		summary.findViewById(R.id.missionSummaryTopicProgressMissionCompletedButton).performClick();
		AppRunner.waitFor(() -> true);
		assertEquals("You know your oceans!", dialog());
		assertEquals(View.VISIBLE, apply.getVisibility());
		apply.performClick();
		// The button hides itself once the server has accepted the application, so its visibility
		// serves as the completion signal.
		AppRunner.waitFor(() -> apply.getVisibility() == View.GONE);
		assertEquals(lander.getString(R.string.applicationSuccessful), dialog());
		assertTrue(TestMyApp.server.user("ann").missions.contains("m2"));

		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag(Constants.tabMyTopics);
		// The My Topics tab holds its ViewFlipper as the first child of the tab's container.
		final ViewFlipper myTopics = (ViewFlipper) ((ViewGroup) lander.findViewById(R.id.tabMyTopics)).getChildAt(0);
		AppRunner.waitFor(() -> find(myTopics, "Ocean explorer") != null);
		find(myTopics, "Ocean explorer").performClick();
		// Tapping the completed mission in My Topics opens the same m2 summary there.
		assertEquals("m2", ((MissionSummaryLayout) myTopics.getCurrentView()).getMission().getId());
	}

	@Test
	public void aCategoryListsItsTopicsAndSearchFindsATopicByWord() throws Exception {
		final LanderRibbonActivity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		((MyApp) lander.getApplication()).topicPlayed();
		AppRunner.runServices();
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag(Constants.tabTopics);
		final ViewFlipper flipper = (ViewFlipper) lander.findViewById(R.id.categoriesViewFlipper);
		// The first page of the Topics tab lists only the two top-level categories.
		assertEquals(Arrays.asList("Europe", "Physical geography"), AppRunner.texts(flipper.getCurrentView()));

		find(flipper.getCurrentView(), "Physical geography").performClick();
		// Opening a category pushes a second page onto the flipper, so a child count of 2 means
		// the topic list is shown.
		AppRunner.waitFor(() -> flipper.getChildCount() == 2);
		assertEquals(Arrays.asList("Rivers and Lakes", "Mountains", "Oceans", "Deserts"), AppRunner.texts(flipper.getCurrentView()));

		((EditText) lander.findViewById(R.id.topicSearchEditText)).setText("lake");
		lander.findViewById(R.id.topicSearchButton).performClick();
		// A search pushes a further page, giving 3 children here.
		AppRunner.waitFor(() -> flipper.getChildCount() == 3);
		assertEquals(Arrays.asList("Rivers and Lakes"), AppRunner.texts(flipper.getCurrentView()));
		find(flipper.getCurrentView(), "Rivers and Lakes").performClick();
		assertTrue(flipper.getCurrentView() instanceof TopicSummaryLayout);
		// In the viewer a topic summary is tagged with its Topic object.
		assertEquals("t2", ((Topic) flipper.getCurrentView().getTag()).getId());

		((EditText) lander.findViewById(R.id.topicSearchEditText)).setText("volcano");
		lander.findViewById(R.id.topicSearchButton).performClick();
		// A word that matches no topic gives an alert instead of a new page.
		AppRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No topics were found for \"volcano\".", dialog());
	}

	@Test
	public void courseAppSearchTabShowsATeaserAndOffersTheFullApp() throws Exception {
		Activity lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		((MyApp) lander.getApplication()).topicPlayed();
		StartupTest.homeTab(lander);
		// The lander is started again from its own intent after the first launch has finished
		// loading.
		lander = AppRunner.start(lander.getIntent());
		AppRunner.runServices();
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag(Constants.tabTopics);
		final ViewFlipper flipper = (ViewFlipper) lander.findViewById(R.id.categoriesViewFlipper);
		find(flipper.getCurrentView(), "Physical geography").performClick();
		AppRunner.waitFor(() -> flipper.getChildCount() == 2);
		find(flipper.getCurrentView(), "Deserts").performClick();
		// The course app shows a teaser summary for a topic outside its course.
		List<String> teaser = AppRunner.texts(flipper.getCurrentView());
		assertTrue(teaser.toString(), teaser.containsAll(Arrays.asList("Deserts", "The world's deserts.")));
		flipper.getCurrentView().findViewById(R.id.topicSummaryStartButton).performClick();
		AppRunner.waitFor(() -> true);
		// Starting the teased topic asks the user to get the full app instead of playing it.
		assertEquals(lander.getString(R.string.getTheMeldenorAppQM), dialog());

		((EditText) lander.findViewById(R.id.topicSearchEditText)).setText("lake");
		lander.findViewById(R.id.topicSearchButton).performClick();
		// The teaser summary is still on the flipper, so the search results become the fourth
		// child.
		AppRunner.waitFor(() -> flipper.getChildCount() == 4);
		find(flipper.getCurrentView(), "Rivers and Lakes").performClick();
		// Here the summary's tag is the plain topic id string rather than a Topic object.
		assertEquals("t2", flipper.getCurrentView().getTag());
		assertTrue(AppRunner.texts(flipper.getCurrentView()).contains("Rivers and Lakes"));
	}
}
