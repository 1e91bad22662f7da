/*
 * Drives the single-bundle viewer under Robolectric from its start activity through topic
 * summaries, the topic activity and its dialogs, then checks both the screens and the stored
 * Question and Topic rows. The helpers share state: launch fills lander and tabs and waits for
 * Config.bundle to be ready, tapRow and start need those fields, and start keeps the started
 * intent so a test can return to the lander with AppRunner.returnTo. Two tests hold a write
 * transaction open so the background save cannot run until the next question shows.
 */
package com.meldenor.a.v5.single.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.webkit.WebView;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.activities.VideoPlayerActivity;
import com.meldenor.a.v5.activities.AppRunner;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTopicTest {
	/**
	 * Set by launch; the activity whose tabs and dialogs the tests drive.
	 */
	SingleLanderActivity lander;
	/**
	 * The lander's tab host; its current view is where topic rows and the summary are searched
	 * for.
	 */
	TabHost tabs;
	/**
	 * The intent start launched the topic with; AppRunner.returnTo needs it to hand the result
	 * back.
	 */
	Intent started;

	/**
	 * Depth-first search for the first TextView whose text starts with the given prefix, or null.
	 * An empty prefix matches the first TextView found, which is how answer(topic, "") taps
	 * whichever choice comes first.
	 */
	public static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	public static View shown(final Activity a, final int id) throws Exception {
		// The view is looked up again after the wait because the callable keeps nothing; waitFor
		// keeps polling until the view exists and is shown.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View v = a.findViewById(id);
				return v != null && v.isShown();
			}
		});
		return a.findViewById(id);
	}

	static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Home: taps the topic's row and waits for its summary's Start button. */
	View openSummary(String name) throws Exception {
		launch();
		return tapRow(name);
	}

	void launch() throws Exception {
		lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		tabs = (TabHost) lander.findViewById(R.id.tabHost);
		// The topic rows are only there once the bundle reports ready.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Config.bundle.getReady();
			}
		});
	}

	View tapRow(String name) throws Exception {
		View row = find(tabs.getCurrentView(), name);
		// Clicks are handled by the enclosing TableRow, so the search climbs parents from the
		// matched text. A name with no match leaves row null, and getParent then throws a
		// NullPointerException.
		while (!(row instanceof TableRow)) {
			row = (View) row.getParent();
		}
		row.performClick();
		shown(lander, R.id.topicSummaryStartButton);
		// The summary replaces the tab's content, so the current view returned is the summary.
		return tabs.getCurrentView();
	}

	/** Start on the summary: the topic activity with its first question. */
	Activity start() throws Exception {
		lander.findViewById(R.id.topicSummaryStartButton).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The tap starts the topic activity, possibly later, so the test waits until a
				// start is recorded; getNextStartedActivity then takes that intent off the queue.
				return shadowOf(lander).peekNextStartedActivity() != null;
			}
		});
		started = shadowOf(lander).getNextStartedActivity();
		Activity topic = AppRunner.start(started);
		// The topic is only ready once its choices table is shown.
		shown(topic, R.id.choicesTableLayout);
		return topic;
	}

	/** Taps the choice with this text; returns what the result dialog said. */
	public static String answer(final Activity topic, String choice) throws Exception {
		View row = find(topic.findViewById(R.id.choicesTableLayout), choice);
		while (!(row instanceof TableRow)) {
			row = (View) row.getParent();
		}
		row.performClick();
		// The result dialog is read before waiting, because it closes without a tap; its first
		// text is the verdict, such as the correct or incorrect string.
		String said = AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for the dialog to close makes later lookups see the question screen, not
				// the dialog.
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		return said;
	}

	static Button next(Activity topic) throws Exception {
		return (Button) shown(topic, R.id.topicBottomNextActionButton);
	}

	@Test
	public void playATopicToItsEndSavesTheAnswersAndMovesTheSummarysProgress() throws Exception {
		View summary = openSummary("Capitals of Europe");
		assertTrue(AppRunner.texts(summary).containsAll(Arrays.asList(
				"Capitals of Europe", "Twelve European capitals.", "Questions by the geography team.", "Rivers and Lakes")));
		// Before play, the summary shows no progress for the twelve questions.
		assertTrue(AppRunner.texts(summary).contains("0/12 completed\n0% correct rate"));
		summary.findViewById(R.id.topicSummaryAuthorWebsiteButton).performClick();
		// The author website button must open a VIEW intent on the author's page.
		Intent website = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals(Uri.parse("https://geography-team.example.org/"), website.getData());
		shown(lander, R.id.topicSummaryLessonLayout).performClick();
		WebView lesson = (WebView) lander.findViewById(R.id.templateWebView);
		assertTrue(lesson.isShown() && shadowOf(lesson).getLastLoadDataWithBaseURL().data.contains("A capital is the seat of a country's government."));
		// Back from the lesson returns to the summary with its Start button.
		lander.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(lander.findViewById(R.id.topicSummaryStartButton).isShown());
		Activity topic = start();
		assertEquals(topic.getString(R.string.correct_em), answer(topic, "Paris"));
		// After a correct answer the flipper still shows the answered choices.
		assertTrue(AppRunner.texts(topic.findViewById(R.id.topicActivityViewFlipper)).contains("Paris"));
		next(topic).performClick();
		assertEquals(topic.getString(R.string.incorrect), answer(topic, "Munich"));
		// next is called only to wait for the button after the wrong answer; the swipe below moves
		// on instead of a click.
		next(topic);
		View explanation = ((ViewFlipper) topic.findViewById(R.id.topicActivityViewFlipper)).getCurrentView();
		long t = SystemClock.uptimeMillis();
		// A left swipe across the explanation, from x 400 to 100 within 40 ms, takes the place of
		// tapping Next, so the loop's first pass answers without clicking.
		explanation.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
		explanation.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 300, 0));
		explanation.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
		// Passes i = 2 to 9 answer questions 3 to 10, eight in all, so ten of the twelve are
		// answered after the loop.
		for (int i = 2; i < 10; i++) {
			if (i > 2) {
				next(topic).performClick();
			}
			shown(topic, R.id.choicesTableLayout);
			answer(topic, "");
		}
		Button more = (Button) topic.findViewById(R.id.topicBottomAlternativeActionButton);
		// After ten answers the alternative button offers the remaining 12 - 10 = 2 questions.
		assertEquals("Next 2 questions", more.getText().toString());
		more.performClick();
		shown(topic, R.id.choicesTableLayout);
		answer(topic, "");
		next(topic).performClick();
		shown(topic, R.id.choicesTableLayout);
		answer(topic, "");
		// After the twelfth answer the main button reads Close instead of offering another
		// question.
		assertEquals(topic.getString(R.string.close), next(topic).getText().toString());
		next(topic).performClick();
		assertTrue(topic.isFinishing());
		AppRunner.returnTo(lander, started, topic);
		// The lander handles the returned result on the main looper, so it is idled before the
		// summary's progress is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(find(tabs.getCurrentView(), "12/12 completed") != null);
		// t1q1 was answered Paris (correct) and t1q2 Munich (wrong), and both must be stored that
		// way.
		assertTrue(Question.getByKey(app().getHelper(), "t1q1").getCorrect());
		assertFalse(Question.getByKey(app().getHelper(), "t1q2").getCorrect());
		assertEquals(12, Topic.getById(app().getHelper(), "t1").getNumberOfAnswered(app().getHelper()));
	}

	@Test
	public void settingsKeepTheTextSizeAndAnIfIncorrectPreferenceSkipsTheExplanationAfterACorrectAnswer() throws Exception {
		openSummary("Capitals of Europe");
		final Activity topic = start();
		topic.findViewById(R.id.questionSettingsImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.QuestionDialogLargerTextButton).performClick();
		// One tap on larger text sets the question page's default font size to 19.
		assertEquals(19, ((WebView) topic.findViewById(R.id.templateWebView)).getSettings().getDefaultFontSize());
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The preference is written after the page changes, so the test polls until the
				// stored value is 19.
				return MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize") == 19;
			}
		});
		topic.findViewById(R.id.questionSettingsImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.QuestionDialogExplanationButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.explanationRadioButtonShowIfIncorrect).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.explanationOKButton).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Choosing to show explanations only if incorrect stores the value 3 under
				// explanationsPreference.
				return MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference") == 3;
			}
		});
		answer(topic, "Paris");
		// With that preference a correct answer skips the explanation, so the flipper already
		// shows the next question, whose choices include Berlin, and no Next button is shown.
		assertTrue(AppRunner.texts(topic.findViewById(R.id.topicActivityViewFlipper)).contains("Berlin"));
		assertFalse(topic.findViewById(R.id.topicBottomNextActionButton).isShown());
		WebView web = (WebView) topic.findViewById(R.id.templateWebView);
		// The chosen size carries over to the next question's page.
		assertEquals(19, web.getSettings().getDefaultFontSize());
	}

	@Test
	public void withTwoCorrectChoicesAWrongOneThenARightOneIsIncorrectAsStored() throws Exception {
		openSummary("Capitals of Europe");
		Question q = Question.getByKey(app().getHelper(), "t1q1");
		// Only the first choice marked false is changed, so the question now has two correct
		// choices.
		q.setJsonChoices(q.getJsonChoices().replaceFirst("\"correct\":false", "\"correct\":true"));	// Lyon is right too
		q.save();
		Activity topic = start();
		View wrong = find(topic.findViewById(R.id.choicesTableLayout), "Marseille");
		while (!(wrong instanceof TableRow)) {
			wrong = (View) wrong.getParent();
		}
		wrong.performClick();
		// Tapping wrong Marseille first and correct Paris second must still be graded incorrect.
		assertEquals(topic.getString(R.string.incorrect), answer(topic, "Paris"));
		// The answer is saved in the background, so the test waits for attempted before reading
		// correct.
		AppRunner.waitFor(() -> Question.getByKey(app().getHelper(), "t1q1").getAttempted());
		assertFalse(Question.getByKey(app().getHelper(), "t1q1").getCorrect());
	}

	@Test
	public void anAnswerSavedOnlyAfterTheNextQuestionShowsIsStoredForItsOwnQuestion() throws Exception {
		openSummary("Capitals of Europe");
		Activity topic = start();
		SQLiteDatabase db = app().getHelper().getWritableDatabase();
		db.beginTransaction();	// the background save waits for the database until the next question shows
		answer(topic, "Paris");
		next(topic).performClick();
		shown(topic, R.id.choicesTableLayout);
		db.setTransactionSuccessful();
		db.endTransaction();
		// The wait ends on either question, so if the late save wrongly went to t1q2 the
		// assertions below would catch it.
		AppRunner.waitFor(() -> Question.getByKey(app().getHelper(), "t1q1").getAttempted() || Question.getByKey(app().getHelper(), "t1q2").getAttempted());
		assertTrue(Question.getByKey(app().getHelper(), "t1q1").getCorrect());
		assertFalse(Question.getByKey(app().getHelper(), "t1q2").getAttempted());
	}

	@Test
	public void anExplanationScreenReusedForALaterQuestionShowsItsExplanationAndOnlyItsImages() throws Exception {
		openSummary("Capitals of Europe");
		// Choices of t1q1 and t1q3 get an image; t1q1 loses its explanation, while t1q3 keeps its
		// own.
		for (String id : Arrays.asList("t1q1", "t1q3")) {
			Question q = Question.getByKey(app().getHelper(), id);
			q.setJsonChoices(q.getJsonChoices().replace("\"image\":null", "\"image\":\"flag.png\""));
			q.setExplanation("t1q1".equals(id) ? null : q.getExplanation());
			q.save();
		}
		Activity topic = start();
		answer(topic, "Paris");
		next(topic).performClick();
		answer(topic, "Berlin");
		next(topic).performClick();
		answer(topic, "Rome");
		// The third answer's explanation screen may reuse one made for an earlier question, so it
		// must show t1q3's explanation and only its own image.
		View explanation = ((ViewFlipper) topic.findViewById(R.id.topicActivityViewFlipper)).getCurrentView();
		assertTrue(explanation.findViewById(R.id.explanationDividerExplanation).isShown());
		// One child in the left image holder means no image was left over from t1q1.
		assertEquals(1, ((ViewGroup) explanation.findViewById(R.id.explanation_layout_popular_answer_left_image)).getChildCount());
	}

	@Test
	public void aStarredQuestionIsFoundByTheStarredQuery() throws Exception {
		openSummary("Capitals of Europe");
		Activity topic = start();
		topic.findViewById(R.id.questionStarImage).performClick();
		// The star toggles at once on screen, while the row is saved in the background, hence the
		// wait below.
		assertTrue(topic.findViewById(R.id.questionStarImage).isSelected());
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Topic.getById(app().getHelper(), "t1").getStarredQuestions(app().getHelper(), 99).size() == 1;
			}
		});
		assertEquals("t1q1", Topic.getById(app().getHelper(), "t1").getStarredQuestions(app().getHelper(), 99).get(0).getId());
		// The starred question also makes t1 the first starred topic.
		assertEquals("t1", Topic.getStarredTopics(app().getHelper()).get(0).getId());
	}

	@Test
	public void aStarSavedOnlyAfterTheNextQuestionShowsStaysOnItsQuestion() throws Exception {
		openSummary("Capitals of Europe");
		Activity topic = start();
		// The answer's own save finishes first, so only the star's save is held back by the
		// transaction.
		answer(topic, "Paris");
		AppRunner.waitFor(() -> Question.getByKey(app().getHelper(), "t1q1").getAttempted());
		SQLiteDatabase db = app().getHelper().getWritableDatabase();
		db.beginTransaction();	// the background save waits for the database until the next question shows
		topic.findViewById(R.id.questionStarImage).performClick();
		next(topic).performClick();
		shown(topic, R.id.choicesTableLayout);
		db.setTransactionSuccessful();
		db.endTransaction();
		// The star must end up on t1q1, the question starred, not on the question showing when the
		// save ran.
		AppRunner.waitFor(() -> Question.getByKey(app().getHelper(), "t1q1").getStarred());
	}

	@Test
	public void anMp4LinkStartsTheVideoPlayerWithItsPath() throws Exception {
		openSummary("Rivers and Lakes");
		Activity topic = start();
		WebView web = (WebView) topic.findViewById(R.id.templateWebView);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		// The first href in the page is relative, so the page's base URL is prefixed to get the
		// full address.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page.data);
		assertTrue(link.find());
		String url = page.baseUrl + link.group(1);
		assertTrue(url.endsWith("topics/t2/volga.mp4"));
		// The linked video must already be stored under the topic's folder.
		assertTrue(new File(Config.fileStorageFullPath + "topics/t2/volga.mp4").exists());
		// The WebViewClient is called directly with the URL, as a tap on the link would be, and it
		// must start VideoPlayerActivity with that URL as its path extra.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		Intent video = shadowOf(topic).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(url, video.getStringExtra("path"));
	}

	@Test
	public void anMp3LinkPlaysIt() throws Exception {
		openSummary("Mountains");
		Activity topic = start();
		answer(topic, "Everest");
		next(topic).performClick();
		// After Next the flipper's current view holds the explanation page, whose web view has the
		// mp3 link.
		WebView web = (WebView) ((ViewFlipper) topic.findViewById(R.id.topicActivityViewFlipper)).getCurrentView().findViewById(R.id.templateWebView);
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		Matcher link = Pattern.compile("href=\"([^\"]+\\.mp3)\"").matcher(page.data);
		assertTrue(page.data, link.find());
		// First and last index match, so the button style rule is not repeated in the page.
		assertEquals(page.data.indexOf("a.button {"), page.data.lastIndexOf("a.button {"));	// the button style once
		String url = page.baseUrl + link.group(1);
		// The shadow player can only prepare a source it has media info for; here that is 1000 ms
		// long.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(topic, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
		// The listener captures the shadow of the player the app creates, so its state can be
		// checked after the tap.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				played[0] = shadow;
			}
		});
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		assertEquals(ShadowMediaPlayer.State.STARTED, played[0].getState());
	}

	@Test
	public void aChangedLastModifiedOnTheServerLeadsToTheRefreshedTopic() throws Exception {
		launch();
		Topic t1 = Topic.getById(app().getHelper(), "t1");
		// 10 * 60 * 1000 = 600000 ms, so t1 was last refreshed ten minutes ago and a check of the
		// server is due.
		t1.setLast_refreshed(new Date(System.currentTimeMillis() - 10 * 60 * 1000));
		t1.save();
		// Raising last_modified on the server, with a new description and first question text, is
		// what the refresh should pick up.
		TestMyApp.server.topic("t1").put("last_modified", 2);
		TestMyApp.server.topic("t1").put("desc", "Twelve capitals, revised.");
		((ObjectNode) TestMyApp.server.topic("t1").get("questions").get(0)).put("text", "<p>Which city is the capital of France?</p>");
		tapRow("Capitals of Europe");
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
			}
		});
		// Opening the summary finds the server copy newer and offers the refresh with the
		// out-of-date message.
		assertEquals(lander.getString(R.string.topicOutOfDate), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Thread.sleep(1000); // the user reads the offer (the summary ignores a refresh within 200 ms of the last)
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(tabs.getCurrentView(), "Twelve capitals, revised.") != null;
			}
		});
		// Accepting stores the new question text and last_modified, not only the new description
		// shown.
		assertEquals("<p>Which city is the capital of France?</p>", Question.getByKey(app().getHelper(), "t1q1").getText());
		assertEquals(2, Topic.getById(app().getHelper(), "t1").getLast_modified());
	}
}
