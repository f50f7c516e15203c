// Stand-in for Google's Service Control API: check answers without errors, or with the error it
// was told for the consumer (checkErrors), and report keeps the operations it is sent.
package com.valdevel.appcore.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceControlStub {

  /** An error code to answer the checks of a consumer with. */
  public static final Map<String, String> checkErrors = new ConcurrentHashMap<String, String>();
  /** The operations reported, oldest first. */
  public static final List<JsonObject> reported = new CopyOnWriteArrayList<JsonObject>();

  void register(HttpServer server) {
    server.createContext("/v1/services/", this::handle);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    JsonObject request = StubServices.GSON.fromJson(StubServices.body(exchange), JsonObject.class);
    System.out.println("service control: " + path + " " + request);
    if (path.endsWith(":check")) {
      JsonObject operation = request.getAsJsonObject("operation");
      String error = checkErrors.get(operation.get("consumerId").getAsString());
      JsonObject answer = new JsonObject();
      answer.addProperty("operationId", StubServices.newId());
      if (error != null) {
        answer.add("checkErrors", StubServices.GSON.toJsonTree(List.of(Map.of("code", error))));
      }
      StubServices.json(exchange, 200, answer);
    } else if (path.endsWith(":report")) {
      for (JsonElement operation : request.getAsJsonArray("operations")) {
        reported.add(operation.getAsJsonObject());
      }
      StubServices.json(exchange, 200, Map.of());
    } else {
      StubServices.json(exchange, 404, Map.of("error", "not found"));
    }
  }
}
