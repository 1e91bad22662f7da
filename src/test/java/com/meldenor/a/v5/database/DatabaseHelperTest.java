/*
 * Checks that copying a shipped database out of the app's assets leaves no partial file when
 * storage runs out partway through. A Robolectric shadow replaces AssetsUtils.copyFile so that
 * every copy writes one byte and then throws. The test points the global Config.dbName at an asset
 * name, calls DatabaseHelper.setupDbFromAsset, and restores the saved name afterwards.
 */
package com.meldenor.a.v5.database;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.AssetsUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric applies shadows only to instrumented classes, so instrumentedPackages must include
 * the utils package for StorageFull to take over AssetsUtils.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class,
		shadows = DatabaseHelperTest.StorageFull.class, instrumentedPackages = "com.meldenor.a.v5.utils")
public class DatabaseHelperTest {

	/** The storage fills up after the first byte of a copy. */
	@Implements(AssetsUtils.class)
	public static class StorageFull {
		@Implementation
		protected static void copyFile(InputStream in, OutputStream out) throws IOException {
			// Writing one byte before failing means a file was really started, so the assertion
			// proves the file was removed rather than never made.
			out.write(in.read());
			throw new IOException("No space left on device");
		}
	}

	@Test
	public void aShippedDatabaseWhoseCopyFailsLeavesNoPartialFile() {
		Context context = RuntimeEnvironment.getApplication();
		String dbName = Config.dbName;
		Config.dbName = "bundle.json";
		try {
			DatabaseHelper.setupDbFromAsset(context);
			assertFalse(context.getDatabasePath(Config.dbName).exists());
		} finally {
			// Config.dbName is static state shared by every test, so it is put back even when the
			// assertion fails.
			Config.dbName = dbName;
		}
	}
}
