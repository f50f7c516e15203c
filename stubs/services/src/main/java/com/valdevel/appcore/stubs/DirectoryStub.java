// Stand-in for the Admin SDK directory API: the users of a domain are those inserted with
// users.insert and those who signed in at the sign-in stand-in, a page of at most maxResults a
// call.
package com.valdevel.appcore.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class DirectoryStub {

  /** The users inserted. */
  public static final Set<String> users = new ConcurrentSkipListSet<String>();

  void register(HttpServer server) {
    server.createContext("/admin/directory/v1/users", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    if (SignInStub.userOf(exchange) == null) {
      StubServices.json(exchange, 401, Map.of("error", "invalid_token"));
      return;
    }
    if ("POST".equals(exchange.getRequestMethod())) {
      JsonObject user = StubServices.GSON.fromJson(StubServices.body(exchange), JsonObject.class);
      users.add(user.get("primaryEmail").getAsString().toLowerCase());
      StubServices.json(exchange, 200, user);
      return;
    }
    Map<String, String> query = StubServices.form(exchange.getRequestURI().getRawQuery());
    Set<String> all = new TreeSet<String>(users);
    all.addAll(SignInStub.accessTokens.values());
    List<Map<String, String>> domainUsers = new ArrayList<Map<String, String>>();
    for (String email : all) {
      if (email.endsWith("@" + query.get("domain"))) {
        domainUsers.add(Map.of("primaryEmail", email));
      }
    }
    // Here the page token is a plain index into the sorted list, such as "100", whereas the real
    // directory API's nextPageToken is an opaque string.
    int from = Integer.parseInt(query.getOrDefault("pageToken", "0"));
    int to = Math.min(domainUsers.size(), from + Integer.parseInt(query.getOrDefault("maxResults", "100")));
    Map<String, Object> answer = new LinkedHashMap<String, Object>();
    answer.put("users", domainUsers.subList(from, to));
    if (to < domainUsers.size()) {
      answer.put("nextPageToken", String.valueOf(to));
    }
    System.out.println("directory: users of " + query.get("domain") + " -> " + domainUsers.size());
    StubServices.json(exchange, 200, answer);
  }
}
