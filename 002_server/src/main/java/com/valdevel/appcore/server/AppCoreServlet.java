package com.valdevel.appcore.server;

import com.valdevel.appcore.server.collaboration.ChannelManager;
import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.shared.Scope;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.ClientParametersAuthentication;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.GenericUrl;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.i18n.XMLMessageProvider;

/**
 * Started with the webapp: reads its init parameters (the settings), installs the message file
 * and creates the one DBCore and ChannelManager that the servlets share.
 */
@SuppressWarnings("serial")
public class AppCoreServlet extends HttpServlet implements ServerConstants {

  private static final Logger logger = Logger.getLogger(AppCoreServlet.class.getName());

  public static final String MESSAGES = "/messages.xml";
  private static final String DEFAULT_TOKEN_URL = "https://oauth2.googleapis.com/token";
  /** A token that runs out sooner than this is refreshed first. */
  private static final long MIN_TOKEN_SECONDS = 60;

  private static final Map<String, String> parameters = new HashMap<String, String>();
  private static DBCore db;
  private static ChannelManager channelManager;

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    parameters.clear();
    for (String name : Collections.list(config.getInitParameterNames())) {
      parameters.put(name, config.getInitParameter(name));
    }
    XMLMessageProvider.install("messages", AppCoreServlet.class.getResourceAsStream(MESSAGES));
    db = new DBCore();
    channelManager = new ChannelManager(getParameterStringValue("pusherAppId"), getParameterStringValue("pusherKey"),
        getParameterStringValue("pusherSecret"), getParameterStringValue("pusherHost"));
    logger.info("Application core started with settings=" + parameters.keySet());
  }

  /**
   * The host page of the app's GWT module, with the "user" dictionary of the session's account,
   * or of a signed-out visitor (no e-mail: the login page).
   */
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    String email = (String) request.getSession().getAttribute(EMAIL);
    AccountEntity account = email == null ? null : db.getAccountByEmail(email);
    String title = getParameterStringValue(TITLE, getParameterStringValue(APPLICATION, ""));
    Map<String, String> user = new LinkedHashMap<String, String>();
    user.put(EMAIL, account == null ? "" : account.getEmail());
    user.put(DOMAIN, account == null || account.getDomain() == null ? "" : account.getDomain());
    user.put(IS_ADMIN, String.valueOf(account != null && account.isAdmin()));
    user.put(TOS_ACCEPTED, String.valueOf(account != null && account.isTOSAccepted()));
    user.put(LICENSE, account != null && account.isDisabled() ? LICENSE_DISABLED : LICENSE_OK);
    user.put(MAX_ACCOUNTS_EXCEEDED, "false");
    user.put(TITLE, title);
    user.put(APPLICATION, getParameterStringValue(APPLICATION, ""));
    user.put(LOGOUT_URL, "/logout");
    user.put(LOGOUT_FROM_GOOGLE, "");
    user.put(MESSAGE, "");
    for (String setting : new String[] { HELP_URL, MARKET_URL, NEWS_URL, ACCOUNT_KEY_CONFIG, VERSION }) {
      user.put(setting, getParameterStringValue(setting, ""));
    }
    user.put(UPDATE_AVAILABLE, getParameterStringValue(UPDATE_AVAILABLE, "false"));
    String module = getParameterStringValue("module", "app");
    response.setContentType("text/html; charset=UTF-8");
    response.getWriter().print("<!doctype html>\n<html><head><meta charset=\"utf-8\"><title>"
        + title.replace("&", "&amp;").replace("<", "&lt;") + "</title>\n<script>var user = "
        + new Gson().toJson(user) + ";</script>\n<script src=\"/pusher.min.js\"></script>\n"
        + "<script src=\"/" + module + "/" + module + ".nocache.js\"></script>\n</head><body></body></html>\n");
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
    if (credential.getExpiresInSeconds() < MIN_TOKEN_SECONDS && credential.getRefreshToken() != null
        && credential.refreshToken()) {
      credentials.setAccess(credential.getAccessToken());
      credentials.setExpiration(credential.getExpirationTimeMilliseconds());
      List<String> installedScopes = account.getInstalledScopes();
      if (scope == null || (installedScopes != null && installedScopes.contains(credentials.getScope().getScope()))) {
        account.setOAuth2AccessToken(credentials.getAccess());
        account.setOAuth2ExpirationTime(credentials.getExpiration());
      } else {
        account.setCredentials(new Scope[] { credentials.getScope() }, credentials);
      }
      db.put(account);
    }
    return credential;
  }
}
