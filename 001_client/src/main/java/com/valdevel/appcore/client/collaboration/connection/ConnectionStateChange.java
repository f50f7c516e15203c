/*
 * Overlay on a JavaScript state-change object that holds previous and current states as strings.
 * Each public getter reads the raw string through a private native helper and maps it with
 * ConnectionState.fromString. Nothing is cached, so every call repeats the lookup.
 */
package com.valdevel.appcore.client.collaboration.connection;

import com.google.gwt.core.client.JavaScriptObject;

public final class ConnectionStateChange extends JavaScriptObject {
	
	protected ConnectionStateChange () {
		
	}
	
	public ConnectionState getPreviousState() {
		return ConnectionState.fromString(getPreviousStateImpl());
	}
	
	private native String getPreviousStateImpl() /*-{
		return this.previous;
	}-*/;
	
	public ConnectionState getCurrentState() {
		return ConnectionState.fromString(getCurrentStateImpl());
	}
	
	private native String getCurrentStateImpl() /*-{
		return this.current;
	}-*/;
	
}
