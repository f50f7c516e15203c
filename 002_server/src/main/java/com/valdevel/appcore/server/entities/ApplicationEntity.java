/*
 * Wraps a datastore entity of kind "Application" that holds a version string; getVersion returns
 * the text "null", not null, when no version is stored, because String.valueOf receives an Object.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

public class ApplicationEntity extends AbstractEntity {
	
	public static final String KIND = "Application";
	
	public static final String VERSION = "version";
	
	public ApplicationEntity(Entity entity) {
		super(entity);
	}

	public void setVersion(String version) {
		entity.setProperty(VERSION, version);
	}
	
	public String getVersion() {
		Object version = entity.getProperty(VERSION); 
		return String.valueOf(version);
	}
	
	
}
