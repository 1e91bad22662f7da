package com.meldenor.a.v5;

import com.meldenor.a.v5.pojo.Config;
import com.meldenor.server.BackendServer;

import java.io.IOException;

/**
 * The app as the tests and the start launcher run it (Robolectric picks "Test" + the manifest's application class):
 * a fresh replacement backend on a loopback port, and Config.apiUrl pointing at it before MyApp sets up; the static
 * state a new process would start without is cleared.
 */
public class TestMyApp extends MyApp {
	public static BackendServer server;

	@Override
	public void onCreate() {
		try {
			if (server != null) {
				server.stop();
			}
			// Port 0 lets the system choose a free port, and baseUrl reports the one chosen.
			server = BackendServer.start(0);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		// This is set before super.onCreate so that the app's setup already uses this server.
		Config.apiUrl = server.baseUrl();
		Config.bundle = null;
		sharedPreferenceManager = null;
		super.onCreate();
	}
}
