/*
 * A wizard step that shows the page at a given URL in an iframe filling a layout panel styled
 * fs-WizardContent. Every WizardStep callback is empty, so the step adds no button handling or
 * navigation logic of its own.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Frame;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.PushButton;

public class EmbedStep extends Composite implements WizardStep
{

	public EmbedStep(final String url)
	{
		final Frame frame = new Frame(url);
		frame.setSize("100%", "100%");
		// A frameBorder of 0 removes the browser's default iframe border.
		DOM.setElementPropertyInt(frame.getElement(), "frameBorder", 0);
		LayoutPanel layout = new LayoutPanel();
		layout.setStyleName("fs-WizardContent");
		layout.add(frame);
		initWidget(layout);
	}

	@Override
	public void init(PushButton prev, PushButton next, PushButton cancel)
	{
	}

	@Override
	public void onPrevious()
	{
	}

	@Override
	public void onNext()
	{
	}

	@Override
	public void onActive()
	{
	}

}
