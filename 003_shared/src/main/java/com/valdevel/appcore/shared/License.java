/*
 * Serializable value for one license: licensee, owner, service, an expiry as a long, a string
 * property map, a trial flag and a market. Fields are set only through the constructor and have no
 * setters; the empty constructor leaves the strings and the map null, expires at 0 and trial
 * false.
 */
package com.valdevel.appcore.shared;

import java.io.Serializable;
import java.util.Map;

public class License implements Serializable {
  private String licensee;
  private String owner;
  private String service;
  private long expires;
  private Map<String, String> properties;
  private boolean trial;
  private String market;
  
  public License() {
  }

  /**
   * Arguments run licensee, service, owner, unlike the field order; swapping service and owner at
   * a call site still compiles since both are strings.
   */
  public License(String licensee, String service, String owner, long expires,
      Map<String, String> properties, boolean trial, String market) {
    super();
    this.licensee = licensee;
    this.service = service;
    this.owner = owner;
    this.expires = expires;
    this.properties = properties;
    this.trial = trial;
    this.market = market;
  }

  public String getOwner() {
    return owner;
  }


  public String getLicensee() {
    return licensee;
  }

  public String getService() {
    return service;
  }

  public long getExpires() {
    return expires;
  }

  public Map<String, String> getProperties() {
    return properties;
  }

  /**
   * Returns null both when no map was given and when the name is absent, so callers cannot tell
   * those cases apart.
   */
  public String getProperty(String name) {
    return properties == null ? null : properties.get(name);
  }

  public boolean isTrial() {
    return trial;
  }

  public String getMarket() {
    return market;
  }
}
