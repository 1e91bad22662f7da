/*
 * Drives the purchase flows of the single-bundle viewer: a locked topic with free questions,
 * flash-card packs bought singly, and the ads-off offer. The helpers search only shown views by
 * class and exact text, wait for them, start the activity the lander last requested while keeping
 * its intent in lastStarted for AppRunner.returnTo, and press dialog buttons with the main looper
 * idled. PurchaseDatabase.markOwned is how a test turns a not-yet-owned item into an owned one
 * between steps.
 */
package com.meldenor.a.v5.single.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.activities.AppRunner;
import com.meldenor.a.v5.layoutUtils.ChoiceRow;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.single.billing.PurchaseDatabase;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.viewer.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Locked topics, flash-card packs and turning ads off, against the billing stand-in (unpaid unless a test marks an item owned). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * The product id of the Oceans topic, the one item the first test marks owned.
	 */
	static final String OCEANS_SKU = "com.tormedor.a.b502b7f6a60a5220002010518.t4";

	static View find(View v, Class<?> c, String text) {
		// Only shown views count, and a null text matches any view of class c; with text given, c
		// must be a TextView or a subclass because of the cast.
		if (v.isShown() && c.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c, text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static View waitFind(final Activity a, final Class<?> c, final String text) throws Exception {
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Searching the whole decor view also finds views in the activity's dialogs, such
				// as the Start button on the summary.
				return find(a.getWindow().getDecorView(), c, text) != null;
			}
		});
		return find(a.getWindow().getDecorView(), c, text);
	}

	static SingleLanderActivity launch() throws Exception {
		SingleLanderActivity lander = AppRunner.launch(MeldenorV5SingleStartActivity.class, SingleLanderActivity.class);
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Config.bundle.getReady();
			}
		});
		return lander;
	}

	static Intent lastStarted;

	static Activity started(final Activity from) throws Exception {
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		// Kept so the caller can later hand the result back with AppRunner.returnTo.
		lastStarted = shadowOf(from).getNextStartedActivity();
		return AppRunner.start(lastStarted);
	}

	static void openSummary(SingleLanderActivity lander, String name) throws Exception {
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Meldenor");
		View row = find(lander.getWindow().getDecorView(), TextView.class, name);
		// The click listener sits on the TableRow around the topic's name, so the search climbs
		// parents to reach it.
		while (!(row instanceof android.widget.TableRow)) {
			row = (View) row.getParent();
		}
		row.performClick();
	}

	static Activity openTopic(SingleLanderActivity lander, String name) throws Exception {
		openSummary(lander, name);
		waitFind(lander, TextView.class, "Start").performClick();
		return started(lander);
	}

	/** Answers the question showing and returns the label of the button that follows its explanation. */
	static String answer(Activity topic) throws Exception {
		// The first shown choice row is tapped, whichever it is.
		waitFind(topic, ChoiceRow.class, null).performClick();
		// 500 ms of main-looper time lets the result dialog close and the explanation screen with
		// its button label appear.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return ((TextView) topic.findViewById(R.id.topicBottomNextActionButton)).getText().toString();
	}

	static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no dialog was shown or the latest one has closed, which the last test uses to
		// prove no offer appeared.
		return d != null && d.isShowing() ? shadowOf(d).getMessage().toString() : null;
	}

	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling runs what the button click posted to the main looper before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean oceansLocked() throws Exception {
		// A bundle topic's id is the bundle's id followed by "_t4" for topic t4.
		BundleTopic bt = ((MyApp) RuntimeEnvironment.getApplication()).getHelper().getBundleTopicDao().queryForId(Config.bundle.getId() + "_t4");
		return bt.isLocked();
	}

	@Test
	public void lockedTopicStopsAtItsFreeQuestionsAndUnlocksOnlyWhenOwned() throws Exception {
		SingleLanderActivity lander = launch();
		Activity topic = openTopic(lander, "Oceans");
		// Oceans gives two free questions: after the first the button offers the next question,
		// and after the second it closes.
		assertEquals("Next question", answer(topic));
		topic.findViewById(R.id.topicBottomNextActionButton).performClick();
		assertEquals("Close", answer(topic));
		topic.findViewById(R.id.topicBottomNextActionButton).performClick();
		assertTrue(topic.isFinishing());
		AppRunner.returnTo(lander, lastStarted, topic);

		topic = openTopic(lander, "Oceans");
		// Reopening after the free questions offers to unlock the topic.
		assertEquals("Unlock this content?", dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting while the item is not owned ends in the billing problem message, and
		// confirming it closes the topic while it stays locked.
		assertEquals(topic.getString(R.string.billingProblemContactMeldenor), dialogMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(topic.isFinishing());
		assertTrue(oceansLocked());
		AppRunner.returnTo(lander, lastStarted, topic);

		// Once the item is owned, accepting the same offer unlocks the topic and its questions
		// show.
		PurchaseDatabase.markOwned(lander, OCEANS_SKU);
		topic = openTopic(lander, "Oceans");
		press(AlertDialog.BUTTON_POSITIVE);
		waitFind(topic, ChoiceRow.class, null);
		assertFalse(topic.isFinishing());
		assertFalse(oceansLocked());
	}

	@Test
	public void lockedFlashCardPackOffersItsPricesAndPlaysOnlyOnceOwned() throws Exception {
		SingleLanderActivity lander = launch();
		View pack1 = (View) waitFind(lander, TextView.class, "Pack 1").getParent();
		pack1.performClick();
		// Tapping a locked pack starts the purchase dialog as an activity, listing each pack's
		// price and the combined offer.
		Intent dialogIntent = shadowOf(lander).getNextStartedActivity();
		Activity dialog = AppRunner.start(dialogIntent);
		assertTrue(dialog instanceof FlashCardPurchaseDialog);
		assertTrue(AppRunner.texts(dialog.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
				"Pack 1 $0.99", "Pack 2 $0.99", "Pack 3 $0.99", "Buy all together for $1.99", "Cancel")));
		find(dialog.getWindow().getDecorView(), TextView.class, "Pack 1 $0.99").performClick();
		// Choosing a pack that is not owned returns to the lander, and the next tap on the pack
		// opens the purchase dialog again.
		AppRunner.returnTo(lander, dialogIntent, dialog);
		shadowOf(Looper.getMainLooper()).idle();
		pack1.performClick();
		assertEquals(FlashCardPurchaseDialog.class.getName(), shadowOf(lander).getNextStartedActivity().getComponent().getClassName());

		openSummary(lander, "Oceans");	// a locked topic's two free questions are not the pack's limit
		// With the pack's item marked owned, choosing it in the dialog lets the next tap start the
		// card activity.
		PurchaseDatabase.markOwned(lander, RuntimeEnvironment.getApplication().getPackageName() + ".flashcard1");
		dialog = AppRunner.start(dialogIntent);
		find(dialog.getWindow().getDecorView(), TextView.class, "Pack 1 $0.99").performClick();
		AppRunner.returnTo(lander, dialogIntent, dialog);
		shadowOf(Looper.getMainLooper()).idle();
		pack1.performClick();
		Activity cards = started(lander);
		// Two rounds of showing an explanation and moving to the next card check that the pack
		// plays past its first card.
		waitFind(cards, TextView.class, "Show explanation").performClick();
		waitFind(cards, TextView.class, "Next card").performClick();
		waitFind(cards, TextView.class, "Show explanation").performClick();
		assertNotNull(waitFind(cards, TextView.class, "Next card"));

		FlashCard pack = SingleLanderActivity.flashCards.get(0);	// all of the pack's questions, each once
		List<Question> questions = pack.getMyQuestions(((MyApp) RuntimeEnvironment.getApplication()).getHelper());
		assertEquals(pack.getNumberOfQuestions(), questions.size());
		assertFalse(questions.contains(null));
	}

	@Test
	public void adsOffPurchaseUnpaidLeavesTheBannerAndNoThanksStopsTheQuestion() throws Exception {
		SingleLanderActivity lander = launch();
		// The ads-off offer is shown at launch with its price.
		assertEquals("Turn off ads\n ($0.99)", dialogMessage());
		press(AlertDialog.BUTTON_NEGATIVE);
		View banner = lander.findViewById(R.id.meldenorPromoLayoutParent);
		// No thanks leaves the promo banner in place.
		assertTrue(banner.isShown());

		TabHost tabs = (TabHost) lander.findViewById(R.id.tabHost);
		tabs.setCurrentTabByTag("Config");
		// Tapping the Config tab's turn-off-ads button without paying leaves the banner as well.
		lander.findViewById(R.id.tabConfigTurnOffAdsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tabs.setCurrentTabByTag("Meldenor");
		assertTrue(banner.isShown());

		lander.finish();
		launch();
		// After No thanks, the offer is not shown again on the next launch.
		assertNull(dialogMessage());
	}
}
