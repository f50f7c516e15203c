/*
 * Read-only text box for handing text to the user. A click selects the whole stored text for
 * copying. A double-click passes the box's current text to onPaste, which does nothing unless a
 * subclass overrides it.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.DoubleClickEvent;
import com.google.gwt.event.dom.client.DoubleClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.TextBox;

public class CopyPasteBox extends Composite
{
	private TextBox copyPasteBox;
	private String text;

	public CopyPasteBox(String text)
	{
		this(text, null);
	}

	public CopyPasteBox(String text, String tooltip)
	{
		this.text = text;
		copyPasteBox = new TextBox();
		if (tooltip != null)
		{
			copyPasteBox.setTitle(tooltip);
		}
		copyPasteBox.setStyleName("fs-CopyPasteBox");
		copyPasteBox.setReadOnly(true);
		initWidget(copyPasteBox);

		copyPasteBox.addClickHandler(new ClickHandler()
		{

			@Override
			public void onClick(ClickEvent event)
			{
				if (CopyPasteBox.this.text != null)
				{
					// The selection length comes from the stored text, which setText keeps in step
					// with the box; when that text is null, nothing is selected.
					copyPasteBox.setSelectionRange(0, CopyPasteBox.this.text.length());
				}
			}
		});
		copyPasteBox.addDomHandler(new DoubleClickHandler()
		{

			@Override
			public void onDoubleClick(DoubleClickEvent event)
			{
				onPaste(copyPasteBox.getText());
			}
		}, DoubleClickEvent.getType());
		// Filling the box after the handlers are attached routes the initial text through setText,
		// so the stored copy and the box agree from the start.
		setText(text);
	}

	protected void onPaste(String paste)
	{

	}

	public void setText(String text)
	{
		this.text = text;
		copyPasteBox.setText(text);
	}
}
