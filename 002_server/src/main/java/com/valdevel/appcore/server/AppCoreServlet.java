/*
 * Keeps the webapp's shared state in statics. init copies the servlet's init parameters into a map
 * and builds the one DBCore and ChannelManager, which other code reaches through the static
 * getters, so init has to run before any of them. A POST sends the visitor to the OAuth sign-in
 * page with a state derived from the session; the page returns as a GET with a code and that
 * state, and signIn exchanges the code for tokens and a profile before the host page is written.
 * getCredential later turns the tokens that the account stores for a scope into a Credential,
 * refreshing them and writing them back when they are close to running out.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.collaboration.ChannelManager;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.shared.SharedUtils;
import com.google.api.client.auth.oauth2.AuthorizationCodeRequestUrl;
import com.google.api.client.auth.oauth2.AuthorizationCodeTokenRequest;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonObjectParser;
import com.google.appengine.api.datastore.Entity;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.i18n.XMLMessageProvider;

/**
 * Started with the webapp: reads its init parameters (the settings), installs the message file
 * and creates the one DBCore and ChannelManager that the servlets share. At / it serves the host
 * page and signs users in with Google's OAuth; /logout ends the session.
 */
@SuppressWarnings("serial")
public class AppCoreServlet extends HttpServlet implements ServerConstants {

  private static final Logger logger = Logger.getLogger(AppCoreServlet.class.getName());

  public static final String MESSAGES = "/messages.xml";
  private static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";
  private static final String DEFAULT_AUTH_URL = "https://accounts.google.com/o/oauth2/v2/auth";
  private static final String DEFAULT_USER_INFO_URL = "https://openidconnect.googleapis.com/v1/userinfo";
  private static final String LOGOUT_PATH = "/logout";
  /** A token that runs out sooner than this is refreshed first. */
  private static final long MIN_TOKEN_SECONDS = 60;

