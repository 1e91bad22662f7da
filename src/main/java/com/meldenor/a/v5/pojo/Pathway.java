package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * The user's record of a topic played: one per topic, numbered in the order they were started.
 */
@DatabaseTable
public class Pathway extends DBModel {

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	private Topic topic;
	@DatabaseField
	private String name;
	@DatabaseField
	private int number;
	@DatabaseField
	private Date updated_ts;

	public Pathway() {
	}

	public Pathway(String newId) {
		setId(newId);
	}

	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Date getUpdated_ts() {
		return updated_ts;
	}

	public void updatedNow() {
		this.updated_ts = new Date();
	}

	/**
	 * @param max - how many to return, 0 for all
	 * @return the pathways, most recently played first, or null on a database error
	 */
	public static List<Pathway> getPathways(DatabaseHelper helper, int max) {
		List<Pathway> pathways;
		try {
			Dao<Pathway, String> dao = helper.getPathwayDao();
			QueryBuilder<Pathway, String> qb = dao.queryBuilder();
			qb.orderBy("updated_ts", false);
			qb.orderBy("number", false);
			if (max > 0) {
				qb.limit(max);
			}
			pathways = dao.query(qb.prepare());
		} catch (SQLException e) {
			MeldenorLog.Log(e);
			pathways = null;
		}
		return pathways;
	}

	public static List<Pathway> getRecentPathways(DatabaseHelper helper, int max) {
		return getPathways(helper, max);
	}

	/**
	 * Deletes all pathways but the most recent ones.
	 */
	public static void cleanupOldPathways(DatabaseHelper helper, int keep) {
		List<Pathway> pathways = getPathways(helper, 0);
		if (pathways != null && pathways.size() > keep) {
			try {
				helper.getPathwayDao().delete(pathways.subList(keep, pathways.size()));
			} catch (SQLException e) {
				MeldenorLog.Log(e);
			}
		}
	}
}
