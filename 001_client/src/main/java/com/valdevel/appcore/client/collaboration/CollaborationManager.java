/*
 * Connects to Pusher with an application key and cluster, subscribes to presence, private and
 * public channels, and turns what arrives into events on the GWT event bus. Presence channels feed
 * CollaborationListener objects registered per channel name: on subscription each gets its own
 * member and all others, then single members as they are added or removed. Private and public
 * channels deliver 'events' messages whose text is read with the core service's RPC stream reader
 * as a list of TaskEvent. Each one is wrapped in CollaborationEvent and fired, except
 * EventsAvailableEvent, which triggers a server fetch whose results are fired instead.
 */
package com.valdevel.appcore.client.collaboration;

import com.valdevel.appcore.client.AppCoreMessages;
import com.valdevel.appcore.client.ServerCallback;
import com.valdevel.appcore.client.collaboration.channel.Channel;
import com.valdevel.appcore.client.collaboration.channel.EventListener;
import com.valdevel.appcore.client.collaboration.channel.Member;
import com.valdevel.appcore.client.collaboration.channel.MemberListener;
import com.valdevel.appcore.client.collaboration.channel.PresenceChannel;
import com.valdevel.appcore.client.collaboration.channel.PrivateChannel;
import com.valdevel.appcore.client.collaboration.channel.SubscriptionSucceededListener;
import com.valdevel.appcore.client.collaboration.connection.ConnectionEventListener;
import com.valdevel.appcore.client.collaboration.connection.ConnectionState;
import com.valdevel.appcore.client.collaboration.connection.ConnectionStateChange;
import com.valdevel.appcore.client.event.CollaborationEvent;
import com.valdevel.appcore.shared.AppCoreServiceAsync;
import com.valdevel.appcore.shared.event.EventsAvailableEvent;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.core.client.JsArray;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HasHandlers;
import com.google.gwt.user.client.rpc.SerializationStreamFactory;
import com.google.gwt.user.client.rpc.SerializationStreamReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages collaboration using pusher.
 * 
 */
public class CollaborationManager implements HasHandlers, EventListener {
	private static final Logger logger = Logger.getLogger(CollaborationManager.class.getName());
	/**
	 * The same service object seen as a stream factory, so pushed text is decoded with the
	 * service's RPC serialization.
	 */
	private final SerializationStreamFactory pushServiceStreamFactory;
	private final EventBus eventBus;
	private AppCoreServiceAsync coreService;
	private AppCoreMessages messages;
	private PusherClient pusherClient;
	/**
	 * Listeners keyed by channel name; they may be added after subscribing, since each callback
	 * looks them up when it fires.
	 */
	private Map<String, List<CollaborationListener>> collaborationListeners;
	private List<PresenceChannel> pChannels = new ArrayList<PresenceChannel>();

