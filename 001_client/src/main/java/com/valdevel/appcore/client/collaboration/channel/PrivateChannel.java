/*
 * Channel overlay that lets a Java listener receive subscription error events together with their
 * numeric status.
 */
package com.valdevel.appcore.client.collaboration.channel;

public class PrivateChannel extends Channel {

	protected PrivateChannel() {

	}

	/**
	 * thiz keeps the channel for the callback, and the JavaScript status value is handed to the
	 * Java method as an int.
	 */
	public final native void addSubscriptionErrorListener(SubscriptionErrorListener listener) /*-{
		var thiz = this;
		this.bind("pusher:subscription_error", function(status) {
			listener.@com.valdevel.appcore.client.collaboration.channel.SubscriptionErrorListener::onError(Lcom/valdevel/appcore/client/collaboration/channel/PrivateChannel;I)(thiz, status);
		});
	}-*/;
}
