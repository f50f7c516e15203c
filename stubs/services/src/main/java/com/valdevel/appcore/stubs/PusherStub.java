// Stand-in for Pusher Channels: the REST API triggers events (its signature checked with the app's
// secret), and a websocket server (on the next port) speaks Pusher's protocol to the browser's
// pusher-js: the connection, subscriptions to public, private and presence channels (signed by
// the application's auth endpoint), pings, and the triggered events of the channels subscribed.
package com.valdevel.appcore.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * One shared map of each socket's channels serves the REST trigger, the socket events and the
 * presence notices; unlike Pusher, the trigger's auth_timestamp is not held to a time window and
 * the app id in the path is not checked.
 */
public class PusherStub {

  static String key = "YOUR_PUSHER_KEY";
  static String secret = "YOUR_PUSHER_SECRET";

  /** The events triggered, each as channel, event name and data. */
  public static final List<String[]> triggered = new CopyOnWriteArrayList<String[]>();
  /** The channels each socket subscribed to, with the presence data it subscribed with. */
  static final Map<WebSocket, Map<String, JsonObject>> subscriptions = new ConcurrentHashMap<WebSocket, Map<String, JsonObject>>();
  private static final AtomicInteger sockets = new AtomicInteger();

  void register(HttpServer server) {
    server.createContext("/apps/", this::trigger);
  }

  /** The websocket server for pusher-js, on the given port. */
  WebSocketServer startSockets(int port) {
    WebSocketServer sockets = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
      @Override
      public void onOpen(WebSocket socket, ClientHandshake handshake) {
        String socketId = PusherStub.sockets.incrementAndGet() + "." + System.nanoTime() % 1000000;
        socket.setAttachment(socketId);
        subscriptions.put(socket, new ConcurrentHashMap<String, JsonObject>());
        send(socket, "pusher:connection_established", null,
            StubServices.GSON.toJson(Map.of("socket_id", socketId, "activity_timeout", 120)));
      }

      @Override
      public void onMessage(WebSocket socket, String message) {
        PusherStub.this.onMessage(socket, StubServices.GSON.fromJson(message, JsonObject.class));
      }

      @Override
      public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        Map<String, JsonObject> channels = subscriptions.remove(socket);
        if (channels != null) {
          for (Map.Entry<String, JsonObject> channel : channels.entrySet()) {
            memberChanged(channel.getKey(), channel.getValue(), "pusher_internal:member_removed");
          }
        }
      }

      @Override
      public void onError(WebSocket socket, Exception e) {
        System.out.println("pusher: " + e);
      }

