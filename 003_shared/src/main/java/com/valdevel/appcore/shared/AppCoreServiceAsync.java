/*
 * Asynchronous twin of AppCoreService that GWT client code calls. Each method has the same
 * parameters plus a trailing AsyncCallback, typed with the synchronous return type or with Void
 * where that method returns void. GWT pairs the two interfaces by name and method signature, so
 * adding or changing a method in one needs the same change in the other. Calls return at once; the
 * result arrives later in onSuccess, and any thrown exception in onFailure.
 */
package com.valdevel.appcore.shared;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Map;

public interface AppCoreServiceAsync {

  void setSettings(String locale, String email, Map<String, String> settings,
      AsyncCallback<Void> callback);

  void getSettings(String locale, String email,
      AsyncCallback<Map<String, String>> callback);

  void acceptTOS(String locale, String email, boolean productNews, boolean companyNews, boolean supportNews,
      AsyncCallback<Void> callback);

  void newsRead(String locale, String email, AsyncCallback<Void> callback);

  void getAvailableEvents(List<String> keys, int length, AsyncCallback<List<TaskEvent>> callback);

  void getHiddenHints(String locale, String email, AsyncCallback<List<String>> callback);

  void hideHint(String locale, String email, String hint, AsyncCallback<Void> callback);

  void getLicenseState(String locale, String email, AsyncCallback<LicenseState> callback);

  void getAccessToken(String locale, String email, Scope scope,
      AsyncCallback<AccessToken> callback);

  void getPrivacySettings(String locale, String email, AsyncCallback<PrivacySettings> callback);

  void setPrivacySettings(String locale, String email, PrivacySettings privacySettings, AsyncCallback<Void> callback);

  void deleteAccount(String locale, String email, AsyncCallback<Void> callback);
  
  void requestData(String locale, String email, AsyncCallback<Void> callback);
  
  void generateAccountKey(String locale, String email, String accountKeyConfig, AsyncCallback<String> callback);
}
