/*
 * Checked exception whose only constructor sets a fixed security-token message.
 */
package com.valdevel.appcore.shared;

public class TokenInvalidException extends Exception {


  private static final long serialVersionUID = 1L;

  public TokenInvalidException() {
    super("Security token invalid");

  }

}
