/*
 * A stored link between the bundle and one topic, holding the topic's position, lock state, number
 * of free questions, store product id, and the question number at which a promo dialog was last
 * shown. Bundle.updateWithJson creates it through the package-private setters and updateWithJson.
 * The public setters change the lock and the promo number afterwards.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;

import org.codehaus.jackson.JsonNode;

/**
 * A topic of the bundle with its purchase state; the id is bundleId_topicId.
 */
@DatabaseTable
public class BundleTopic extends DBModel {

	/**
	 * A plain foreign field, so reading this row loads only the bundle's id, not its other fields.
	 */
	@DatabaseField(foreign = true)
	private Bundle bundle;
	/**
	 * foreignAutoRefresh makes ORMLite load the whole Topic when this row is read, so getTopic
	 * returns filled-in fields rather than just an id.
	 */
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Topic topic;
	@DatabaseField
	private int position;
	@DatabaseField
	private boolean locked;
	@DatabaseField
	private int number_of_free_questions;
	@DatabaseField
	private String android_product_id;
	/**
	 * Not touched by updateWithJson, so the value survives later json updates.
	 */
	@DatabaseField
	private int promo_dialog_last_shown_at_question_number;

	public BundleTopic() {
	}

	public BundleTopic(String newId) {
		setId(newId);
	}

	void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public Topic getTopic() {
		return topic;
	}

	void setTopic(Topic topic) {
		this.topic = topic;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public int getNumberOfFreeQuestions() {
		return number_of_free_questions;
	}

	public String getAndroidProductId() {
		return android_product_id;
	}

	public int getPromo_dialog_last_shown_at_question_number() {
		return promo_dialog_last_shown_at_question_number;
	}

	public void setPromo_dialog_last_shown_at_question_number(int number) {
		this.promo_dialog_last_shown_at_question_number = number;
	}

	void updateWithJson(JsonNode json) {
		position = JsonUtils.toInt(json.get(Constants.position), 0);
		// A missing count falls back to Constants.allQuestionsFree, and a missing position falls
		// back to 0.
		number_of_free_questions = JsonUtils.toInt(json.get("number_of_free_questions"), Constants.allQuestionsFree);
		android_product_id = JsonUtils.toString(json.get("android_product_id"));
	}
}
