/*
 * Checks how Bundle.updateWithJson turns a bundle's JSON into one stored Bundle row and
 * BundleTopic rows in a DatabaseHelper built on the Robolectric application. Both tests load the
 * same JSON: one locked topic with a free-question count and a product id, and one unlocked topic.
 * bundleTopics reads the rows back in position order so the tests can index them.
 */
package com.meldenor.a.v5.pojo;

import static org.junit.Assert.*;

import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.JsonUtils;

import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BundleTest {

	/**
	 * Topics are listed t2 then t1 on purpose, so the position field, not JSON order, must decide
	 * the order: position 1 puts t1 at index 0, and position 2 puts t2 at index 1.
	 */
	private static final JsonNode json = JsonUtils.fromString("{\"id\":\"b1\",\"name\":\"Maths\",\"topics\":["
			+ "{\"id\":\"t2\",\"position\":2,\"locked\":true,\"number_of_free_questions\":5,\"android_product_id\":\"sku.t2\"},"
			+ "{\"id\":\"t1\",\"position\":1,\"locked\":false}]}");

	private List<BundleTopic> bundleTopics(DatabaseHelper helper) throws Exception {
		// Sorting ascending by the position column fixes the order every assertion indexes into.
		QueryBuilder<BundleTopic, String> qb = helper.getBundleTopicDao().queryBuilder();
		qb.orderBy("position", true);
		return helper.getBundleTopicDao().query(qb.prepare());
	}

	@Test
	public void updateWithJsonCreatesOrderedLockedAndFreeBundleTopics() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Bundle bundle = new Bundle("b1");
		// The bundle is built with new rather than read from the DAO, so it is handed the DAO it
		// saves itself through.
		bundle.setDao(helper.getBundleDao());
		assertTrue(bundle.updateWithJson(json, helper));

		assertEquals("Maths", helper.getBundleDao().queryForId("b1").getName());
		List<BundleTopic> topics = bundleTopics(helper);
		assertEquals("t1", topics.get(0).getTopic().getId());
		assertFalse(topics.get(0).isLocked());
		assertEquals("t2", topics.get(1).getTopic().getId());
		assertTrue(topics.get(1).isLocked());
		assertEquals(5, topics.get(1).getNumberOfFreeQuestions());
		assertEquals("sku.t2", topics.get(1).getAndroidProductId());
	}

	@Test
	public void updateWithJsonKeepsAnUnlockedTopicUnlocked() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Bundle bundle = new Bundle("b1");
		bundle.setDao(helper.getBundleDao());
		bundle.updateWithJson(json, helper);
		// Index 1 is t2, the topic the JSON marks locked; unlocking it and saving acts as a
		// purchase.
		BundleTopic bought = bundleTopics(helper).get(1);
		bought.setLocked(false);
		bought.save();

		// The same JSON still says locked:true for t2, so this checks that a refresh does not lock
		// it again.
		bundle.updateWithJson(json, helper);
		assertFalse(bundleTopics(helper).get(1).isLocked());
	}
}
