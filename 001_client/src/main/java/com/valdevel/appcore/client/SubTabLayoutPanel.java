/*
 * Tab layout panel built on InfiniteTabLayoutPanel that swaps in its own stylesheet and its own
 * previous/next arrow images through a GWT ClientBundle. The nested interfaces only re-declare the
 * superclass accessors so each can be bound to a local resource file.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;

public class SubTabLayoutPanel extends InfiniteTabLayoutPanel {

  /**
   * Redeclared so the style names come from infoTabPanel.css rather than the parent bundle's
   * stylesheet.
   */
  public interface TabStyles extends TabLayoutPanelStyles {
    @Override
    String tabPanel();

    @Override
    String tabs();

    @Override
    String tab();

    @Override
    String tabInner();

    @Override
    String selected();

    @Override
    String content();
  }

  public interface TabPanelResources extends TabLayoutPanelResources {
    @Override
    @ClientBundle.Source("infoTabPanel.css") 
    @CssResource.NotStrict
    TabStyles styles();
    
    @Override
    @ClientBundle.Source("prevTabs.png")
    ImageResource previous();

    @Override
    @ClientBundle.Source("prevTabsDisabled.png")
    ImageResource previousDisabled();

    @Override
    @ClientBundle.Source("nextTabs.png")
    ImageResource next();

    @Override
    @ClientBundle.Source("nextTabsDisabled.png")
    ImageResource nextDisabled();

  }

  public SubTabLayoutPanel(double paddingLeft, double paddingRight, double buttonOffset, double barHeight, Style.Unit barUnit) {
    // GWT.create generates the bundle implementation at compile time; the image and CSS files must
    // sit beside this interface in the package.
    super(paddingLeft, paddingRight, buttonOffset, false, 0, barHeight, barUnit,
        GWT.create(TabPanelResources.class));
  }
}
