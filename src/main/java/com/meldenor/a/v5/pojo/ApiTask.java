/*
 * Wraps an API so it can run as a Callable. The call runs on the current thread, first lowering
 * that thread's priority to the minimum. Any thrown exception is replaced by a network-error
 * APIResult. When a handler was given, it receives the result and a Constants.done message.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.concurrent.Callable;

/**
 * Runs an API call, optionally reporting the result to a handler.
 */
public class ApiTask implements Callable<APIResult>{
	private API _api;
	private APIHandler _handler;

	public ApiTask(API api){
		this._api = api;
	}
	
	public ApiTask(API api, APIHandler handler){
		this._api = api;
		this._handler = handler;
	}

	public APIResult call(){
		APIResult o;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	  try {
	    o = this._api.run();
	  }
	  catch (Exception ex) {
	    MeldenorLog.Log(ex);
	    // The no-argument APIResult marks a network error, so isSuccess reports false.
	    o = new APIResult();
	  }
	  if(null != _handler){
	  	_handler.setAPIResult(o);
	  	_handler.sendEmptyMessage(Constants.done);
	  }
	  return o;
	}
}
