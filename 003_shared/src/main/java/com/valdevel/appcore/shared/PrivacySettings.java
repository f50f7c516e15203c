/*
 * Holds three news opt-ins, a log level and an account key as one GWT IsSerializable value, the
 * type exchanged by getPrivacySettings and setPrivacySettings. It has no setters, so a change
 * means a new instance; the empty constructor GWT needs leaves flags false and strings null.
 */
package com.valdevel.appcore.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

public class PrivacySettings implements IsSerializable {

  private boolean productNews;
  private boolean companyNews;
  private boolean supportNews;
  private String logLevel;
  private String accountKey;

  public PrivacySettings() {
  }

  public PrivacySettings(boolean productNews, boolean companyNews, boolean supportNews, String logLevel, String accountKey) {
    this.productNews = productNews;
    this.companyNews = companyNews;
    this.supportNews = supportNews;
    this.logLevel = logLevel;
    this.accountKey = accountKey;
  }

  public boolean isProductNews() {
    return productNews;
  }

  public boolean isCompanyNews() {
    return companyNews;
  }

  public boolean isSupportNews() {
    return supportNews;
  }

  public String getLogLevel() {
    return logLevel;
  }

  public String getAccountKey() {
    return accountKey;
  }

}
