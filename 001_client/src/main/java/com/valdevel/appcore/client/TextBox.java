/*
 * TextBox that, after a key up or paste, fires a TextChangeEvent to handlers registered through
 * addTextChangeEventHandler on its own HandlerManager. The event is sent in a deferred command, so
 * it runs after the browser has put the typed or pasted text into the field.
 */
package com.valdevel.appcore.client;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.Event;

/**
 * A variant of a TextBox that fires a textchange event after key up
 * and paste events.
 * 
 *
 */
public class TextBox extends com.google.gwt.user.client.ui.TextBox implements HasHandlers {
  private HandlerManager handlerManager;

  public TextBox() {
    handlerManager = new HandlerManager(this);
    // Sinking both events is what routes them to onBrowserEvent below.
    sinkEvents(Event.ONKEYUP);
    sinkEvents(Event.ONPASTE);
  }

  @Override
  public void onBrowserEvent(final Event event) {
    super.onBrowserEvent(event);
    switch (event.getTypeInt()) {
      case Event.ONKEYUP:
      case Event.ONPASTE:
        // Deferred because the field's value is not yet updated when the paste event arrives.
        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

          public void execute() {
            fireEvent(new TextChangeEvent());            
          }
        });
      break;
    }
  }

  @Override
  public void fireEvent(GwtEvent<?> event) {
    handlerManager.fireEvent(event);
  }

  public HandlerRegistration addTextChangeEventHandler(TextChangeEvent.TextChangeEventHandler handler) {
    return handlerManager.addHandler(TextChangeEvent.TYPE, handler);
  }

}
