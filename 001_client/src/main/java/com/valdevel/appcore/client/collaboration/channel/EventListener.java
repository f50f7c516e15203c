/*
 * Callback contract that receives the channel and the raw JavaScript message object each time a
 * bound channel event fires.
 */
package com.valdevel.appcore.client.collaboration.channel;

import com.google.gwt.core.client.JavaScriptObject;

public interface EventListener {
	void onEvent(Channel channel, JavaScriptObject message);
}
