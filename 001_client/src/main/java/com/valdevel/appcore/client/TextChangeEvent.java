package com.valdevel.appcore.client;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

/**
 * The text of a TextBox may have changed: a key went up or text was pasted.
 */
public class TextChangeEvent extends GwtEvent<TextChangeEvent.TextChangeEventHandler> {

  public interface TextChangeEventHandler extends EventHandler {
    void onTextChange(TextChangeEvent event);
  }

  public static final Type<TextChangeEventHandler> TYPE = new Type<TextChangeEventHandler>();

  @Override
  public Type<TextChangeEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(TextChangeEventHandler handler) {
    handler.onTextChange(this);
  }
}
