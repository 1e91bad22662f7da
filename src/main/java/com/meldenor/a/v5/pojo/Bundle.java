/*
 * An ORMLite record of a bundle of topics, with flags for showing the app's link and a question
 * threshold, all filled from json by updateWithJson. Each update saves the bundle. Then, for each
 * topic node, it gets or creates a Topic and saves a BundleTopic keyed bundleId_topicId. Because
 * the keys are fixed, repeated updates change the same rows instead of adding new ones.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.Iterator;

import org.codehaus.jackson.JsonNode;

/**
 * The set of topics the single-course app sells (assets/bundle.json or /bundles/@me/<id>).
 */
@DatabaseTable
public class Bundle extends DBModel {

	@DatabaseField
	private String name;
	@DatabaseField
	private String url_icon;
	@DatabaseField
	private boolean ready = false;
	@DatabaseField
	private boolean display_meldenor_link_banner;
	@DatabaseField
	private boolean display_meldenor_link_on_home_screen;
	@DatabaseField
	private boolean display_meldenor_link_on_search_screen;
	@DatabaseField
	private int number_of_questions_before_displaying_meldenor_link;

	public Bundle() {
	}

	public Bundle(String newId) {
		setId(newId);
	}

	public String getName() {
		return name;
	}

	public String getUrlIcon() {
		return url_icon;
	}

	public boolean getReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean getDisplayMeldenorLinkBanner() {
		return display_meldenor_link_banner;
	}

	public boolean getDisplayMeldenorLinkOnHomeSceen() {
		return display_meldenor_link_on_home_screen;
	}

	public boolean getDisplayMeldenorLinkOnSearchScreen() {
		return display_meldenor_link_on_search_screen;
	}

	public int getNumberOfQuestionsBeforeDisplayingMeldenorLink() {
		return number_of_questions_before_displaying_meldenor_link;
	}

	/**
	 * Stores the bundle and a BundleTopic (with its Topic row) for each of its topics.
	 * A topic's lock is taken from the json only when it is first stored, so a purchase is kept.
	 * @return false on a database error
	 */
	public boolean updateWithJson(JsonNode json, DatabaseHelper helper) {
		boolean result = false;
		try {
			name = JsonUtils.toString(json.get(Constants.name));
			url_icon = JsonUtils.toString(json.get(Constants.url_icon_for_bundle));
			display_meldenor_link_banner = JsonUtils.toBoolean(json.get("display_meldenor_link_banner"));
			display_meldenor_link_on_home_screen = JsonUtils.toBoolean(json.get("display_meldenor_link_on_home_screen"));
			display_meldenor_link_on_search_screen = JsonUtils.toBoolean(json.get("display_meldenor_link_on_search_screen"));
			// A missing count falls back to 0.
			number_of_questions_before_displaying_meldenor_link = JsonUtils.toInt(json.get("number_of_questions_before_displaying_meldenor_link"), 0);
			// Saved before the topic loop, so a SQLException in the loop still leaves the bundle's
			// own fields stored, though the method returns false.
			save();

			Dao<BundleTopic, String> btDao = helper.getBundleTopicDao();
			// The json must hold the topics array; its elements are read in order, one node per
			// topic.
			Iterator<JsonNode> topics = json.get(Constants.topics).getElements();
			while (topics.hasNext()) {
				JsonNode tnode = topics.next();
				Topic topic = Topic.getOrCreateById(helper, JsonUtils.toString(tnode.get(Constants.id)), true);
				// The key joins the two ids with an underscore, e.g. bundle "b1" and topic "t7"
				// give "b1_t7".
				BundleTopic bundleTopic = btDao.queryForId(getId() + "_" + topic.getId());
				if (bundleTopic == null) {
					bundleTopic = new BundleTopic(getId() + "_" + topic.getId());
					bundleTopic.setDao(btDao);
					bundleTopic.setBundle(this);
					bundleTopic.setTopic(topic);
					bundleTopic.setLocked(JsonUtils.toBoolean(tnode.get("locked")));
				}
				// Position, free-question count and product id are refreshed for new and existing
				// rows alike, unlike the lock.
				bundleTopic.updateWithJson(tnode);
				bundleTopic.save();
			}
			// Reached only after every topic row has been saved.
			result = true;
		} catch (SQLException e) {
			MeldenorLog.Log(e);
		}
		return result;
	}
}
