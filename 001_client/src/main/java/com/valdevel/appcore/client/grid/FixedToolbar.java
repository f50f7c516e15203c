/*
 * Pairs a widget with a threshold, which is -1 when none is given. It also offers an empty
 * onStateChanged hook that subclasses can override to react when the fixed state changes.
 */
package com.valdevel.appcore.client.grid;

import com.google.gwt.user.client.ui.Widget;

public class FixedToolbar {
	public Widget widget;
	public int threshold;

	public FixedToolbar(Widget widget) {
		this.widget = widget;
		threshold = -1;
	}

	public FixedToolbar(Widget widget, int threshold) {
		this.widget = widget;
		this.threshold = threshold;
	}

	public Widget getWidget() {
		return widget;
	}

	public int getThreshold() {
		return threshold;
	}

	public void onStateChanged(boolean fixed) {
	};
};
