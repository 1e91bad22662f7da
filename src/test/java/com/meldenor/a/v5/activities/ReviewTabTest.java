/*
 * Robolectric tests for the Review tab: its figures, the bar chart of attempted and incorrect
 * answers, and the rows that re-ask incorrect questions or reopen a topic from the history. answer
 * writes answers straight into the database, and reviewTab opens the tab and waits until its first
 * page is filled. The first test then follows each row to the intent it starts, checking the mode
 * extra and the questions asked.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;
import com.meldenor.a.v5.single.activities.SingleLanderActivity;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReviewTabTest {

	// answers a question the way TopicActivity.onChoiceRowClick saves it
	private static void answer(DatabaseHelper helper, String id, boolean right, boolean star) throws Exception {
		// The first choice whose correctness equals right is submitted, so right=false records a
		// wrong choice.
		Question q = Question.getByKey(helper, id);
		for (Choice c : q.getChoices()) {
			if (c.getCorrect() == right) {
				q.submitAnswer(c);
				break;
			}
		}
		// The flags are set even when no matching choice was found.
		q.setCorrect(right);
		q.setStarred(star);
		q.save_as_user();
	}

	// opens the Review tab and waits for its figures
	private static ViewFlipper reviewTab(Activity lander) throws Exception {
		// Waiting for Home first makes sure the bundle is ready before the Review tab is built.
		StartupTest.homeTab(lander);
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag(Constants.tabReview);
		// The tab's ViewFlipper is the first child of the tab container.
		final ViewFlipper flipper = (ViewFlipper) ((ViewGroup) lander.findViewById(R.id.tabReview)).getChildAt(0);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The first page is empty until the figures have been computed.
				return ((ViewGroup) flipper.getChildAt(0)).getChildCount() > 0;
			}
		});
		return flipper;
	}

	@Test
	public void figuresChartAndIncorrectListReaskOnlyTheIncorrectQuestions() throws Exception {
		SingleLanderActivity lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		DatabaseHelper helper = ((MyApp) RuntimeEnvironment.getApplication()).getHelper();
		// Four answers: t1q1 and t2q1 right, t1q2 and t1q3 wrong, and only t1q3 starred, which
		// gives 2 incorrect and 1 starred.
		answer(helper, "t1q1", true, false);
		answer(helper, "t1q2", false, false);
		answer(helper, "t1q3", false, true);
		answer(helper, "t2q1", true, false);
		Topic t1 = Topic.getById(helper, "t1");
		t1.playStarted();
		// Sleeping just over one second makes the recorded play time show as 0:01.
		Thread.sleep(1100);
		t1.playEnded();
		// the device clock shows today, as a phone's would (Robolectric's starts in 1970: Time.setToNow reads it)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

		ViewFlipper flipper = reviewTab(lander);
		List<String> shown = AppRunner.texts(flipper.getCurrentView());
		// 4 matches the four answers and 1 the single topic played, alongside 0 trophies and the
		// incorrect and starred counts.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("2", "4", "answered", "0:01", "time played", "1", "topics",
				"0", "trophies", "2 incorrect questions", "1 starred question")));
		List<XYSeries> series = ((XYPlot) flipper.findViewById(R.id.questionHistoryDataPlot)).getSeriesListForRenderer(BarRenderer.class);
		List<Number> attempted = new ArrayList<Number>();
		List<Number> incorrect = new ArrayList<Number>();
		// The chart has seven bars; because the device clock was set to today, all answers fall on
		// the last bar.
		for (int i = 0; i < 7; i++) {
			attempted.add(series.get(0).getY(i));
			incorrect.add(series.get(1).getY(i));
		}
		// All 4 attempts land on the last day and 2 of them are incorrect.
		assertEquals(Arrays.<Number>asList(0, 0, 0, 0, 0, 0, 4), attempted);
		assertEquals(Arrays.<Number>asList(0, 0, 0, 0, 0, 0, 2), incorrect);

		ViewGroup rows = (ViewGroup) flipper.findViewById(R.id.reviewQuestionsParent);
		// The first row is the incorrect-questions entry.
		rows.getChildAt(0).performClick();
		ViewGroup topics = (ViewGroup) flipper.getCurrentView().findViewById(R.id.reviewTableLayout);
		assertEquals(Arrays.asList("Incorrect questions", "Capitals of Europe", "2 incorrect"), AppRunner.texts(flipper.getCurrentView()).subList(0, 3));
		// Only t1 has incorrect answers, since t2q1 was answered correctly.
		assertEquals(1, topics.getChildCount());
		topics.getChildAt(0).performClick();
		Intent intent = shadowOf(lander).getNextStartedActivity();
		// The incorrect-questions row starts the topic with mode 2, unlike the history row below,
		// which uses mode 1.
		assertEquals(2, intent.getIntExtra("mode", 0));
		final TopicActivity topic = (TopicActivity) AppRunner.start(intent);
		// The questions are loaded asynchronously, so the test waits for the current question to
		// be set.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return topic.question != null;
			}
		});
		List<String> asked = new ArrayList<String>();
		for (Question q : topic.questions) {
			asked.add(q.getId());
		}
		// Only the two wrong answers of t1 are asked again, in order.
		assertEquals(Arrays.asList("t1q2", "t1q3"), asked);

		// The history row sits on the first page of the flipper, not on the incorrect-questions
		// page now shown.
		flipper.getChildAt(0).findViewById(R.id.tabReviewQuestionHistoryParent).performClick();
		assertEquals("Question history", AppRunner.texts(flipper.getCurrentView()).get(0));
		MissionsAndSearchTest.find(flipper.getCurrentView(), "Capitals of Europe").performClick();
		intent = shadowOf(lander).getNextStartedActivity();
		// A topic opened from the history starts in mode 1 and carries the topic id.
		assertEquals(1, intent.getIntExtra("mode", 0));
		assertEquals("t1", intent.getStringExtra(Constants.topic_id));
	}

	@Test
	public void withNoAnswersTheRowsAreNotClickable() throws Exception {
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		ViewGroup rows = (ViewGroup) reviewTab(lander).findViewById(R.id.reviewQuestionsParent);
		// With no answers both rows show zero counts and ignore taps.
		assertEquals(Arrays.asList("0 incorrect questions", "0 starred questions"), AppRunner.texts(rows));
		assertFalse(rows.getChildAt(0).isClickable());
		assertFalse(rows.getChildAt(1).isClickable());
	}
}
