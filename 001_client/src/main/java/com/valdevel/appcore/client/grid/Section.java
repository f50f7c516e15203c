/*
 * HTMLPanel built from the given HTML that always carries the fs-Section style. An extra style is
 * added only when a non-null one is passed.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.ui.HTMLPanel;

public class Section extends HTMLPanel {
	public Section(String content) {
		this(content, null);
	}
	public Section(String content, String style) {
		super(content);
		setStyleName("fs-Section");
		if (style != null) {
			addStyleName(style);
		}
	}
}
