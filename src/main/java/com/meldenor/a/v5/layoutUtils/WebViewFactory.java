/*
 * Builds a LinearLayout holding a MeldenorWebView and fills it with HTML content. The given data
 * is placed into an HTML wrapper read from the assets. Each custom tag listed in Constants.tokens
 * is then rewritten into image or button-link markup. The page is loaded with a base URL that
 * points at the content directory in file storage when that directory exists, and at the app
 * assets otherwise. One WebViewClient, created on first use and kept on the factory, routes link
 * clicks: .mp4 opens the video player activity, .mp3 plays through the factory's MediaPlayer, and
 * http or https opens a browser.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.meldenor.a.v5.activities.VideoPlayerActivity;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.io.File;

public class WebViewFactory{
	protected MediaPlayer player;
	Context callerContext;
	static String[] tokens = Constants.tokens;
	/**
	 * The start and end arrays are indexed in parallel with tokens: index 0 becomes an image, 1 a
	 * Play Video button and 2 a Play Audio button.
	 */
	static String[] tokenReplaceStart = {"<img style=\" width:100%; display:block; \" src=\"", "<p><a href=\"","<p><a href=\""};
	static String[] tokenReplaceEnd = {"\">", "\" class=\"button\">Play Video</a></p> ","\" class=\"button\">Play Audio</a></p> "};
	static String TAG = "WebViewFactory";
	SharedPreferenceManager prefManager;
	WebViewClient webViewClient;
	static Class<VideoPlayerActivity> videoPlayerClass = VideoPlayerActivity.class;

	/**
	 * Returns the parent layout, inflating template_webview when none is passed, or null when no
	 * web view is found or data is null.
	 */
	public LinearLayout getPopulatedWebview(String data, LayoutInflater inflater, Context context, String baseDir, LinearLayout webViewParent){
		callerContext = context;
		if(prefManager == null){
			prefManager = new SharedPreferenceManager(callerContext);
		}

		String htmlWrapper = AssetsUtils.getStringFromAssets(context.getString(R.string.webViewHtmlWrapperAssetName), context);
		String defaultButtonStyle = AssetsUtils.getStringFromAssets("defaultButtonStyle.html", context);
		// Works on a copy so that appending the button style on every call leaves the static end
		// array unchanged.
		String[] replaceEnd = tokenReplaceEnd.clone();
		String replacement = tokenReplaceEnd[2] + defaultButtonStyle;
		replaceEnd[2] = replacement;
		replacement = tokenReplaceEnd[1] + defaultButtonStyle;
		replaceEnd[1] = replacement;
		
		if(webViewParent == null){
			webViewParent = (LinearLayout)inflater.inflate(R.layout.template_webview, null);
		}
		MeldenorWebView myWebView = null;
		if(webViewParent.getChildCount()>0){
			myWebView = (MeldenorWebView) webViewParent.findViewById(R.id.templateWebView);	
		}
		if(myWebView == null){
			MeldenorLog.Log("e", "TAG", "getPopulatedWebview", context, "unable to find webview to populate");
			webViewParent = null;
		}else if(data!=null){
			// The literal "%@" placeholder in the wrapper marks where the content goes; tokens are
			// replaced after wrapping, so tags inside the data are converted.
			htmlWrapper = htmlWrapper.replace("%@", data);
			String webViewData = this.replaceTokens(htmlWrapper, replaceEnd);
			String q = Config.fileStorageFullPath + baseDir;
			String webViewBaseUrl = null;
			File fileTester = new File(q);
			if(fileTester.exists()){
				if(q.startsWith("/")){
					q = q.substring(1);
				}
				webViewBaseUrl = context.getString(R.string.baseUrl) + context.getString(R.string.SDCardFilePath) + baseDir;
			}else{
				webViewBaseUrl = "file:///android_asset/" + baseDir;
			}
			
			if(webViewBaseUrl.endsWith("/")){
			}else{
				// The trailing slash makes relative src and href values resolve inside the
				// directory, so "topic1" becomes "topic1/".
				webViewBaseUrl += "/";
			}
			try{
				// add a client to handle clicks:
					if(webViewClient == null){
						// The client is built once, so its context comes from the first call to
						// this method.
						webViewClient = new myWebViewClient();						
						((myWebViewClient) webViewClient).setContext(callerContext);
					}
					myWebView.setWebViewClient(webViewClient);

				myWebView.getSettings().setAllowFileAccess(true);
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.getSettings().setDefaultFontSize(getFontSize());
				// Loading with a base URL lets relative image and media links in the content
				// resolve against the chosen directory.
				myWebView.loadDataWithBaseURL(webViewBaseUrl, webViewData, "text/html", "utf-8","");		   		
			}catch(Exception ex){MeldenorLog.Log("e", TAG, "getPopulatedWebview",context,ex);}
		}else{
			MeldenorLog.Log("i", TAG, "getPopulatedWebview",callerContext,"data = null");
			webViewParent = null;
		}
		return webViewParent;
	}

	/**
	 * For each token T, replaceAll turns "<T>" into the start string and "</T>" into the end
	 * string. For example, "<T>a.mp4</T>" at index 1 becomes a paragraph linking to a.mp4 with
	 * class button. If tokens has more entries than the start array, the index error is caught and
	 * the text replaced so far is returned.
	 */
	private String replaceTokens(String data, String[] tokenReplaceEnd) {
		String result  = data;
		try{
			int i = 0;
			while(i<tokens.length){
				result = result.replaceAll("<" +tokens[i] +">", tokenReplaceStart[i]);
				result = result.replaceAll("</" +tokens[i] +">", tokenReplaceEnd[i]);
				i++;
			}		
		}catch(Exception ex){MeldenorLog.Log("e",TAG,"replaceTokens",callerContext,ex);}
		return result;
	}
	
	final class myWebViewClient extends WebViewClient {
		private Context _context;
		public void setContext(Context c){
			_context = c;
		}
     @Override
     public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	 boolean gotHandled = true;
    	 
    	 if(url.endsWith(".mp4")){
	    	 Intent myIntent = new Intent(callerContext, videoPlayerClass);
	    	 myIntent.putExtra("path", url); //Optional parameters
	    	 view.getContext().startActivity(myIntent);
    	 }else if(url.endsWith(".mp3")){
    		 // Stops and releases any earlier clip first, so at most one player held in the
    		 // factory field is active.
    		 this.stopPlaying();
    		 // MediaPlayer.create returns null on failure, and the exception from start is then
    		 // caught and logged.
    		 player = MediaPlayer.create(callerContext,
						 Uri.parse(url));
    		 try{
    			 player.start();
    		 }catch(Exception ex){MeldenorLog.Log("e", TAG, "myWebViewClient",callerContext,ex);}
    	 }else{   	 
	    	 if(url.startsWith("http://") || url.startsWith("https://")){// for links in the web - launch a browser 
			        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			              browserIntent.setData(Uri.parse(url));
			        _context.startActivity(browserIntent);    		
	    	 }else{
		    	 gotHandled = super.shouldOverrideUrlLoading(view, url);
	    	 }
    	 } 
    	 return gotHandled;
     }
     public void stopPlaying(){
    	 if (player != null) {
			 if(player.isPlaying()){
				 player.stop();
			 }
			 // Releasing and clearing the field lets the next call skip an already released
			 // player.
			 player.release();
			 player = null;
    	 }
     }
	}

	private int getFontSize(){
		int result = FontProvider.getUserSpecifiedFontSizeForWebView(callerContext);
		return result;
	}
	
}
