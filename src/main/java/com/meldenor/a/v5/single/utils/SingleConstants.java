/*
 * Holds fixed string keys, labels and integer codes for flash-card packs, purchase SKU suffixes,
 * stored preference entries and dialog modes.
 */
package com.meldenor.a.v5.single.utils;

public class SingleConstants {
	/**
	 * Lined up by index with flashCardDescs, so index 0 pairs "flashcard1" with "Pack 1", and both
	 * arrays hold three entries.
	 */
	public static final String[] flashCardIds = {"flashcard1", "flashcard2", "flashcard3"};
	public static final String[] flashCardDescs = {"Pack 1", "Pack 2", "Pack 3"};
	public static final String adsOffSKUSuffix = "adsoff";
	public static final String combinedFlashSKUSuffix = "combinedflash";
	public static final String flashCardLockedKey = "flashCardLocked";
	public static final String flashCardLastQuestionKey = "flashCardLastQuestionNumber";
	public static final String flashCardsSharedPreferenceKey = "flashCardsSharedPreferenceKey";
	public static final String flashCardsQuestion10PromptShown = "flashCardsQuestion10PromptShown";
	public static final String flashCardsQuestion3PromptShown = "flashCardsQuestion3PromptShown";
	public static final String flashCardMyQuestionsKey = "flashCardMyQuestions";
	public static final String buyFlashCardsReturnCode = "buyFlashCardsReturnCode";
	public static final String topicActivitySKUToPurchase = "topicActivitySKUToPurchase";
	public static final String flashCardDialogModekey = "flashCardDialogModekey";
	/**
	 * The two dialog mode values, 1 and 2, differ, so a mode read back can be told apart by a
	 * plain equality test.
	 */
	public static final int flashCardDialogModeReturnValue = 1;
	public static final int flashCardDialogModeCallTopicActivity = 2;
}
