/*
 * Checked exception whose only constructor requires a message argument.
 */
package com.valdevel.appcore.shared;

public class SessionExpiredException extends Exception {

  public SessionExpiredException(String message) {
    super(message);
  }

}
