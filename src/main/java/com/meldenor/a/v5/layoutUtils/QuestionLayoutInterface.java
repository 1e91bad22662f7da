/*
 * Holds the questionLayout interface, for views that can be given a question, refreshed and
 * resized to the font size.
 */
package com.meldenor.a.v5.layoutUtils;

import com.meldenor.a.v5.pojo.Question;

public class QuestionLayoutInterface {

	public interface questionLayout {
		public void refresh();
		public void setQuestion(Question question);
		public void updateFontSize();
	}
}
