/*
 * Holds a channel's occupied flag and its user and subscription counts, exposed only through
 * getters.
 */
package com.valdevel.appcore.server.collaboration;

public class ChannelInfo {
	
	private boolean occupied;
	private int user_count;
	private int subscription_count;
	
	public boolean isOccupied() {
		return occupied;
	}

	public int getUserCount() {
		return user_count;
	}
	public int getSubscriptionCount() {
		return subscription_count;
	}}
