/*
 * Robolectric test that writes a JSON topic file with SaveFile and reads it back with LoadFile
 * under the same base directory, using a plain Application instead of the app's own.
 */
package com.meldenor.a.v5.cacheutils;

import static org.junit.Assert.*;

import com.meldenor.a.v5.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadFileTest {

	@Test
	public void topicFileSavedIsLoadedBackAndMissingOneIsNull() {
		// Both objects share this base directory, and the relative path and file name are joined
		// onto it.
		String base = RuntimeEnvironment.getApplication().getFilesDir() + "/sd/";
		SaveFile saver = new SaveFile(base);
		LoadFile loader = new LoadFile(base, RuntimeEnvironment.getApplication());

		assertTrue(saver.saveJsonFile("topics/t1/", "topic.json", JsonUtils.fromString("{\"id\":\"t1\",\"name\":\"Fractions\"}")));
		assertEquals("Fractions", JsonUtils.toString(loader.loadJsonFile("topics/t1/", "topic.json").get("name")));
		// A topic file that was never saved loads as null instead of throwing.
		assertNull(loader.loadJsonFile("topics/t2/", "topic.json"));
	}
}
