/*
 * Fetches the category list from the API when a connection is available and writes the JSON of a
 * successful reply to categories.json through the app's shared file saver. run reports whether
 * that save took place.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.CT0001;
import com.meldenor.a.v5.cacheutils.SaveFile;

public class CategoriesLoader{
	private Context _context;
	private MyApp myapp;

	public CategoriesLoader(Context context, MyApp myapp){
		this._context = context;
		this.myapp = myapp;
	}

	public Boolean run() {
	    Boolean returnVal = false;
	    if(myapp.internetConnection()){
	    	CT0001 getCategoriesAPI = new CT0001(myapp, Config.apiUrl, this._context);
	    	ApiTask apiCall = new ApiTask(getCategoriesAPI);
	    	APIResult categories = apiCall.call();	    	
	    	// A null or unsuccessful result skips the save, so run returns false.
	    	if(categories != null && categories.isSuccess()){
	    		SaveFile fileSaver = MyApp.fileSaver;
	    		// The saver's own result becomes the return value.
	    		returnVal = fileSaver.saveJsonFile("", "categories.json", categories.getJson());	    		
	    	}
	    }
	    return returnVal;
	}

}
