// Stand-in for the Gmail API of the user whose access token (from the sign-in stand-in) a call
// carries: messages.send keeps the decoded message, settings.sendAs.list answers the user's own
// address and those created with settings.sendAs.create.
package com.valdevel.appcore.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GmailStub {

  /** The messages sent, each as its sender's address and the MIME text. */
  public static final List<String[]> sent = new CopyOnWriteArrayList<String[]>();
  /** The send-as addresses each user created. */
  public static final Map<String, List<String>> sendAs = new ConcurrentHashMap<String, List<String>>();

  void register(HttpServer server) {
    server.createContext("/gmail/v1/users/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String user = SignInStub.userOf(exchange);
    if (user == null) {
      StubServices.json(exchange, 401, Map.of("error", "invalid_token"));
      return;
    }
    String path = exchange.getRequestURI().getPath();
    String body = StubServices.body(exchange);
    List<String> addresses = sendAs.computeIfAbsent(user, u -> new CopyOnWriteArrayList<String>());
    if (path.endsWith("/messages/send")) {
      String mime = new String(Base64.getUrlDecoder().decode(
          StubServices.GSON.fromJson(body, JsonObject.class).get("raw").getAsString()), StandardCharsets.UTF_8);
      sent.add(new String[] { user, mime });
      System.out.println("gmail: " + user + " sent\n" + mime);
      String id = StubServices.newId();
      // Each sent message gets a new id and a thread of its own here. The real API can put a
      // message into the thread named by a threadId in the request.
      StubServices.json(exchange, 200, Map.of("id", id, "threadId", id, "labelIds", List.of("SENT")));
    } else if (path.endsWith("/settings/sendAs") && "POST".equals(exchange.getRequestMethod())) {
      String address = StubServices.GSON.fromJson(body, JsonObject.class).get("sendAsEmail").getAsString();
      addresses.add(address);
      // Every created address is accepted at once here, whereas the real API can leave a new
      // send-as address pending verification.
      StubServices.json(exchange, 200, Map.of("sendAsEmail", address, "verificationStatus", "accepted"));
    } else if (path.endsWith("/settings/sendAs")) {
      List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
      list.add(Map.of("sendAsEmail", user, "isPrimary", true));
      for (String address : addresses) {
        list.add(Map.of("sendAsEmail", address));
      }
      Map<String, Object> answer = new LinkedHashMap<String, Object>();
      answer.put("sendAs", list);
      StubServices.json(exchange, 200, answer);
    } else {
      StubServices.json(exchange, 404, Map.of("error", "not found"));
    }
  }
}
