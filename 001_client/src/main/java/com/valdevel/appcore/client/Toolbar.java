/*
 * Toolbar built as a horizontal panel inside a styled SimplePanel. Its builder methods append
 * spacers, separators, plain widgets and buttons, in call order or at an index. Each button is a
 * styled PushButton wrapped in a TooltipButton that sets its title and, when category, label and
 * message are all non-null, adds click tracking. The methods return the inner PushButton, not the
 * wrapper, while cell widths are set on the panel cells.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.PushButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * 
 * A toolbar with direct support for tooltip buttons.
 * 
 */
public class Toolbar extends Composite {
  private HorizontalPanel toolbar;

  public Toolbar() {
    toolbar = new HorizontalPanel();
    SimplePanel toolbarWrapper = new SimplePanel(toolbar);
    toolbarWrapper.setStyleName("fs-Toolbar");
    // Centers every item vertically in its cell.
    toolbar.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
    initWidget(toolbarWrapper);
  }

  public void clear() {
    toolbar.clear();
  }

  public HTML addSpace() {
    HTML space = new HTML("&nbsp;");
    toolbar.add(space);
    // A 100% cell takes all leftover width, pushing items added after it to the right end.
    toolbar.setCellWidth(space, "100%");
    return space;
  }

  public SimplePanel addSeparator() {
    SimplePanel separator = new SimplePanel();
    separator.setStyleName("fs-ToolbarSeparator");
    toolbar.add(separator);
    // The single separator gets a 6px cell; the double one gets 10px.
    toolbar.setCellWidth(separator, "6px");
    return separator;
  }

  public SimplePanel addDoubleSeparator() {
    SimplePanel separator = new SimplePanel();
    separator.setStyleName("fs-ToolbarDoubleSeparator");
    toolbar.add(separator);
    toolbar.setCellWidth(separator, "10px");
    return separator;  
  }
  
  public PushButton addButton(String icon, String tooltip, String width,
      ClickHandler clickHandler) {
    PushButton button = addButton(icon, tooltip, clickHandler);
    // the toolbar's cell holds the button's TooltipButton wrapper
    toolbar.setCellWidth(button.getParent(), width);
    return button;
  }

  public PushButton addButton(String icon, String tooltip,
      ClickHandler clickHandler) {
    // Its HTML is the icon string itself, so it can be markup or a character.
    PushButton toolbarButton = new PushButton();
    toolbarButton.setHTML(icon);
    toolbarButton.setStyleName("fs-ToolbarButton");
    if (clickHandler != null) {
      toolbarButton.addClickHandler(clickHandler);
    }
    // Null tracking fields mean TooltipButton adds no tracking handler.
    TooltipButton tooltipButton = new TooltipButton(toolbarButton, tooltip,
        null, null, null);
    toolbar.add(tooltipButton);
    return toolbarButton;
  }

  public PushButton addIconTextButton(String icon, String text, String tooltip,
      String category, String label, String message, ClickHandler clickHandler) {
    PushButton toolbarButton = new PushButton();
    toolbarButton.setStyleName("fs-ToolbarButton");
    // Icon and text go straight into the HTML, so callers must pass them as ready markup.
    toolbarButton
        .setHTML("<span class=\"fs-ToolbarButtonIcon fsc-FontIcon\">" + icon
            + "</span><span class=\"fs-ToolbarButtonText\">" + text + "</span>");
    toolbarButton.addClickHandler(clickHandler);
    // category, label and message fill TooltipButton's category, action and label slots in that
    // order.
    TooltipButton tooltipButton = new TooltipButton(toolbarButton, tooltip,
        category, label, message);
    toolbar.add(tooltipButton);
    return toolbarButton;
  }

  public PushButton addButton(String icon, String tooltip, String category,
      String label, String message, ClickHandler clickHandler) {
    // Null width means the cell width check in the overload below is skipped.
    return addButton(icon, tooltip, null, category, label, message,
        clickHandler);
  }

  public PushButton addButton(String icon, String tooltip, String width,
      String category, String label, String message, ClickHandler clickHandler) {
    PushButton toolbarButton = new PushButton();
    toolbarButton.setHTML(icon);
    toolbarButton.setStyleName("fs-ToolbarButton");
    toolbarButton.addClickHandler(clickHandler);
    TooltipButton tooltipButton = new TooltipButton(toolbarButton, tooltip,
        category, label, message);
    toolbar.add(tooltipButton);
    // Without a width the cell takes the panel's default size.
    if (width != null) {
      toolbar.setCellWidth(tooltipButton, width);
    }
    return toolbarButton;
  }

  public void add(Widget widget) {
    toolbar.add(widget);
  }

  public void add(Widget widget, String width) {
    toolbar.add(widget);
    toolbar.setCellWidth(widget, width);
  }

  /**
   * index follows HorizontalPanel.insert, counting the widgets already in the toolbar.
   */
  public void insert(Widget widget, int index, String width) {
    toolbar.insert(widget, index);
    toolbar.setCellWidth(widget, width);
  }

  public void insert(Widget widget, int index) {
    toolbar.insert(widget, index);
  }

  public int getWidgetCount() {
    return toolbar.getWidgetCount();
  }

  public void setToolbarStyle(String style) {
    toolbar.setStyleName(style);
  }

  /**
   * Gives direct access to the inner panel for layout calls not wrapped here.
   */
  public HorizontalPanel getToolbar() {
    return toolbar;
  }

}
