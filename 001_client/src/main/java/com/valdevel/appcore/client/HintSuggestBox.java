/*
 * Gives a SuggestBox hint behavior: the whole SuggestBox is displayed, while the hint goes into
 * its inner text box.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.TextBoxBase;

public class HintSuggestBox extends HintBox<TextBoxBase> {
	public HintSuggestBox(final SuggestBox suggestBox) {
		super(suggestBox, suggestBox.getTextBox());
	}

}
