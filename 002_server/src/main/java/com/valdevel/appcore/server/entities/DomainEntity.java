/*
 * Wraps a datastore entity of kind "Domain" whose key name serves as the domain name, plus a
 * registration date.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

import java.util.Date;
import java.util.logging.Logger;

@SuppressWarnings("serial")
public class DomainEntity extends AbstractEntity {

	private static final Logger logger = Logger.getLogger(DomainEntity.class.getName());
	public static final String KIND = "Domain";

	public static final String REGISTRATION_DATE = "registration";

	public DomainEntity(Entity entity) {
		super(entity);
	}

	public String getName() {
		return entity.getKey().getName();
	}

	/**
	 * With no stored date, returns the current time without saving it, so each call on such an
	 * entity gives a new date.
	 */
	public Date getRegistrationDate() {
		Date registrationDate = (Date) entity.getProperty(REGISTRATION_DATE);
		if (registrationDate == null)
			registrationDate = new Date();
		return registrationDate;
	}

	public void setRegistrationDate(Date registrationDate) {
		entity.setProperty(REGISTRATION_DATE, registrationDate);
	}

}
