/*
 * Wraps a datastore entity of kind "License" with typed getters and setters over its properties,
 * and inherits a timestamp from TransientEntity. Scalar fields are stored directly, while the
 * string map of extra properties is kept as JSON. Getters for the trial flag and the reminder
 * supply defaults when the property is missing. toLicense gathers these values and the key name
 * into the shared License object.
 */
package com.valdevel.appcore.server.migration.entites;

import com.valdevel.appcore.server.migration.datastore.Entity;
import com.valdevel.appcore.shared.License;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LicenseEntity extends TransientEntity {
	@SuppressWarnings("unused")
	private static final Logger logger = Logger.getLogger(LicenseEntity.class.getName());

	public final static String KIND = "License";

	public final static String OWNER = "owner";
	public final static String EDITION = "edition";
	public final static String EXPIRES = "expires";
	public final static String TRIAL = "trial";
	public final static String PROPERTIES = "properties";
	public final static String REMINDER = "reminder";
	public static final String REFERRAL = "referral";
	public static final String MARKET = "market";

	public LicenseEntity(Entity entity) {
		super(entity);
	}

	public void setOwner(String owner) {
		entity.setProperty(OWNER, owner);
	}

	public String getOwner() {
		return entity.getPropertyString(OWNER);
	}

	public void setExpires(long expires) {
		entity.setProperty(EXPIRES, expires);
	}

	public long getExpires() {
		return entity.getPropertyLong(EXPIRES);
	}

	public void setEdition(String edition) {
		entity.setProperty(EDITION, edition);
	}

	public String getEdition() {
		return entity.getPropertyString(EDITION);
	}

	public void setTrial(boolean trial) {
		entity.setProperty(TRIAL, trial);
	}

	public boolean isTrial() {
		Boolean result = entity.getPropertyBoolean(TRIAL);
		// A license whose trial flag was never stored counts as a trial, so only an explicit false
		// marks it as paid.
		return result == null ? true : (boolean) result;
	}

	public void setProperties(Map<String, String> properties) {
		setObjectAsJson(PROPERTIES, properties);
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getProperties() {
		// The JSON text is parsed into a HashMap. Any exception from parsing or the cast is
		// printed and turned into an empty map, so toLicense gets a map instead of an error.
		try {
			return (Map<String, String>) getObjectFromJson(PROPERTIES, HashMap.class);
		} catch (Exception e) {
			e.printStackTrace();
			return new HashMap<String, String>();
		}
	}

	public long getReminder() {
		Long reminder = entity.getPropertyLong(REMINDER);
		// A missing reminder reads as 0, for example for a license whose reminder was never set.
		return reminder == null ? 0 : (long) reminder;
	}

	public void setReminder(long reminder) {
		entity.setProperty(REMINDER, (long) reminder);
	}

	public void setReferral(String referral) {
		entity.setProperty(REFERRAL, referral);
	}
	
	public String getReferral() {
		return (String) entity.getPropertyString(REFERRAL);
	}
	
	public void setMarket(String market) {
		entity.setProperty(MARKET, market);
	}
	
	public String getMarket() {
		return entity.getPropertyString(MARKET);
	}

	public License toLicense() {
		// The license id is the key's name, so this relies on the entity having a named key rather
		// than a numeric id.
		License license = new License(entity.getKey().getName(), getEdition(), getOwner(), getExpires(), getProperties(), isTrial(), getMarket());
		return license;
	}
}
