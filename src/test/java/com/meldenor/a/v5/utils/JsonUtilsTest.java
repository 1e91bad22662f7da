/*
 * Saves JSON and plain text to the app's files under a plain Robolectric Application, reads them
 * back by name, and checks the values through JsonUtils' readers. The second test checks that
 * accented characters survive the round trip unchanged.
 */
package com.meldenor.a.v5.utils;

import static org.junit.Assert.*;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JsonUtilsTest {

	@Test
	public void savedJsonFileIsLoadedBackAndMissingOneIsNull() {
		Context context = RuntimeEnvironment.getApplication();
		JsonNode node = JsonUtils.fromString("{\"categories\":[{\"id\":\"c1\",\"name\":\"Maths\"}],\"n\":3}");
		// The node is parsed from a literal, so the loaded copy can be checked against known
		// values: "Maths" at categories[0].name and 3 at n.
		JsonUtils.saveJsonFile("categories.json", node, context);

		JsonNode loaded = JsonUtils.loadJsonFile("categories.json", context);
		assertEquals("Maths", JsonUtils.toString(loaded.get("categories").get(0).get("name")));
		assertEquals(3, JsonUtils.toInt(loaded.get("n")));
		// Jackson's get returns null for a missing field. JsonUtils turns that into -1 for toInt
		// and false for toBoolean.
		assertEquals(-1, JsonUtils.toInt(loaded.get("absent")));
		assertFalse(JsonUtils.toBoolean(loaded.get("absent")));
		// A file that was never saved loads as null.
		assertNull(JsonUtils.loadJsonFile("nothing-here.json", context));
	}

	@Test
	public void savedTextWithAccentsIsLoadedBackWhole() {
		Context context = RuntimeEnvironment.getApplication();
		JsonUtils.saveString("note.txt", "Caf\u00e9 \u00fcber", context);
		assertEquals("Caf\u00e9 \u00fcber", JsonUtils.loadString("note.txt", context));
	}
}
