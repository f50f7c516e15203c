/*
 * Chooses the level for account log messages. Callers pass getLogLevel's result to Logger.log
 * along with enrichMessage's text, and levels parsed from servlet parameters are kept in static
 * fields.
 */
package com.valdevel.appcore.server;

import com.valdevel.appcore.server.entities.AccountEntity;

import java.util.logging.Level;

public class AccountLogger {
  private static Level globalLogLevel = null;
  private static Level overrideAccountLogLevel = null;

  /**
   * Dev mode passes every level through; otherwise a message below the threshold is demoted to
   * FINEST. Example: an account at WARNING (900) with an INFO (800) message gives FINEST, but an
   * accountLogLevel parameter of FINE (500) lowers the threshold and INFO is kept.
   */
  public static Level getLogLevel(AccountEntity account, Level messageLevel) {
    if (ServerUtils.isDevMode()) {
      return messageLevel;
    }
    if (account != null) {
      Level accountLogLevel = account.getLogLevel();
      if (overrideAccountLogLevel == null) {
        String logLevel = AppCoreServlet.getParameterStringValue("accountLogLevel");
        if (logLevel != null) {
          overrideAccountLogLevel = Level.parse(logLevel);
        }
      }
      if (overrideAccountLogLevel != null) {
        if (overrideAccountLogLevel.intValue() < accountLogLevel.intValue()) {
          accountLogLevel = overrideAccountLogLevel;
        }
      }
      return accountLogLevel.intValue() <= messageLevel.intValue() ? messageLevel : Level.FINEST;
    } else {
      if (globalLogLevel == null) {
        String logLevel = AppCoreServlet.getParameterStringValue("logLevel");
        // With no logLevel parameter the threshold is SEVERE and nothing is cached, so the
        // parameter is read again on the next call.
        if (logLevel == null) {
          return Level.SEVERE.intValue() <= messageLevel.intValue() ? messageLevel : Level.FINEST;
        }
        globalLogLevel = Level.parse(logLevel);
      }
      return globalLogLevel.intValue() <= messageLevel.intValue() ? messageLevel : Level.FINEST;
    }
  }

  public static String enrichMessage(AccountEntity account, String message) {
    return account != null ? new StringBuilder("ACCOUNT:").append(account.getEmail()).append(" - ").append(message)
        .toString() : message;
  }
}
