/*
 * Abstract base for entity wrappers that adds a long "ts" timestamp property. The getter unboxes
 * the stored Long directly.
 */
package com.valdevel.appcore.server.migration.entites;

import com.valdevel.appcore.server.migration.datastore.Entity;

public abstract class TransientEntity extends AbstractEntity {
	
	public final static String TIMESTAMP = "ts";

	public TransientEntity(Entity entity) {
		super(entity);
	}

	public long getTimestamp() {
		return entity.getPropertyLong(TIMESTAMP);
	}

	public void setTimestamp(long timestamp) {
		entity.setProperty(TIMESTAMP, timestamp);
	}
}
