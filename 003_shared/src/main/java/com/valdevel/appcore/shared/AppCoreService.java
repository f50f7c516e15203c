package com.valdevel.appcore.shared;

import com.valdevel.appcore.shared.event.TaskEvent;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.List;
import java.util.Map;

@RemoteServiceRelativePath("appCoreService")
public interface AppCoreService extends RemoteService {

  AccessToken getAccessToken(String user, String token, Scope scope)
      throws Exception;

  Map<String, String> getSettings(String user, String token) throws Exception;

  void setSettings(String user, String token, Map<String, String> settings)
      throws Exception;

  void acceptTOS(String user, String token, boolean productNews, boolean companyNews, boolean supportNews)
      throws Exception;

  void newsRead(String user, String token) throws Exception;

  List<TaskEvent> getAvailableEvents(List<String> channels, int timeout) throws Exception;

  List<String> getHiddenHints(String user, String token) throws Exception;

  void hideHint(String user, String token, String hint) throws Exception;

  LicenseState getLicenseState(String user, String token) throws Exception;

  PrivacySettings getPrivacySettings(String user, String token) throws Exception;

  void setPrivacySettings(String user, String token, PrivacySettings privacySettings) throws Exception;
  
  void deleteAccount(String user, String token) throws Exception;
  
  void requestData(String user, String token) throws Exception;

  String generateAccountKey(String domain, String user, String token) throws Exception;

}
