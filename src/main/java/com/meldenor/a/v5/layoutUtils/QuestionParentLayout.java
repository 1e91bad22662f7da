/*
 * Shows a question with its answer choices inside a scrolling body, itself being a QuestionLayout
 * that wraps an inner one. refresh inflates or reuses an inner QuestionLayout and a ChoicesLayout,
 * places the question first in the body LinearLayout and the choices after it, then applies the
 * display mode. The mode is pushed to the choices layout and also toggles the flag and share
 * icons. The inherited inflater and question fields must be set before refresh.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.meldenor.a.viewer.R;

public class QuestionParentLayout extends QuestionLayout implements QuestionLayoutInterface.questionLayout {

	LinearLayout myLinearLayout;
	QuestionLayout myQuestionLayout;
	ChoicesLayout myChoicesLayout;
	ScrollView myScrollView;
	Button nextQuestionButton;
	/**
	 * Display mode; 0 hides the flag and share icons, any other value shows them, and the value is
	 * passed on to the choices layout.
	 */
	int mode=0;
	
	public QuestionParentLayout(Context context) {
		super(context);
	}
	
	public QuestionParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** ================================================= IMPLEMENTATION ================================================= */
	
	private void findMyViews(){
		// The body LinearLayout is cached after the first lookup, while the scroll view is looked
		// up on every call.
		if(myLinearLayout==null) myLinearLayout = (LinearLayout) findViewById(R.id.questionBodyLinearLayout);
		myScrollView = (ScrollView) findViewById(R.id.questionBodyScrollView);
	}
	
	@Override
	public void refresh() {
		
		findMyViews();
		
		getQuestionView();
		// The inner question view is inserted at the top only when it is not already first, so
		// repeated refreshes do not add it twice.
		if(myLinearLayout.getChildCount()==0 || myLinearLayout.getChildAt(0)!=myQuestionLayout) {
			myLinearLayout.addView(myQuestionLayout, 0);
		}
			
	
		// Both branches update the choices; only the first-time branch appends the newly inflated
		// layout to the body.
		if (myChoicesLayout!=null){
			getChoicesView();
		} else {
			getChoicesView();
			myLinearLayout.addView(myChoicesLayout);
		}
		
		setDisplayForMode();

	}
	
	@Override
	public void updateFontSize(){
		if (myQuestionLayout!=null) {
			myQuestionLayout.updateFontSize();
		}
		findMyViews();
		if(myChoicesLayout!=null) myChoicesLayout.updateFontSize();
	}

	private void getQuestionView() {
		if(myQuestionLayout == null){
			
			myQuestionLayout = (QuestionLayout)inflater.inflate(R.layout.template_question_layout, null);
			myQuestionLayout.setInflater(inflater);
			
			
		}
		myQuestionLayout.setQuestion(question);
		// The inner layout's web view is exposed through the inherited myWebView field.
		myWebView = myQuestionLayout.getMyWebView();
	}

	protected void getChoicesView(){
		
		if(myChoicesLayout==null){
			myChoicesLayout = (ChoicesLayout) inflater.inflate(R.layout.template_choices_layout, null);
			myChoicesLayout.setInflater(inflater);
		}
		// Mode is applied before the question so the choices are set up for the current mode.
		myChoicesLayout.setMode(getMode());
		myChoicesLayout.setQuestion(question);
			
	}
	
	public int getMode() {
		return mode;
	}

	/**
	 * Changing the mode updates the icons and choices at once, without waiting for a refresh.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		setDisplayForMode();
	}
	
	private void setDisplayForMode(){
		
		if(myChoicesLayout!=null) {
			myChoicesLayout.setMode(getMode());
		}
		
		// Looked up by id each time and null-checked because the icon may not exist in this
		// layout's view tree.
		ImageView flag = (ImageView) findViewById(R.id.questionSummaryPageFlagIcon);
		if(flag != null){
			if(mode == 0){
				flag.setVisibility(View.GONE);
			}else{
				flag.setVisibility(View.VISIBLE);
			}
		}
		
		ImageView share = (ImageView) findViewById(R.id.questionSummaryPageShareIcon);
		if(share != null){
			if(mode == 0){
				share.setVisibility(View.GONE);
			}else{
				share.setVisibility(View.VISIBLE);
			}
		}
			
		
		
	}

	/** ================================================= GETTERS & SETTERS ================================================== */

	public QuestionLayout getMyQuestionLayout() {
		return myQuestionLayout;
	}

	/**
	 * A view that already has a parent cannot be added to another, so such a layout is dropped and
	 * the next refresh inflates a fresh one.
	 */
	public void setMyQuestionLayout(QuestionLayout q) {
		if(q.getParent()!=null){ 
			myQuestionLayout=null;
		}else{
			myQuestionLayout = q;	
		}
		
	}

	public ScrollView getMyScrollView() {
		return myScrollView;
	}

	public LinearLayout getMyLinearLayout() {
		return myLinearLayout;
	}

	public ChoicesLayout getMyChoicesLayout() {
		return myChoicesLayout;
	}
	
	/** ================================================= LOCAL HELPERS ================================================== */
	
	@Override
	public void stopPlaying(){
		// Stops the inherited playback first, then the inner question layout's.
		super.stopPlaying();
		if(myQuestionLayout != null){
			myQuestionLayout.stopPlaying();
		}
	}
	
}
