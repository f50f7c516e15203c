/*
 * Builds a card fixed at 375px wide from a FlexTable. An image fills the left column across two
 * rows, and the title and content sit stacked to its right. An optional small image goes in a
 * third row. Title and content are inserted as HTML markup, not plain text.
 */
package com.valdevel.appcore.client;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Image;

public class HighlighPanel extends Composite
{

	public HighlighPanel(Image image, String title, String content)
	{
		this(image, title, content, null);
	}

	public HighlighPanel(Image image, String title, String content, Image smallImage)
	{
		FlexTable grid = new FlexTable();
		grid.setCellPadding(0);
		grid.setCellSpacing(0);
		grid.setWidget(0, 0, image);
		grid.getFlexCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
		// The 50px image column plus the 325px text column make up the 375px width set on the
		// grid.
		grid.getFlexCellFormatter().setWidth(0, 0, "50px");
		grid.getFlexCellFormatter().setRowSpan(0, 0, 2);
		image.setStyleName("fs-HighlightImage");

		grid.setHTML(0, 1, title);
		grid.getFlexCellFormatter().setVerticalAlignment(0, 1, HasVerticalAlignment.ALIGN_BOTTOM);
		grid.getFlexCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_LEFT);
		grid.getFlexCellFormatter().setStyleName(0, 1, "fs-HighlightTitle");

		// Cell (1,0) renders in the second visual column, because the row span from (0,0) already
		// fills the first column of row 1.
		grid.setHTML(1, 0, content);
		grid.getFlexCellFormatter().setWidth(0, 1, "325px");
		grid.getFlexCellFormatter().setStyleName(1, 0, "fs-HighlightContent");
		grid.getFlexCellFormatter().setWidth(1, 0, "325px");
		grid.getFlexCellFormatter().setHorizontalAlignment(1, 0, HasHorizontalAlignment.ALIGN_LEFT);
		if (smallImage != null)
		{
			grid.setWidget(2, 1, smallImage);
		}
		grid.setWidth("375px");
		initWidget(grid);
	}

}
