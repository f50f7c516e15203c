/*
 * Row of image links that peek up from the bottom edge: each image sits 80px right of the previous
 * one, mostly hidden below the panel, slides fully into view on hover, slides back on mouse out,
 * and sends the window to its href when clicked.
 */
package com.valdevel.appcore.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.LayoutPanel;

public class AppLinksPanel extends Composite
{
	LayoutPanel layout = new LayoutPanel();
	/**
	 * hrefs must have at least as many entries as images; the i-th image links to hrefs[i].
	 */
	public AppLinksPanel(Image [] images, final String [] hrefs)
	{
		for (int i = 0; i < images.length; i++)
		{
			// For example, three images get left offsets of 0, 80 and 160 px.
			addLink(images[i], i * 80, hrefs[i]);
		}
				
		initWidget(layout);
	}

	private void addLink(final Image linkImage, int offsetX, final String href)
	{
		linkImage.addStyleName("clickable");
		linkImage.addClickHandler(new ClickHandler()
		{
			@Override
			public void onClick(ClickEvent event)
			{
				Window.Location.assign(href);
			}
		});
		layout.add(linkImage);
		layout.setWidgetLeftWidth(linkImage, offsetX, Style.Unit.PX, 65,  Style.Unit.PX);
		// A bottom of -55px with a height of 65px leaves only the top 10px visible inside the
		// panel.
		layout.setWidgetBottomHeight(linkImage, -55,  Style.Unit.PX, 65,  Style.Unit.PX);
		linkImage.addMouseOverHandler(new MouseOverHandler()
		{
			@Override
			public void onMouseOver(MouseOverEvent event)
			{
				layout.setWidgetBottomHeight(linkImage, 0,  Style.Unit.PX, 65,  Style.Unit.PX);
				layout.animate(250);				
			}
		});
		linkImage.addMouseOutHandler(new MouseOutHandler()
		{
			
			@Override
			public void onMouseOut(MouseOutEvent event)
			{
				layout.setWidgetBottomHeight(linkImage, -55,  Style.Unit.PX, 65,  Style.Unit.PX);
				layout.animate(250);
			}
		});
		
	}
}
