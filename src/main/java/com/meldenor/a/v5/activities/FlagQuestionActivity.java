/*
 * Lets the user report a problem with one question and then, if needed, supply an email address.
 * onCreate looks up the question from the questionId intent extra and closes at once if none is
 * found. The ask button submits an IS0001 request. On failure a dialog closes the screen; on
 * success the user is thanked if their stored email is non-empty, or otherwise shown an email
 * prompt. A valid email is saved to the app user and sent with U0012, and if that fails the user
 * can retry, which reopens the prompt, or cancel.
 */
package com.meldenor.a.v5.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.IS0001;
import com.meldenor.a.v5.api.U0012;
import com.meldenor.a.v5.layoutUtils.FlagQuestionLayout;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;
import com.meldenor.a.viewer.R;

public class FlagQuestionActivity extends MeldenorV5Activity {

	private LinearLayout myParentLayout;
	private FlagQuestionLayout myFlagQuestionLayout;
	private String questionId = null;
	private Question question = null;
	private final String TAG = "FlagQuestionActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flag_question_activity);
		
		Intent myIntent = getIntent();
		
		// A missing intent or a missing extra both leave question null, which leads to finish
		// below.
		if (myIntent != null) {
			this.questionId = myIntent.getStringExtra("questionId");
			if (this.questionId != null)
				this.question = com.meldenor.a.v5.pojo.Question.getByKey(myapp().getHelper(), this.questionId);
		}
		
		if (question == null) {
			MeldenorLog.Log("e", TAG, "OnCreate", this, "question is null");
			finish();
			// Returning here stops setup, so no views are built for an activity that is already
			// finishing.
			return;
		}
			
		
		myParentLayout = (LinearLayout)this.findViewById(R.id.flagQuestionActivityParentLayout);
		myFlagQuestionLayout = (FlagQuestionLayout) inflater.inflate(R.layout.template_flag_question_layout, null);
		myParentLayout.addView(myFlagQuestionLayout);
		
		myFlagQuestionLayout.setQuestion(this.question);
		
		myFlagQuestionLayout.setAskButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAskButton();
			}
		});

		myFlagQuestionLayout.initialise();
		
		
	}
	
	public void onAskButton() {
		
		// Without a chosen issue type no request is sent, and a dialog asks the user to pick one.
		if (myFlagQuestionLayout.isIssueTypeChosen()) {
			IS0001 myIS0001 = new IS0001(myapp(), Config.apiUrl, this, myFlagQuestionLayout.getIssueType(), myFlagQuestionLayout.getUserText(), myFlagQuestionLayout.getQuestionId());
			ApiTask task = new ApiTask(myIS0001, new APIHandler() {

				@Override
				public void handleMessage(APIResult result) {
					flagQuestionResult(result);
				}
			} );
			
			// Marks the layout as busy after queuing the task; the result arrives in
			// flagQuestionResult through the handler.
			submitPriority(task);
			myFlagQuestionLayout.apiIsRunning();
		}
		else {
			showOKDialog(getString(R.string.pleaseChooseIssueType));
		}
		
		
	}
	
	/**
	 * A null result counts as failure; its error text is then empty, so the message is just the
	 * failure string followed by a space.
	 */
	private void flagQuestionResult(APIResult result) {
		if (result == null || !result.isSuccess()) {
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					okDialogIsShowing = false;
					dialog.dismiss();
			
					finish();
				}
			};
			
			String error = "";
			if (result != null)
				error = result.getErrorMessage();
			
			showOKDialog(getString(R.string.feedbackSubmitFailed) + " " + error, okListener);
					
		}
		else {
			// we need an email address
			if (myapp().getAppUser().getEmail() != null && myapp().getAppUser().getEmail().length() > 0) {
				DialogInterface.OnClickListener okListener1 = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						okDialogIsShowing = false;
						dialog.dismiss();
				
						finish();
					}
				};
				
				showOKDialog(getString(R.string.thankYouForYourFeedback), okListener1);
			}

			else {
				requestUserEmail();
			}
				
			
		}
		
	}
	
	/**
	 * Builds a non-cancelable dialog, filled in with any stored email, and keeps it in
	 * showingDialog so the button listeners can close it.
	 */
	private void requestUserEmail() {
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = inflater.inflate(R.layout.dialog_string_input_2_button, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogView.setLayoutParams(lp);
		
		builder.setTitle(getString(R.string.thankYouForYourFeedback));
				
		final Button enterButton = (Button)dialogView.findViewById(R.id.enterButton);
		final Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
		cancelButton.setText(getString(R.string.cancel));
		final EditText emailInput = (EditText)dialogView.findViewById(R.id.StringCaptureDialogEditText);
		if (myapp().getAppUser().getEmail() != null)
			emailInput.setText(myapp().getAppUser().getEmail());
		enterButton.setText(getString(R.string.enter));
		enterButton.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// Empty or badly formatted input does nothing and leaves the dialog open; only a
				// valid address closes it and starts the update.
				if (emailInput.getText() != null && emailInput.getText().toString().length() > 0) {
					String email = emailInput.getText().toString();
					if (StringUtils.isEmailFormat(email) == true) {
						showingDialog.cancel();
						updateUserEmail(email);
					}
				}
				
				
				
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes both the dialog and the activity without saving anything.
				showingDialog.cancel();
				finish();
			}
		});
		
		
		builder.setView(dialogView);
		showingDialog = builder.create();
		showingDialog.setCancelable(false);
		showingDialog.show();

		
		
	}
	
	/**
	 * Set each time the prompt is built; the listeners read it when clicked, so it refers to the
	 * dialog shown last.
	 */
	AlertDialog showingDialog = null;
	
	
	  /**
	   * The email is stored on the app user and saved locally before the request, so it stays even
	   * if U0012 fails.
	   */
	  private void updateUserEmail(String email) {
	    	
	    	myapp().getAppUser().setEmail(email);	
	    	myapp().saveUser();
	    	
	    	U0012 myapi = new U0012(myapp(), Config.apiUrl, this, myapp().getAppUser());
			ApiTask apitask = new ApiTask( myapi, new APIHandler() {
				@Override
				public void handleMessage(APIResult result) {
					handleUpdateUserEmailResult(result);
				}
			});
			
	    	submitPriority(apitask);
	    }
	    
	    private void handleUpdateUserEmailResult(APIResult result) {
	    	// Same as a plain failure check: the result is null or not successful.
	    	if (result == null || !result.isSuccess() == true)
	    	{
	    		String alertText = getString(R.string.requestFailed);
	    		if (result != null)
	    			alertText += " (" + result.getErrorMessage() + ")";
	    		
	    		DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				okDialogIsShowing = false;
	    				dialog.dismiss();
	    		
	    				// Retry reopens the email prompt, filled in with the address already
	    				// saved.
	    				requestUserEmail();
	    			}
	    		};
	    		
	    		DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int which) {
	    				okDialogIsShowing = false;
	    				dialog.dismiss();
	    		
	    				finish();
	    			}
	    		};
	    		

	    		
	    		show2WayDialog(alertText, getString(R.string.retry), getString(R.string.cancel), listener1, listener2);
	    		
	    		
	    	}
	    	else {
	    		// Success closes the screen without any further message.
	    		finish();
				
	    	}
	    }

	
	
}
