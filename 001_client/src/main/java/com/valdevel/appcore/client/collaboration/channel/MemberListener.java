/*
 * Callbacks for presence channel membership changes, each given the channel and the member that
 * joined or left.
 */
package com.valdevel.appcore.client.collaboration.channel;

public interface MemberListener {
	void onMemberAdded(PresenceChannel channel, Member member);
	
	void onMemberRemoved(PresenceChannel channel, Member member);
}
