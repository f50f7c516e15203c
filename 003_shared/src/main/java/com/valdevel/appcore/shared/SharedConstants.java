/*
 * Collects fixed strings, OAuth scope objects and a fifteen-entry list of rgb color strings in one
 * place. Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers change nothing, and implementing the interface only brings the names into scope. Most
 * string values act as keys or tokens, so renaming a constant is harmless, but changing a value
 * changes the key under which every user of that constant reads or writes. The scope constants
 * form parent chains: send points to compose, and compose points to the full mail scope.
 */
package com.valdevel.appcore.shared;

public interface SharedConstants {
  public final static String PARAMETER_SKIP_SPLASHSCREEN = "skip";
  public final static String STRIPE_VALDEVEL_PUBLIC = "YOUR_STRIPE_PUBLISHABLE_KEY";

  public final static String REFERRAL_KEY = "YOUR_REFERRAL_KEY";
  
  /**
   * Root of the mail scope chain, with no parent and no project id; it equals any other Scope
   * built from the same URL alone.
   */
  public static final Scope GMAIL_SCOPE = new Scope("https://mail.google.com/");

  // Gmail compose extends Gmail scope
  public static final Scope GMAIL_COMPOSE_SCOPE = new Scope(GMAIL_SCOPE,
      "https://www.googleapis.com/auth/gmail.compose");

  // Gmail send extends Gmail compose scope
  public static final Scope GMAIL_SEND_SCOPE = new Scope(GMAIL_COMPOSE_SCOPE, 
      "https://www.googleapis.com/auth/gmail.send");

  /**
   * Unlike compose, send and metadata, the two settings scopes are built without a parent, so
   * getParent returns null for them.
   */
  public static final Scope GMAIL_SETTINGS_BASIC_SCOPE = new Scope("https://www.googleapis.com/auth/gmail.settings.basic");

  public static final Scope GMAIL_SETTINGS_SHARING_SCOPE = new Scope("https://www.googleapis.com/auth/gmail.settings.sharing");

  /**
   * Metadata hangs directly off the full mail scope, not off compose; because Scope.equals ignores
   * the parent, this link matters only to code that walks getParent.
   */
  public static final Scope GMAIL_METADATA_SCOPE = new Scope(GMAIL_SCOPE, 
      "https://www.googleapis.com/auth/gmail.metadata");

  /**
   * The two user-info scopes and the directory scope below are standalone too: no parent and no
   * project id.
   */
  public static final Scope USERINFO_EMAIL_SCOPE = new Scope("https://www.googleapis.com/auth/userinfo.email");

  public static final Scope USERINFO_PROFILE_SCOPE = new Scope("https://www.googleapis.com/auth/userinfo.profile");

  public final static String UI_CHANNEL = "ui";

  public static final Scope GOOGLE_DIRECTORY_READ_USERS_SCOPE = new Scope("https://www.googleapis.com/auth/admin.directory.user.readonly");

  public final static String NOTE_STYLE = "note";
  public final static String MESSAGE_STYLE = "message";
  public final static String ERROR_STYLE = "error";

  // Firebase
  public static final String FIREBASE_PROJECT_ID = "firebaseProjectId";
  public static final String FIREBASE_API_KEY = "firebaseApiKey";
  public static final String FIREBASE_APP_ID = "firebaseAppId";
  public static final String FIREBASE_MESSAGING_SENDER_ID = "firebaseMessagingSenderId";
  public final static String FIREBASE_SERVICE_ACCOUNT = "firebaseServiceAccount";
  public final static String FIREBASE_TOKEN = "ft";

  // SETTINGS
  public final static String TITLE = "title";
  /**
   * The settings map that AppCoreService exchanges is String to String, so any value stored under
   * keys like these travels as text, flags and timestamps included.
   */
  public final static String APPLICATION = "application";
  public static final String ENTRY_POINT = "entryPoint";
  public static final String HELP_URL = "helpUrl";
  public static final String LOGO_URL = "logoUrl";
  public static final String TOS_ACCEPTED = "tos";
  /**
   * A timestamp kept in that map has to be parsed from its string form before it can be compared
   * as a number.
   */
  public static final String NEWS_TIMESTAMP = "newsTimestamp";
  public static final String NEWS_URL = "newsUrl";
  public static final String ACCOUNT_KEY_CONFIG = "accountKeyConfig";
  public static final String VERSION = "version";
  public static final String UPDATE_AVAILABLE = "updateAvailable";
  public static final String MARKET_URL = "marketUrl";

  // LICENSING
  public static final String APPLICATION_IDENTIFIER = "applicationId";
  public static final String EXPIRES = "expires";
  public final static String ACCOUNT = "account";
  public final static String PRESELECTED_DOMAIN = "predomain";

  /**
   * The deployment words that follow are distinct lower-case strings; compare them with equals,
   * because a string read back from a map or request need not be the same instance as the
   * constant.
   */
  public final static String DEPLOYMENT = "deployment";
  public final static String DEDICATED_DEPLOYMENT = "dedicated";
  public final static String PUBLIC_DEPLOYMENT = "public";
  public final static String CUSTOM_DEPLOYMENT = "custom";

  // deployment specific settings
  public final static String CLIENT_ID = "clientId";
  public final static String CLIENT_SECRET = "clientSecret";
  public final static String REDIRECT_URI = "redirectUri";

  // stripe
  public static final String STRIPE_CUSTOMER_ID = "scus";
  public static final String STRIPE_CURRENCY = "scur";

  // referral
  public static final String REFERRAL = "referral";

  public final static String PARAMETER_LOCALE = "locale";

  // error types
  public static final String ERROR_INVALID_DOMAIN = "invDom";
  public static final String LOGOUT_FROM_GOOGLE = "logout";
  public static final String EMAIL = "email";
  public static final String DOMAIN = "domain";
  public static final String PHOTO = "photo";

  public static final String DISPLAY_NAME = "displayName";

  public static final String IS_ADMIN = "admin";

  public static final String IS_EMBEDDED = "embed";
  public static final String LICENSEE = "licensee";
  public static final String EDITION = "edition";
  public static final String TRIAL = "trial";
  public static final String FREE = "free";

  public static final String LOGOUT_URL = "logoutUrl";

  public static final String MESSAGE = "message";

  // errors
  public static final String MAX_ACCOUNTS_EXCEEDED = "mae";

  // license states
  public final static String LICENSE = "license";
  /**
   * The four license state words are distinct, so a state read back as text matches at most one of
   * them; compare with equals for the same reason as the deployment words.
   */
  public final static String LICENSE_OK = "ok";
  public final static String LICENSE_NOT_ACTIVE = "no";
  public final static String LICENSE_ERROR = "error";
  public static final String LICENSE_DISABLED = "disabled";

  // predefined color set
  public final static String[] DEFAULT_COLORS = new String[] {
      "rgb(242,32,0)",
      "rgb(0,2,124)",
      "rgb(232,181,0)",
      "rgb(142,69,0)",
      "rgb(247,148,0)",
      "rgb(0,0,255)",
      "rgb(60,72,12)",
      "rgb(0,225,60)",
      "rgb(150,2,16)",
      "rgb(60,12,122)",
      "rgb(42,97,0)",
      "rgb(50,72,40)",
      "rgb(100,100,10)",
      "rgb(255,0,0)",
      "rgb(0,200,0)", };
}
