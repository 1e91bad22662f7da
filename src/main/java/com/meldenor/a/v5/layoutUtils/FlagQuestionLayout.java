/*
 * Lets the user flag a question by showing either a comment entry area or a wheel picker of issue
 * categories, switching between the two and showing or hiding the soft keyboard to match. Call
 * initialise after the child views are inflated and after setAskButtonListener, because it looks
 * up children by id and reads the ask listener only once. Tapping the issue type bar opens the
 * wheel, and the wheel's listeners write the selected label into that bar. The done button closes
 * the wheel and marks a type as chosen. Callers then read the comment, issue code and question id
 * through the getters.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.viewer.R;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class FlagQuestionLayout extends RelativeLayout{
	private boolean		       resourcesWheelScrolling = false;
	private Handler 		   handler;
	private LinearLayout 	   myWheelViewParent;
	private WheelView 	       myWheelView;
	private Question	 	   question;
	private Button			   doneButton;
	private Button			   askButton;
	private EditText		   enterCommentEditText;
	private TextView		   issueTypeText; 
	/**
	 * Set only by the done button and never reset, so it stays true even if the wheel is reopened
	 * later.
	 */
	private boolean            issueTypeChosen = false;
	private RelativeLayout 	   issueTypeBar;
	private RelativeLayout 	   selectTypeLayout;
	private RelativeLayout	   enterCommentLayout;
	private OnClickListener    askButtonListener;
	
	/**
	 * Wheel labels, index-aligned with typeCodes; field initialisers run after super(context), so
	 * getContext() is already available here.
	 */
	private final String[] resourcesNames = new String[]{ 
				   getContext().getString(R.string.flagIncorrectAnswer),
			       getContext().getString(R.string.flagSpellingGrammar),
				   getContext().getString(R.string.flagMissingPictureOrAudio),
			       getContext().getString(R.string.flagOffensiveContent),
			       getContext().getString(R.string.flagCopyright),
			       getContext().getString(R.string.flagOther)
    };
	
	/**
	 * Issue code for each wheel position, looked up by getIssueType: position 2 gives code 3,
	 * while the last position, 5, gives 99 rather than 6.
	 */
	private final int[] typeCodes = new int[]{ 
		       1,
		       2,
		       3,
		       4,
		       5,
		       99
	};
	
	public FlagQuestionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public FlagQuestionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	public FlagQuestionLayout(Context context) {
		super(context);
	}

	/**
	 * Needs the inflated children, since a missing id makes findViewById return null and the
	 * following calls throw; it starts with the comment area shown and the wheel hidden.
	 */
	public void initialise(){
						
		handler = new Handler();
		enterCommentLayout = (RelativeLayout) findViewById(R.id.flagQuestionEnterCommentLayout);
		enterCommentEditText = (EditText) enterCommentLayout.findViewById(R.id.flagQuestionEditText);							
		
		issueTypeBar = (RelativeLayout) findViewById(R.id.flagQuestionIssueTypeBar);
		issueTypeText = (TextView) issueTypeBar.findViewById(R.id.flagQuestionIssueTypeText);
		issueTypeText.setText(this.getContext().getString(R.string.flagTapToChooseACategory));
		
		doneButton = (Button) findViewById(R.id.doneButton);
		askButton = (Button) findViewById(R.id.askButton);
		
		selectTypeLayout = (RelativeLayout) findViewById(R.id.flagQuestionSelectTypeLayout);
		myWheelViewParent = (LinearLayout) selectTypeLayout.findViewById(R.id.flagQuestionWheelView);
		myWheelView = (WheelView) myWheelViewParent.findViewById(R.id.wheelView);
				
		// Uses the label count so all six categories fit on the wheel at once.
		myWheelView.setVisibleItems(resourcesNames.length);
        myWheelView.setViewAdapter(new ResourcesAdapter(this.getContext()));
        // Keeps the bar label in step with each index change while the wheel moves.
        myWheelView.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateResourcesView(wheel,oldValue,newValue);		
				
			}
        });
        
        // Scrolling listener
        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            	resourcesWheelScrolling = true;
            }
            // Resyncs the label from the wheel's settled item once a scroll ends.
            public void onScrollingFinished(WheelView wheel) {
            	resourcesWheelScrolling = false;
            	updateResourcesView(wheel);
            }
        };
        
        // Set the listener
        myWheelView.addScrollingListener(scrollListener);
        
        doneButton.setOnClickListener(new View.OnClickListener() {
   		   @Override
   		   public void onClick(View v) {
   		     onDoneButton();
   		   }
   		 });
        
        // The listener is read at this moment, so a later setAskButtonListener call does not reach
        // the button, and a null value leaves the button without a listener.
        askButton.setOnClickListener(getAskButtonListener());
        
        issueTypeBar.setOnClickListener(new View.OnClickListener() {
     	   @Override
     	   public void onClick(View v) {
     	     onIssueTypeBarClick();
     	   }
        });

        enterCommentLayout.setVisibility(View.VISIBLE);
        myWheelViewParent.setVisibility(View.GONE);
        
        // Deferred by 200 ms through the handler, so the keyboard request runs after initialise
        // has returned rather than during it.
        handler.postDelayed(new Runnable()
     	{
     		@Override
     		public void run()
     		{   
     			setKeyboardVisibility();
     		}
     	},	200);
	}

	/**
	 * Marks a type as chosen even if the wheel was never moved, in which case the wheel's current
	 * item is used.
	 */
	private void onDoneButton(){
		enterCommentLayout.setVisibility(View.VISIBLE);
		myWheelViewParent.setVisibility(View.GONE);
		setKeyboardVisibility();
		issueTypeChosen = true;	
	}
	
	private void onIssueTypeBarClick(){
		enterCommentLayout.setVisibility(View.GONE);
		myWheelViewParent.setVisibility(View.VISIBLE);
		// The comment area is now GONE, so setKeyboardVisibility hides the keyboard.
		setKeyboardVisibility();
        updateResourcesView(myWheelView);
	}
	
	private void updateResourcesView(WheelView wheel, int oldValue, int newValue) {
		// newValue is always a valid index, because the adapter reports exactly
		// resourcesNames.length items.
		issueTypeText.setText(resourcesNames[newValue]);
	}

	private void updateResourcesView(WheelView wheel) {
		issueTypeText.setText(resourcesNames[wheel.getCurrentItem()]);
	}
	
	

    
    // Wheel adapter
    private class ResourcesAdapter extends AbstractWheelTextAdapter {
            // Text view resourceID
           protected ResourcesAdapter(Context context){
        	   // Each item is inflated from include_wheel_view; the text resource 0 given here is
        	   // replaced on the next line by the id of the TextView that receives the label.
        	   super(context,R.layout.include_wheel_view,0);
        	   setItemTextResource(R.id.wheelViewResourceName);
           }

             
           public View getItem(int index,View cachedView,ViewGroup parent){
        	   // Returns the base adapter's view unchanged.
        	   View view = super.getItem(index,cachedView,parent);
        	   
        	   return view;
           }
            
            // Count
            public int getItemsCount() {
                    // Matching the label array keeps every wheel index valid for both
                    // updateResourcesView overloads and for getIssueType.
                    return resourcesNames.length;
            }
            
            // Text for the given index
            protected CharSequence getItemText(int index) {
                    return resourcesNames[index];
            }
    }

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public boolean isIssueTypeChosen() {
		return issueTypeChosen;
	}
	

	public OnClickListener getAskButtonListener() {
		return askButtonListener;
	}

	public void setAskButtonListener(OnClickListener askButtonListener) {
		this.askButtonListener = askButtonListener;
	}

	public String getUserText(){
		// Returns the raw text, which may be empty if nothing was typed.
		return enterCommentEditText.getText().toString();
	}
	
	public int getIssueType(){
		// Translates the wheel position into its code, for example index 5 becomes 99.
		return typeCodes[myWheelView.getCurrentItem()];
	}
	
	public String getQuestionId(){
		// Throws if setQuestion was never called, since question is then null.
		return question.getId();
	}

	/**
	 * Detaches both button listeners so further taps do nothing; nothing in this class attaches
	 * them again.
	 */
	public void apiIsRunning() {
	    doneButton.setOnClickListener(null);
	    askButton.setOnClickListener(null);
    }
	
	private void setKeyboardVisibility(){
		 InputMethodManager mgr = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
		 
		 // Visibility of the comment area decides the keyboard: when it is visible the keyboard is
		 // shown for the edit text with SHOW_IMPLICIT, otherwise it is hidden using the edit
		 // text's window token.
		 if(enterCommentLayout.getVisibility()==View.VISIBLE) {
		     mgr.showSoftInput(enterCommentEditText, InputMethodManager.SHOW_IMPLICIT);
		 }else{
		     mgr.hideSoftInputFromWindow(enterCommentEditText.getWindowToken(), 0); 
		 }
	}

}
