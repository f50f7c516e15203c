/*
 * Callback invoked with the channel once its subscription has succeeded.
 */
package com.valdevel.appcore.client.collaboration.channel;

public interface SubscriptionSucceededListener {
	void onSucceed(Channel channel);
}
