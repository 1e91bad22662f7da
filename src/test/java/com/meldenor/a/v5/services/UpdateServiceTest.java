/*
 * Runs the viewer through AppRunner against TestMyApp.server and checks what the update services
 * store and upload: ribbon topics, missions, question sync status and the user's progress on the
 * server. answerAndReturn is the shared path. It launches from Startup into LanderRibbonActivity,
 * runs the pending services, answers every question of t2 as the player would, records a played
 * topic, optionally stops the server, and restarts the lander so the services run again.
 */
package com.meldenor.a.v5.services;

import static org.junit.Assert.*;

import android.app.Activity;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.TestMyApp;
import com.meldenor.a.v5.activities.AppRunner;
import com.meldenor.a.v5.activities.LanderRibbonActivity;
import com.meldenor.a.v5.activities.Startup;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.DBModel;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.RibbonTopic;
import com.meldenor.a.v5.pojo.Topic;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	/** Answers every question of a topic correctly, as the player saves an answer. */
	public static void answerAll(DatabaseHelper helper, String topicId) throws Exception {
		// Each correct choice is submitted, and then setCorrect and save_as_user mark the question
		// not_synced, as a player's answer would.
		for (Question q : Topic.getById(helper, topicId).getAllMyQuestions(helper)) {
			for (Choice c : q.getChoices()) {
				if (c.getCorrect()) {
					q.submitAnswer(c);
				}
			}
			q.setCorrect(true);
			q.save_as_user();
		}
	}

	/** Launches the viewer, lets the update load the ribbon, answers Rivers and Lakes and comes back to the home screen. */
	static DatabaseHelper answerAndReturn(boolean serverDown) throws Exception {
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		MyApp app = (MyApp) lander.getApplication();
		answerAll(app.getHelper(), "t2");
		// topicPlayed is recorded before the restart so the second service run has answers to
		// upload.
		app.topicPlayed();
		if (serverDown) {
			// With the server stopped, the second service run cannot upload, so the answers should
			// keep their not_synced status.
			TestMyApp.server.stop();
		}
		AppRunner.start(lander.getIntent());
		AppRunner.runServices();
		return app.getHelper();
	}

	@Test
	public void updateStoresTheRibbonAndMissionsAndUploadsTheAnswers() throws Exception {
		DatabaseHelper helper = answerAndReturn(false);
		// The server's ribbon gives four ribbon topics, and every one must have its priority
		// content ready.
		assertEquals(4, helper.getRibbonTopicDao().countOf());
		for (RibbonTopic rt : helper.getRibbonTopicDao().queryForAll()) {
			assertTrue(rt.getTopic().getId(), rt.getTopic().isPriorityReady());
		}
		assertEquals(Arrays.asList("t1", "t2"), Mission.getById(helper, "m1").getTopicIds());
		assertEquals(0, helper.getQuestionDao().queryForEq("sync_status", DBModel.not_synced).size());
		// Five progress entries for t2 on the server match the five t2 questions answered above.
		assertEquals(5, TestMyApp.server.user(null).progress.get("t2").size());
	}

	@Test
	public void answersBeyondTheFirstFiftyWithTheSameTimeStayUnsynced() throws Exception {
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		MyApp app = (MyApp) lander.getApplication();
		DatabaseHelper helper = app.getHelper();
		// All 52 rows share one updated timestamp, the case the test name describes.
		Date saved = new Date();
		for (int i = 0; i < 52; i++) {
			Question q = new Question("t2x" + i);
			q.setTopic(Topic.getById(helper, "t2"));
			q.setSyncStatus(DBModel.not_synced);
			q.setUpdatedTs(saved);
			// The rows are created straight through the DAO, already not_synced, rather than
			// answered through the app.
			helper.getQuestionDao().create(q);
		}
		app.topicPlayed();
		AppRunner.start(lander.getIntent());
		AppRunner.runServices();
		// Of the 52 unsynced answers, 50 reach the server and the other 2 stay not_synced: 52 - 50
		// = 2.
		assertEquals(50, TestMyApp.server.user(null).progress.get("t2").size());
		assertEquals(2, helper.getQuestionDao().queryForEq("sync_status", DBModel.not_synced).size());
	}

	@Test
	public void aDeletedRibbonNeverStoredIsSkipped() throws Exception {
		// The ribbon is marked deleted before the first launch, so the app has never stored it and
		// must store neither it nor its topics.
		TestMyApp.server.ribbon("r1").put("deleted", true);
		Activity lander = AppRunner.launch(Startup.class, LanderRibbonActivity.class);
		AppRunner.runServices();
		DatabaseHelper helper = ((MyApp) lander.getApplication()).getHelper();
		assertEquals(0, helper.getRibbonDao().countOf());
		assertEquals(0, helper.getRibbonTopicDao().countOf());
	}

	@Test
	public void withTheServerDownNothingIsMarkedSynced() throws Exception {
		DatabaseHelper helper = answerAndReturn(true);
		// All five t2 answers stay not_synced after the failed upload.
		assertEquals(5, helper.getQuestionDao().queryForEq("sync_status", DBModel.not_synced).size());
	}
}
