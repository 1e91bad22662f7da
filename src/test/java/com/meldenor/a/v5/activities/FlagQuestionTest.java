/*
 * Tests the screen for flagging a question, end to end. From the lander, the "Capitals of Europe"
 * topic is opened, its first question is answered with "Paris", and the flag icon on the
 * explanation starts FlagQuestionActivity. send picks an issue type on the wheel when one is
 * given, types a message, taps ask and waits for a dialog. The tests then check the dialog's texts
 * and what the replacement backend recorded in its issues list and user profiles. tapTarget finds
 * a view by its visible text and climbs to the clickable parent that a tap would land on.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.viewer.R;

import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FlagQuestionTest {

	/** The view a person taps to hit the given text: the text's nearest clickable ancestor. */
	static View tapTarget(View v, String text) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
			// Text inside a row is often not clickable itself, so the search climbs parents until
			// one has a click listener.
			while (!v.hasOnClickListeners()) {
				v = (View) v.getParent();
			}
			return v;
		}
		// An invisible group is skipped along with everything in it, so a hidden copy of the text
		// is never matched; the first match in child order wins.
		if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = tapTarget(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Viewer: a hot topic's first question answered, its explanation's flag icon opens the flag screen. */
	static Activity flagFromExplanation() throws Exception {
		final Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		// Running the services loads the topics the backend serves into the lander, so the topic's
		// row can appear.
		AppRunner.runServices();
		AppRunner.waitFor(() -> tapTarget(lander.findViewById(R.id.tabHost), "Capitals of Europe") != null);
		tapTarget(lander.findViewById(R.id.tabHost), "Capitals of Europe").performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(lander).peekNextStartedActivity() != null;
			}
		});
		final Activity topic = AppRunner.start(shadowOf(lander).getNextStartedActivity());
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tapTarget(topic.getWindow().getDecorView(), "Paris") != null;
			}
		});
		tapTarget(topic.getWindow().getDecorView(), "Paris").performClick();
		// After an answer the question summary shows, and its flag icon becomes visible once it is
		// ready.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return topic.findViewById(R.id.questionSummaryPageFlagIcon).getVisibility() == View.VISIBLE;
			}
		});
		topic.findViewById(R.id.questionSummaryPageFlagIcon).performClick();
		Activity flag = AppRunner.start(shadowOf(topic).getNextStartedActivity());
		assertTrue(flag instanceof FlagQuestionActivity);
		return flag;
	}

	static void send(final Activity flag, String type, String text) throws Exception {
		if (type != null) {
			// The issue type is picked on a wheel: open it from the bar, tap the type's text, then
			// confirm with done.
			flag.findViewById(R.id.flagQuestionIssueTypeBar).performClick();
			tapTarget(flag.findViewById(R.id.wheelView), type).performClick();
			flag.findViewById(R.id.doneButton).performClick();
		}
		((EditText) flag.findViewById(R.id.flagQuestionEditText)).setText(text);
		flag.findViewById(R.id.askButton).performClick();
		// The thank-you, a validation message and a request for an email all arrive as dialogs, so
		// the wait ends on any dialog that is showing.
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
	}

	static String dialogTexts() {
		return AppRunner.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString();
	}

	@Test
	public void aFlagReachesTheServerAsPostedAndThanksTheUser() throws Exception {
		((MyApp) RuntimeEnvironment.getApplication()).getAppUser().setEmail("ann@example.com");
		// With an email already set, no email request comes between sending and the thank-you.
		final Activity flag = flagFromExplanation();
		send(flag, flag.getString(R.string.flagSpellingGrammar), "Paris is spelt wrong");

		assertTrue(dialogTexts(), dialogTexts().contains(flag.getString(R.string.thankYouForYourFeedback)));
		assertEquals(1, TestMyApp.server.issues.size());
		JsonNode issue = TestMyApp.server.issues.get(0);
		assertEquals("t1q1", issue.get("question_id").getTextValue());
		// The spelling and grammar type is expected to reach the server as category 2.
		assertEquals(2, issue.get("issue_category_id").getIntValue());
		// Only a prefix is checked, so the posted text must begin with what was typed.
		assertTrue(issue.get("text").getTextValue().startsWith("Paris is spelt wrong"));
	}

	@Test
	public void aFlagScreenForAQuestionNotStoredClosesWithoutItsForm() throws Exception {
		// The app must finish initialising before the activity looks up the question.
		AppRunner.waitFor(() -> ((MyApp) RuntimeEnvironment.getApplication()).isInitComplete());
		Activity flag = AppRunner.start(new Intent(RuntimeEnvironment.getApplication(), FlagQuestionActivity.class).putExtra("questionId", "nosuch"));
		// No question is stored under this id, so the activity finishes without its form and no
		// askButton exists.
		assertTrue(flag.isFinishing());
		assertNull(flag.findViewById(R.id.askButton));
	}

	@Test
	public void withoutAnIssueTypeNothingIsSent() throws Exception {
		final Activity flag = flagFromExplanation();
		send(flag, null, "Something is off");

		// Without an issue type, the dialog asks for one and the server receives no issue.
		assertTrue(dialogTexts(), dialogTexts().contains(flag.getString(R.string.pleaseChooseIssueType)));
		assertTrue(TestMyApp.server.issues.isEmpty());
	}

	@Test
	public void aUserWithoutEmailIsAskedForItAndTheServerKeepsIt() throws Exception {
		final Activity flag = flagFromExplanation();
		send(flag, flag.getString(R.string.flagOther), "Too easy");

		// The user has no email, so the dialog after sending asks for one; the flag is sent only
		// once it is entered.
		AlertDialog asked = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) asked.findViewById(R.id.StringCaptureDialogEditText)).setText("bob@example.com");
		asked.findViewById(R.id.enterButton).performClick();
		AppRunner.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return flag.isFinishing();
			}
		});
		assertEquals(1, TestMyApp.server.issues.size());
		// The server keeps the email typed into the dialog in the user's profile.
		assertEquals("bob@example.com", TestMyApp.server.user(null).profile.get("email").getTextValue());
	}
}
