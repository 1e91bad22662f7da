package com.meldenor.a.v5.layoutUtils;

import android.content.Context;

import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

public class FontProvider {

	// the text size the user chose with the larger/smaller buttons (TopicActivity.adjustTextSize)
	public static int getUserSpecifiedFontSizeForWebView(Context context) {
		int size = new SharedPreferenceManager(context).getSharedPreferencesInt("login", Constants.preferredTextSize);
		if (size <= 0) size = Constants.defaultTextSize;
		return size;
	}
}
