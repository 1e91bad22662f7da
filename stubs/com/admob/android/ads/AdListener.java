/*
 * Stand-in for the legacy AdMob SDK's com.admob.android.ads.AdListener, which can't be had here.
 * The callbacks an AdView reports to.
 */
package com.admob.android.ads;

public interface AdListener {
	void onFailedToReceiveAd(AdView adView);

	void onFailedToReceiveRefreshedAd(AdView adView);

	void onReceiveAd(AdView adView);

	void onReceiveRefreshedAd(AdView adView);
}
