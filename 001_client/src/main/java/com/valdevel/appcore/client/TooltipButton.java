/*
 * Gives a focus widget a title tooltip and optional click tracking. One constructor builds an
 * Anchor inside a styled SimplePanel; the other uses the given widget as this composite's own
 * widget. Tracking pushes an event into the page's _gaq queue for Google Analytics, if that queue
 * exists.
 */
package com.valdevel.appcore.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.SimplePanel;

public class TooltipButton extends Composite {
  private FocusWidget trigger;

  public TooltipButton(String text, String href, String target, String style,
      String tooltip, final String gaCategory, final String gaAction,
      final String gaLabel) {
    // Anchor with text, link and target window, wrapped so the style applies to the panel.
    trigger = new Anchor(text, href, target);
    trigger.setTitle(tooltip);
    addTracking(trigger, gaCategory, gaAction, gaLabel);
    SimplePanel buttonPanel = new SimplePanel(trigger);
    buttonPanel.setStyleName(style);
    initWidget(buttonPanel);
  }

  public TooltipButton(FocusWidget trigger, String tooltip,
      final String gaCategory, final String gaAction, final String gaLabel) {
    this.trigger = trigger;
    trigger.setTitle(tooltip);
    addTracking(trigger, gaCategory, gaAction, gaLabel);
    // The trigger itself becomes the composite's widget, so no wrapper element is added.
    initWidget(trigger);
  }

  private void addTracking(FocusWidget button, final String gaCategory,
      final String gaAction, final String gaLabel) {
    // Tracking is added only when all three values are non-null; any null skips it.
    if (gaCategory != null && gaAction != null && gaLabel != null) {
      button.addClickHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          trackEvent(gaCategory, gaAction, gaLabel);
        }
      });
    }

  }

  public FocusWidget getTrigger() {
    return trigger;
  }

  /**
   * Does nothing when the page defines no _gaq queue.
   */
  public native static void trackEvent(String category, String action, String label)
  /*-{
  if ($wnd._gaq) {
    $wnd._gaq
        .push([ '_trackEvent', category, action, label ]);
  }
}-*/;
  /**
   * Same as above, with a numeric value added to the event.
   */
  public native static void trackEvent(String category, String action, String label, int value)
  /*-{
  if ($wnd._gaq) {
    $wnd._gaq
        .push([ '_trackEvent', category, action, label, value ]);
  }
}-*/;
}
