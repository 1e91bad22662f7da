/*
 * Creates view transitions, returning a new Animation on each call so one view's animation never
 * affects another's. Slides move by whole parent widths or heights with ease-in-out, scales grow
 * or shrink about the view's centre, and fades change alpha. Durations come from
 * Constants.viewFlipSpeedMS: index 0 for leftward slides, 1 for rightward ones, 2 for scales, 3
 * for fades and 4 for upward slides.
 */
package com.meldenor.a.v5.animations;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.meldenor.a.v5.utils.Constants;

public class MeldenorAnimations {

	private static Animation slide(float fromX, float toX, float fromY, float toY, int duration) {
		// RELATIVE_TO_PARENT makes each value a fraction of the parent's size: 1.0 starts one full
		// parent width to the right, -1.0 ends one width to the left, and 0 is the view's laid-out
		// place.
		Animation a = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
		a.setDuration(duration);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		return a;
	}

	private static Animation scaleFromMiddle(float from, float to) {
		// A pivot at 0.5 of the view's own width and height scales it about its centre, so a scale
		// from 0 to 1 makes it appear from a point.
		Animation a = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(Constants.viewFlipSpeedMS[2]);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		return a;
	}

	private static Animation fade(float from, float to) {
		Animation a = new AlphaAnimation(from, to);
		a.setDuration(Constants.viewFlipSpeedMS[3]);
		return a;
	}

	public static Animation inFromRightAnimation() {
		return slide(1.0f, 0.0f, 0.0f, 0.0f, Constants.viewFlipSpeedMS[0]);
	}

	public static Animation outToLeftAnimation() {
		return slide(0.0f, -1.0f, 0.0f, 0.0f, Constants.viewFlipSpeedMS[0]);
	}

	public static Animation inFromLeftAnimation() {
		return slide(-1.0f, 0.0f, 0.0f, 0.0f, Constants.viewFlipSpeedMS[1]);
	}

	public static Animation outToRightAnimation() {
		return slide(0.0f, 1.0f, 0.0f, 0.0f, Constants.viewFlipSpeedMS[1]);
	}

	public static Animation growFromMiddleAnimation() {
		return scaleFromMiddle(0.0f, 1.0f);
	}

	public static Animation shrinkToMiddleAnimation() {
		return scaleFromMiddle(1.0f, 0.0f);
	}

	public static Animation fadeInAnimation() {
		return fade(0.0f, 1.0f);
	}

	public static Animation fadeOutAnimation() {
		return fade(1.0f, 0.0f);
	}

	public static Animation inFromBottomAnimation() {
		return slide(0.0f, 0.0f, 1.0f, 0.0f, Constants.viewFlipSpeedMS[4]);
	}

	public static Animation outToTopAnimation() {
		return slide(0.0f, 0.0f, 0.0f, -1.0f, Constants.viewFlipSpeedMS[4]);
	}

	public static Animation buttonBounceAnimation(int startOffset, int duration) {
		// Grows from 80% to full size with a bounce; startOffset is a delay in milliseconds, so
		// buttons given different offsets bounce one after another.
		Animation a = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		a.setStartOffset(startOffset);
		a.setDuration(duration);
		a.setInterpolator(new BounceInterpolator());
		return a;
	}
}
