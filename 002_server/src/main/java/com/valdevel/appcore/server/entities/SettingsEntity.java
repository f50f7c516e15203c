package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings of one account, keyed by its e-mail address.
 */
@SuppressWarnings("serial")
public class SettingsEntity extends AbstractEntity {

  public static final String KIND = "Settings";
  public static final String SETTINGS = "settings";

  public SettingsEntity(Entity entity) {
    super(entity);
  }

  /**
   * An empty map when nothing has been stored yet.
   */
  @SuppressWarnings("unchecked")
  public Map<String, String> getSettings() {
    Map<String, String> settings = getObjectFromJson(SETTINGS, HashMap.class);
    return settings == null ? new HashMap<String, String>() : settings;
  }

  public void setSettings(Map<String, String> settings) {
    setObjectAsJson(SETTINGS, settings);
  }
}
