/*
 * Exercises the channel manager and PusherAuthServlet against the Pusher-compatible StubServices.
 * An event with a large payload is stored, and only an announcement carrying a key is pushed; the
 * stored event is then fetched back by that key through AppCoreServiceImpl. A WebSocket client
 * connects, gets a signed subscription to a private channel and receives a fired event, and the
 * auth answers for private and presence channels are checked against an HMAC-SHA256 signature
 * computed here with the same secret.
 */
package com.valdevel.appcore.server.collaboration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.valdevel.appcore.server.AppCoreServiceImpl;
import com.valdevel.appcore.server.AppCoreServlet;
import com.valdevel.appcore.server.ServerTestCase;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.event.LicenseStateChangedEvent;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.valdevel.appcore.stubs.PusherStub;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;

public class ChannelManagerTest extends ServerTestCase {

  @Test
  public void aLargeEventIsKeptAndAnnouncedThenHandedBack() throws Exception {
    Map<String, String> properties = new HashMap<String, String>();
    // 500 properties make the serialized event large enough that it is kept and announced instead
    // of pushed whole.
    for (int i = 0; i < 500; i++) {
      properties.put("property" + i, "value" + i);
    }
    License license = new License("big@example.com", "pro", null, 0, properties, false, null);
    AppCoreServlet.getChannelManager().fireEvent("big@example.com",
        new LicenseStateChangedEvent(new LicenseState(license)));
    assertEquals("private-big@example.com", PusherStub.triggered.get(0)[0]);
    String push = PusherStub.triggered.get(0)[2];
    // The pushed text is a quoted string beginning //OK[ and names EventsAvailableEvent rather
    // than the license event.
    assertTrue(push.startsWith("\"//OK["));
    assertTrue(push.contains("com.valdevel.appcore.shared.event.EventsAvailableEvent/"));
    // The first standalone run of 28 letters and digits in the push is taken as the key of the
    // kept event.
    Matcher key = Pattern.compile("\\b([A-Za-z0-9]{28})\\b").matcher(push);
    assertTrue(key.find());
    // Alongside the real key, the unknown key "gone" is asked for and yields nothing, so exactly
    // one event comes back.
    List<TaskEvent> events = new AppCoreServiceImpl().getAvailableEvents(Arrays.asList(key.group(1), "gone"), 5);
    assertEquals(1, events.size());
    assertEquals("value7",
        ((LicenseStateChangedEvent) events.get(0)).getLicenseState().getLicense().getProperty("property7"));
  }

  @Test
  public void aSubscribedBrowserGetsTheEventsOfItsPrivateChannel() throws Exception {
    // Messages arrive on the client's own thread; the queue hands them to the test, and poll
    // returns null after 5 seconds, which then fails the test with NullPointerException.
    BlockingQueue<JsonObject> received = new LinkedBlockingQueue<JsonObject>();
    WebSocketClient browser = new WebSocketClient(new URI("ws://" + stubs.replaceAll(":(\\d+)$", "") + ":"
        + (Integer.parseInt(stubs.replaceAll(".*:", "")) + 1) + "/app/key?protocol=7")) {
      @Override
      public void onMessage(String message) {
        received.add(JsonParser.parseString(message).getAsJsonObject());
      }

      @Override
      public void onOpen(ServerHandshake handshake) {
      }

      @Override
      public void onClose(int code, String reason, boolean remote) {
      }

      @Override
      public void onError(Exception e) {
      }
    };
    assertTrue(browser.connectBlocking(5, TimeUnit.SECONDS));
    JsonObject established = received.poll(5, TimeUnit.SECONDS);
    // The first message's data field is itself a JSON string, so it is parsed a second time to
    // read socket_id.
    String socketId = JsonParser.parseString(established.get("data").getAsString()).getAsJsonObject()
        .get("socket_id").getAsString();
    // The subscription must be signed for this socket's id, otherwise the stub would not confirm
    // it.
    new PusherAuthServlet().doPost(session(socketId, "private-small@example.com"), response());
    String auth = JsonParser.parseString(body.toString()).getAsJsonObject().get("auth").getAsString();
    browser.send("{\"event\":\"pusher:subscribe\",\"data\":{\"channel\":\"private-small@example.com\",\"auth\":\""
        + auth + "\"}}");
    assertEquals("pusher_internal:subscription_succeeded", received.poll(5, TimeUnit.SECONDS).get("event").getAsString());

    License license = new License("small@example.com", "pro", null, 0, null, false, null);
    AppCoreServlet.getChannelManager().fireEvent("small@example.com",
        new LicenseStateChangedEvent(new LicenseState(license)));
    // This license has no properties, so unlike the large event above, its data names
    // LicenseStateChangedEvent itself.
    JsonObject event = received.poll(5, TimeUnit.SECONDS);
    assertEquals("events", event.get("event").getAsString());
    assertTrue(event.get("data").getAsString().contains("com.valdevel.appcore.shared.event.LicenseStateChangedEvent/"));
    browser.closeBlocking();
  }

  @Test
  public void pusherAuthSignsPrivateAndPresenceSubscriptions() throws Exception {
    new PusherAuthServlet().doPost(session("123.456", "private-user@example.com"), response());
    // A private channel's auth is the key, a colon, and the hex HMAC of "socketId:channel".
    assertEquals("{\"auth\":\"key:" + sign("123.456:private-user@example.com") + "\"}", body.toString().trim());

    new PusherAuthServlet().doPost(session("123.456", "presence-doc"), response());
    String answer = body.toString();
    // For a presence channel, channel_data is a JSON string inside the JSON answer, hence the
    // escaped quotes; user_id comes from the session's sessionId attribute and displayName from
    // its displayName attribute.
    assertTrue(answer.contains("\\\"user_id\\\":\\\"s1\\\""));
    assertTrue(answer.contains("\\\"displayName\\\":\\\"Ann\\\""));
    // The channel_data value is cut out and unescaped so the signature over
    // "socketId:channel:channelData" can be rebuilt exactly.
    String channelData = answer.replaceAll("(?s).*\"channel_data\":\"(.*)\"\\}.*", "$1").replace("\\\"", "\"");
    assertTrue(answer.contains("key:" + sign("123.456:presence-doc:" + channelData)));
  }

  private HttpServletRequest session(String socketId, String channel) {
    HttpServletRequest request = request("socket_id", socketId, "channel_name", channel);
    HttpSession session = mock(HttpSession.class);
    // The session attributes supply the identity that PusherAuthServlet puts into presence channel
    // data.
    when(session.getAttribute("sessionId")).thenReturn("s1");
    when(session.getAttribute("email")).thenReturn("user@example.com");
    when(session.getAttribute("displayName")).thenReturn("Ann");
    when(request.getSession()).thenReturn(session);
    return request;
  }

  /**
   * Signs with the "secret" also given as pusherSecret, and writes each byte as two lowercase hex
   * digits.
   */
  private static String sign(String text) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA256"));
    StringBuilder hex = new StringBuilder();
    for (byte b : mac.doFinal(text.getBytes("UTF-8"))) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
