/*
 * Stores one topic's place on a ribbon as its own table row, with position and removing flag as
 * plain columns. Loading fills in the whole topic (foreignAutoRefresh), but the ribbon holds only
 * its id until it is refreshed.
 */
package com.meldenor.a.v5.pojo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A topic shown on a ribbon; the id is ribbonId_topicId.
 */
@DatabaseTable
public class RibbonTopic extends DBModel {

	@DatabaseField(foreign = true)
	private Ribbon ribbon;
	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Topic topic;
	@DatabaseField
	private int position;
	@DatabaseField
	private boolean removing = false;

	/**
	 * ORMLite builds loaded rows through this no-argument constructor.
	 */
	public RibbonTopic() {
	}

	public RibbonTopic(String newId) {
		setId(newId);
	}

	public void setRibbon(Ribbon ribbon) {
		this.ribbon = ribbon;
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean getRemoving() {
		return removing;
	}

	public void setRemoving(boolean removing) {
		this.removing = removing;
	}
}
