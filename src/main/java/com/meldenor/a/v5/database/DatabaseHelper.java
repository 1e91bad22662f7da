/*
 * Opens the app's ORMLite SQLite database named Config.dbName at schema version 1, creating eight
 * entity tables when the database is new, and hands out typed DAOs keyed by String ids.
 * setupDbFromAsset has to run before the helper first opens the database, so that a copy shipped
 * in the assets is used instead of fresh empty tables. deleteDatabase removes the file by the same
 * name.
 */
package com.meldenor.a.v5.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.meldenor.a.v5.pojo.Bundle;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Mission;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Ribbon;
import com.meldenor.a.v5.pojo.RibbonTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this makes SQLite call onUpgrade, which leaves existing tables unchanged.
	 */
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, Config.dbName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// All the creations share one try, so an SQLException stops the remaining tables and
			// is only logged; IfNotExists avoids failing on a table that already exists.
			TableUtils.createTableIfNotExists(connectionSource, Topic.class);
			TableUtils.createTableIfNotExists(connectionSource, Question.class);
			TableUtils.createTableIfNotExists(connectionSource, Mission.class);
			TableUtils.createTableIfNotExists(connectionSource, Pathway.class);
			TableUtils.createTableIfNotExists(connectionSource, Ribbon.class);
			TableUtils.createTableIfNotExists(connectionSource, RibbonTopic.class);
			TableUtils.createTableIfNotExists(connectionSource, Bundle.class);
			TableUtils.createTableIfNotExists(connectionSource, BundleTopic.class);
		} catch (SQLException e) {
			MeldenorLog.Log(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	/**
	 * getDao returns ORMLite's cached DAO for the class; the second type parameter is the String
	 * id type.
	 */
	public Dao<Topic, String> getTopicDao() throws SQLException {
		return getDao(Topic.class);
	}

	public Dao<Question, String> getQuestionDao() throws SQLException {
		return getDao(Question.class);
	}

	public Dao<Mission, String> getMissionDao() throws SQLException {
		return getDao(Mission.class);
	}

	public Dao<Pathway, String> getPathwayDao() throws SQLException {
		return getDao(Pathway.class);
	}

	public Dao<Ribbon, String> getRibbonDao() throws SQLException {
		return getDao(Ribbon.class);
	}

	public Dao<RibbonTopic, String> getRibbonTopicDao() throws SQLException {
		return getDao(RibbonTopic.class);
	}

	public Dao<Bundle, String> getBundleDao() throws SQLException {
		return getDao(Bundle.class);
	}

	public Dao<BundleTopic, String> getBundleTopicDao() throws SQLException {
		return getDao(BundleTopic.class);
	}

	/**
	 * Puts the database shipped in the assets (if any) in place before the helper first opens it.
	 */
	public static void setupDbFromAsset(Context context) {
		File dbFile = context.getDatabasePath(Config.dbName);
		// An existing database is never replaced, so user data survives later calls.
		if (dbFile.exists()) {
			return;
		}
		try {
			InputStream in = context.getAssets().open(Config.dbName);
			// The databases directory may not exist yet on first launch, before anything has
			// opened a database.
			dbFile.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(dbFile);
			AssetsUtils.copyFile(in, out);
			out.close();
			in.close();
		} catch (IOException e) {
			// no database shipped, or a copy that failed partway (removed): the helper creates the tables
			dbFile.delete();
			MeldenorLog.Log("d", "DatabaseHelper", "setupDbFromAsset", context, "no " + Config.dbName + " in assets");
		}
	}

	public static void deleteDatabase(Context context) {
		context.deleteDatabase(Config.dbName);
	}
}
