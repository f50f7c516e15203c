/*
 * Base for datastore entities that keep a long timestamp in the wrapped entity's "ts" property.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

@SuppressWarnings("serial")
public abstract class TransientEntity extends AbstractEntity {

  public static final String TIMESTAMP = "ts";

  public TransientEntity(Entity entity) {
    super(entity);
  }

  public long getTimestamp() {
    // The timestamp must be set first, because unboxing an unset, null property throws.
    return (Long) entity.getProperty(TIMESTAMP);
  }

  public void setTimestamp(long timestamp) {
    entity.setProperty(TIMESTAMP, timestamp);
  }
}
