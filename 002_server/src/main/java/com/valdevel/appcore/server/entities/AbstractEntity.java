package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Text;
import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Typed view over an App Engine entity. A wrapper starts out dirty, so that it is stored; a
 * subclass that starts clean is marked dirty by every change through the setters here.
 */
@SuppressWarnings("serial")
public abstract class AbstractEntity implements Serializable {

  protected Entity entity;
  protected boolean dirty = true;

  public AbstractEntity(Entity entity) {
    this.entity = entity;
  }

  public Entity getEntity() {
    return entity;
  }

  public boolean isDirty() {
    return dirty;
  }

  public Object getProperty(String name) {
    return entity.getProperty(name);
  }

  public void setProperty(String name, Object value) {
    entity.setProperty(name, value);
    dirty = true;
  }

  public void setUnindexedProperty(String name, Object value) {
    entity.setUnindexedProperty(name, value);
    dirty = true;
  }

  public void removeProperty(String name) {
    entity.removeProperty(name);
    dirty = true;
  }

  /**
   * Stored as unindexed text, so it may be longer than an indexed string.
   */
  public void setObjectAsJson(String name, Object value) {
    setUnindexedProperty(name, new Text(new Gson().toJson(value)));
  }

  /**
   * Null when nothing is stored under the name.
   */
  public <T> T getObjectFromJson(String name, Class<T> type) {
    Object json = getProperty(name);
    if (json == null) {
      return null;
    }
    return new Gson().fromJson(json instanceof Text ? ((Text) json).getValue() : json.toString(), type);
  }
}
