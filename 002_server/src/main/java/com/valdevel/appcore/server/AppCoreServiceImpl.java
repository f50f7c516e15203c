/*
 * Serves the client's remote calls for a signed-in account. Each account call first runs
 * checkActor against the session's email, then loads the account or settings through
 * AppCoreServlet.getDB(), changes fields and puts the entity back. Problems are logged through
 * AccountLogger, so the log level and text depend on the account. Account keys are built from a
 * shared static Random.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;
import com.valdevel.appcore.server.entities.SettingsEntity;
import com.valdevel.appcore.shared.AccessToken;
import com.valdevel.appcore.shared.AppCoreService;
import com.valdevel.appcore.shared.License;
import com.valdevel.appcore.shared.LicenseState;
import com.valdevel.appcore.shared.PrivacySettings;
import com.valdevel.appcore.shared.Scope;
import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.api.client.auth.oauth2.Credential;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AppCoreServiceImpl extends RemoteServiceServlet implements AppCoreService, ServerConstants {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(AppCoreServiceImpl.class.getName());

  @Override
  public Map<String, String> getSettings(String locale, String email) throws Exception {
    // Runs before any datastore access, so a caller can only read or change the account its own
    // session is signed in as.
    checkActor(email);
    SettingsEntity settings = AppCoreServlet.getDB().getSettings(email);
    // Null reaches the client when nothing is stored for this email.
    if (settings == null) {
      return null;
    }
    return settings.getSettings();
  }

  @Override
  public void setSettings(String locale, String email, Map<String, String> settings) throws Exception {
    checkActor(email);
    SettingsEntity settingEntity = AppCoreServlet.getDB().getSettings(email);
    // A null map leaves stored settings as they are; otherwise the whole map is replaced and
    // saved.
    if (settings != null) {
      settingEntity.setSettings(settings);
      AppCoreServlet.getDB().put(settingEntity);
    }
  }

  @Override
  public void acceptTOS(String locale, String email, boolean productNews, boolean companyNews, boolean supportNews)
      throws Exception {
    checkActor(email);
    DBCore db = AppCoreServlet.getDB();
    AccountEntity account = db.getAccountByEmail(email);
    account.setTOSAccepted(true);
    account.setProductNews(productNews);
    account.setSupportNews(supportNews);
    account.setCompanyNews(companyNews);
    // The consent flags are saved before the welcome mail is tried, so a failed send does not undo
    // the acceptance.
    db.put(account);
    // The welcome mail goes out only when product news was accepted and a welcome key is
    // configured.
    if (productNews) {
      String welcomeUltradocKey = AppCoreServlet.getWelcomeUltradocKey();
      if (welcomeUltradocKey != null) {
        try {
          AppCoreServlet.getDB().sendUltradoc(new Locale(locale), account, welcomeUltradocKey, null, true);
          logger.log(AccountLogger.getLogLevel(account, Level.INFO),
              AccountLogger.enrichMessage(account, new StringBuilder("Welcome newsletter has been sent to email=")
                  .append(account.getEmail()).toString()));
        } catch (Exception e) {
          // A send failure is logged at WARNING and swallowed, so acceptTOS still returns
          // normally.
          logger.log(AccountLogger.getLogLevel(account, Level.WARNING), AccountLogger.enrichMessage(account,
              new StringBuilder("Failed to send out welcome newsletter to email=").append(account.getEmail())
                  .toString()), e);
        }
      } else {
        logger.log(AccountLogger.getLogLevel(account, Level.INFO),
            AccountLogger.enrichMessage(account, "No welcome email campaign configured"));
      }
    }
  }

  @Override
  public void newsRead(String locale, String email) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    account.setNewsTimestamp(new Date());
    AppCoreServlet.getDB().put(account);
  }

  @Override
  public List<TaskEvent> getAvailableEvents(List<String> keys, int length) throws Exception {
    // Takes no email and only forwards the event keys and length to the channel manager.
    return AppCoreServlet.getChannelManager().getAvailableEvents(keys, length);
  }

  @Override
  public List<String> getHiddenHints(String locale, String email) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    return account.getHiddenHints();
  }

  @Override
  public void hideHint(String locale, String email, String id) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    // The hint id is added to the loaded account, and the change only lasts because of the put
    // that follows.
    account.addHiddenHint(id);
    AppCoreServlet.getDB().put(account);
  }

  @Override
  public LicenseState getLicenseState(String locale, String email) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    logger.log(AccountLogger.getLogLevel(account, Level.INFO),
        AccountLogger.enrichMessage(account, new StringBuilder("License state requested for email=").append(email)
            .toString()));
    // The stored license is converted to the shared License type, and the state is then derived
    // from it.
    License license = AppCoreServlet.getDB().getLicense(account).toLicense();
    return AppCoreServlet.getDB().getLicenseState(license);
  }

  @Override
  public AccessToken getAccessToken(String locale, String actor, Scope scope) throws Exception {
    checkActor(actor);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(actor);
    if (account == null) {
      // The account is null here, so getLogLevel uses the global logLevel threshold and
      // enrichMessage returns the text without an account prefix.
      logger.log(
          AccountLogger.getLogLevel(account, Level.SEVERE),
          AccountLogger.enrichMessage(account, new StringBuilder("Failed to get account for email=").append(actor)
              .append("!").toString()));
      throw new Exception("Failed to get access token, account not found!");
    }
    try {
      Credential credential = AppCoreServlet.getCredential(account, scope);
      // The token is returned together with its remaining lifetime in seconds, narrowed to int.
      return new AccessToken(credential.getAccessToken(), credential.getExpiresInSeconds().intValue());
    } catch (Exception e) {
      logger.log(
          AccountLogger.getLogLevel(account, Level.SEVERE),
          AccountLogger.enrichMessage(account, new StringBuilder("Failed to get access token for account=").append(actor)
              .toString()), e);
      // The original failure is kept as the cause so it reaches the caller.
      throw new Exception("Failed to get access token!", e);
    }
  }

  @Override
  public PrivacySettings getPrivacySettings(String locale, String email) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    if (account == null) {
      logger.log(
          AccountLogger.getLogLevel(account, Level.SEVERE),
          AccountLogger.enrichMessage(account, new StringBuilder("Failed to get account for email=").append(email)
              .append("!").toString()));
      throw new Exception("Failed to get access token, account not found!");
    }
    // The log level is sent by its name, so setPrivacySettings can parse it back with Level.parse.
    return new PrivacySettings(account.isProductNews(), account.isCompanyNews(), account.isSupportNews(), account.getLogLevel().getName(), account.getAccountKey());
  }

  @Override
  public void setPrivacySettings(String locale, String email, PrivacySettings settings) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    if (account == null) {
      logger.log(
          AccountLogger.getLogLevel(account, Level.SEVERE),
          AccountLogger.enrichMessage(account, new StringBuilder("Failed to get account for email=").append(email)
              .append("!").toString()));
      throw new Exception("Failed to get access token, account not found!");
    }
    account.setProductNews(settings.isProductNews());
    account.setSupportNews(settings.isSupportNews());
    account.setCompanyNews(settings.isCompanyNews());
    String logLevel = settings.getLogLevel();
    // OFF has the value Integer.MAX_VALUE, so AccountLogger demotes every message for this account
    // to FINEST unless an accountLogLevel override is lower.
    if (logLevel == null) {
      account.setLogLevel(Level.OFF);
    } else {
      // Level.parse takes a level name or an integer string and throws IllegalArgumentException
      // for anything else, and in that case nothing is saved.
      account.setLogLevel(Level.parse(logLevel));
    }
    AppCoreServlet.getDB().put(account);
  }

  @Override
  public void deleteAccount(String locale, String actor) throws Exception {
    throw new Exception("Not implemented");
  }

  @Override
  public void requestData(String locale, String actor) throws Exception {
    throw new Exception("Not implemented");
  }

  /**
   * Refuses a call that names another account than the one the caller's session is signed in as.
   */
  private void checkActor(String email) throws Exception {
    // A session with no EMAIL attribute also fails here, because equals returns false against
    // null.
    if (email == null || !email.equals(getThreadLocalRequest().getSession().getAttribute(EMAIL))) {
      throw new Exception("Access denied, the session is not signed in as email=" + email + "!");
    }
  }

  /**
   * Seeded from the clock and shared by every call of generatePublicKey.
   */
  private static final Random random = new Random(System.currentTimeMillis());

  private static final int KEY_LENGTH = 30;
  private final static String keyChars = "1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

  /**
   * Draws KEY_LENGTH (30) characters, each picked uniformly from the 62 digits and letters in
   * keyChars.
   */
  public static String generatePublicKey() {
    StringBuilder sb = new StringBuilder(KEY_LENGTH + 1);
    for (int i = 0; i < KEY_LENGTH; i++) {
      sb.append(keyChars.charAt(random.nextInt(keyChars.length())));
    }
    return sb.toString();
  }

  @Override
  public String generateAccountKey(String locale, String email, String accountKeyConfig) throws Exception {
    checkActor(email);
    AccountEntity account = AppCoreServlet.getDB().getAccountByEmail(email);
    if (account == null) {
      logger.log(
          AccountLogger.getLogLevel(account, Level.SEVERE),
          AccountLogger.enrichMessage(account, new StringBuilder("Failed to get account for email=").append(email)
              .append("!").toString()));
      throw new Exception("Failed to get access token, account not found!");
    }
    String publicKey = generatePublicKey();
    // "EU" in any case appends "@eu", which makes a 33-character key.
    if (accountKeyConfig != null && accountKeyConfig.toLowerCase().equals("eu")) {
      publicKey = new StringBuilder(publicKey).append("@eu").toString();
    }
    // Replaces any earlier key. The new key is also what getPrivacySettings returns.
    account.setAccountKey(publicKey);
    AppCoreServlet.getDB().put(account);
    return publicKey;
  }

}
