package com.valdevel.appcore.client.collaboration;

import com.valdevel.appcore.client.collaboration.channel.Channel;
import com.valdevel.appcore.client.collaboration.channel.PresenceChannel;
import com.valdevel.appcore.client.collaboration.channel.PrivateChannel;
import com.valdevel.appcore.client.collaboration.connection.ConnectionEventListener;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.i18n.client.Dictionary;

import java.util.MissingResourceException;

/**
 * Overlay on the Pusher client (pusher-js), which the host page loads.
 */
public final class PusherClient extends JavaScriptObject {

	private static PusherClient instance;

	protected PusherClient() {
	}

	/**
	 * The page's one client; the key and options of the first call make it. Where the page's "user"
	 * dictionary names a websocket host (pusherWsHost, host:port), the client connects there instead
	 * of to Pusher.
	 */
	public static PusherClient getInstance(String applicationKey, PusherOptions options) {
		if (instance == null) {
			String wsHost = null;
			try {
				wsHost = Dictionary.getDictionary("user").get("pusherWsHost");
			} catch (MissingResourceException e) {
				// Pusher's own host
			}
			instance = create(applicationKey, options, wsHost);
		}
		return instance;
	}

	private static native PusherClient create(String applicationKey, PusherOptions options, String wsHost) /*-{
		if (wsHost) {
			var at = wsHost.lastIndexOf(":");
			options.wsHost = wsHost.substring(0, at);
			options.wsPort = parseInt(wsHost.substring(at + 1), 10);
			options.forceTLS = false;
			options.enabledTransports = [ "ws" ];
		}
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
