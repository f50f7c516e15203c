package com.valdevel.appcore.client.collaboration;

import com.valdevel.appcore.client.collaboration.channel.Channel;
import com.valdevel.appcore.client.collaboration.channel.PresenceChannel;
import com.valdevel.appcore.client.collaboration.channel.PrivateChannel;
import com.valdevel.appcore.client.collaboration.connection.ConnectionEventListener;
import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay on the Pusher client (pusher-js), which the host page loads.
 */
public final class PusherClient extends JavaScriptObject {

	private static PusherClient instance;

	protected PusherClient() {
	}

	/**
	 * The page's one client; the key and options of the first call make it.
	 */
	public static PusherClient getInstance(String applicationKey, PusherOptions options) {
		if (instance == null) {
			instance = create(applicationKey, options);
		}
		return instance;
	}

	private static native PusherClient create(String applicationKey, PusherOptions options) /*-{
		return new $wnd.Pusher(applicationKey, options);
	}-*/;

	public native void addConnectionEventListener(ConnectionEventListener listener) /*-{
		this.connection.bind("state_change", function(change) {
			listener.@com.valdevel.appcore.client.collaboration.connection.ConnectionEventListener::onConnectionStateChange(Lcom/valdevel/appcore/client/collaboration/connection/ConnectionStateChange;)(change);
		});
	}-*/;

	public native Channel subscribe(String channelName) /*-{
		return this.subscribe(channelName);
	}-*/;

	/**
	 * Subscribes to the channel "private-" + channelName, which the server signs.
	 */
	public native PrivateChannel subscribePrivate(String channelName) /*-{
		return this.subscribe("private-" + channelName);
	}-*/;

	/**
	 * Subscribes to the channel "presence-" + channelName, which the server signs with the user's
	 * info.
	 */
	public native PresenceChannel subscribePresence(String channelName) /*-{
		return this.subscribe("presence-" + channelName);
	}-*/;
}
