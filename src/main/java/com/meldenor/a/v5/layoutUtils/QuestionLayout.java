/*
 * Shows a single question as web content inside this linear layout. setQuestion stores the
 * question and calls refresh. refresh turns the text from getData into a populated container
 * through a WebViewFactory, using the topic's file storage folder. It then takes the container's
 * first child as the web view. Font size, gesture handling and stopping playback are all passed on
 * to that web view, and each does nothing while there is none. The inflater has to be set before
 * setQuestion, because refresh uses it at once.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.meldenor.a.v5.pojo.Question;

/**
 * 
 * This encapsulates a view that displays a single question.
 * 
 */

public class QuestionLayout extends MeldenorLinearLayout implements QuestionLayoutInterface.questionLayout {

	protected MeldenorWebView myWebView;
	protected LinearLayout myWebViewLayout;
	protected Question question;
	protected LayoutInflater inflater;
	protected String TAG = "QuestionLayout";
	WebViewFactory factory;
	
	public QuestionLayout(Context context) {
		super(context);
	}
	
	public QuestionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	
	/** ================================================= IMPLEMENTATION ================================================== */
	
	@Override
	public void refresh() {
		
		// The factory is created on first use and then kept for later refreshes.
		if(factory == null) factory = new WebViewFactory();
		
		String data = getData();
		if(data != null){
			// The previous container is handed back to the factory, so the factory can reuse it
			// across refreshes.
			myWebViewLayout = factory.getPopulatedWebview(data, inflater, getContext(), question.getTopic().getFileStorageDir(), myWebViewLayout);
		}else{
			// Clearing the reference does not remove a container that was already added as a
			// child.
			myWebViewLayout = null;	
		}
		
		
		
		if (myWebViewLayout!=null && myWebViewLayout.getChildCount()>0){
			myWebView = (MeldenorWebView) myWebViewLayout.getChildAt(0);
		}  else {
			myWebView = null;
		}

		// The container is added only while this layout has no children, so repeated refreshes
		// never add it twice.
		if (myWebViewLayout!=null && myWebView!=null && getChildCount()==0) {
			addView(myWebViewLayout);
		}
		
		
	}

	
	@Override
	public void updateFontSize(){
		if (myWebView!=null) {
			myWebView.getSettings().setDefaultFontSize(FontProvider.getUserSpecifiedFontSizeForWebView(getContext()));
		}
	}
	
/** ================================================= GETTERS & SETTERS ================================================== */
	
	public Question getQuestion() {
		return question;
	}

	@Override
	public void setQuestion(Question question) {
		this.question = question;
		refresh();
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	/**
	 * Subclasses can override this to show text other than the question itself.
	 */
	protected String getData(){
		return question.getText();
	}

	public MeldenorWebView getMyWebView() {
		return myWebView;
	}
    
    public void setGestureDetector(GestureDetector gd){
    	if(myWebView != null){
    		myWebView.setGestureDetector(gd);
    	}
    }
    
    public GestureDetector getGestureDetector(){
    	return myWebView != null ? myWebView.getGestureDetector() : null;
    }
    
    public void setMyWebView(MeldenorWebView myWebView) {
		this.myWebView = myWebView;
	}

	
	/** ================================================= LOCAL HELPERS ================================================== */
	
	public void stopPlaying(){
		if(myWebView != null){
			myWebView.stopPlaying();
		}
	}
}
