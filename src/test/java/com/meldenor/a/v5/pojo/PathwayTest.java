/*
 * Checks pathway numbering and cleanup as reached through Topic.getOrCreatePathway,
 * Pathway.getPathways, getRecentPathways and cleanupOldPathways. Numbers rise in creation order, a
 * topic keeps its one pathway, and cleanup keeps the most recently updated pathways.
 */
package com.meldenor.a.v5.pojo;

import static org.junit.Assert.*;

import com.meldenor.a.v5.database.DatabaseHelper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PathwayTest {

	@Test
	public void eachTopicGetsOneNumberedPathway() {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Topic a = Topic.getOrCreateById(helper, "a", true);
		Topic b = Topic.getOrCreateById(helper, "b", true);
		assertEquals(1, a.getOrCreatePathway(helper).getNumber());
		assertEquals(2, b.getOrCreatePathway(helper).getNumber());
		// A second call for a returns its existing pathway, number 1, instead of making a third.
		assertEquals(1, a.getOrCreatePathway(helper).getNumber());
		// Only two rows exist after three calls, so no duplicate was stored for a.
		assertEquals(2, Pathway.getPathways(helper, 0).size());
	}

	@Test
	public void cleanupKeepsTheMostRecentPathways() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		for (String id : new String[] {"a", "b", "c"}) {
			Topic.getOrCreateById(helper, id, true).getOrCreatePathway(helper);
		}
		Pathway a = Topic.getById(helper, "a").getPathway(helper);
		// Touching a's pathway makes it the most recent even though it was created first.
		a.updatedNow();
		a.save();

		// Keeping 2 leaves a (just touched) and c (the newest created), so b is removed.
		Pathway.cleanupOldPathways(helper, 2);

		List<Pathway> left = Pathway.getRecentPathways(helper, 12);
		assertEquals(2, left.size());
		// getRecentPathways lists the newest first, which puts a before c.
		assertEquals("a", left.get(0).getTopic().getId());
		assertEquals("c", left.get(1).getTopic().getId());
	}
}
