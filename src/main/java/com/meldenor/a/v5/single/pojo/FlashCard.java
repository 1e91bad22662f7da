/*
 * Stores a flash-card topic's question ids as one colon-joined string in shared preferences, keyed
 * by the topic id, along with a position cursor and a lock flag. The constructor restores these
 * values, and save() writes all three back after each change. Questions are served by walking the
 * id list from a start position, wrapping to the first id, so getNextQuestions resumes where the
 * last fetch ended. The lock state combines the stored flag with a "free" price and controls an
 * optional icon's visibility.
 */
package com.meldenor.a.v5.single.pojo;

import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FlashCard extends Topic {
						
	private boolean populated = false;	
	private String myQuestions;
	private int questionNumberLastAnswered;
	private SharedPreferenceManager sharedPreferenceManager;
	private boolean locked = true;
	private String price;
	private String baseSKU;
	private ImageView myLockedIcon;
	    
	public FlashCard(String newId, SharedPreferenceManager sharedPreferenceManager, String baseSKU, String price) {
		super(newId);
		this.sharedPreferenceManager = sharedPreferenceManager;
		this.baseSKU = baseSKU;  
		this.price = price;
		myQuestions = sharedPreferenceManager.getSharedPreferencesString(this.getId(), "flashCardMyQuestions");
		// A null string means nothing is stored for this id, so the cursor and lock keep their
		// defaults of 0 and locked.
		if (myQuestions == null){
			this.populated  = false;
		}else{
			this.populated = true;
			this.questionNumberLastAnswered = sharedPreferenceManager.getSharedPreferencesInt(this.getId(), "flashCardLastQuestionNumber");
			// setLocked also saves, which rewrites the values just read.
			this.setLocked(sharedPreferenceManager.getSharedPreferencesBoolean(this.getId(), "flashCardLocked"));
		}
	}

	public ArrayList<Question> getMyQuestions(DatabaseHelper dbHelper) {
		// Asks for exactly as many questions as there are ids, starting at 0, so each id is loaded
		// once.
		return getMyQuestions(dbHelper,0,myQuestions.split(":").length);
	}

	@Override
	public List<Question> getStartFirstQuestions(DatabaseHelper dbHelper, int num_of_max) {
		return getMyQuestions(dbHelper,0,num_of_max);
	}

	@Override
	public List<Question> getLastAttemptedQuestions(DatabaseHelper dbHelper, int num_of_max) {
		ArrayList<Question> questions = new ArrayList<Question>();
		return questions;
	}

	@Override
	public List<Question> getNextQuestions(DatabaseHelper dbHelper, int num_of_max) {
		int startPoint = questionNumberLastAnswered;
		return getMyQuestions(dbHelper,startPoint,num_of_max);
	}
	
	/**
	 * Example: with ids "a:b:c", start 2 and number 3, it returns c, wraps to return a, then b,
	 * and saves a cursor of 2.
	 */
	public ArrayList<Question> getMyQuestions(DatabaseHelper dbHelper, int start, int number) {
		String[] questions_id = myQuestions.split(":");
		ArrayList<Question> questions = new ArrayList<Question>();
		int pos = start;
		while (number>0){
			if (pos < questions_id.length){
				questions.add(Question.getByKey(dbHelper,questions_id[pos]));
				pos ++;
			}else{
				// wrap around to the first question
				pos = 0;
				questions.add(Question.getByKey(dbHelper,questions_id[pos]));
				pos ++;
			}
			number--;
		}
		// The cursor becomes the index after the last id returned, which getNextQuestions uses as
		// its next start.
		this.questionNumberLastAnswered = pos;
		save();
		return questions;
	}

	public void setMyQuestions(ArrayList<String> questionIds) {
		StringBuffer next = new StringBuffer();
		for (String questionId : questionIds) {
			// A separator goes in only after the first id, so ["x","y"] becomes "x:y".
			if (!next.toString().equals("")){
				next.append(":");
			}
			next.append(questionId);
		}
		this.setMyQuestions(next.toString());
		
	}
	
	public void setMyQuestions(String questions) {
		myQuestions = questions;
		populated = true;
		this.setNumberOfQuestions( myQuestions.split(":").length);
		// Resetting the cursor saves once, and the save below runs again.
		this.setQuestionNumberLastAnswered(0);		
		save();
	}
	
	public int getQuestionNumberLastAnswered() {
		return questionNumberLastAnswered;
	}

	public void setQuestionNumberLastAnswered(int questionNumberLastAnswered) {
		this.questionNumberLastAnswered = questionNumberLastAnswered;
		save();
	}

	@Override
	public Dao.CreateOrUpdateStatus save(){
		sharedPreferenceManager.putSharedPreferencesString(this.getId(),"flashCardMyQuestions", myQuestions );		
		sharedPreferenceManager.putSharedPreferencesInt(this.getId(),"flashCardLastQuestionNumber", questionNumberLastAnswered);
		sharedPreferenceManager.putSharedPreferencesBoolean(this.getId(),"flashCardLocked", locked);
		// All state goes to shared preferences rather than a DAO, so there is no create-or-update
		// status to return.
		return null;
	}

	public boolean isPopulated() {
		return populated;
	}

	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	public void preparNextQuestions(DatabaseHelper dbHelper) {
		return;
	}
	
	@Override
	public Boolean getAd(){
		return false;
	}

	public boolean isLocked() {
		// A free price overrides the stored flag, whatever setLocked recorded.
		if (this.isFree()){
			return false;
		}else{
			return locked;
		}
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		this.setLockedIconVisibility();
		this.save();
	}
	
	private void setLockedIconVisibility(){
		if (myLockedIcon!=null){
			if (isLocked()){
				myLockedIcon.setVisibility(View.VISIBLE);
			}else{
				// Uses isLocked, so free cards hide the icon; INVISIBLE keeps the icon's layout
				// space.
				myLockedIcon.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public boolean isFree() {
		return ("free".equalsIgnoreCase(price));
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}

	public String getBaseSKU() {
		return baseSKU;
	}

	public void setBaseSKU(String baseSKU) {
		this.baseSKU = baseSKU;
	}
	
	public String getSKU(){
		// In debug builds every card shares one test SKU; otherwise base "cards" and id "12" give
		// "cards.12".
		return Constants.debug ? "android.test.purchased" : baseSKU + "." + this.getId();
	}

	public String getPurchaseButtonText(){
		return this.getDesc() + " " + this.getPrice();
	}

	public ImageView getMyLockedIcon() {
		return myLockedIcon;
	}

	public void setMyLockedIcon(ImageView myLockedIcon) {
		this.myLockedIcon = myLockedIcon;
		// Applies the current lock state to the newly attached icon right away.
		this.setLockedIconVisibility();
	}

}
