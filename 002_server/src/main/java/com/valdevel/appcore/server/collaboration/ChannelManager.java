package com.valdevel.appcore.server.collaboration;

import com.valdevel.appcore.server.ServerUtils;
import com.valdevel.appcore.shared.AppCoreService;
import com.valdevel.appcore.shared.SharedUtils;
import com.valdevel.appcore.shared.event.EventsAvailableEvent;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.appengine.api.memcache.Expiration;
import com.google.appengine.api.memcache.MemcacheService;
import com.google.appengine.api.memcache.MemcacheServiceFactory;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.pusher.rest.Pusher;
import com.pusher.rest.data.PresenceUser;
import com.pusher.rest.data.Result;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pushes events to the browsers over Pusher. Each push is a list of events in the GWT-RPC
 * encoding that the client's CollaborationManager decodes; an event too large for one push is
 * kept in memcache and announced by an EventsAvailableEvent, which the client answers with
 * getAvailableEvents.
 */
public class ChannelManager {

  private static final Logger logger = Logger.getLogger(ChannelManager.class.getName());

  /** Pusher takes at most 10 kB a message; this leaves room for the JSON around it. */
  private static final int MAX_PUSH_SIZE = 9000;
  private static final int KEEP_EVENTS_SECONDS = 600;
  private static final String EVENTS = "events";
  private static final String PRIVATE_PREFIX = "private-";
  private static final String PRESENCE_PREFIX = "presence-";

  /** Writes the server's own events; nothing is read with it. */
  private static final SerializationPolicy PUSH_POLICY = new SerializationPolicy() {
    @Override
    public boolean shouldDeserializeFields(Class<?> clazz) {
      return false;
    }

    @Override
    public boolean shouldSerializeFields(Class<?> clazz) {
      return clazz != null && Serializable.class.isAssignableFrom(clazz);
    }

    @Override
    public void validateDeserialize(Class<?> clazz) throws SerializationException {
      throw new SerializationException("Pushed events are not read");
    }

    @Override
    public void validateSerialize(Class<?> clazz) {
    }
  };

  private final Pusher pusher;
  private final MemcacheService memcache = MemcacheServiceFactory.getMemcacheService();

  public ChannelManager(String appId, String key, String secret, String host) {
    pusher = new Pusher(appId, key, secret);
    if (host != null) {
      pusher.setHost(host);
    }
    pusher.setEncrypted(!ServerUtils.isDevMode());
  }

  /**
   * Signs a subscription of the socket to a private channel, or to a presence channel with the
   * user's id and info.
   */
  public String authenticate(String socketId, String channel, String userId, Map<String, String> userInfo) {
    if (channel.startsWith(PRESENCE_PREFIX)) {
      return pusher.authenticate(socketId, channel, new PresenceUser(userId, userInfo));
    }
    return pusher.authenticate(socketId, channel);
  }

  /**
   * Pushes the event to the private channel of the topic, a licensee for example.
   */
  public void fireEvent(String topic, TaskEvent event) {
    try {
      List<TaskEvent> events = new ArrayList<TaskEvent>();
      events.add(event);
      String encoded = encode(events);
      if (encoded.length() > MAX_PUSH_SIZE) {
        String key = SharedUtils.generateId();
        memcache.put(key, event, Expiration.byDeltaSeconds(KEEP_EVENTS_SECONDS));
        List<String> keys = new ArrayList<String>();
        keys.add(key);
        events.set(0, new EventsAvailableEvent(keys, keys.size()));
        encoded = encode(events);
      }
      Result result = pusher.trigger(PRIVATE_PREFIX + topic, EVENTS, encoded);
      logger.log(result.getStatus() == Result.Status.SUCCESS ? Level.FINE : Level.WARNING,
          "Pushed " + event.getClass().getSimpleName() + " to topic=" + topic + ", status=" + result.getStatus()
              + ", message=" + result.getMessage());
    } catch (SerializationException e) {
      logger.log(Level.SEVERE, "Failed to encode event for topic=" + topic, e);
    }
  }

  /**
   * The kept events under the keys, at most length of them; those that expired are left out.
   */
  public List<TaskEvent> getAvailableEvents(List<String> keys, int length) {
    List<TaskEvent> events = new ArrayList<TaskEvent>();
    for (String key : keys) {
      TaskEvent event = (TaskEvent) memcache.get(key);
      if (event != null && events.size() < length) {
        events.add(event);
      }
    }
    return events;
  }

  private static String encode(List<TaskEvent> events) throws SerializationException {
    try {
      Method method = AppCoreService.class.getMethod("getAvailableEvents", List.class, int.class);
      return RPC.encodeResponseForSuccess(method, events, PUSH_POLICY);
    } catch (NoSuchMethodException e) {
      throw new SerializationException(e);
    }
  }
}
