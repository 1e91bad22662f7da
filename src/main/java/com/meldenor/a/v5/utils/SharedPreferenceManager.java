/*
 * Wraps a Context to read and write values stored under a named preferences file and a key. Reads
 * run on the caller's thread and fall back to defaults. Each write starts its own thread and
 * commits there, so a read made just after a put can still see the old value, and two puts to the
 * same key may finish in either order.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

	String TAG = "SharedPreferenceManager";
	Context c;

	public SharedPreferenceManager(Context c) {
		this.c = c;
	}

	public String getSharedPreferencesString(String prefsKey, String dataKey) {
		// Mode 0 is private mode, so only this app can open the file.
		SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
		// A missing key gives null, the same result as a null settings object.
		return settings != null ? settings.getString(dataKey, null) : null;
	}

	public boolean getSharedPreferencesBoolean(String prefsKey, String dataKey) {
		SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
		return settings != null ? settings.getBoolean(dataKey, false) : false;
	}
	
	public int getSharedPreferencesInt(String prefsKey, String dataKey) {
		SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
		// A missing key gives 0. Constants.errorInt (-2) is returned only when the settings object
		// is null, so a stored 0 and an absent key look the same.
		return settings != null ? settings.getInt(dataKey, 0) : Constants.errorInt;
	}

	public void putSharedPreferencesString(final String prefsKey, final String dataKey, final String value) {
		final Runnable put =
			new Runnable() {
				public void run() {

					try {
						
						SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
						
						// commit writes to storage before returning, which is acceptable because
						// this runs off the caller's thread.
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(dataKey, value);
						editor.commit();
					}
					catch (Exception e) {
						// The null Context means a release-mode report carries device details but
						// no package name or version.
						MeldenorLog.Log("e", TAG, "putSharedPreferencesString", null, e);
					}
				}
			};
			// The caller gets no result and cannot wait for the write or learn that it failed.
			new Thread(put).start();
	}
	
	public void putSharedPreferencesInt(final String prefsKey, final String dataKey, final int value) {
		final Runnable put =
			new Runnable() {
				public void run() {

					try {
						
						SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(dataKey, value);
						editor.commit();
					}
					catch (Exception e) {
						MeldenorLog.Log("e", TAG, "putSharedPreferencesInt", null, e);
					}
				}
			};
			new Thread(put).start();
	}
	
	public void putSharedPreferencesBoolean(final String prefsKey, final String dataKey, final boolean value) {
		final Runnable put =
			new Runnable() {
				public void run() {

					try {
						
						SharedPreferences settings = c.getSharedPreferences(prefsKey, 0);
						
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(dataKey, value);
						editor.commit();
					}
					catch (Exception e) {
						MeldenorLog.Log("e", TAG, "putSharedPreferencesBoolean", null, e);
					}
				}
			};
			new Thread(put).start();
	}
}
