package com.valdevel.appcore.shared;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

public interface AppCoreServiceAsync {

  void setSettings(String user, String token, Map<String, String> settings,
      AsyncCallback<Void> callback);

  void getSettings(String user, String token,
      AsyncCallback<Map<String, String>> callback);

  void acceptTOS(String user, String token, boolean productNews, boolean companyNews, boolean supportNews,
      AsyncCallback<Void> callback);

  void newsRead(String user, String token, AsyncCallback<Void> callback);

  void getAvailableEvents(List<String> channels, int timeout, AsyncCallback<List<TaskEvent>> callback);

  void getHiddenHints(String user, String token, AsyncCallback<List<String>> callback);

  void hideHint(String user, String token, String hint, AsyncCallback<Void> callback);

  void getLicenseState(String user, String token, AsyncCallback<LicenseState> callback);

  void getAccessToken(String user, String token, Scope scope,
      AsyncCallback<AccessToken> callback);

  void getPrivacySettings(String user, String token, AsyncCallback<PrivacySettings> callback);

  void setPrivacySettings(String user, String token, PrivacySettings privacySettings, AsyncCallback<Void> callback);

  void deleteAccount(String user, String token, AsyncCallback<Void> callback);
  
  void requestData(String user, String token, AsyncCallback<Void> callback);
  
  void generateAccountKey(String domain, String user, String token, AsyncCallback<String> callback);
}
