/*
 * Callback for a failed private channel subscription, given the channel and the numeric error
 * status.
 */
package com.valdevel.appcore.client.collaboration.channel;

public interface SubscriptionErrorListener {
	void onError(PrivateChannel channel, int status);
}
