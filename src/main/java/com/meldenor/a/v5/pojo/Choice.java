package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.utils.Constants;

/**
 * One answer of a question, read from the question's choices JSON (not stored on its own).
 */
public class Choice {
	private Question question;
	private String key;
	private String text;
	private String image;
	private Boolean correct;
	private double percent_in_question;

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Boolean getCorrect() {
		return correct;
	}

	public void setCorrect(Boolean correct) {
		this.correct = correct;
	}

	public Double getPercentInQuestion() {
		return percent_in_question;
	}

	public void setPercentInQuestion(double percent_in_question) {
		this.percent_in_question = percent_in_question;
	}

	/**
	 * @return the choice's picture from the topic's files, or null when it has none
	 */
	public Bitmap getImageBitmap(Context context) {
		if (image == null) {
			return null;
		}
		return Cache.getBitmapFromSDCard(context, question.getTopic().getFileStorageDir(), Cache.getFilenameFromUrlString(image), Constants.bitmapFullSize);
	}
}
