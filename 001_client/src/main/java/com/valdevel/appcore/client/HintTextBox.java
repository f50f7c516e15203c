/*
 * A hint box whose displayed widget and edited box are the same TextBox. The no-argument
 * constructor creates that TextBox.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.TextBox;

public class HintTextBox extends HintBox<TextBox> {
	public HintTextBox() {
		this(new TextBox());
	}

	public HintTextBox(final TextBox textBox) {
		super(textBox, textBox);
	}

}
