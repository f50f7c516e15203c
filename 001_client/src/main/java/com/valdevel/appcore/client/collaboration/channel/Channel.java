package com.valdevel.appcore.client.collaboration.channel;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Overlay on a channel of the Pusher client.
 */
public class Channel extends JavaScriptObject {

	protected Channel() {
	}

	public final native String getName() /*-{
		return this.name;
	}-*/;

	/**
	 * Each call adds a binding, so a listener bound twice gets every event twice.
	 */
	public final native void bind(String event, EventListener listener) /*-{
		var thiz = this;
		this.bind(event, function(data) {
			listener.@com.valdevel.appcore.client.collaboration.channel.EventListener::onEvent(Lcom/valdevel/appcore/client/collaboration/channel/Channel;Lcom/google/gwt/core/client/JavaScriptObject;)(thiz, data);
		});
	}-*/;

	public final native void addSubscriptionSucceededListener(SubscriptionSucceededListener listener) /*-{
		var thiz = this;
		this.bind("pusher:subscription_succeeded", function() {
			listener.@com.valdevel.appcore.client.collaboration.channel.SubscriptionSucceededListener::onSucceed(Lcom/valdevel/appcore/client/collaboration/channel/Channel;)(thiz);
		});
	}-*/;
}
