/*
 * Wraps a datastore entity of kind "Counter" that holds one long value, written as an unindexed
 * property so it is never used in queries.
 */
package com.valdevel.appcore.server.migration.entites;

import com.valdevel.appcore.server.migration.datastore.Entity;

import java.util.logging.Logger;

public class CounterEntity extends AbstractEntity {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(CounterEntity.class.getName());

	public final static String KIND = "Counter";

	public final static String VALUE = "value";
	
	public CounterEntity(Entity parsedEntity) {
		super(parsedEntity);
	}

	public long getValue() {
		Long value = (Long) entity.getPropertyLong(VALUE);
		// A counter whose value property was never set reads as 0, so a new counter starts from
		// zero.
		return value == null ? 0 : value;
	}

	public void setValue(long value) {
		entity.setUnindexedProperty(VALUE, value);
	}
}
