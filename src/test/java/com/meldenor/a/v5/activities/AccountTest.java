/*
 * Tests signing up, logging out, logging in again, a wrong password, bad sign-up input and a
 * Facebook sign-in with no session, all against the replacement backend that TestMyApp starts.
 * Each test starts at the lander reached from Startup, and it reads the stored "login"
 * preferences, the database and the server's users. Log-in screens are opened from the Config tab
 * and started by hand from the lander's next started intent. submit fills two fields, clicks and
 * waits until the screen finishes or a message dialog shows, so every assertion after it sees a
 * settled result.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.api.Register;
import com.meldenor.a.v5.api.TP0001;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	MyApp app = (MyApp) RuntimeEnvironment.getApplication();
	Activity lander;

	@Before
	public void launch() throws Exception {
		lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
	}

	SharedPreferences stored() {
		return app.getSharedPreferences("login", 0);
	}

	// the Config tab as it is built when shown; the button must be visible
	View configButton(int id) {
		TabHost tabHost = (TabHost) lander.findViewById(R.id.tabHost);
		// Selecting another tab first makes the Config tab a real change of tab, since selecting
		// the current tab again does nothing; the Config tab is then built fresh when it shows.
		tabHost.setCurrentTabByTag(Constants.tabMeldenor);
		tabHost.setCurrentTabByTag(Constants.tabConfig);
		View button = tabHost.getCurrentView().findViewById(id);
		assertEquals(View.VISIBLE, button.getVisibility());
		return button;
	}

	// the Config tab as it shows now, without leaving it
	int shownInConfig(int id) {
		return ((TabHost) lander.findViewById(R.id.tabHost)).getCurrentView().findViewById(id).getVisibility();
	}

	Activity openLogin() throws Exception {
		configButton(R.id.tabConfigLoginButton).performClick();
		// The click only records an intent on the lander, and AppRunner.start builds the activity
		// that the intent names, as the system would.
		return AppRunner.start(shadowOf(lander).getNextStartedActivity());
	}

	void submit(Activity a, String name, int nameId, String password, int passwordId, int buttonId) throws Exception {
		((EditText) a.findViewById(nameId)).setText(name);
		((EditText) a.findViewById(passwordId)).setText(password);
		a.findViewById(buttonId).performClick();
		// A ProgressDialog is also an AlertDialog, so it is left out: the wait ends on success
		// (the screen finishing) or on a dialog that carries a message.
		AppRunner.waitFor(() -> a.isFinishing() || (ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
	}

	String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signUpLogOutAndLogInAgainBringsBackTheUserAndTheirProgress() throws Exception {
		Activity signup = openLogin();
		// The sign-up form opens in the same activity as log-in, by way of this button.
		signup.findViewById(R.id.btnGotoSignup).performClick();
		submit(signup, "ann", R.id.editSignupUsername, "secret", R.id.editSignupPassword, R.id.btnSignup);
		assertTrue(signup.isFinishing());
		assertEquals("ann", stored().getString("username", null));
		// backTo pauses the finished screen and resumes the lander, so the Config tab now reflects
		// the signed-in state.
		AppRunner.backTo(lander, signup);
		assertEquals(View.VISIBLE, shownInConfig(R.id.tabConfigLogoutButton));

		// Results for two topics, uploaded as the signed-in user: t2's question is correct and
		// took 40 seconds, t3's question is wrong and took 30. The assertions after logging in
		// again expect these same values back.
		String answers = "{\"topics\":[{\"id\":\"t2\",\"time_taken\":40,\"result\":[{\"question_id\":\"t2q1\",\"correct\":true,\"selected_answers\":[]}]},"
				+ "{\"id\":\"t3\",\"time_taken\":30,\"result\":[{\"question_id\":\"t3q1\",\"correct\":false,\"selected_answers\":[]}]}]}";
		// It runs on this thread, so the server holds these results before the log-out.
		assertTrue(new TP0001(app, Config.apiUrl, new ArrayList<Topic>(), 0, 0, answers, app).run().isSuccess());

		configButton(R.id.tabConfigLogoutButton).performClick();
		// Logging out clears both the stored name and the stored password.
		assertNull(stored().getString("username", null));
		assertNull(stored().getString("password", null));

		Activity login = openLogin();
		submit(login, "ann", R.id.editUsername, "secret", R.id.editPassword, R.id.btnLogin);
		assertTrue(login.isFinishing());
		AppRunner.backTo(lander, login);
		assertEquals("ann", stored().getString("username", null));
		// Progress arrives in the background after log-in; once t3q1 is stored and attempted, the
		// download is complete and the values can be read.
		AppRunner.waitFor(() -> Question.getByKey(app.getHelper(), "t3q1") != null && Question.getByKey(app.getHelper(), "t3q1").getAttempted());
		assertTrue(Question.getByKey(app.getHelper(), "t2q1").getCorrect());
		assertEquals(40, Topic.getById(app.getHelper(), "t2").getTimeTaken());
		assertFalse(Question.getByKey(app.getHelper(), "t3q1").getCorrect());
		assertEquals(30, Topic.getById(app.getHelper(), "t3").getTimeTaken());
		assertEquals(View.VISIBLE, shownInConfig(R.id.tabConfigLogoutButton));
	}

	@Test
	public void aWrongPasswordShowsTheServersMessageAndForgetsTheCachedPassword() throws Exception {
		// The user is registered straight on the server, so only the log-in screen runs here, and
		// it is opened through onLoginButton rather than the Config tab.
		new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", app).run();
		((LanderActivity) lander).onLoginButton(null);
		Activity login = AppRunner.start(shadowOf(lander).getNextStartedActivity());
		submit(login, "ann", R.id.editUsername, "guess", R.id.editPassword, R.id.btnLogin);
		assertEquals("Wrong username or password", dialog());
		// The failed log-in leaves no password cached and keeps the screen open for another try.
		assertNull(stored().getString("password", null));
		assertFalse(login.isFinishing());
	}

	@Test
	public void anEmptyNameOrAShortPasswordIsRefusedAndNothingIsSent() throws Exception {
		Activity signup = openLogin();
		signup.findViewById(R.id.btnGotoSignup).performClick();
		submit(signup, "", R.id.editSignupUsername, "secret", R.id.editSignupPassword, R.id.btnSignup);
		assertEquals(signup.getString(R.string.pleaseEnterUserName), dialog());
		submit(signup, "bob", R.id.editSignupUsername, "abc", R.id.editSignupPassword, R.id.btnSignup);
		assertEquals(signup.getString(R.string.pleaseEnterPassword), dialog());
		// Neither the blank name nor "bob" with the three-letter password "abc" reached the
		// server, since no user exists under either name.
		assertNull(TestMyApp.server.user(""));
		assertNull(TestMyApp.server.user("bob"));
		assertFalse(signup.isFinishing());
	}

	@Test
	public void facebookSignInWithoutASessionLeavesTheUserSignedOutAndSaysSo() throws Exception {
		Activity login = openLogin();
		login.findViewById(R.id.facebookLayout).performClick();
		// The test has no Facebook session, so the connect screen shows a toast and finishes at
		// once; its result is then handed back to the log-in screen by hand.
		ShadowActivity.IntentForResult fb = shadowOf(login).getNextStartedActivityForResult();
		Activity connect = AppRunner.start(fb.intent);
		assertEquals(login.getString(R.string.unableToConnectByFacebook), ShadowToast.getTextOfLatestToast());
		assertTrue(connect.isFinishing());

		shadowOf(login).receiveResult(fb.intent, shadowOf(connect).getResultCode(), shadowOf(connect).getResultIntent());
		AppRunner.waitFor(() -> login.isFinishing());
		assertNull(app.getAppUser().getUserName());
		assertNull(app.getAppUser().getFacebookToken());
		// The user is still signed out, so the log-in button shows again, which configButton
		// asserts.
		configButton(R.id.tabConfigLoginButton);
	}
}
