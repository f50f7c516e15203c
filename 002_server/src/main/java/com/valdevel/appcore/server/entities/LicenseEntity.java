/*
 * Wraps a datastore entity of kind "License" that records owner, edition, expiry, trial flag,
 * reminder, referral, market and a string map kept as JSON, and converts it into the shared
 * License value in toLicense. Simple fields go straight to the App Engine Entity, while the map
 * goes through the base class's JSON helpers.
 */
package com.valdevel.appcore.server.entities;

import com.valdevel.appcore.shared.License;
import com.google.appengine.api.datastore.Entity;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class LicenseEntity extends TransientEntity {

	private static final Logger logger = Logger.getLogger(LicenseEntity.class.getName());
	public static final String KIND = "License";

	public static final String OWNER = "owner";
	public static final String EDITION = "edition";
	public static final String EXPIRES = "expires";
	public static final String TRIAL = "trial";
	public static final String PROPERTIES = "properties";
	public static final String REMINDER = "reminder";
	public static final String REFERRAL = "referral";
	public static final String MARKET = "market";
	
	public LicenseEntity(Entity entity) {
		super(entity);
	}

	public void setOwner(String owner) {
		entity.setProperty(OWNER, owner);
	}
	
	public String getOwner() {
		return (String) entity.getProperty(OWNER);
	}

	public void setExpires(long expires) {
		entity.setProperty(EXPIRES, expires);
	}

	/**
	 * Requires EXPIRES to be set: unboxing an absent value throws NullPointerException, and
	 * toLicense depends on this getter.
	 */
	public long getExpires() {
		return (Long) entity.getProperty(EXPIRES);
	}

	public void setEdition(String edition) {
		entity.setProperty(EDITION, edition);
	}

	public String getEdition() {
		return (String) entity.getProperty(EDITION);
	}

	public void setTrial(boolean trial) {
		entity.setProperty(TRIAL, trial);
	}

	/**
	 * An unset flag counts as a trial.
	 */
	public boolean isTrial() {
		Boolean trial = (Boolean) entity.getProperty(TRIAL);
		return trial == null ? true : trial;
	}

	public void setProperties(Map<String, String> properties) {
		setObjectAsJson(PROPERTIES, properties);
	}
	
	/**
	 * Read back as a HashMap from the JSON stored under PROPERTIES, matching what setProperties
	 * writes.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getProperties() {
		return (Map<String, String>) getObjectFromJson(PROPERTIES, HashMap.class);
	}

	/**
	 * Returns 0 when no reminder was ever stored.
	 */
	public long getReminder() {
		Long reminder = (Long) entity.getProperty(REMINDER);
		return reminder == null ? 0 : reminder; 
	}

	public void setReminder(long reminder) {
		entity.setProperty(REMINDER, reminder);
	}

	public void setReferral(String referral) {
		entity.setProperty(REFERRAL, referral);
	}

	public String getReferral() {
		return (String) entity.getProperty(REFERRAL);
	}

	public void setMarket(String market) {
		entity.setProperty(MARKET, market);
	}

	public String getMarket() {
		return (String) entity.getProperty(MARKET);
	}
	
	/**
	 * The license id is the entity's key name; the call fails in the same way as getExpires when
	 * no expiry is stored.
	 */
	public License toLicense() {
		return new License(entity.getKey().getName(), getEdition(), getOwner(), getExpires(), getProperties(), isTrial(), getMarket());
	}

	
}
