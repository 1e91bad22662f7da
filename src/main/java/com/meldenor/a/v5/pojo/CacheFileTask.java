/*
 * Runs a CacheFile get for one URL into the given storage place, lowering the current thread's
 * priority first. When a JobHandler was supplied, it receives the CacheFile and then a
 * Constants.done message.
 */
package com.meldenor.a.v5.pojo;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.utils.Constants;

import java.util.concurrent.Callable;

public class CacheFileTask implements Callable<Boolean>{
	private String _url;
	private String _place_to_store;
	private JobHandler _handler;

	public CacheFileTask(String url, String place_to_store){
		this._url =url;
		this._place_to_store = place_to_store;
	}

	public CacheFileTask(String url, String place_to_store, JobHandler handler){
		this(url, place_to_store);
		this._handler = handler;
	}

	public Boolean call(){
		// The result is always true, whatever get does.
		Boolean returnVal = true;
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	  	CacheFile cf = new CacheFile(this._place_to_store);
	  	cf.get(this._url, false);
	  	if(null != this._handler){
		  	_handler.setResult(cf);
		  	_handler.sendEmptyMessage(Constants.done);
		  }

	  return returnVal;
	}
}
