/*
 * Holds one user's login and profile state and stores it in the "login" SharedPreferences file.
 * loadUserFromSharedPrefs builds a User from that file, saveUserToSharedPrefs writes a User back
 * or clears it, and updateFromJson merges fields from a server JSON object into an existing
 * instance. Load and save use the same twelve preference keys, so a key renamed in one must be
 * renamed in the other or the value is silently lost.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.codehaus.jackson.JsonNode;

public class User {
	
	int dB_PrimaryKey;

	Context context;
	
	String userId;
	String myUUID;
	String userName;
	String displayName;
	String password;
	boolean facebookUser;
	String facebookToken;
	String email;
	boolean guestUser;
	int cashBalance;
	boolean tcAgreed;
	boolean syncPending;
	
	/**
	 * Only the context and UUID come from the caller; the string fields stay null and tcAgreed and
	 * syncPending stay false until setters or a load fill them.
	 */
	public User(Context c, String UUIDOverride) {
		context = c;
		myUUID = UUIDOverride;
		facebookUser = false;
		guestUser = false;
		cashBalance = 0;
	}

	/**
	 * Each absent key falls back to null for strings, 0 for the balance and false for flags, so an
	 * empty file yields a blank user with a fresh UUID.
	 */
	public static User loadUserFromSharedPrefs(Context context) 
	{
		
	    SharedPreferences settings = context.getSharedPreferences("login", 0);
	    
	    String userId = settings.getString("userId", null);
	    String userName = settings.getString("username", null);
	    String displayName = settings.getString("displayname", null);
	    String password = settings.getString("password", null);
	    String user_UUID = settings.getString("UUID", null);
	    String email = settings.getString("email", null);
	    String facebookToken = settings.getString("facebookToken", null);
	    
	    int cashBalance = settings.getInt("cashBalance", 0);
	    	    
	    boolean guestUser = settings.getBoolean("guest", false);
	    boolean tcAgreed = settings.getBoolean("tcAgreed", false);
	    boolean facebook = settings.getBoolean("facebook", false);
	    boolean syncPending = settings.getBoolean("syncPending", false);
	    
	    // The generated UUID lives only in the returned object until saveUserToSharedPrefs runs,
	    // so two loads with no save in between return different UUIDs.
	    if (user_UUID == null){
	    	user_UUID = UUID.randomUUID().toString();
	    }
	    
	    User user = new User(context, user_UUID);
	    
    	user.setUserId(userId);
    	user.setUserName(userName);
    	user.setDisplayName(displayName);
    	user.setPassword(password);
    	user.setFacebookUser(facebook);
    	user.setFacebookToken(facebookToken);
    	user.setEmail(email);
    	user.setCashBalance(cashBalance);
    	user.setGuestUser(guestUser);
    	user.setTcAgreed(tcAgreed);
    	user.setSyncPending(syncPending);
	    
	    return user;
	}

	/**
	 * Passing null clears every key, including UUID, so the next load starts a new identity;
	 * otherwise every field of the user is written.
	 */
	public static void saveUserToSharedPrefs(Context context, User user) 
	{
		
	    SharedPreferences settings = context.getSharedPreferences("login", 0);
	    
	    
	    SharedPreferences.Editor editor = settings.edit();
	
	    if (user == null)
	    {
	    	editor.remove("userId");
	    	editor.remove("username");
	    	editor.remove("displayname");
	    	editor.remove("password");
	    	editor.remove("UUID");
	    	editor.remove("email");
	    	editor.remove("facebookToken");
	    	editor.remove("cashBalance");
	    	editor.remove("guest");
	    	editor.remove("tcAgreed");
	    	editor.remove("facebook");
	    	editor.remove("syncPending");
	    
	    }
	    else
	    {
	    	editor.putString("userId", user.getUserId());
	    	editor.putString("username", user.getUserName());
	    	editor.putString("displayname", user.getDisplayName());
	    	editor.putString("password", user.getPassword());
	    	editor.putString("UUID", user.getUUID());
	    	editor.putString("email", user.getEmail());
	    	editor.putString("facebookToken", user.getFacebookToken());
	    	editor.putInt("cashBalance", user.getCashBalance());
	    	editor.putBoolean("guest", user.isGuestUser());
	    	editor.putBoolean("tcAgreed", user.isTcAgreed());
	    	editor.putBoolean("facebook", user.isFacebookUser());
	    	editor.putBoolean("syncPending", user.isSyncPending());
	    }
	    
	    // commit writes to disk synchronously before returning, so a load right after this call
	    // sees the new values.
	    editor.commit();
	   
	}

	/**
	 * Merges only user_id, username, display_name, tc_agreed and email; a key absent from the
	 * object leaves the current value, so {"username":"x"} changes only userName and keeps the
	 * balance, UUID and flags.
	 */
	public void updateFromJson(JsonNode userNode) {
		JsonNode node;
		node = userNode.get("user_id");
		// A JSON null value is still a node here; in Jackson 1.x getTextValue returns null for it,
		// so the field is cleared rather than kept.
		if (node != null)
			setUserId(node.getTextValue());
		
		node = userNode.get("username");
		if (node != null)
			setUserName(userNode.get("username").getTextValue());
		
		node = userNode.get("display_name");
		if (node != null)
			setDisplayName(userNode.get("display_name").getTextValue());
		
		node = userNode.get("tc_agreed");
		// In Jackson 1.x getBooleanValue returns false for any non-boolean node, so a value such
		// as "true" written as a string stores false.
		if (node != null)
			setTcAgreed(userNode.get("tc_agreed").getBooleanValue());
		
		node = userNode.get("email");
		if (node != null)
			setEmail(userNode.get("email").getTextValue());
		
	}
	
	/******************** GETER & SETTER BELOW *********************************/

	public boolean isFacebookUser() {
		return facebookUser;
	}
	public void setFacebookUser(boolean facebookUser) {
		this.facebookUser = facebookUser;
	}
	public boolean isGuestUser() {
		return guestUser;
	}
	public void setGuestUser(boolean guestUser) {
		this.guestUser = guestUser;
	}
	public int getCashBalance() {
		return cashBalance;
	}
	public void setCashBalance(int cashBalance) {
		this.cashBalance = cashBalance;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String user_id) {
		this.userId = user_id;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public boolean isTcAgreed() {
		return tcAgreed;
	}
	public void setTcAgreed(boolean tcAgreed) {
		this.tcAgreed = tcAgreed;
	}
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getUUID() {
		return myUUID;
	}
	/**
	 * Replacing the UUID here is kept in preferences only after the next saveUserToSharedPrefs
	 * call.
	 */
	public void setUUID(String uUID) {
		myUUID = uUID;
	}
	public String getFacebookToken() {
		return facebookToken;
	}
	public void setFacebookToken(String facebookToken) {
		this.facebookToken = facebookToken;
	}
	
	public boolean isSyncPending() {
		return syncPending;
	}
	/**
	 * Nothing in this class reads this flag; it is only held in memory and round-tripped through
	 * the "syncPending" preference key.
	 */
	public void setSyncPending(boolean syncPending) {
		this.syncPending = syncPending;
	}


	
}
