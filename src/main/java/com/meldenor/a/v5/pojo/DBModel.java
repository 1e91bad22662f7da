package com.meldenor.a.v5.pojo;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;

import java.sql.SQLException;

/**
 * Base of every stored entity: the string id column and saving through the dao ORMLite hands each loaded object.
 */
public abstract class DBModel extends BaseDaoEnabled {

	public static final int synced = 0;
	public static final int not_synced = 1;

	@DatabaseField(id = true)
	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Dao.CreateOrUpdateStatus save() throws SQLException {
		return dao.createOrUpdate(this);
	}

	/**
	 * Saves a change the user made, so that it is sent to the server on the next sync.
	 */
	public Dao.CreateOrUpdateStatus save_as_user() throws SQLException {
		beforeSaveAsUser();
		return save();
	}

	protected void beforeSaveAsUser() throws SQLException {
	}
}
