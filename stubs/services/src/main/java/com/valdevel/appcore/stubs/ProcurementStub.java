// Stand-in for Google's Cloud Commerce Partner Procurement API: it keeps the accounts and
// entitlements it is given (POST .../accounts and POST .../entitlements with the resource as JSON)
// and answers the calls the GCP servlets make: get, list (with a filter of key=value terms),
// approve and approvePlanChange.
package com.valdevel.appcore.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcurementStub {

  /** Accounts and entitlements by their resource name, "providers/p/entitlements/e" say. */
  public static final Map<String, JsonObject> resources = new ConcurrentHashMap<String, JsonObject>();

  void register(HttpServer server) {
    server.createContext("/v1/providers/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring("/v1/".length());
    String method = exchange.getRequestMethod();
    String body = StubServices.body(exchange);
    System.out.println("procurement: " + method + " " + path + " " + body);
    int colon = path.lastIndexOf(':');
    if ("POST".equals(method) && colon > 0) {
      JsonObject resource = resources.get(path.substring(0, colon));
      if (resource == null) {
        StubServices.json(exchange, 404, Map.of("error", "not found"));
        return;
      }
      String action = path.substring(colon + 1);
      JsonObject request = StubServices.GSON.fromJson(body.isEmpty() ? "{}" : body, JsonObject.class);
      if (action.equals("approvePlanChange") && request.has("pendingPlanName")) {
        resource.addProperty("plan", request.get("pendingPlanName").getAsString());
      }
      resource.addProperty("state", path.contains("/accounts/") ? "ACCOUNT_ACTIVE" : "ENTITLEMENT_ACTIVE");
      StubServices.json(exchange, 200, Map.of());
    } else if ("POST".equals(method)) {
      JsonObject resource = StubServices.GSON.fromJson(body, JsonObject.class);
      if (!resource.has("name")) {
        resource.addProperty("name", path + "/" + StubServices.newId());
      }
      resources.put(resource.get("name").getAsString(), resource);
      StubServices.json(exchange, 200, resource);
    } else if (resources.containsKey(path)) {
      StubServices.json(exchange, 200, resources.get(path));
    } else {
      list(exchange, path);
    }
  }

  private void list(HttpExchange exchange, String path) throws IOException {
    String kind = path.substring(path.lastIndexOf('/') + 1);
    String filter = StubServices.form(exchange.getRequestURI().getRawQuery()).getOrDefault("filter", "");
    List<JsonObject> found = new ArrayList<JsonObject>();
    for (Map.Entry<String, JsonObject> resource : resources.entrySet()) {
      if (resource.getKey().startsWith(path + "/") && matches(resource.getValue(), filter)) {
        found.add(resource.getValue());
      }
    }
    JsonObject answer = new JsonObject();
    if (!found.isEmpty()) {
      answer.add(kind, StubServices.GSON.toJsonTree(found));
    }
    StubServices.json(exchange, 200, answer);
  }

  /** Every term key=value names a field with that value; an account term may name the account's id. */
  private static boolean matches(JsonObject resource, String filter) {
    for (String term : filter.trim().split("\\s+")) {
      int at = term.indexOf('=');
      if (at < 0) {
        continue;
      }
      String key = term.substring(0, at);
      String value = term.substring(at + 1);
      String actual = resource.has(key) ? resource.get(key).getAsString() : null;
      if (actual == null || !(actual.equals(value) || actual.endsWith("/" + value))) {
        return false;
      }
    }
    return true;
  }
}
