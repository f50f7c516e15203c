/*
 * Typed accessors over a datastore Entity of kind Sequence. It holds the current counter value, a
 * list of counter keys and a reset frequency code. The value and counters are unindexed, while the
 * reset frequency stays indexed for queries. toSequence turns the entity into the shared Sequence
 * type, keyed by the string form of the entity key.
 */
package com.valdevel.appcore.server.entities;

import com.valdevel.appcore.shared.Sequence;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;

import java.util.List;
import java.util.logging.Logger;

public class SequenceEntity extends AbstractEntity
{
    private static final Logger logger = Logger.getLogger(SequenceEntity.class.getName());
    public final static String KIND = "Sequence";
    public final static String COUNTERS = "counters";
    public final static String VALUE = "value";
    public final static String RESET = "resetFrequency";

    /**
     * Codes stored under RESET; getFrequency returns 0 when no code was ever stored, which matches
     * none of these.
     */
    public final static int DAILY_RESET = 1;
    public final static int MONTHLY_RESET = 2;
    public final static int YEARLY_RESET = 3;

    public SequenceEntity(final Entity entity)
    {
        super(entity);
    }

    /**
     * The datastore hands back the stored list without element type information, so the cast to
     * List<Key> is unchecked; a missing property yields null.
     */
    @SuppressWarnings("unchecked")
    public List<Key> getCounters()
    {
        return (List<Key>) this.entity.getProperty(COUNTERS);
    }

    public void setCounters(List<Key> counters)
    {
        this.entity.setUnindexedProperty(COUNTERS, counters);
    }

    public long getValue()
    {
        Long v = (Long) this.entity.getProperty(VALUE);
        // A missing value reads as 0, so a fresh sequence starts counting from zero.
        return v == null ? 0 : v.longValue();
    }

    public void setValue(long value)
    {
        this.entity.setUnindexedProperty(VALUE, value);
    }

    public long getFrequency()
    {
        Long v = (Long) this.entity.getProperty(RESET);
        return v == null ? 0 : v.longValue();
    }

    /**
     * Writes the same RESET property that getFrequency reads, despite the different method names.
     */
    public void setResetFrequency(long resetFrequency)
    {
        this.entity.setProperty(RESET, resetFrequency);
    }

    /**
     * Name and value come from the caller rather than from this entity, so the Sequence can carry
     * a value different from getValue().
     */
    public Sequence toSequence(String name, long value)
    {
        return new Sequence(KeyFactory.keyToString(this.entity.getKey()), name, value);
    }
}
