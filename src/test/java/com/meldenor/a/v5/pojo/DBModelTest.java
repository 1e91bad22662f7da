/*
 * Exercises the persistence rules of Question and Topic against a DatabaseHelper. It covers what
 * save and save_as_user leave in sync_status, that a save keeps fields that were never read back,
 * lookups with no match, and the caching and refresh that read topic JSON under
 * Config.fileStorageFullPath. storage points that path and MyApp.mLoader at one folder in the
 * app's files dir and writes a three-byte file, whose file URL the topic JSON lists as something
 * to fetch.
 */
package com.meldenor.a.v5.pojo;

import static org.junit.Assert.*;

import android.app.Application;

import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.cacheutils.LoadFile;
import com.meldenor.a.v5.cacheutils.SaveFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.JsonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBModelTest {

	@Test
	public void answerSavedAsUserIsNotSyncedAndFoundByReviewAndUpload() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Topic topic = Topic.getOrCreateById(helper, "t1", true);
		Question question = Question.getOrCreateByKey(helper, "q1", false);
		question.setTopic(topic);
		question.save();
		// A plain save leaves the row synced; only save_as_user below marks it for upload.
		assertEquals(DBModel.synced, Question.getByKey(helper, "q1").getSyncStatus());

		question = Question.getByKey(helper, "q1");
		question.setAttempted(true);
		question.setCorrect(false);
		question.save_as_user();

		QueryBuilder<Question, String> qb = helper.getQuestionDao().queryBuilder();
		// The query selects rows whose sync_status is not_synced, the rows the upload looks for,
		// and exactly one is expected.
		qb.where().eq("sync_status", DBModel.not_synced);
		List<Question> toUpload = helper.getQuestionDao().query(qb.prepare());
		assertEquals(1, toUpload.size());
		assertEquals("t1", toUpload.get(0).getTopic().getId());
		// The wrong answer saved as the user also puts q1 among t1's incorrect questions and t1 in
		// the history topics.
		assertEquals("q1", topic.getIncorrectQuestions(helper, 10).get(0).getId());
		assertEquals("t1", Topic.getHistoryTopics(helper).get(0).getId());
	}

	@Test
	public void aQuestionSavedAgainWithoutReadingItsChoicesKeepsThem() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Question question = Question.getOrCreateByKey(helper, "q1", false);
		question.setTopic(Topic.getOrCreateById(helper, "t1", true));
		// The choice is stored through the first save, before the question is read back.
		question.addSelectedChoice("c2");
		question.save();

		question = Question.getByKey(helper, "q1");
		// This object never calls getSelectedChoices before saving, so the save must not overwrite
		// the stored choices with an empty list.
		question.setText("<p>Revised</p>");
		question.save();
		assertEquals(Arrays.asList("c2"), Question.getByKey(helper, "q1").getSelectedChoices());
	}

	@Test
	public void aTopicWithoutNextTopicsHasNone() throws Exception {
		DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertTrue(Topic.getOrCreateById(helper, "t1", true).getNextTopics(helper).isEmpty());
		// An id with no row gives null rather than a new topic.
		assertNull(Topic.getById(helper, ""));
	}

	// the topic files kept where MyApp keeps them, and a file to fetch; returns its url
	static String storage(Application app) throws Exception {
		// Static global; the trailing slash matters because callers append relative paths such as
		// "topics/t1/".
		com.meldenor.a.v5.pojo.Config.fileStorageFullPath = app.getFilesDir() + "/sd/";
		// MyApp.mLoader is static as well and is rooted at the same folder, so cached files land
		// under Config.fileStorageFullPath.
		MyApp.mLoader = new LoadFile(app.getFilesDir() + "/sd/", app);
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "map.png"));
		out.write(new byte[] {1, 2, 3});
		out.close();
		// The file URL is what the topic JSON lists and what gets fetched into the topic's folder.
		return new File(app.getFilesDir(), "map.png").toURI().toString();
	}

	@Test
	public void cachingAQuestionFetchesItsListedFilesPastOneTheTopicDoesNotList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(app);
		String url = storage(app);
		// Topic t1's JSON lists only map.png's URL in files, and its priority file list is empty.
		new SaveFile(app.getFilesDir() + "/sd/").saveJsonFile("topics/t1/", "topic.json",
				JsonUtils.fromString("{\"files\":[\"" + url + "\"],\"priority\":{\"files\":[]}}"));
		Question question = Question.getOrCreateByKey(helper, "q1", false);
		// The text names two images: gone.png, which the topic does not list, comes first, and
		// map.png, which it lists, comes second.
		question.updateWithJson(JsonUtils.fromString("{\"text\":\"<QIMAGE>gone.png</QIMAGE><QIMAGE>map.png</QIMAGE>\",\"choices\":[]}"),
				Topic.getOrCreateById(helper, "t1", true), 1, true);

		// Caching must go past the unlisted gone.png and still fetch map.png into the topic's
		// folder under its own file name.
		question.cache();
		assertTrue(new File(app.getFilesDir(), "sd/topics/t1/map.png").exists());
	}

	@Test
	public void refreshingATopicFromItsNewJsonKeepsTheLessonText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHelper helper = new DatabaseHelper(app);
		String url = storage(app);
		new SaveFile(app.getFilesDir() + "/sd/").saveJsonFile("topics/t1/", "topic.json", JsonUtils.fromString("{\"id\":\"t1\",\"url_icon\":\"" + url
				+ "\",\"lesson\":{\"text\":\"<p>Halves</p>\"},\"priority\":{\"questions\":[],\"files\":[]},\"questions\":[]}"));
		Topic topic = Topic.getOrCreateById(helper, "t1", true);
		// The flag marks the topic as waiting for a reload from its JSON.
		topic.setAwaitingReloadFromJson(true);
		topic.save();

		topic.refreshFromNewTopicJson(app, helper);
		// The lesson is read from a fresh row, so this checks what refreshFromNewTopicJson stored.
		assertEquals("<p>Halves</p>", Topic.getById(helper, "t1").getLesson());
	}
}
