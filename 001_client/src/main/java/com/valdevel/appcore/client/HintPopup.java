/*
 * Builds a popup that is neither modal nor auto-hide and places a message next to one or two arrow
 * images. The content is an AbsolutePanel of the given width and a fixed 300px height. The message
 * and arrows sit there at pixel offsets chosen by the Arrow value.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.AbsolutePanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;

public class HintPopup extends PopupPanel
{
	public static interface Arrows extends ClientBundle
	{
		@Source(
		{ "arrow_left.png" })
		public ImageResource left();

		@Source(
		{ "arrow_right.png" })
		public ImageResource right();

		@Source(
		{ "arrow_up.png" })
		public ImageResource up();

		@Source(
		{ "arrow_down.png" })
		public ImageResource down();

		@Source(
		{ "exmark.png" })
		public ImageResource mark();
	}
	

	public enum Arrow
	{

		LEFT, RIGHT, BOTH, UP
	}

	/**
	 * Created once through GWT deferred binding and shared by every popup.
	 */
	private static final Arrows arrows = GWT.create(Arrows.class);

	public HintPopup(Arrow arrow, String text, int width)
	{
		super(false, false);
		setStyleName("hint-popup");
		setWidth(width + "px");

		AbsolutePanel panel = new AbsolutePanel();
		panel.setSize(width + "px", "300px");

		SimplePanel messagePanel = new SimplePanel();
		HTML html = new HTML(text, true);
		html.setStyleName("hint-message");
		messagePanel.add(html);
		messagePanel.setStyleName("hint-message-panel");
		// In each case the message HTML is 25px narrower than its panel. Example with width 300
		// and LEFT: messageWidth is 268 and the html 243px, placed at x 29, right of the arrow at
		// x 0.
		if (arrow == Arrow.LEFT)
		{
			Image img = new Image(arrows.left());
			int messageWidth = width - 32;
			html.setSize(messageWidth - 25 + "px", "100%");
			messagePanel.setWidth(messageWidth + "px");
			panel.add(messagePanel, 29, 0);
			panel.add(img, 0, 1);
		} else if (arrow == Arrow.RIGHT)
		{
			// Example with width 300: messageWidth is 270 and the arrow sits at x 269, at the
			// message's right edge.
			Image img = new Image(arrows.right());
			int messageWidth = width - 30;
			html.setSize(messageWidth - 25 + "px", "100%");
			messagePanel.setWidth(messageWidth + "px");
			panel.add(messagePanel, 0, 0);
			panel.add(img, width - 31, 0);
		} else if (arrow == Arrow.UP)
		{
			// UP puts the arrow on top: the message starts 30px down and is 5px narrower than the
			// popup.
			Image img = new Image(arrows.up());
			html.setSize(width - 25 + "px", "100%");
			messagePanel.setWidth(width - 5 + "px");
			panel.add(messagePanel, 1, 30);
			panel.add(img, 0, 1);
		} else if (arrow == Arrow.BOTH)
		{
			// An arrow on each side: the message sits between the left and the right arrow.
			int messageWidth = width - 62;
			html.setSize(messageWidth - 25 + "px", "100%");
			messagePanel.setWidth(messageWidth + "px");
			panel.add(messagePanel, 29, 0);
			panel.add(new Image(arrows.left()), 0, 1);
			panel.add(new Image(arrows.right()), width - 31, 0);
		}
		setWidget(panel);
	}
}
