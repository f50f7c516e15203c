/*
 * Wraps a "Sequence" entity that holds a list of counter keys, a current value and a
 * reset-frequency code. Counters and value are written unindexed, while the frequency is written
 * with setProperty. toSequence builds the shared Sequence from the string form of this entity's
 * key, using a partition id and counter value supplied by the caller.
 */
package com.valdevel.appcore.server.migration.entities;

import com.valdevel.appcore.server.migration.datastore.KeyFactory;
import com.valdevel.appcore.shared.Sequence;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyValue;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class SequenceEntity extends AbstractEntity {

    private static final Logger  logger         = Logger.getLogger(SequenceEntity.class.getName());
    public static final String   KIND           = "Sequence";
    public static final String   COUNTERS       = "counters";
    public static final String   VALUE          = "value";
    public static final String   RESET          = "resetFrequency";
    /**
     * Codes for setResetFrequency. An unset frequency reads as 0, which matches none of these
     * codes.
     */
    public static final int      DAILY_RESET    = 1;
    public static final int      MONTHLY_RESET  = 2;
    public static final int      YEARLY_RESET   = 3;


    public SequenceEntity(com.valdevel.appcore.server.migration.datastore.Entity entity) {
        super(entity);
    }

    public List<Key> getCounters() {
        // The list is read as KeyValue wrappers, and each wrapper's content is cast to Key.
        return entity.getPropertyList(COUNTERS, KeyValue.class).stream().map((kv)-> ((Key)kv.get())).collect(Collectors.toList());
    }

    public void setCounters(List<Key> counters) {
        entity.setUnindexedProperty(COUNTERS, counters);
    }

    public long getValue() {
        // An unset value reads as 0.
        Long value = entity.getPropertyLong (VALUE);
        return value == null ? 0L : value;
    }

    public void setValue(long value) {
        entity.setUnindexedProperty(VALUE, value);
    }

    public long getFrequency() {
        Long value = entity.getPropertyLong(RESET);
        return value == null ? 0L : value;
    }

    public void setResetFrequency(long frequency) {
        entity.setProperty(RESET, frequency);
    }

    public Sequence toSequence(String partitionId, long counterValue) {
        // The counter value comes from the caller and is not taken from getValue.
        return new Sequence(KeyFactory.keyToString(entity.getKey()), partitionId, counterValue);
    }

}
