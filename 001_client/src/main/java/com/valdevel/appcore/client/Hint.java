/*
 * Shows a modal popup tip next to a widget, with an arrow style, a "do not show again" checkbox
 * and an acknowledge button. display loads the user's hidden hint ids once per page. A hidden id
 * skips straight to onAcknowledged; otherwise setPopupPositionAndShow calls setPosition to place
 * the popup by the widget. onAcknowledged is the subclass hook that runs when the hint is skipped,
 * dismissed, or the list fails to load.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;

public class Hint extends PopupPanel implements PopupPanel.PositionCallback
{

	/**
	 * Shared by every Hint and set by the first successful getHiddenHints call, with that caller's
	 * locale and email. Null means not loaded yet.
	 */
	private static List<String> hiddenHints;
	private Widget widget;
	private VerticalPanel layout;
	private String email;
	private String id;
	private CheckBox hide;
	private AppCoreMessages messages;
	private AppCoreServiceAsync remoteService;
	private Arrow arrow;

	public static enum Arrow
	{
		TOP("fs-HintTop"), RIGHT("fs-HintRight"), BOTTOM("fs-HintBottom"), LEFT("fs-HintLeft");

		private String style;

		Arrow(String style)
		{
			this.style = style;
		}

		public String getStyle()
		{
			return style;
		}

	}

	public Hint(final String email, String id, final Widget widget, Arrow arrow, final String content, AppCoreMessages messages,
			AppCoreServiceAsync remoteService)
	{
		// Not auto-hide and modal, so clicks outside neither close the popup nor reach the page.
		super(false, true);
		this.arrow = arrow;
		this.widget = widget;
		this.email = email;
		this.id = id;
		this.messages = messages;
		this.remoteService = remoteService;
		this.setWidth("200px");
		this.setGlassEnabled(true);
		layout = new VerticalPanel();
		setWidget(layout);

		layout.add(new HTML(content));

		hide = new CheckBox(messages.doNotShowAgain());
		layout.add(hide);

		HorizontalPanel buttons = new HorizontalPanel();
		buttons.setStyleName("fs-DialogButtons");
		layout.add(buttons);

		final PushButton okButton = new PushButton(messages.acknowledged());
		okButton.setStyleName("fs-ButtonSecondary");
		buttons.add(okButton);
		okButton.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				acknowledge();
			}
		});
		Scheduler.get().scheduleDeferred(new Command()
		{
			public void execute()
			{
				okButton.setFocus(true);
			}
		});
		// setStyleName replaces earlier style names, so the arrow style must be added after it.
		setStyleName("fs-Hint");
		addStyleName(arrow.getStyle());
	}

	@Override
	public void setPosition(int offsetWidth, int offsetHeight)
	{
		// Example with TOP, a widget at left 100 and top 50, and a popup 200 wide: left is 100 +
		// 12 - 50 = 62 and top is 50 + 40 = 90. RIGHT puts the popup's right edge 12px left of the
		// widget, and BOTTOM puts its bottom edge 16px above the widget.
		int left = widget.getAbsoluteLeft();
		int top = widget.getAbsoluteTop();
		if (arrow == Arrow.TOP)
			setPopupPosition(left + 12 - offsetWidth / 4, top + 40);
		else if (arrow == Arrow.LEFT)
			setPopupPosition(left + 43, top + 12 - offsetHeight / 4);
		else if (arrow == Arrow.RIGHT)
			setPopupPosition(left - 12 - offsetWidth, top + 12 - offsetHeight / 4);
		else if (arrow == Arrow.BOTTOM)
			setPopupPosition(left + 15 - offsetWidth * 3 / 4, top - 16 - offsetHeight);
	}

	public void display()
	{
		// If the load fails, the list stays null, nothing is shown and onAcknowledged runs, so
		// callers can continue their flow. The next display() call retries.
		if (hiddenHints == null)
		{
			// Asynchronous, so display returns before the popup is shown or skipped.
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
						Hint.this.setPopupPositionAndShow(Hint.this);
				}
			});
		} else
		{
			if (hiddenHints.contains(id))
				onAcknowledged();
			else
				Hint.this.setPopupPositionAndShow(Hint.this);
		}
	}

	protected void acknowledge()
	{
		// With the box checked, the popup stays open until the server accepts the id. On failure
		// nothing happens and the user can click again.
		if (hide.getValue())
		{
			remoteService.hideHint(messages.locale(), email, id, new AsyncCallback<Void>()
			{
				@Override
				public void onFailure(Throwable caught)
				{
				}

				@Override
				public void onSuccess(Void result)
				{
					// Non-null, because display shows the popup only after the list has loaded.
					// Adding the id skips this hint on later display calls in the page.
					hiddenHints.add(id);
					hide();
					onAcknowledged();
				}
			});
		} else
		{
			hide();
			onAcknowledged();
		}
	}

	protected void onAcknowledged()
	{
	}
}
