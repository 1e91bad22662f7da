/*
 * Asks for topic changes for syncing with a session-bound GET on the sync path. When a last sync
 * marker is set, it is added as a query parameter.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.MeldenorLog;

public class TP0014 extends API {
	/**
	 * Get all topics modifications for sync purposes
	 */
	Number lastSynced;
	
	public TP0014(MyApp app, String api_url, Context activity, Number lastSynced) {
		super(app, api_url, activity);
		this.lastSynced = lastSynced;
		this.TAG = "TP0014";
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
		APIResult result = null;
		StringBuilder request = new StringBuilder();
		request.append("/topics/@me/@sync");
		
		// A null marker sends no parameter; a value of 1500 gives
		// "/topics/@me/@sync?last_synced=1500".
		if (lastSynced != null) request.append("?last_synced=").append(lastSynced.toString());
		
		try {
			result = this.get(request.toString(), false);
			return result;
			
		} catch (Exception e) {
			// Errors are logged without a context and null is returned.
			MeldenorLog.Log("e", TAG, "run", null, e);
		}

		return result;
	}
	
	public Number getLastSynced() {
		return lastSynced;
	}

	public void setLastSynced(Number lastSynced) {
		this.lastSynced = lastSynced;
	}

}
