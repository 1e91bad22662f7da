/*
 * Startup screen for this build, which sends launch on to SingleLanderActivity as the lander.
 */
package com.meldenor.a.v5.single.activities;

import android.content.Intent;

import com.meldenor.a.v5.activities.Startup;

public class MeldenorV5SingleStartActivity extends Startup {

	@Override
	protected Intent getLanderIntent() {
		return new Intent(this, SingleLanderActivity.class);
	}

}
