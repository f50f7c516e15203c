/*
 * Callback receiving a connection state change object, which holds both the previous state and the
 * current state.
 */
package com.valdevel.appcore.client.collaboration.connection;

public interface ConnectionEventListener {
	void onConnectionStateChange(ConnectionStateChange  state);
}
