package com.meldenor.a.v5.api;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the result of a GeneralTask or CacheFileTask on the thread that created it.
 */
public abstract class JobHandler extends Handler {
	private Object _result;

	public void setResult(Object result) {
		this._result = result;
	}

	@Override
	public void handleMessage(Message msg) {
		handleMessage(_result);
	}

	public abstract void handleMessage(Object result);
}
