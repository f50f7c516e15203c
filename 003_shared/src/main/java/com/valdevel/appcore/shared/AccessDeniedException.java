/*
 * Checked exception that carries the refused user's id, email and display name and the scopes
 * involved, next to the message. The no-argument constructor leaves all four fields null, and
 * getScopes hands back the stored array itself, not a copy.
 */
package com.valdevel.appcore.shared;

public class AccessDeniedException extends Exception {

  private String id;
  private String email;
  private String displayName;
  private Scope[] scopes;

  public AccessDeniedException() {
  }

  public AccessDeniedException(String id, String email, String displayName,
      Scope[] scopes, String message) {
    super(message);
    this.id = id;
    this.email = email;
    this.displayName = displayName;
    this.scopes = scopes;
  }

  public String getId() {
    return id;
  }

  public String getEmail() {
    return email;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Scope[] getScopes() {
    return scopes;
  }

}
