/*
 * Inflates the settings tab, sets its title bar to the localized settings string, and shows either
 * the login or the logout button based on the user given to the constructor. Each getView call
 * inflates a new ScrollView using the context and inflater held by ViewBuilder.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;

import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.viewer.R;

public class BuildConfigView extends ViewBuilder{

	User user;
	
	public BuildConfigView(Context c, LayoutInflater l, User u) {
		super(c, l);
		this.user = u;
	}

	public ScrollView getView(){
		
		ScrollView main = (ScrollView)inflater.inflate(R.layout.template_tab_config, null);

		final MeldenorTextView titleText = (MeldenorTextView) main.findViewById(R.id.titleBarText);
		if(titleText!=null){
			titleText.setText(context.getString(R.string.settings));
		}
		
		Button loginButton = (Button) main.findViewById(R.id.tabConfigLoginButton);
		Button logoutButton = (Button) main.findViewById(R.id.tabConfigLogoutButton);
		// A null user, a guest, or a user without a user name counts as signed out; exactly one
		// button stays visible afterwards.
		if(user==null || user.isGuestUser() || user.getUserName()==null){
			loginButton.setVisibility(View.VISIBLE);
			logoutButton.setVisibility(View.GONE);
		} else {
			loginButton.setVisibility(View.GONE);
			logoutButton.setVisibility(View.VISIBLE);
		}

		return main;
	}
	
	
	
}
