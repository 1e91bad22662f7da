package com.meldenor.a.v5.pojo;

import static org.junit.Assert.*;

import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.database.DatabaseHelper;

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
		assertEquals(DBModel.synced, Question.getByKey(helper, "q1").getSyncStatus());

		question = Question.getByKey(helper, "q1");
		question.setAttempted(true);
		question.setCorrect(false);
		question.save_as_user();

		QueryBuilder<Question, String> qb = helper.getQuestionDao().queryBuilder();
		qb.where().eq("sync_status", DBModel.not_synced);
		List<Question> toUpload = helper.getQuestionDao().query(qb.prepare());
		assertEquals(1, toUpload.size());
		assertEquals("t1", toUpload.get(0).getTopic().getId());
		assertEquals("q1", topic.getIncorrectQuestions(helper, 10).get(0).getId());
		assertEquals("t1", Topic.getHistoryTopics(helper).get(0).getId());
	}
}
