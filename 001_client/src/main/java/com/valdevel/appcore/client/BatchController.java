/*
 * Modal popup that processes a collection one item at a time. execute() takes the next item and
 * passes it to the subclass's execute(item, data), which must report back through a BatchCallback.
 * Its handlers advance the progress bar, prepend the report lines and call execute() again. The
 * pause button moves RUNNING to PAUSED. The next execute() then either stops the chain (STOPPED,
 * with abort and resume shown) or finishes if no items are left. DONE is reached when the iterator
 * runs out, and the constructor starts the first item at once.
 */
package com.valdevel.appcore.client;

import com.valdevel.appcore.shared.ForceClientRedirectException;
import com.valdevel.appcore.shared.Report;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.ScrollPanel;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public abstract class BatchController<I, D> extends PopupPanel
{
	enum State
	{
		RUNNING, STOPPED, PAUSED, DONE
	}

	private State state = State.RUNNING;
	private int total;
	private int current = 0;
	private ProgressBar progressBar;
	private FlowPanel reportPanel = new FlowPanel();
	private Image indicator;
	private Iterator<I> items;
	private D data;
	private PushButton controller;
	private PushButton abort;
	private boolean closeOnDone;
	private AppCoreMessages messages;

	public BatchController(String title, Collection<I> items, D data, AppCoreMessages messages)
	{
		this(title, items, data, false, messages);
	}

	public BatchController(String title, Collection<I> items, D data, boolean closeOnDone, AppCoreMessages messages)
	{
		// autoHide is false and modal is true, so clicks outside neither close the popup nor reach
		// other widgets.
		super(false, true);
		this.data = data;
		this.closeOnDone = closeOnDone;
		this.messages = messages;
		this.items = items.iterator();

		setStyleName("fs-DialogBox");

		indicator = new Image("/loading.gif");

		total = items.size();
		setGlassEnabled(true);

		FlowPanel layout = new FlowPanel();
		layout.setWidth("550px");

		Label caption = new Label(title, false);
		caption.setStyleName("Caption");
		layout.add(caption);
		
		ScrollPanel reportScroller = new ScrollPanel(reportPanel);
		reportScroller.setStyleName("fs-DialogContent");
		reportScroller.addStyleName("fs-DialogDefaultContent");
		reportScroller.setSize("100%", "150px");
		layout.add(reportScroller);

		// total is fixed from the collection size; an empty collection gives a 0..0 bar, and
		// execute() goes straight to done().
		progressBar = new ProgressBar(0, total, 0);
		progressBar.setWidth("510px");
		layout.add(progressBar);

		HorizontalPanel toolbar = new HorizontalPanel();
		toolbar.setStyleName("fs-DialogButtons");
		toolbar.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		toolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		toolbar.add(indicator);
		toolbar.setCellWidth(indicator, "100%");
		controller = new PushButton(messages.pauseBatch());
		controller.setStyleName("fs-ButtonSecondary");
		controller.addClickHandler(new ClickHandler()
		{

			@Override
			public void onClick(ClickEvent event)
			{
				toggleState();
			}
		});
		abort = new PushButton(messages.abortBatch());
		abort.setStyleName("fs-ButtonPrimary");
		abort.addClickHandler(new ClickHandler()
		{

			@Override
			public void onClick(ClickEvent event)
			{
				hide();
				onAbort();
			}
		});
		toolbar.add(abort);
		abort.setVisible(false);
		toolbar.add(controller);
		layout.add(toolbar);
		this.setWidget(layout);

		// This runs the subclass's execute(item, data) inside the superclass constructor, before
		// any subclass field initializer or constructor body has run, so that method must not rely
		// on subclass fields.
		execute();
	}

	public class BatchCallback implements AsyncCallback<Report>
	{
		@Override
		public void onFailure(Throwable caught)
		{
			// A redirect stops the chain: progress does not advance, execute() is not called, the
			// popup stays open and the dialog offers to leave the page.
			if(caught instanceof ForceClientRedirectException)
			{
				final ForceClientRedirectException redirect = (ForceClientRedirectException)caught;
				ConfirmDialog redirectDialog = new ConfirmDialog(messages.forceRedirectTitle(), messages.forceRedirect(redirect.getMessage()), messages.ok(), messages.cancel()) {
					
					@Override
					protected void onConfirmed() {
						Window.Location.assign(redirect.getUrl());		
					}
				};
				redirectDialog.center();
			}
			else
			{
				// Any other failure counts as a processed item; its message is shown as an error
				// line and the batch moves on.
				current++;
				progressBar.setProgress(current);
				HTML errorMessage = new HTML(caught.getMessage());
				errorMessage.setStyleName("fs-BatchError");
				reportPanel.insert(errorMessage, 0);
				execute();
			}
		}

		@Override
		public void onSuccess(Report report)
		{
			current++;
			progressBar.setProgress(current);

			// report what was done in GUI
			List<Report.Message> reportMessages = report.getMessages();
			for (Report.Message message : reportMessages)
			{
				HTML htmlMessage = new HTML(message.getText());
				if (message.getState() == Report.Message.State.ERROR)
				{
					htmlMessage.setStyleName("fs-BatchError");
				}
				// Inserting at index 0 shows the newest lines first, so the last message of a
				// report ends up on top.
				reportPanel.insert(htmlMessage, 0);
			}

			execute();
		}
	}

	@Override
	public void show()
	{
		super.show();
		OptionsDialog.getBody().addClassName("fs-Modal");

	}

	@Override
	public void hide()
	{
		super.hide();
		OptionsDialog.getBody().removeClassName("fs-Modal");
	}

	protected abstract void execute(I item, D data);

	protected void onDone()
	{
	}

	protected void onAbort()
	{
	}

	/**
	 * True once the iterator is exhausted, which already holds while the last item runs because
	 * next() was called before it; with three items it is true during the third.
	 */
	protected boolean isLastChunk()
	{
		return !items.hasNext();
	}

	private void toggleState()
	{
		if (state == State.STOPPED)
		{
			indicator.setVisible(true);
			state = State.RUNNING;
			controller.getUpFace().setText(messages.pauseBatch());
			abort.setVisible(false);
			execute();
		}
		else if (state == State.RUNNING)
		{
			state = State.PAUSED;
			controller.getUpFace().setText(messages.pausingBatch());
			// The button stays disabled until the running item's callback reaches execute(), which
			// enables it again.
			controller.setEnabled(false);
		}
		else if (state == State.DONE)
		{
			hide();
			onDone();
		}
	}

	private void execute()
	{
		// PAUSED is acted on only here, so a pause takes effect after the current item completes.
		if (state == State.PAUSED)
		{
			controller.setEnabled(true);
			if (items.hasNext())
			{
				indicator.setVisible(false);
				state = State.STOPPED;
				abort.setVisible(true);
				controller.getUpFace().setText(messages.resumeBatch());
				return;
			}
			else
			{
				done();
				return;
			}
		}

		if (items.hasNext())
		{
			final I item = items.next();
			execute(item, data);
		}
		else
		{
			controller.setEnabled(true);
			done();
		}
	}

	private void done()
	{
		indicator.setVisible(false);
		state = State.DONE;
		controller.getUpFace().setText(messages.done());
		// Without closeOnDone the popup stays open with done on the button; clicking it then hides
		// the popup and calls onDone through toggleState.
		if (closeOnDone)
		{
			hide();
			onDone();
		}
	}
}
