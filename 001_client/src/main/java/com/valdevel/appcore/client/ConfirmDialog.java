/*
 * Dialog showing an HTML message; confirming it calls the subclass's onConfirmed.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Widget;

public abstract class ConfirmDialog extends OkCancelDialog {
	/**
	 * getContent must already have set content when the constructor reaches setHTML; a field
	 * initializer would run after super(...) and overwrite it.
	 */
	private HTML content;

	public ConfirmDialog(String title, String html, String ok, String cancel) {
		super(title, ok, cancel);
		content.setHTML(html);
	}

	@Override
	public Widget getContent() {
		content = new HTML();
		// TODO maybe move this somewhere central.
		content.setStyleName("fs-DialogDefaultContent");
		return content;
	}

	@Override
	protected void onSubmit() {
		onConfirmed();
	}

	protected abstract void onConfirmed();
}
