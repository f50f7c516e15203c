/*
 * Overlay on a JavaScript presence channel that reads its members collection and forwards member
 * join and leave events to a Java MemberListener. The member getters query this.members on every
 * call and hold no Java-side state. Listener registration binds directly onto the channel object.
 */
package com.valdevel.appcore.client.collaboration.channel;

import com.google.gwt.core.client.JsArray;

public final class PresenceChannel extends PrivateChannel {

	protected PresenceChannel() {

	}

	/**
	 * The count is wrapped in String(), so callers get text and must parse it to do arithmetic.
	 */
	public final native String getMembersCount() /*-{
		return String(this.members.count);
	}-*/;

	/**
	 * Builds a new JavaScript array by walking members.each. The array itself is fresh, but it
	 * holds the same member objects.
	 */
	public final native JsArray<Member> getMembers() /*-{
		var members = [];
		this.members.each(function(member) {
			members.push(member);
		});
		return members;
	}-*/;

	public final native Member getMember(String id) /*-{
		return this.members.get(id);
	}-*/;

	public final native Member getMe() /*-{
		return this.members.me;
	}-*/;

	/**
	 * Binds one handler per membership event. thiz captures the channel so the callbacks can pass
	 * it to the listener whatever this is inside them. Each call adds another pair of bindings, so
	 * registering the same listener twice delivers every event twice.
	 */
	public final native void addMemberListener(MemberListener listener) /*-{
		var thiz = this;
		this.bind("pusher:member_removed", function(member) {
			listener.@com.valdevel.appcore.client.collaboration.channel.MemberListener::onMemberRemoved(Lcom/valdevel/appcore/client/collaboration/channel/PresenceChannel;Lcom/valdevel/appcore/client/collaboration/channel/Member;)(thiz, member);
		});
		this.bind("pusher:member_added", function(member) {
			listener.@com.valdevel.appcore.client.collaboration.channel.MemberListener::onMemberAdded(Lcom/valdevel/appcore/client/collaboration/channel/PresenceChannel;Lcom/valdevel/appcore/client/collaboration/channel/Member;)(thiz, member);
		});
	}-*/;
}
