/*
 * Wraps a datastore entity of kind "Counter" that holds one long value, stored unindexed; a
 * missing value reads as 0, so a new counter needs no initial write.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

import java.util.logging.Logger;

@SuppressWarnings("serial")
public class CounterEntity extends AbstractEntity {

	private static final Logger logger = Logger.getLogger(CounterEntity.class.getName());
	public static final String KIND = "Counter";
	public static final String VALUE = "value";

	public CounterEntity(Entity entity) {
		super(entity);
	}

	public long getValue() {
		Long value = (Long) entity.getProperty(VALUE);
		return value == null ? 0 : value;
	}

	public void setValue(long value) {
		entity.setUnindexedProperty(VALUE, value);
	}

}
