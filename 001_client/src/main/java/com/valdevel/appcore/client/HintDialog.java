/*
 * A dialog with one acknowledge option, a text and a "do not show again" checkbox. center loads
 * the hidden hint ids once per page, in a list separate from Hint's. It then either opens the
 * dialog or calls onAcknowledged at once. Choosing the option with the box checked stores the id
 * remotely before onAcknowledged runs. Subclasses must implement onAcknowledged to continue.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public abstract class HintDialog extends OptionsDialog
{

	/**
	 * Shared by every HintDialog; null until the first successful load.
	 */
	private static List<String> hiddenHints;

	private FlowPanel layout;
	private String email;
	private String id;
	private CheckBox hide;
	private AppCoreMessages messages;
	private AppCoreServiceAsync remoteService;

	public HintDialog(String email, String id, String title, String text, AppCoreMessages messages, AppCoreServiceAsync remoteService)
	{
		// With a single option, buttons[0] below is the acknowledge button.
		super(title, new String[] { messages.acknowledged() });
		this.email = email;
		this.id = id;
		this.messages = messages;
		this.remoteService = remoteService;
		// layout is assigned only in getContent, so getContent must already have run before this
		// line.
		layout.add(new HTML(text));
		HorizontalPanel hidePanel = new HorizontalPanel();
		hidePanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		hidePanel.setSpacing(5);
		hide = new CheckBox();
		hidePanel.add(hide);
		hidePanel.add(new HTML(messages.doNotShowAgain()));
		layout.add(hidePanel);
	}

	@Override
	public void center()
	{
		// Asynchronous. If loading fails, the dialog is not shown, onAcknowledged runs and the list
		// stays null, so the next call retries.
		if (hiddenHints == null)
		{
			remoteService.getHiddenHints(messages.locale(), email, new AsyncCallback<List<String>>()
			{

				@Override
				public void onFailure(Throwable caught)
				{
					onAcknowledged();
				}

				@Override
				public void onSuccess(List<String> result)
				{
					hiddenHints = result;
					if (hiddenHints.contains(id))
						onAcknowledged();
					else
						HintDialog.super.center();
				}
			});
		} else
		{
			if (hiddenHints.contains(id))
				onAcknowledged();
			else
				super.center();
		}
	}

	@Override
	public Widget getContent()
	{
		layout = new FlowPanel();
		layout.setWidth("450px");
		layout.setStyleName("fs-DialogDefaultContent");
		return layout;
	}

	@Override
	protected void onOptionSelected(String option)
	{
		if (hide.getValue())
		{
			// Disabled while the request runs so a second click cannot send it again. It is
			// re-enabled on either outcome, so the user can retry after a failure.
			buttons[0].setEnabled(false);
			remoteService.hideHint(messages.locale(), email, id, new AsyncCallback<Void>()
			{
				@Override
				public void onFailure(Throwable caught)
				{
					buttons[0].setEnabled(true);
				}

				@Override
				public void onSuccess(Void result)
				{
					buttons[0].setEnabled(true);
					// Non-null, since center opens the dialog only after the list has loaded.
					hiddenHints.add(id);
					onAcknowledged();
				}
			});
		} else
			onAcknowledged();
	}

	protected abstract void onAcknowledged();
}
