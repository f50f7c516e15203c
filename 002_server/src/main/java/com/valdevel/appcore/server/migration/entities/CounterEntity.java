/*
 * Wraps a datastore entity of kind "Counter" and exposes one long under the "value" property,
 * written through setUnindexedProperty and read back as zero when absent.
 */
package com.valdevel.appcore.server.migration.entities;

import java.util.logging.Logger;

public class CounterEntity extends AbstractEntity {

    private static final Logger               logger             = Logger.getLogger(CounterEntity.class.getName());
    public static final String                KIND               = "Counter";
    public static final String                VALUE              = "value";

    public CounterEntity(com.valdevel.appcore.server.migration.datastore.Entity entity) {
        super(entity);
    }

    public long getValue() {
        // A counter that has never been set has no property, so a null read is reported as 0.
        Long value = entity.getPropertyLong (VALUE);
        return value == null ? 0L : value;
    }

    public void setValue(long value) {
        entity.setUnindexedProperty(VALUE, value);
    }


}
