/*
 * Robolectric tests of the API request classes against the test server in TestMyApp: login,
 * session cookies, answer sync, unparseable responses and a stopped server. Register, Login,
 * MS0002, TP0001 and TP0014 are each built with the app and the API URL and sent with run, which
 * returns an APIResult. The app's HTTP context keeps the session cookie between requests, and
 * forgetSession clears it to act as a restarted app.
 */
package com.meldenor.a.v5.api;

import static org.junit.Assert.*;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;

import java.util.ArrayList;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APITest {
	/**
	 * Every test gets the Robolectric application, whose helper and HTTP context these requests
	 * use.
	 */
	MyApp app = (MyApp) RuntimeEnvironment.getApplication();

	// the session cookie is kept in memory only: a restarted app has none
	void forgetSession() {
		((CookieStore) app.httpContext.getAttribute(ClientContext.COOKIE_STORE)).clear();
	}

	@Test
	public void loginGivesTheUsersFieldsAndAWrongPasswordTheServersError() throws Exception {
		assertTrue(new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", app).run().isSuccess());

		// Registering first creates the account that this login checks.
		APIResult ok = new Login(app, Config.apiUrl, "ann", "secret", app).run();
		assertTrue(ok.isSuccess());
		assertEquals("ann", ok.getJson().get("username").getTextValue());
		assertEquals("u1", ok.getJson().get("user_id").getTextValue());
		// The result carries back the password that was sent.
		assertEquals("secret", ok.getPassword());

		APIResult wrong = new Login(app, Config.apiUrl, "ann", "guess", app).run();
		assertFalse(wrong.isSuccess());
		assertFalse(wrong.isNetworkError());
		// A wrong password is a server error rather than a network error, and its message is
		// passed through.
		assertEquals("Wrong username or password", wrong.getErrorMessage());
	}

	@Test
	public void aRequestNeedingASessionCarriesTheLoginCookie() throws Exception {
		new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", app).run();
		// With the cookie cleared and the stored password spoiled, MS0002 can only succeed through
		// the cookie from the explicit login below.
		forgetSession();
		app.getAppUser().setPassword("wrong");
		assertTrue(new Login(app, Config.apiUrl, "ann", "secret", app).run().isSuccess());

		assertTrue(new MS0002(app, Config.apiUrl, app, "m1").run().isSuccess());
		assertTrue(TestMyApp.server.user("ann").missions.contains("m1"));
		// The mission is recorded under ann and not under the server's entry for a null user.
		assertFalse(TestMyApp.server.user(null).missions.contains("m1"));
	}

	@Test
	public void withoutASessionCookieTheStoredUserLogsInFirst() throws Exception {
		new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", app).run();
		forgetSession();

		// With no cookie, the request succeeds by first logging in with the stored user's
		// credentials.
		assertTrue(new MS0002(app, Config.apiUrl, app, "m1").run().isSuccess());
		assertTrue(TestMyApp.server.user("ann").missions.contains("m1"));
	}

	@Test
	public void syncGivesOnlyTheAnswersSubmittedAfterTheLastSyncedTime() throws Exception {
		String answer = "{\"topics\":[{\"id\":\"%s\",\"result\":[{\"question_id\":\"%s\",\"correct\":true}]}]}";
		// Two submissions, t1 and then t2, each with one correct answer.
		new TP0001(app, Config.apiUrl, new ArrayList<Topic>(), 0, 0, String.format(answer, "t1", "t1q1"), app).run();
		new TP0001(app, Config.apiUrl, new ArrayList<Topic>(), 0, 0, String.format(answer, "t2", "t2q1"), app).run();

		JsonNode all = new TP0014(app, Config.apiUrl, app, null).run().getJson().get("topics");
		assertEquals(2, all.size());
		// The first topic's last submission time is used as the since value for the next sync.
		long first = all.get(0).get("progress").get(0).get("last_submitted_ts").getLongValue();
		JsonNode later = new TP0014(app, Config.apiUrl, app, first).run().getJson().get("topics");
		// Only t2 was submitted after that time, so only it comes back.
		assertEquals(1, later.size());
		assertEquals("t2", later.get(0).get("id").getTextValue());
	}

	@Test
	public void aResponseThatIsNotJsonIsAFailureThatCanBePrinted() {
		// Non-JSON text leaves the JSON node null, so the result counts as a failure yet can still
		// be printed.
		APIResult r = new APIResult("<html>Bad gateway</html>", "r1", 0);
		assertNull(r.getJson());
		assertFalse(r.isSuccess());
		assertTrue(r.toString().endsWith("jsonNode is null"));
	}

	@Test
	public void aServerThatIsDownGivesAFailedResult() throws Exception {
		// With the server stopped, the login gives a result flagged as a network error rather than
		// an exception.
		TestMyApp.server.stop();
		APIResult r = new Login(app, Config.apiUrl, "ann", "secret", app).run();
		assertNotNull(r);
		assertTrue(r.isNetworkError());
		assertFalse(r.isSuccess());
	}
}
