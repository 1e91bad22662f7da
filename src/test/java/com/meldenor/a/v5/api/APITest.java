package com.meldenor.a.v5.api;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.server.BackendServer;

import java.lang.reflect.Method;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// MyApp is not yet started under tests (its onCreate sets up the database and copies assets): the tests run
// under a plain Application and build their own MyApp with the cookie store MyApp.onCreate makes.
// Once MyApp runs under tests, newApp() can return the running app instead.
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class APITest {
	BackendServer server;
	Context context;

	@Before
	public void startServer() throws Exception {
		server = BackendServer.start(0);
		Config.apiUrl = server.baseUrl();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	MyApp newApp() throws Exception {
		MyApp app = new MyApp();
		Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
		attach.setAccessible(true);
		attach.invoke(app, context);
		app.httpContext = new BasicHttpContext();
		app.httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		app.setUser(new User(context, "uuid-1"));
		return app;
	}

	@Test
	public void loginGivesTheUsersFieldsAndAWrongPasswordTheServersError() throws Exception {
		MyApp app = newApp();
		assertTrue(new Register(app, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", context).run().isSuccess());

		APIResult ok = new Login(newApp(), Config.apiUrl, "ann", "secret", context).run();
		assertTrue(ok.isSuccess());
		assertEquals("ann", ok.getJson().get("username").getTextValue());
		assertEquals("u1", ok.getJson().get("user_id").getTextValue());
		assertEquals("secret", ok.getPassword());

		APIResult wrong = new Login(newApp(), Config.apiUrl, "ann", "guess", context).run();
		assertFalse(wrong.isSuccess());
		assertFalse(wrong.isNetworkError());
		assertEquals("Wrong username or password", wrong.getErrorMessage());
	}

	@Test
	public void aRequestNeedingASessionCarriesTheLoginCookie() throws Exception {
		new Register(newApp(), Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", context).run();
		MyApp app = newApp();
		app.getUser_2().setUserName("ann");
		app.getUser_2().setPassword("wrong");
		assertTrue(new Login(app, Config.apiUrl, "ann", "secret", context).run().isSuccess());

		assertTrue(new MS0002(app, Config.apiUrl, context, "m1").run().isSuccess());
		assertTrue(server.user("ann").missions.contains("m1"));
		assertFalse(server.user(null).missions.contains("m1"));
	}

	@Test
	public void withoutASessionCookieTheStoredUserLogsInFirst() throws Exception {
		MyApp registered = newApp();
		new Register(registered, Config.apiUrl, "ann", "secret", false, "GB", "uuid-1", context).run();
		MyApp restarted = newApp();
		restarted.setUser(registered.getUser_2());

		assertTrue(new MS0002(restarted, Config.apiUrl, context, "m1").run().isSuccess());
		assertTrue(server.user("ann").missions.contains("m1"));
	}

	@Test
	public void aServerThatIsDownGivesAFailedResult() throws Exception {
		server.stop();
		APIResult r = new Login(newApp(), Config.apiUrl, "ann", "secret", context).run();
		assertNotNull(r);
		assertTrue(r.isNetworkError());
		assertFalse(r.isSuccess());
	}
}
