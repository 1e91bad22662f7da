/*
 * Robolectric tests that click through the lander, a topic and the share screen, then check the
 * Intents those clicks start. Robolectric records each started activity instead of running it, so
 * every check pops the latest one with shadowOf(...).getNextStartedActivity(). The helpers launch,
 * openTopic, waitFind, answer, press and dialogMessage come from the static import of
 * PurchaseTest. Each test starts its own lander with launch(), and no state is carried between
 * them.
 */
package com.meldenor.a.v5.single.activities;

import static com.meldenor.a.v5.single.activities.PurchaseTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldenor.a.v5.activities.AppRunner;
import com.meldenor.a.v5.activities.ShareActivity;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sharing a question, the "get the full app" promos, the About tab's website and the Config tab's contact e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPromoTest {

	/**
	 * Searches the view tree depth-first, checking a view before its children, and returns the
	 * first view with this id that is shown, meaning it and all its ancestors are visible. It
	 * returns null when no such view exists. findViewById would return the first view with the id
	 * whether it is visible or not.
	 */
	static View shown(View v, int id) {
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		// The instanceof test sits in the loop condition, so a leaf View ends the loop before any
		// cast and yields null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = shown(((ViewGroup) v).getChildAt(i), id);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void shareAndTweetIconsCarryTheQuestionsTextAndLink() throws Exception {
		SingleLanderActivity lander = launch();
		Activity topic = openTopic(lander, "Capitals of Europe");
		// Waits for a ChoiceRow in the topic before the share icon is clicked.
		waitFind(topic, com.meldenor.a.v5.layoutUtils.ChoiceRow.class, null);
		topic.findViewById(R.id.questionSummaryPageShareIcon).performClick();
		// The share icon only records an Intent here. AppRunner.start turns it into a running
		// ShareActivity, so that activity's e-mail button can be clicked.
		Activity share = AppRunner.start(shadowOf(topic).getNextStartedActivity());
		assertTrue(share instanceof ShareActivity);
		// This question id is what the e-mail link and the tweet link below must both contain.
		String questionId = share.getIntent().getStringExtra(Constants.msgQuestionId);
		share.findViewById(R.id.btnEmail).performClick();
		Intent email = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		String text = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("http://my.quizapp.example/q/" + questionId));
		// The body must begin with the question's own e-mail text, looked up by the same id
		// through the app's helper. The link is only required to appear somewhere in it.
		assertTrue(text, text.startsWith(com.meldenor.a.v5.pojo.Question.getByKey(lander.myapp().getHelper(), questionId).getEmailText(share)));

		// The Twitter icon is searched for only after the question is answered. If no shown view
		// carries that id, shown() returns null and the click throws.
		answer(topic);
		shown(topic.getWindow().getDecorView(), R.id.questionShareLayoutTwitterIcon).performClick();
		// The tweet goes through a chooser, so its text is read from the Intent wrapped in
		// EXTRA_INTENT, not from the chooser itself.
		Intent chooser = shadowOf(topic).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String tweet = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(tweet, tweet.contains("http://my.quizapp.example/q/" + questionId));
	}

	@Test
	public void promoBannerHotTopicAndAboutTabOpenTheMarketAndTheSite() throws Exception {
		final SingleLanderActivity lander = launch();
		// Dismisses the dialog open at launch with its negative button, so the later presses act
		// on the promo dialogs.
		press(AlertDialog.BUTTON_NEGATIVE);
		// Blocks until SingleLanderActivity's static meldenorMarketSearchTerm is non-null, before
		// any promo is clicked.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return SingleLanderActivity.meldenorMarketSearchTerm != null;
			}
		});
		// The expected Market link is built from the app's own package name, so each promo must
		// point at this app's details page.
		String market = "market://details?id=" + lander.getPackageName();

		lander.findViewById(R.id.meldenorPromoLayout).performClick();
		assertEquals(lander.getString(R.string.getTheMeldenorAppQM), dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(market, shadowOf(lander).getNextStartedActivity().getDataString());

		View hot = waitFind(lander, TextView.class, "Deserts");
		// The click goes to the first TableRow above the "Deserts" label. If none exists,
		// getParent eventually returns a non-View and the cast throws.
		while (!(hot instanceof android.widget.TableRow)) {
			hot = (View) hot.getParent();
		}
		hot.performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(market, shadowOf(lander).getNextStartedActivity().getDataString());

		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("About");
		lander.findViewById(R.id.tabAboutWebButton).performClick();
		Intent site = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals(lander.getString(R.string.meldenorWebsiteHome), site.getDataString());
	}

	@Test
	public void contactButtonStartsTheSupportEmailWithTheDeviceInfo() throws Exception {
		SingleLanderActivity lander = launch();
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Config");
		lander.findViewById(R.id.tabConfigContactButton).performClick();
		Intent email = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// Comparing as lists checks the recipients element by element and requires exactly one,
		// the support address.
		assertEquals(Arrays.asList(lander.getString(R.string.meldenorSupportEmail)), Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device-info:"));
	}
}
