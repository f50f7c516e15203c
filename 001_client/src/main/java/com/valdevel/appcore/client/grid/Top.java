/*
 * HTMLPanel built from the given HTML and styled as fs-Top.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.ui.HTMLPanel;

public class Top extends HTMLPanel {
	public Top(String content) {
		super(content);
		setStyleName("fs-Top");
	}
}
