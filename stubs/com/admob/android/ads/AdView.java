/*
 * Stand-in for the legacy AdMob SDK's com.admob.android.ads.AdView, which can't be had here.
 * An empty view (usable from a layout XML); it makes no ad traffic, so a request for an ad
 * always tells the listener that no ad was received.
 */
package com.admob.android.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void requestFreshAd() {
		if (adListener != null) {
			adListener.onFailedToReceiveAd(this);
		}
	}
}
