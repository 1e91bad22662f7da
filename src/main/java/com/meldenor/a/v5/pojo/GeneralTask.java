package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.utils.Constants;

import java.util.concurrent.Callable;

/**
 * Runs a job off the UI thread, optionally reporting its result to a handler.
 */
public abstract class GeneralTask implements Callable<Object> {
	private JobHandler _handler;

	public GeneralTask() {
	}

	public GeneralTask(JobHandler handler) {
		this._handler = handler;
	}

	public abstract Object run();

	public Object call() {
		Object o = run();
		// Without a handler, the result is only returned from call.
		if (null != _handler) {
			// The result is set before the done message, so the handler finds it when the message
			// arrives.
			_handler.setResult(o);
			_handler.sendEmptyMessage(Constants.done);
		}
		return o;
	}
}
