/*
 * Reads a subject, a body and an optional question id from the intent, and lets the user send them
 * by e-mail or as a tweet. When the id finds a question, the question's own share text replaces or
 * extends the body. The activity closes after a send that reports success and otherwise stays
 * open.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.ShareUtils;
import com.meldenor.a.viewer.R;

/**
 * Shares what share(Bundle) passes (subject, message and the question's id) by e-mail or tweet.
 */
public class ShareActivity extends MeldenorV5Activity {
	private String subject;
	private String message;
	private Question question;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_activity);

		Intent i = getIntent();
		subject = i.getStringExtra(Constants.msgSubject);
		message = i.getStringExtra(Constants.msgBody);
		String questionId = i.getStringExtra(Constants.msgQuestionId);
		if (questionId != null) {
			// Looked up only when an id came in; otherwise question stays null and both buttons
			// use the plain message.
			question = Question.getByKey(myapp().getHelper(), questionId);
		}

		findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onEmailButton();
			}
		});
		findViewById(R.id.btnTwitter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onTwitterButton();
			}
		});
	}

	private void onEmailButton() {
		// With a question, the mail body is its e-mail text, a newline, then the message; without
		// one it is just the message.
		String text = question != null ? question.getEmailText(this) + "\n" + message : message;
		if (sendEmail(null, subject, text)) {
			finish();
		}
	}

	private void onTwitterButton() {
		// A tweet with a question uses only the question's tweet text and leaves the message out.
		String text = question != null ? question.getTweetText(this) : message;
		if (ShareUtils.sendTweet(this, text)) {
			finish();
		} else {
			showOKDialog(getString(R.string.errorTweeting));
		}
	}
}
