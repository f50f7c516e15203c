package com.valdevel.appcore.client;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.DeckLayoutPanel;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.LayoutPanel;
import com.google.gwt.user.client.ui.ResizeComposite;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab panel whose tab bar holds any number of tabs: those that come before the first one shown
 * are hidden, and the previous and next buttons at the bar's ends move through them.
 */
public class InfiniteTabLayoutPanel extends ResizeComposite {

  public interface TabLayoutPanelStyles extends CssResource {
    String tabPanel();

    String tabs();

    String tab();

    String tabInner();

    String selected();

    String content();
  }

  public interface TabLayoutPanelResources extends ClientBundle {
    @Source("infoTabPanel.css")
    @CssResource.NotStrict
    TabLayoutPanelStyles styles();

    @Source("prevTabs.png")
    ImageResource previous();

    @Source("prevTabsDisabled.png")
    ImageResource previousDisabled();

    @Source("nextTabs.png")
    ImageResource next();

    @Source("nextTabsDisabled.png")
    ImageResource nextDisabled();
  }

  private final TabLayoutPanelResources resources;
  private final FlowPanel tabBar = new FlowPanel();
  private final DeckLayoutPanel deck = new DeckLayoutPanel();
  private final Image previous;
  private final Image next;
  private final List<Widget> tabs = new ArrayList<Widget>();
  private int first = 0;

  /**
   * The bar of the given height sits between the padding on the left and on the right, with the
   * previous and next buttons inset by the button offset; switching tabs slides the content
   * vertically or horizontally for the animation duration (0 for none).
   */
  public InfiniteTabLayoutPanel(double paddingLeft, double paddingRight, double buttonOffset,
      boolean animationVertical, int animationDuration, double barHeight, Style.Unit barUnit,
      TabLayoutPanelResources resources) {
    this.resources = resources;
    resources.styles().ensureInjected();
    previous = new Image(resources.previousDisabled());
    next = new Image(resources.nextDisabled());
    previous.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        scrollTo(first - 1);
      }
    });
    next.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        scrollTo(first + 1);
      }
    });
    tabBar.setStyleName(resources.styles().tabs());
    deck.setStyleName(resources.styles().content());
    deck.setAnimationVertical(animationVertical);
    deck.setAnimationDuration(animationDuration);

    LayoutPanel panel = new LayoutPanel();
    panel.setStyleName(resources.styles().tabPanel());
    panel.add(tabBar);
    panel.setWidgetLeftRight(tabBar, paddingLeft, barUnit, paddingRight, barUnit);
    panel.setWidgetTopHeight(tabBar, 0, barUnit, barHeight, barUnit);
    panel.add(previous);
    panel.setWidgetLeftWidth(previous, buttonOffset, barUnit, paddingLeft - buttonOffset, barUnit);
    panel.setWidgetTopHeight(previous, 0, barUnit, barHeight, barUnit);
    panel.add(next);
    panel.setWidgetRightWidth(next, buttonOffset, barUnit, paddingRight - buttonOffset, barUnit);
    panel.setWidgetTopHeight(next, 0, barUnit, barHeight, barUnit);
    panel.add(deck);
    panel.setWidgetTopBottom(deck, barHeight, barUnit, 0, barUnit);
    initWidget(panel);
  }

  /**
   * Adds a tab with the text and its content; the first one added is selected.
   */
  public void add(Widget content, String text) {
    final SimplePanel tab = new SimplePanel(new Label(text));
    tab.setStyleName(resources.styles().tab());
    tab.getWidget().setStyleName(resources.styles().tabInner());
    tab.addDomHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        selectTab(tabs.indexOf(tab));
      }
    }, ClickEvent.getType());
    tabs.add(tab);
    tabBar.add(tab);
    deck.add(content);
    if (tabs.size() == 1) {
      selectTab(0);
    }
    updateButtons();
  }

  public void selectTab(int index) {
    for (int i = 0; i < tabs.size(); i++) {
      tabs.get(i).setStyleName(resources.styles().selected(), i == index);
    }
    deck.showWidget(index);
  }

  /**
   * Makes the tab of that index the first one shown.
   */
  private void scrollTo(int index) {
    if (index < 0 || index >= tabs.size()) {
      return;
    }
    first = index;
    for (int i = 0; i < tabs.size(); i++) {
      tabs.get(i).setVisible(i >= first);
    }
    updateButtons();
  }

  private void updateButtons() {
    previous.setResource(first > 0 ? resources.previous() : resources.previousDisabled());
    next.setResource(first < tabs.size() - 1 ? resources.next() : resources.nextDisabled());
  }
}
