// Stand-in for the market's subscription portal, a billing service: it answers the license of a
// licensee or app id only where one was paid for. Nothing here takes a payment, so it answers
// 404 (no paid subscription) unless code in the same program, a test, has put a license in
// paidLicenses.
package com.valdevel.appcore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarketStub {

  /** License JSON by licensee or app id. */
  public static final Map<String, String> paidLicenses = new ConcurrentHashMap<String, String>();

  void register(HttpServer server) {
    server.createContext("/market/subscriptions/license", this::license);
  }

  private void license(HttpExchange exchange) throws IOException {
    Map<String, String> query = StubServices.form(exchange.getRequestURI().getRawQuery());
    String license = paidLicenses.get(query.containsKey("appid") ? query.get("appid") : query.getOrDefault("licensee", ""));
    System.out.println("market: license of " + query + " -> " + (license == null ? "none" : license));
    if (license == null) {
      StubServices.send(exchange, 404, "text/plain", "No subscription");
    } else {
      StubServices.send(exchange, 200, "application/json; charset=utf-8", license);
    }
  }
}
