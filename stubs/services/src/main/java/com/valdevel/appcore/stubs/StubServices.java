// Stand-ins for the outside services the application calls, on one port of this machine; each
// part says what it stands in for. Start: bash stubs/run.sh [PORT]
package com.valdevel.appcore.stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class StubServices {

  static final Gson GSON = new Gson();

  /**
   * Arguments: the port (9000), then the Pusher app's key and secret (those of web.xml). Pusher's
   * websocket listens on the next port.
   */
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
    if (args.length > 2) {
      PusherStub.key = args[1];
      PusherStub.secret = args[2];
    }
    start(port);
    System.out.println("Stand-ins listening on http://localhost:" + port + "/, Pusher's websocket on port " + (port + 1));
  }

  /** All stand-ins on the port (0 for any), Pusher's websocket on the next one; answers the HTTP port. */
  public static int start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    new SignInStub().register(server);
    new MarketStub().register(server);
    new ProcurementStub().register(server);
    new ServiceControlStub().register(server);
    new GmailStub().register(server);
    new DirectoryStub().register(server);
    new DocumentServiceStub().register(server);
    PusherStub pusher = new PusherStub();
    pusher.register(server);
    server.start();
    pusher.startSockets(server.getAddress().getPort() + 1);
    return server.getAddress().getPort();
  }

  /** Sets the Pusher app whose signatures the stand-in checks. */
  public static void setPusherApp(String key, String secret) {
    PusherStub.key = key;
    PusherStub.secret = secret;
  }

  static String newId() {
    return UUID.randomUUID().toString().replace("-", "");
  }

  static String body(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The parameters of a query string or a form body. */
  static Map<String, String> form(String encoded) {
    Map<String, String> values = new LinkedHashMap<String, String>();
    if (encoded != null && !encoded.isEmpty()) {
      for (String pair : encoded.split("&")) {
        int at = pair.indexOf('=');
        values.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8),
            at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
      }
    }
    return values;
  }

  static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
    byte[] out = text.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    exchange.getResponseBody().write(out);
    exchange.close();
  }

  static void json(HttpExchange exchange, int status, Object value) throws IOException {
    send(exchange, status, "application/json; charset=utf-8", GSON.toJson(value));
  }
}