      @Override
      public void onStart() {
      }
    };
    sockets.setReuseAddr(true);
    sockets.start();
    return sockets;
  }

  /**
   * Client events (client-*) are dropped here, unlike Pusher, which relays them to the other
   * subscribers of a private or presence channel; unsubscribing from a presence channel sends no
   * member_removed either, which Pusher sends.
   */
  private void onMessage(WebSocket socket, JsonObject message) {
    String event = message.get("event").getAsString();
    JsonObject data = message.has("data") && message.get("data").isJsonObject() ? message.getAsJsonObject("data")
        : new JsonObject();
    if (event.equals("pusher:ping")) {
      send(socket, "pusher:pong", null, "{}");
    } else if (event.equals("pusher:unsubscribe")) {
      subscriptions.get(socket).remove(data.get("channel").getAsString());
    } else if (event.equals("pusher:subscribe")) {
      subscribe(socket, data);
    }
  }

  private void subscribe(WebSocket socket, JsonObject data) {
    String channel = data.get("channel").getAsString();
    String channelData = data.has("channel_data") ? data.get("channel_data").getAsString() : null;
    if (channel.startsWith("private-") || channel.startsWith("presence-")) {
      String signed = socket.getAttachment() + ":" + channel + (channelData == null ? "" : ":" + channelData);
      String auth = data.has("auth") ? data.get("auth").getAsString() : "";
      if (!auth.equals(key + ":" + sign(signed))) {
        System.out.println("pusher: refused " + channel + " to socket " + socket.getAttachment());
        send(socket, "pusher:subscription_error", channel, StubServices.GSON.toJson(Map.of("status", 403)));
        return;
      }
    }
    JsonObject member = channelData == null ? new JsonObject() : StubServices.GSON.fromJson(channelData, JsonObject.class);
    subscriptions.get(socket).put(channel, member);
    System.out.println("pusher: socket " + socket.getAttachment() + " subscribed to " + channel);
    String succeeded = "{}";
    if (channel.startsWith("presence-")) {
      Map<String, Object> hash = new LinkedHashMap<String, Object>();
      for (Map<String, JsonObject> channels : subscriptions.values()) {
        JsonObject other = channels.get(channel);
        if (other != null) {
          hash.put(other.get("user_id").getAsString(), other.get("user_info"));
        }
      }
      succeeded = StubServices.GSON.toJson(Map.of("presence",
          Map.of("ids", new ArrayList<String>(hash.keySet()), "hash", hash, "count", hash.size())));
      // Every subscribing socket is announced, and every closing one removed, unlike Pusher, which
      // announces a user_id only when its first connection joins and removes it only when its last
      // one leaves.
      memberChanged(channel, member, "pusher_internal:member_added");
    }
    send(socket, "pusher_internal:subscription_succeeded", channel, succeeded);
  }

  private void memberChanged(String channel, JsonObject member, String event) {
    if (!channel.startsWith("presence-")) {
      return;
    }
    for (Map.Entry<WebSocket, Map<String, JsonObject>> other : subscriptions.entrySet()) {
      if (other.getValue().containsKey(channel) && other.getValue().get(channel) != member) {
        send(other.getKey(), event, channel, member.toString());
      }
    }
  }

  private void trigger(HttpExchange exchange) throws IOException {
    String body = StubServices.body(exchange);
    Map<String, String> query = new TreeMap<String, String>(StubServices.form(exchange.getRequestURI().getRawQuery()));
    String signature = query.remove("auth_signature");
    StringBuilder signed = new StringBuilder(exchange.getRequestMethod()).append('\n')
        .append(exchange.getRequestURI().getPath()).append('\n');
    for (Map.Entry<String, String> parameter : query.entrySet()) {
      signed.append(parameter.getKey()).append('=').append(parameter.getValue()).append('&');
    }
    signed.setLength(signed.length() - 1);
    if (!key.equals(query.get("auth_key")) || !sign(signed.toString()).equals(signature)
        || !md5(body).equals(query.get("body_md5"))) {
      StubServices.json(exchange, 401, Map.of("error", "Invalid signature"));
      return;
    }
    // Only the channels array is read; Pusher also accepts a single channel field, and it leaves
    // out the connection named by socket_id, which this stub ignores.
    JsonObject event = StubServices.GSON.fromJson(body, JsonObject.class);
    String name = event.get("name").getAsString();
    String data = event.get("data").getAsString();
    for (var channel : event.getAsJsonArray("channels")) {
      triggered.add(new String[] { channel.getAsString(), name, data });
      System.out.println("pusher: " + name + " on " + channel.getAsString());
      for (Map.Entry<WebSocket, Map<String, JsonObject>> socket : subscriptions.entrySet()) {
        if (socket.getValue().containsKey(channel.getAsString())) {
          send(socket.getKey(), name, channel.getAsString(), data);
        }
      }
    }
    StubServices.json(exchange, 200, Map.of());
  }

  private static void send(WebSocket socket, String event, String channel, String data) {
    Map<String, String> message = new LinkedHashMap<String, String>();
    message.put("event", event);
    if (channel != null) {
      message.put("channel", channel);
    }
    message.put("data", data);
    if (socket.isOpen()) {
      socket.send(StubServices.GSON.toJson(message));
    }
  }

  static String sign(String text) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String md5(String text) {
    try {
      return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(byte[] bytes) {
    StringBuilder hex = new StringBuilder();
    for (byte b : bytes) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
