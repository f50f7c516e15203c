/*
 * Serializable pair of a license and a map from string keys to integers; each one-argument
 * constructor sets one part and leaves the other null. A bare null argument to a one-argument
 * constructor does not compile, since both overloads accept it.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;
import java.util.Map;

public class LicenseState implements Serializable {
  private Map<String, Integer> state;
  private License license;

  public LicenseState() {
  }

  public LicenseState(Map<String, Integer> state, License license) {
    super();
    this.state = state;
    this.license = license;
  }

  public LicenseState(License license) {
    super();
    this.license = license;
  }

  public LicenseState(Map<String, Integer> state) {
    super();
    this.state = state;
  }

  public License getLicense() {
    return license;
  }

  public Map<String, Integer> getState() {
    return state;
  }

  
}
