/*
 * Wraps a datastore entity of kind "Sequence" that holds a current value, a reset-frequency code
 * and a list of keys pointing at counter entities. Numeric getters return 0 when their property is
 * missing. toSequence encodes the entity key as a string and pairs it with a caller-supplied uid
 * and last value.
 */
package com.valdevel.appcore.server.migration.entites;

import com.valdevel.appcore.server.migration.datastore.Entity;
import com.valdevel.appcore.server.migration.datastore.KeyFactory;
import com.valdevel.appcore.shared.Sequence;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.KeyValue;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SequenceEntity extends AbstractEntity {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(SequenceEntity.class.getName());

	public final static String KIND = "Sequence";

	public final static String COUNTERS = "counters";
	public final static String VALUE = "value";
	public final static String RESET = "resetFrequency";

	/**
	 * Codes stored through setResetFrequency. An unset frequency reads back as 0, which matches
	 * none of these codes.
	 */
	public final static int DAILY_RESET = 1;
	public final static int MONTHLY_RESET = 2;
	public final static int YEARLY_RESET = 3;

	public SequenceEntity(Entity parsedEntity) {
		super(parsedEntity);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public List<Key> getCounters() {
		List<Key> result = new ArrayList<Key>();
		// The stored list holds datastore values. Only KeyValue elements are unwrapped into keys,
		// and any other element type is skipped.
		List<Object> countersList = (List) entity.getPropertyList(COUNTERS);
		for (int i = 0; i < countersList.size(); ++i) {
			Object rawCounter = countersList.get(i);
			if (rawCounter instanceof KeyValue) {
				KeyValue keyValue = (KeyValue) rawCounter;
				Key counterKey = keyValue.get();
				result.add(counterKey);
			}
		}
		// Callers get an immutable copy, so changing the returned list cannot alter the entity.
		// They must use setCounters instead.
		return ImmutableList.copyOf(result);
	}

	public void setCounters(List<Key> counters) {
		entity.setUnindexedProperty(COUNTERS, counters);
	}

	public long getValue() {
		Long value = (Long) entity.getPropertyLong(VALUE);
		return value == null ? 0 : value;
	}

	public void setValue(long value) {
		entity.setUnindexedProperty(VALUE, value);
	}

	public long getFrequency() {
		Long value = (Long) entity.getPropertyLong(RESET);
		return value == null ? 0 : value;
	}

	public void setResetFrequency(long frequency) {
		entity.setProperty(RESET, frequency);
	}

	public Sequence toSequence(String uid, long lastValue) {
		// The value passed in as lastValue is used, not getValue(), so the caller decides which
		// number the Sequence reports.
		Sequence sequence = new Sequence(KeyFactory.keyToString(entity.getKey()), uid, lastValue);
		return sequence;
	}
}
