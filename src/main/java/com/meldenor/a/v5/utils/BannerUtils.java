/*
 * Maps a question's percentage of correct answers to a difficulty banner's label string,
 * background colour and text colour resource ids. All three getters index their four-entry arrays
 * (easy, medium, hard, extreme) with the same band from getBand, so a question's label and colours
 * always agree.
 */
package com.meldenor.a.v5.utils;

import com.meldenor.a.viewer.R;

public class BannerUtils {

	/**
	 * The difficulty band of a question from the percentage of people who answered it correctly.
	 * An unknown percentage (Constants.questionDifficultyBannerDefault) counts as medium.
	 */
	private static int getBand(Double percentCorrect) {
		// Checked first so that a null never reaches the comparisons below, which would unbox it.
		if (percentCorrect == null || percentCorrect.equals(Constants.questionDifficultyBannerDefault)) {
			return 1;
		} else if (percentCorrect >= Constants.questionDifficultyBannerEasy) {
			return 0;
		} else if (percentCorrect >= Constants.questionDifficultyBannerMedium) {
			return 1;
		} else if (percentCorrect >= Constants.questionDifficultyBannerHard) {
			return 2;
		}
		// Anything below the hard threshold falls to band 3, extreme.
		return 3;
	}

	public static int getQuestionDifficultyBannerText(Double percentCorrect) {
		int[] texts = { R.string.easy, R.string.medium, R.string.hard, R.string.extreme };
		return texts[getBand(percentCorrect)];
	}

	public static int getQuestionDifficultyBannerBackgroundColor(Double percentCorrect) {
		int[] colors = { R.color.question_difficulty_banner_background_easy, R.color.question_difficulty_banner_background_medium,
				R.color.question_difficulty_banner_background_hard, R.color.question_difficulty_banner_background_extreme };
		return colors[getBand(percentCorrect)];
	}

	public static int getQuestionDifficultyBannerTextColor(Double percentCorrect) {
		int[] colors = { R.color.question_difficulty_banner_text_easy, R.color.question_difficulty_banner_text_medium,
				R.color.question_difficulty_banner_text_hard, R.color.question_difficulty_banner_text_extreme };
		return colors[getBand(percentCorrect)];
	}
}
