/*
 * Abstract base class that adds a long timestamp, stored under the property "ts", to entities that
 * extend it, such as LicenseEntity.
 */
package com.valdevel.appcore.server.migration.entities;

public abstract class TransientEntity extends AbstractEntity {

    public static final String  TIMESTAMP       = "ts";

    public TransientEntity(com.valdevel.appcore.server.migration.datastore.Entity entity) {
        super(entity);
    }

    public long getTimestamp() {
        return entity.getPropertyLong(TIMESTAMP);
    }

    public void setTimestamp(long timestamp) {
        entity.setProperty(TIMESTAMP, timestamp);
    }
}
