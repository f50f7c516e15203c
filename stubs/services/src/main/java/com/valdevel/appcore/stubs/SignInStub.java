// Stand-in for Google's OAuth sign-in: the authorization page asks for an e-mail address (an
// empty one is refused), the token endpoint exchanges codes and refresh tokens for access tokens
// of that address, and the user-info endpoint describes the address whose token it is given.
package com.valdevel.appcore.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Codes, refresh tokens and access tokens map straight to an address; unlike Google, client_id,
 * client_secret and scope are ignored, redirect_uri is not checked against registered ones, no
 * password is asked and access tokens never expire despite expires_in.
 */
public class SignInStub {

  /** Who each code, refresh token and access token was given to. */
  public static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
  public static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
  public static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();

  void register(HttpServer server) {
    server.createContext("/o/oauth2/auth", this::authorize);
    server.createContext("/token", this::token);
    server.createContext("/userinfo", this::userInfo);
  }

  private void authorize(HttpExchange exchange) throws IOException {
    Map<String, String> request = StubServices.form(
        "POST".equals(exchange.getRequestMethod()) ? StubServices.body(exchange) : exchange.getRequestURI().getRawQuery());
    String redirect = request.get("redirect_uri");
    if (redirect == null) {
      StubServices.send(exchange, 400, "text/plain", "redirect_uri is missing");
      return;
    }
    String email = request.get("email");
    if (email != null && email.matches("[^@\\s]+@[^@\\s]+")) {
      String code = StubServices.newId();
      codes.put(code, email.trim().toLowerCase());
      exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
          + "&state=" + URLEncoder.encode(request.getOrDefault("state", ""), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
      return;
    }
    StubServices.send(exchange, email == null ? 200 : 400, "text/html; charset=utf-8",
        "<!doctype html><html><body><h1>Sign in</h1>"
            + (email == null ? "" : "<p id=\"error\">Enter an e-mail address.</p>")
            + "<form method=\"post\" action=\"/o/oauth2/auth\">"
            + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + escape(redirect) + "\">"
            + "<input type=\"hidden\" name=\"state\" value=\"" + escape(request.getOrDefault("state", "")) + "\">"
            + "<label>E-mail <input id=\"email\" name=\"email\" type=\"text\"></label>"
            + "<button id=\"next\" type=\"submit\">Next</button></form></body></html>");
  }

  private void token(HttpExchange exchange) throws IOException {
    Map<String, String> request = StubServices.form(StubServices.body(exchange));
    String email = "refresh_token".equals(request.get("grant_type")) ? refreshTokens.get(request.get("refresh_token"))
        : codes.remove(request.getOrDefault("code", ""));
    if (email == null) {
      StubServices.json(exchange, 400, Map.of("error", "invalid_grant"));
      return;
    }
    Map<String, Object> tokens = new LinkedHashMap<String, Object>();
    String access = StubServices.newId();
    accessTokens.put(access, email);
    tokens.put("access_token", access);
    tokens.put("expires_in", 3600);
    tokens.put("token_type", "Bearer");
    if (!"refresh_token".equals(request.get("grant_type"))) {
      String refresh = StubServices.newId();
      refreshTokens.put(refresh, email);
      tokens.put("refresh_token", refresh);
    }
    StubServices.json(exchange, 200, tokens);
  }

  private void userInfo(HttpExchange exchange) throws IOException {
    String email = userOf(exchange);
    if (email == null) {
      StubServices.json(exchange, 401, Map.of("error", "invalid_token"));
      return;
    }
    String name = email.substring(0, email.indexOf('@'));
    String domain = email.substring(email.indexOf('@') + 1);
    Map<String, Object> info = new LinkedHashMap<String, Object>();
    // Unlike Google's opaque sub, name and hd, these come from the address itself: a hash of it,
    // its local part capitalised, and any domain other than gmail.com.
    info.put("sub", String.valueOf(Math.abs((long) email.hashCode())));
    info.put("email", email);
    info.put("email_verified", true);
    info.put("name", Character.toUpperCase(name.charAt(0)) + name.substring(1));
    info.put("given_name", Character.toUpperCase(name.charAt(0)) + name.substring(1));
    info.put("locale", "en");
    if (!domain.equals("gmail.com")) {
      info.put("hd", domain);
    }
    StubServices.json(exchange, 200, info);
  }

  /** The address whose access token the request carries, or null. */
  static String userOf(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    return authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
  }
}
