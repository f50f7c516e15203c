/*
 * Names an access scope string with an optional project id and an optional parent, which lets
 * constants form chains such as the Gmail ones in SharedConstants.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;

public class Scope implements Serializable {
  private Scope parent;
  private String scope;
  private String projectId;

  public Scope() {
  }

  public Scope(String scope) {
    super();
    this.scope = scope;
  }

  public Scope(String scope, String aProjectId) {
    super();
    this.scope = scope;
    projectId = aProjectId;
  }

  public Scope(Scope parent, String scope) {
    super();
    this.parent = parent;
    this.scope = scope;
  }
  
  public Scope(Scope parent, String scope, String projectId) {
    super();
    this.parent = parent;
    this.scope = scope;
    this.projectId = projectId;
  }
  public Scope getParent() {
    return parent;
  }

  public String getScope() {
    return scope;
  }

  public String getProjectId() {
    return this.projectId;
  }

  /**
   * Compares scope and projectId, treating two nulls as equal, and ignores parent, so the same URL
   * with different parents counts as one scope.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof Scope)) {
      return false;
    }
    return (scope == null ? ((Scope) obj).scope == null : scope.equals(((Scope) obj).scope)) && 
        ((projectId == null && ((Scope) obj).projectId == null) || (projectId != null && projectId.equals(((Scope) obj).projectId))); 
  }
  
  /**
   * Returns the bare scope string, or null when none was set.
   */
  @Override
  public String toString() {
    return scope;
  }
  
  /**
   * Hashes only scope, which stays consistent with equals; scopes differing only by project id
   * share a hash.
   */
  @Override
  public int hashCode() {
    return scope == null ? 0 : scope.hashCode();
  }
}
