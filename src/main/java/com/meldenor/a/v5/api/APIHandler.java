package com.meldenor.a.v5.api;

import android.os.Handler;
import android.os.Message;

import com.meldenor.a.v5.pojo.APIResult;

/**
 * Receives the result of an ApiTask on the thread that created it.
 */
public abstract class APIHandler extends Handler {
	private APIResult _result;

	public void setAPIResult(APIResult result) {
		this._result = result;
	}

	@Override
	public void handleMessage(Message msg) {
		handleMessage(_result);
	}

	public abstract void handleMessage(APIResult result);
}
