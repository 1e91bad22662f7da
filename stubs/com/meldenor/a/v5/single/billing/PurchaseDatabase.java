/*
 * Stand-in for the Google Play (Market Billing v2) PurchaseDatabase, which can't be had here.
 * Nothing is ever bought through billing, so nothing is owned: only a test's own call to
 * markOwned(...) records an item (in the app's private preferences), and queryAllPurchasedItems
 * then lists it as the real database would, with the product id in column "_id".
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.HashSet;
import java.util.Set;

public class PurchaseDatabase {
	private static final String PREFS_NAME = "purchase.db";
	private static final String OWNED = "owned";
	private SharedPreferences prefs;

	public PurchaseDatabase(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Only for tests: records productId as owned. */
	public static void markOwned(Context context, String productId) {
		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		Set<String> owned = new HashSet<String>(p.getStringSet(OWNED, new HashSet<String>()));
		owned.add(productId);
		p.edit().putStringSet(OWNED, owned).commit();
	}

	/** The owned product ids in column "_id", or null when nothing is owned. */
	public Cursor queryAllPurchasedItems() {
		Set<String> owned = prefs.getStringSet(OWNED, new HashSet<String>());
		if (owned.isEmpty()) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
		for (String productId : owned) {
			cursor.addRow(new Object[] { productId });
		}
		return cursor;
	}

	boolean isOwned(String productId) {
		return prefs.getStringSet(OWNED, new HashSet<String>()).contains(productId);
	}

	public void close() {
	}
}