  /**
   * Filled by init and read through getParameterStringValue; because it is static, every servlet
   * and class in the webapp sees the settings of the last init.
   */
  private static final Map<String, String> parameters = new HashMap<String, String>();
  private static DBCore db;
  private static ChannelManager channelManager;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // Cleared first so that a second init keeps no parameter its new config leaves out.
    parameters.clear();
    for (String name : Collections.list(config.getInitParameterNames())) {
      parameters.put(name, config.getInitParameter(name));
    }
    XMLMessageProvider.install("messages", AppCoreServlet.class.getResourceAsStream(MESSAGES));
    db = new DBCore();
    // A Pusher setting that is not configured reaches ChannelManager as null, because the
    // one-argument lookup has no default.
    channelManager = new ChannelManager(getParameterStringValue("pusherAppId"), getParameterStringValue("pusherKey"),
        getParameterStringValue("pusherSecret"), getParameterStringValue("pusherHost"));
    // Only the names of the settings are logged, not their values.
    logger.info("Application core started with settings=" + parameters.keySet());
  }

  /**
   * The host page of the app's GWT module, with the "user" dictionary of the session's account,
   * or of a signed-out visitor (no e-mail: the login page). The sign-in page comes back here with
   * a code, and /logout ends the session; both answer with the page itself, at the address /.
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    HttpSession session = request.getSession();
    AccountEntity account = null;
    // Also set to true after a sign-in below; the page then replaces its address with /, so the
    // code and state, or the /logout path, leave the address bar.
    boolean landing = LOGOUT_PATH.equals(request.getServletPath());
    if (landing) {
      session.invalidate();
      // the session's store may still answer for it a moment later: the browser forgets it now
      Cookie cookie = new Cookie("JSESSIONID", "");
      // Max age 0 on path / tells the browser to drop the session cookie for the whole site.
      cookie.setMaxAge(0);
      cookie.setPath("/");
      response.addCookie(cookie);
    } else if (request.getParameter("code") != null) {
      // The returned state must equal the value derived from this session's id: a code whose
      // sign-in began in another session, or a request with no state at all, gets 403.
      if (!oauthState(session).equals(request.getParameter("state"))) {
        response.sendError(HttpServletResponse.SC_FORBIDDEN, "Sign-in was not started here");
        return;
      }
      // signIn throws IOException when the token or profile request fails, and doGet then writes
      // no page.
      account = signIn(request, request.getParameter("code"));
      landing = true;
    } else if (session.getAttribute(EMAIL) != null) {
      // If the account is no longer stored, account stays null and the page is the one for a
      // signed-out visitor.
      account = db.getAccountByEmail((String) session.getAttribute(EMAIL));
    }
    // The title falls back to the APPLICATION setting, and then to the empty string.
    String title = getParameterStringValue(TITLE, getParameterStringValue(APPLICATION, ""));
    // A linked map, so the JSON object keeps this insertion order.
    Map<String, String> user = new LinkedHashMap<String, String>();
    user.put(EMAIL, account == null ? "" : account.getEmail());
    user.put(DOMAIN, account == null || account.getDomain() == null ? "" : account.getDomain());
    user.put(IS_ADMIN, String.valueOf(account != null && account.isAdmin()));
    user.put(TOS_ACCEPTED, String.valueOf(account != null && account.isTOSAccepted()));
    user.put(LICENSE, account != null && account.isDisabled() ? LICENSE_DISABLED : LICENSE_OK);
    user.put(MAX_ACCOUNTS_EXCEEDED, "false");
    user.put(TITLE, title);
    user.put(APPLICATION, getParameterStringValue(APPLICATION, ""));
    user.put(LOGOUT_URL, LOGOUT_PATH);
    user.put(LOGOUT_FROM_GOOGLE, "");
    user.put(MESSAGE, "");
    user.put(UPDATE_AVAILABLE, getParameterStringValue(UPDATE_AVAILABLE, "false"));
    // Each of these settings is passed to the page unchanged, or as an empty string when unset, so
    // the client finds every key.
    for (String setting : new String[] { HELP_URL, MARKET_URL, NEWS_URL, ACCOUNT_KEY_CONFIG, VERSION, "pusherKey",
        "pusherCluster", "pusherWsHost" }) {
      user.put(setting, getParameterStringValue(setting, ""));
    }
    String module = getParameterStringValue("module", "app");
    response.setContentType("text/html; charset=UTF-8");
    // The title goes into the title element with & and < escaped, the user map becomes the inline
    // user object through Gson, and the module setting (app by default) names the GWT script,
    // which loads after the Pusher client.
    response.getWriter().print("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>"
        + title.replace("&", "&amp;").replace("<", "&lt;") + "</title>\n<script>var user = "
        + new Gson().toJson(user) + ";" + (landing ? "history.replaceState(null, \"\", \"/\");" : "")
        + "</script>\n<script src=\"/pusher.min.js\"></script>\n"
        + "<script src=\"/" + module + "/" + module + ".nocache.js\"></script>\n</head><body></body></html>\n");
  }

  /**
   * The login page's form: the visitor goes to the sign-in page, which comes back to doGet with
   * a code.
   */
  @Override
  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // doGet derives the state again when the code comes back, so the same session has to last
    // until then.
    String state = oauthState(request.getSession());
    // The redirect address is this request's own URL, so the sign-in page returns to the same
    // path; offline access asks for a refresh token.
    response.sendRedirect(new AuthorizationCodeRequestUrl(getParameterStringValue("authUrl", DEFAULT_AUTH_URL),
        getClientId()).setRedirectUri(request.getRequestURL().toString())
            .setScopes(getSignInScopes())
            .setState(state).set("access_type", "offline").build());
  }

  /**
   * Exchanges the code for tokens, reads the user's profile, stores the account with its
   * credentials and license, and signs the session in.
   */
  private AccountEntity signIn(HttpServletRequest request, String code) throws IOException {
    // The redirect URI sent here has to equal the one doPost sent, which holds because both use
    // the request URL of the same path.
    TokenResponse tokens = new AuthorizationCodeTokenRequest(DBCore.TRANSPORT, DBCore.JSON_FACTORY,
        new GenericUrl(getParameterStringValue("tokenUrl", DEFAULT_TOKEN_URL)), code)
            .setRedirectUri(request.getRequestURL().toString())
            .setClientAuthentication(new ClientParametersAuthentication(getClientId(), getClientSecret())).execute();
    HttpRequest userInfoRequest = DBCore.TRANSPORT.createRequestFactory()
        .buildGetRequest(new GenericUrl(getParameterStringValue("userInfoUrl", DEFAULT_USER_INFO_URL)));
    userInfoRequest.getHeaders().setAuthorization("Bearer " + tokens.getAccessToken());
    userInfoRequest.setParser(new JsonObjectParser(DBCore.JSON_FACTORY));
    GenericJson userInfo = userInfoRequest.execute().parseAs(GenericJson.class);
    // Lowercased because the address is the name of the account key.
    String email = ((String) userInfo.get("email")).toLowerCase();

    AccountEntity account = db.getAccountByEmail(email);
    if (account == null) {
      // A new account takes the address as its key name, the same key that getAccountByEmail
      // reads.
      account = new AccountEntity(new Entity(AccountEntity.KIND, email));
      account.setEmail(email);
      account.setRegistrationDate(new Date());
      account.setDisabled(false);
    }
    // The profile fields are copied on every sign-in, so a changed name or photo replaces the
    // stored one; hd is the hosted domain, which personal accounts lack.
    account.setId((String) userInfo.get("sub"));
    account.setDisplayName((String) userInfo.get("name"));
    account.setGivenName((String) userInfo.get("given_name"));
    account.setFamilyName((String) userInfo.get("family_name"));
    account.setPhoto((String) userInfo.get("picture"));
    account.setLanguage((String) userInfo.get("locale"));
    account.setDomain((String) userInfo.get("hd"));
    account.setOAuth2AccessToken(tokens.getAccessToken());
    // A later sign-in may bring no refresh token; in that case the stored one is kept, so
    // getCredential can still refresh.
    if (tokens.getRefreshToken() != null) {
      account.setOAuth2RefreshToken(tokens.getRefreshToken());
    }
    if (tokens.getExpiresInSeconds() != null) {
      // For example, an expires_in of 3600 gives the current time plus 3,600,000 ms.
      account.setOAuth2ExpirationTime(System.currentTimeMillis() + tokens.getExpiresInSeconds() * 1000);
    }
    account.setInstalledScopes(getSignInScopes());
    // put writes only a changed entity; getLicense then finds the account's license, or creates
    // one.
    db.put(account);
    db.getLicense(account);

    HttpSession session = request.getSession();
    session.setAttribute("sessionId", SharedUtils.generateId());
    session.setAttribute(EMAIL, email);
    session.setAttribute("photoUrl", account.getPhoto());
    session.setAttribute("displayName", account.getDisplayName());
    // The colour comes from the address's hash. % can be negative, and Math.abs maps -7 % 5 = -2
    // to 2, so the index stays within the array.
    session.setAttribute("color", DEFAULT_COLORS[Math.abs(email.hashCode() % DEFAULT_COLORS.length)]);
    logger.info("Signed in email=" + email);
    return account;
  }

  /**
   * The user-info scopes and those the "scopes" setting adds (space-separated): the account's own
   * tokens serve them all.
   */
  private static List<String> getSignInScopes() {
    List<String> scopes = new ArrayList<String>(
        Arrays.asList(USERINFO_EMAIL_SCOPE.getScope(), USERINFO_PROFILE_SCOPE.getScope()));
    // With scopes set to " a  b", trim removes the leading space that would otherwise split into
    // an empty first scope, and splitting on runs of whitespace adds a and b.
    String more = getParameterStringValue("scopes", "").trim();
    if (!more.isEmpty()) {
      scopes.addAll(Arrays.asList(more.split("\\s+")));
    }
    return scopes;
  }

  /**
   * What the sign-in page hands back: bound to the session, so that only a sign-in started in it
   * signs it in.
   */
  private static String oauthState(HttpSession session) {
    try {
      // HMAC-SHA256 of the session id, keyed with the client secret and encoded as Base64url
      // without padding so it fits in a URL parameter; the same session always gives the same
      // state, which is how doPost and doGet agree.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(String.valueOf(getClientSecret()).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getUrlEncoder().withoutPadding()
          .encodeToString(mac.doFinal(session.getId().getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException e) {
      // Wrapped as unchecked so that callers need not declare the checked exception.
      throw new IllegalStateException(e);
    }
  }

  public static DBCore getDB() {
    return db;
  }

  public static ChannelManager getChannelManager() {
    return channelManager;
  }

  /**
   * The init parameter of that name, or null when it is not set.
   */
  public static String getParameterStringValue(String name) {
    return parameters.get(name);
  }

  public static String getParameterStringValue(String name, String defaultValue) {
    String value = parameters.get(name);
    return value == null ? defaultValue : value;
  }

  public static String getClientId() {
    return getParameterStringValue(CLIENT_ID);
  }

  public static String getClientSecret() {
    return getParameterStringValue(CLIENT_SECRET);
  }

  public static boolean isAppEngineRuntime() {
    return !ServerUtils.isDevMode();
  }

  public static String getWelcomeUltradocKey() {
    return getParameterStringValue("welcomeUltradocKey");
  }

  /**
   * A credential from the account's stored credentials for the scope (the account's own OAuth
   * tokens for a null scope), refreshed and stored again when it is about to run out.
   */
  public static Credential getCredential(AccountEntity account, Scope scope) throws Exception {
    AccountEntity.Credentials credentials = account.getCredentials(scope);
    // A credentials entry with neither an access nor a refresh token can neither authorize nor
    // refresh, so it counts as no credentials.
    if (credentials == null || (credentials.getAccess() == null && credentials.getRefresh() == null)) {
      throw new Exception("No credentials stored for scope=" + scope + " of account=" + account.getEmail());
    }
    Credential credential = new Credential.Builder(BearerToken.authorizationHeaderAccessMethod())
        .setTransport(DBCore.TRANSPORT).setJsonFactory(DBCore.JSON_FACTORY)
        .setTokenServerUrl(new GenericUrl(getParameterStringValue("tokenUrl", DEFAULT_TOKEN_URL)))
        .setClientAuthentication(new ClientParametersAuthentication(getClientId(), getClientSecret())).build();
    credential.setAccessToken(credentials.getAccess());
    credential.setRefreshToken(credentials.getRefresh());
    credential.setExpirationTimeMilliseconds(credentials.getExpiration());
    // The token is refreshed only when fewer than 60 seconds remain and a refresh token exists: 45
    // seconds left triggers a refresh, 120 seconds does not. If refreshToken returns false,
    // nothing is stored and the credential goes back with the old access token.
    if (credential.getExpiresInSeconds() < MIN_TOKEN_SECONDS && credential.getRefreshToken() != null
        && credential.refreshToken()) {
      credentials.setAccess(credential.getAccessToken());
      credentials.setExpiration(credential.getExpirationTimeMilliseconds());
      List<String> installedScopes = account.getInstalledScopes();
      // Tokens for a null scope, or for a scope that sign-in installed, are kept in the account's
      // own OAuth fields; any other scope is written back as that scope's own credentials entry.
      if (scope == null || (installedScopes != null && installedScopes.contains(credentials.getScope().getScope()))) {
        account.setOAuth2AccessToken(credentials.getAccess());
        account.setOAuth2ExpirationTime(credentials.getExpiration());
      } else {
        account.setCredentials(new Scope[] { credentials.getScope() }, credentials);
      }
      // Written back so that the next call starts from the new token instead of refreshing again.
      db.put(account);
    }
    return credential;
  }
}
