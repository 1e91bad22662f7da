/*
 * Picks one of four promo drawables at random, with equal odds, on each call to getPromoResource.
 */
package com.meldenor.a.v5.single.utils;

import java.util.Random;

import kankan.wheel.R;

public class PromoUtils {
	private static final int[] promoResources = {
		R.drawable.admob5_1,
		R.drawable.admob5_2,
		R.drawable.admob5_3,
		R.drawable.admob5_4	
	};
	
	public static int getPromoResource() {
		Random randomGenerator = new Random();
    	// nextInt(4) returns 0 to 3, so the index always lands inside the array.
    	int rand = randomGenerator.nextInt(promoResources.length);
		return promoResources[rand];
	}
}
