/*
 * A Callable that caches each question's media on its calling thread at the lowest thread
 * priority. If a receiver was given, it then sends the receiver the topic id and name, with a
 * result code telling whether every question cached.
 */
package com.meldenor.a.v5.cacheutils;

import android.os.Bundle;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorResultReceiver;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Caches the media of a topic's next questions and tells the receiver whether they are all cached.
 */
public class CacheQuestions implements Callable<Boolean> {
	private List<Question> questions;
	private DatabaseHelper helper;
	private MeldenorResultReceiver receiver;
	private String topicId;
	private String topicName;

	public CacheQuestions(List<Question> questions, DatabaseHelper helper, MeldenorResultReceiver receiver, String topicId, String topicName) {
		this.questions = questions;
		this.helper = helper;
		this.receiver = receiver;
		this.topicId = topicId;
		this.topicName = topicName;
	}

	public Boolean call() {
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		// A null list counts as not cached, while an empty list counts as cached.
		boolean cached = questions != null;
		if (questions != null) {
			for (Question q : questions) {
				// There is no early exit: every question gets its caching attempt even after one
				// has failed.
				if (!q.cache()) {
					cached = false;
				}
			}
		}
		if (receiver != null) {
			Bundle data = new Bundle();
			data.putString(Constants.topic_id, topicId);
			data.putString(Constants.topicName, topicName);
			receiver.send(cached ? Constants.serviceResultTopicNextQuestionsCached : Constants.serviceResultTopicNextQuestionsNotCached, data);
		}
		return cached;
	}
}
