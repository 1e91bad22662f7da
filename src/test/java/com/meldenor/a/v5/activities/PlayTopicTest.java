/*
 * Robolectric tests that play a topic in the viewer and check how the lander's tabs react: the hot
 * topic appears in My Topics, and a topic summary left open in one tab keeps its own data.
 * openHotTopic runs the update, taps the Home ribbon entry and starts the resulting activity. The
 * tests then drive that activity with the find, shown and answer helpers from the course app's
 * PlayTopicTest.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTopicTest {

	/** Launches the viewer, runs its update and taps the hot topic "Rivers and Lakes" on Home. */
	static Activity openHotTopic(final Activity lander) throws Exception {
		// Hot topics only appear after the update service has run and its results reach the main
		// looper.
		AppRunner.runServices();
		final TabHost tabs = (TabHost) lander.findViewById(R.id.tabHost);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(tabs.getCurrentView()).contains("Rivers and Lakes");
			}
		});
		// The match may be an inner label, so the loop climbs through parent views to the one that
		// handles the tap.
		View icon = com.meldenor.a.v5.single.activities.PlayTopicTest.find(tabs.getCurrentView(), "Rivers and Lakes");
		while (!icon.hasOnClickListeners()) {
			icon = (View) icon.getParent();
		}
		icon.performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(lander).peekNextStartedActivity() != null;
			}
		});
		// Starting the captured intent builds the topic activity so the test can play it.
		return AppRunner.start(shadowOf(lander).getNextStartedActivity());
	}

	@Test
	public void viewerPlaysAHotTopicWithItsOwnQuestionAndExplanationLayouts() throws Exception {
		Activity topic = openHotTopic(AppRunner.launch(Startup.class, LanderRibbonActivity.class));
		// The viewer plays topics in TopicActivity.
		assertEquals(TopicActivity.class, topic.getClass());
		com.meldenor.a.v5.single.activities.PlayTopicTest.shown(topic, R.id.choicesTableLayout);
		// answer returns the feedback text shown after the chosen choice.
		assertEquals(topic.getString(R.string.correct_em), com.meldenor.a.v5.single.activities.PlayTopicTest.answer(topic, "Volga"));
		com.meldenor.a.v5.single.activities.PlayTopicTest.shown(topic, R.id.topicBottomNextActionButton);
		View explanation = ((ViewFlipper) topic.findViewById(R.id.topicActivityViewFlipper)).getCurrentView();
		assertTrue(AppRunner.texts(explanation).containsAll(Arrays.asList("Correct answer", "Volga", "Explanation")));
		// The viewer's explanation page carries no promotion layout.
		assertNull(explanation.findViewById(R.id.meldenorPromoLayout));
	}

	@Test
	public void myTopicsTabShowsTheTopicJustPlayed() throws Exception {
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		Activity topic = openHotTopic(lander);
		com.meldenor.a.v5.single.activities.PlayTopicTest.shown(topic, R.id.choicesTableLayout);
		com.meldenor.a.v5.single.activities.PlayTopicTest.answer(topic, "Volga");
		final TabHost tabs = (TabHost) lander.findViewById(R.id.tabHost);
		tabs.setCurrentTabByTag(Constants.tabMyTopics);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppRunner.texts(tabs.getCurrentView()).containsAll(Arrays.asList("Recent topics", "Rivers and Lakes"));
			}
		});
		// The main thread must not be lowered to a background priority by the work the topic
		// triggers.
		assertEquals(Thread.NORM_PRIORITY, Thread.currentThread().getPriority());	// the main thread keeps its priority
	}

	@Test
	public void aSummaryLeftInOneTabKeepsItsOwnLessonAndAuthorLinkAfterAnotherTabsSummary() throws Exception {
		final LanderRibbonActivity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		((MyApp) lander.getApplication()).topicPlayed();	// the update then loads the categories too
		Activity topic = openHotTopic(lander);
		com.meldenor.a.v5.single.activities.PlayTopicTest.shown(topic, R.id.choicesTableLayout);
		com.meldenor.a.v5.single.activities.PlayTopicTest.answer(topic, "Volga");
		final TabHost tabs = (TabHost) lander.findViewById(R.id.tabHost);
		tabs.setCurrentTabByTag(Constants.tabTopics);
		final ViewFlipper topics = (ViewFlipper) lander.findViewById(R.id.categoriesViewFlipper);
		// Opening Europe pushes a second page, and the test waits for the page count to reach 2
		// before tapping its topic.
		MissionsAndSearchTest.find(topics.getCurrentView(), "Europe").performClick();
		AppRunner.waitFor(() -> topics.getChildCount() == 2);
		MissionsAndSearchTest.find(topics.getCurrentView(), "Capitals of Europe").performClick();
		final View summary = topics.getCurrentView();
		// The lesson row only shows once the summary has finished loading.
		AppRunner.waitFor(() -> summary.findViewById(R.id.topicSummaryLessonLayout).isShown());
		tabs.setCurrentTabByTag(Constants.tabMyTopics);
		AppRunner.waitFor(() -> FlagQuestionTest.tapTarget(tabs.getCurrentView(), "Rivers and Lakes") != null);
		// Opening another topic's summary in My Topics must not overwrite the Topics tab summary
		// captured above.
		FlagQuestionTest.tapTarget(tabs.getCurrentView(), "Rivers and Lakes").performClick();
		tabs.setCurrentTabByTag(Constants.tabTopics);
		summary.findViewById(R.id.topicSummaryAuthorWebsiteButton).performClick();
		// The author button still opens the first topic's author website.
		assertEquals("https://geography-team.example.org/", shadowOf(lander).getNextStartedActivity().getDataString());
		summary.findViewById(R.id.topicSummaryLessonLayout).performClick();
		WebView lesson = (WebView) topics.getCurrentView().findViewById(R.id.templateWebView);
		// The lesson's base URL must still point into the folder of t1, not the topic opened
		// later.
		assertTrue(shadowOf(lesson).getLastLoadDataWithBaseURL().baseUrl.endsWith("topics/t1/"));
	}
}
