/*
 * Checked exception that carries a title, message, URL and optional target. The message is kept in
 * its own field and getMessage is overridden to return it, so the no-argument constructor yields a
 * null message, and the three-argument form passes a null target.
 */
package com.valdevel.appcore.shared;

public class ForceClientRedirectException extends Exception {

  private String title;
  private String message;
  private String url;
  private String target;

  public ForceClientRedirectException() {
  }

  public ForceClientRedirectException(String title, String message, String url) {
    this(title, message, url, null);
  }

  public ForceClientRedirectException(String title, String message, String url,
      String target) {
    super(message);
    this.title = title;
    this.message = message;
    this.url = url;
    this.target = target;
  }

  @Override
  public String getMessage() {
    return message;
  }

  public String getUrl() {
    return url;
  }

  public String getTitle() {
    return title;
  }

  public String getTarget() {
    return target;
  }
}
