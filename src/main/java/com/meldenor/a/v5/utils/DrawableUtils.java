package com.meldenor.a.v5.utils;

import com.meldenor.a.viewer.R;

public class DrawableUtils {

	/**
	 * The star picture for a rating of 0 to 5, in half-star steps from 1 to 5 stars.
	 */
	public static int getRatingBackgroundResource(Double rate) {
		int[] stars = { R.drawable.star10, R.drawable.star15, R.drawable.star20, R.drawable.star25, R.drawable.star30,
				R.drawable.star35, R.drawable.star40, R.drawable.star45, R.drawable.star50 };
		int halfStars = (int) Math.round(rate * 2);
		return stars[Math.max(0, Math.min(stars.length - 1, halfStars - 2))];
	}
}