	public CollaborationManager(String applicationKey, String cluster, String[] publicChannels, String[] privateChannels,
			String[] presenceChannels, AppCoreMessages messages, EventBus eventBus, AppCoreServiceAsync coreService) {
		this.messages = messages;
		this.eventBus = eventBus;
		this.coreService = coreService;
		this.pushServiceStreamFactory = (SerializationStreamFactory) coreService;
		this.collaborationListeners = new HashMap<String, List<CollaborationListener>>();
		final PusherOptions options = PusherOptions.createImpl();
		options.setCluster(cluster);
		pusherClient = PusherClient.getInstance(applicationKey, options);
		pusherClient.addConnectionEventListener(new ConnectionEventListener() {

			public void onConnectionStateChange(ConnectionStateChange state) {
				// Only the change into CONNECTED reaches onConnected; other transitions are
				// ignored.
				if (state.getCurrentState() == ConnectionState.CONNECTED) {
					onConnected();
				}
			}
		});

		// Subscribe to presence channels
		for (String presenceChannelName : presenceChannels) {
			PresenceChannel channel = pusherClient.subscribePresence(presenceChannelName);
			pChannels.add(channel);
			channel.addSubscriptionSucceededListener(new SubscriptionSucceededListener() {

				public void onSucceed(Channel channel) {
					// Members include this session; it is found through getMe and left out by
					// session id. Example: members a, b, c with me b give the list a, c.
					JsArray<Member> members = ((PresenceChannel) channel).getMembers();
					Collaborator me = ((PresenceChannel) channel).getMe().getInfo();
					logger.log(Level.INFO, "me=" + me.sessionId());
					List<CollaborationListener> listeners = collaborationListeners.get(channel.getName());

					List<Collaborator> collaborators = new ArrayList<Collaborator>();
					for (int i = 0; i < members.length(); i++) {
						Collaborator collaborator = members.get(i).getInfo();
						if (!collaborator.sessionId().equals(me.sessionId()))
							collaborators.add(collaborator);
					}
					// With no listener registered yet the member list is dropped; a listener added
					// later gets only later adds and removes.
					if (listeners != null) {
						for (CollaborationListener collaborationListener : listeners) {
							collaborationListener.setCollaborators(me, collaborators);
						}
					}
				}
			});
			channel.addMemberListener(new MemberListener() {

				public void onMemberRemoved(PresenceChannel channel, Member member) {
					List<CollaborationListener> listeners = collaborationListeners.get(channel.getName());
					if (listeners != null) {
						for (CollaborationListener collaborationListener : listeners) {
							collaborationListener.removeCollaborator(member.getInfo());
						}
					}
				}

				public void onMemberAdded(PresenceChannel channel, Member member) {
					List<CollaborationListener> listeners = collaborationListeners.get(channel.getName());
					if (listeners != null) {
						for (CollaborationListener collaborationListener : listeners) {
							collaborationListener.addCollaborator(member.getInfo());
						}
					}
				}
			});
		}

		// Subscribe to our private channels
		for (String channelName : privateChannels) {
			PrivateChannel channel = pusherClient.subscribePrivate(channelName);
			// Private and public channels share this object as the listener for the 'events' name;
			// presence channels get no such binding.
			channel.bind("events", this);
		}

		// Subscribe to our public channels
		for (String channelName : publicChannels) {
			final Channel channel = pusherClient.subscribe(channelName);
			channel.bind("events", this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valdevel.appcore.client.collaboration.channel.EventListener#onEvent(com.valdevel.appcore.client.collaboration.channel.Channel, com.google.gwt.core.client.JavaScriptObject)
	 */
	public void onEvent(Channel channel, JavaScriptObject data) {
		// The string form of the payload is what onMessage decodes.
		onMessage(data.toString());
	}

	/**
	 * Publishes the given event
	 * 
	 * @param event
	 *            the event to fire
	 */
	public void fireEvent(GwtEvent<?> event) {
		// Every decoded event reaches the bus through this method.
		logger.log(Level.FINE, "Fire event=" + event + " to bus=" + eventBus);
		eventBus.fireEvent(event);
	}

	/**
	 * Any failure while decoding or firing is logged and not rethrown, so one bad message does not
	 * stop later ones; a null list or null entries are skipped.
	 */
	public void onMessage(String encodedEvent) {
		logger.log(Level.FINE, "Message received=" + encodedEvent);
		try {
			SerializationStreamReader streamReader = pushServiceStreamFactory.createStreamReader(encodedEvent);

			@SuppressWarnings("unchecked")
			List<TaskEvent> events = (List<TaskEvent>) streamReader.readObject();
			if (events != null) {
				for (TaskEvent event : events) {
					if (event != null) {
						if (event instanceof EventsAvailableEvent) {
							// Large events are not pushed directly and have to be fetched from the server
							coreService.getAvailableEvents(((EventsAvailableEvent) event).getKeys(),
									((EventsAvailableEvent) event).getSize(), new ServerCallback<List<TaskEvent>>(
											messages.getAvailableEventsTask()) {

										@Override
										protected void success(List<TaskEvent> largeEvents) {
											// Fetched events are fired like pushed ones; a null
											// result fires nothing.
											if (largeEvents != null) {
												for (TaskEvent largeEvent : largeEvents) {
													fireEvent(largeEvent);
												}
											}
										}
									});
						} else {
							fireEvent(event);
						}
					}
				}
			}
		} catch (Throwable e) {
			logger.log(Level.SEVERE, "Error while processing event", e);
		}
	}

	/**
	 * Calls with a TaskEvent-typed argument, as in onMessage, resolve to this overload, which
	 * wraps the event so bus handlers see a CollaborationEvent; null is ignored.
	 */
	public void fireEvent(final TaskEvent event) {
		if (event != null) {
			fireEvent(new CollaborationEvent(event));
		}
	}

	/**
	 * Creates the channel's list on first use; a listener added twice is called twice.
	 */
	public void addCollaborationListener(String channel, CollaborationListener collaborationListener) {
		List<CollaborationListener> listeners = collaborationListeners.get(channel);
		if (listeners == null) {
			listeners = new ArrayList<CollaborationListener>();
			collaborationListeners.put(channel, listeners);
		}
		listeners.add(collaborationListener);
	}

	/**
	 * Subclass hook, empty here, called each time the connection state becomes CONNECTED.
	 */
	protected void onConnected() {

	}
}
