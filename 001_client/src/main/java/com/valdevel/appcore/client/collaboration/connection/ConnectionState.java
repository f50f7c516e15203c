package com.valdevel.appcore.client.collaboration.connection;

/**
 * The states of the Pusher client's connection.
 */
public enum ConnectionState {
	INITIALIZED, CONNECTING, CONNECTED, UNAVAILABLE, FAILED, DISCONNECTED;

	/**
	 * The state of that name, in any case; null for a name Pusher does not use.
	 */
	public static ConnectionState fromString(String state) {
		for (ConnectionState value : values()) {
			if (value.name().equalsIgnoreCase(state)) {
				return value;
			}
		}
		return null;
	}
}
