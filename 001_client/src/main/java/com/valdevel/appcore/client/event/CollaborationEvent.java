/*
 * GWT event that carries a TaskEvent to handlers registered under TYPE. Firing it runs dispatch,
 * which calls each handler's onCollaborationEvent with this event.
 */
package com.valdevel.appcore.client.event;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

public class CollaborationEvent extends GwtEvent<CollaborationEvent.Handler> {

	/**
	 * A single Type object is shared by every CollaborationEvent. Handlers must register with this
	 * same instance to be reached.
	 */
	public static Type<Handler> TYPE = new Type<Handler>();

	/**
	 * The wrapped task event, set once in the constructor and returned as is, including null.
	 */
	private TaskEvent event;

	public CollaborationEvent(TaskEvent event) {
		this.event = event;
	}

	@Override
	public com.google.gwt.event.shared.GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	public TaskEvent getEvent() {
		return event;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.onCollaborationEvent(this);
	}

	public interface Handler extends EventHandler {
		void onCollaborationEvent(CollaborationEvent event);
	}
}
