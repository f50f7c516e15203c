/*
 * Declares the GWT RPC service that the client reaches at the relative path appCoreService. It
 * covers OAuth access tokens, a string-to-string settings map, terms acceptance with three news
 * opt-ins, news, hints, license state, privacy settings, account deletion, data requests and
 * account keys. Nearly every method takes the caller's locale and email first; getAvailableEvents
 * takes a key list and a length instead. Every method declares throws Exception, so any checked
 * exception the server raises can travel back to the caller.
 */
package com.valdevel.appcore.shared;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Map;

@RemoteServiceRelativePath("appCoreService")
public interface AppCoreService extends RemoteService {

  AccessToken getAccessToken(String locale, String email, Scope scope)
      throws Exception;

  Map<String, String> getSettings(String locale, String email) throws Exception;

  void setSettings(String locale, String email, Map<String, String> settings)
      throws Exception;

  void acceptTOS(String locale, String email, boolean productNews, boolean companyNews, boolean supportNews)
      throws Exception;

  void newsRead(String locale, String email) throws Exception;

  List<TaskEvent> getAvailableEvents(List<String> keys, int length) throws Exception;

  List<String> getHiddenHints(String locale, String email) throws Exception;

  void hideHint(String locale, String email, String hint) throws Exception;

  LicenseState getLicenseState(String locale, String email) throws Exception;

  PrivacySettings getPrivacySettings(String locale, String email) throws Exception;

  void setPrivacySettings(String locale, String email, PrivacySettings privacySettings) throws Exception;
  
  void deleteAccount(String locale, String email) throws Exception;
  
  void requestData(String locale, String email) throws Exception;

  String generateAccountKey(String locale, String email, String accountKeyConfig) throws Exception;

}
