/*
 * Callbacks each wizard page gets for button setup, navigation and activation.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.PushButton;

public interface WizardStep {
	void init(PushButton previous, PushButton next, PushButton cancel);
	void onPrevious();
	void onNext();
	void onActive();
}
