// Stand-in for the document service: /runAsync/KEY runs the document of that key (the documents
// sent to accounts) and /run/KEY runs it at once (the usage log), each with its query parameters.
// It prints and keeps each run and answers 200; it makes no documents.
package com.valdevel.appcore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentServiceStub {

  /** The runs, oldest first, each as the document's key and its parameters. */
  public static final List<Map.Entry<String, Map<String, String>>> runs =
      new CopyOnWriteArrayList<Map.Entry<String, Map<String, String>>>();

  void register(HttpServer server) {
    server.createContext("/runAsync/", this::run);
    server.createContext("/run/", this::run);
  }

  private void run(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String key = path.substring(path.indexOf('/', 1) + 1);
    Map<String, String> parameters = StubServices.form(exchange.getRequestURI().getRawQuery());
    runs.add(Map.entry(key, parameters));
    System.out.println("document service: run " + key + " " + parameters);
    StubServices.send(exchange, 200, "text/plain", "");
  }
}
