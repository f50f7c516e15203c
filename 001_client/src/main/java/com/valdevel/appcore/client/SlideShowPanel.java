/*
 * Builds a slide show: a WizardPanel showing one page at a time fills the center of a
 * DockLayoutPanel, and a bar of thumbnails is docked along the bottom. Thumbs and panels are
 * paired by array index, and clicking thumb i asks the wizard panel to select step i.
 */
package com.valdevel.appcore.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Widget;

/**
 * Panel for presenting multi-page information such as a long form that is also presented in
 * a wizard.
 *
 */
public class SlideShowPanel extends Composite {
  
  /**
   * Holds the loop index at construction so each thumb selects its own page instead of reading a
   * loop variable later.
   */
  class ThumbClickHandler implements ClickHandler {
    int index;
    public ThumbClickHandler(int index) {
      this.index = index;
    }
    @Override
    public void onClick(ClickEvent event) {
      wizardPanel.selectStep(index, true);
    }
  }

  private WizardPanel wizardPanel;

  public SlideShowPanel(Widget[] panels, HasClickHandlers[] thumbs, int barHeight, Style.Unit unit, int thumbSpacing) {
    wizardPanel = new WizardPanel();
    wizardPanel.setStyleName("content");
    final DockLayoutPanel layout = new DockLayoutPanel(unit);
    HorizontalPanel thumbsPanel = new HorizontalPanel();
    thumbsPanel.setStyleName("thumbs");
    thumbsPanel.setSpacing(thumbSpacing);
    thumbsPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
    // The loop runs over thumbs.length, so panels needs at least as many entries; extra panels are
    // never added. Each thumb must also be a Widget because of the cast.
    for (int i=0; i<thumbs.length; i++) {
      thumbsPanel.add((Widget) thumbs[i]);
      thumbs[i].addClickHandler(new ThumbClickHandler(i));
      wizardPanel.addPanel(panels[i]);
    }
    // The south bar goes in before the center widget, since DockLayoutPanel accepts no edge
    // widgets after the center one; barHeight is measured in the unit given to the layout.
    layout.addSouth(thumbsPanel, barHeight);
    layout.add(wizardPanel);
    layout.setStyleName("fs-SlideShow");
    initWidget(layout);
  }
}
