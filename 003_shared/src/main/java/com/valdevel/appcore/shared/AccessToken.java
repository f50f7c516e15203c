/*
 * Serializable pair of an access token and its lifetime in seconds. There are no setters, so both
 * values come only from the two-argument constructor.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;

public class AccessToken implements Serializable {
  private String token;
  private int expiresInSeconds;

  public AccessToken() {
  }

  public AccessToken(String token, int expiresInSeconds) {
    this.token = token;
    this.expiresInSeconds = expiresInSeconds;
  }

  public String getToken() {
    return token;
  }

  public int getExpiresInSeconds() {
    return expiresInSeconds;
  }
}
