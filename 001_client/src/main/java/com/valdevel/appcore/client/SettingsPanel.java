/*
 * Lets a settings dialog read, save back and link to a panel's key-value settings.
 */
package com.valdevel.appcore.client;

import java.util.Map;

public interface SettingsPanel {

  public Map<String, String> getSettings();
  
  public void setSettings(Map<String, String> settings);

  void setSettingsDialog(SettingsDialog settingsDialog);

}
