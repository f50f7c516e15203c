/*
 * Variant of the account entity for kind "GCPAccount", keyed by an entitlement id whose key name
 * serves as the account id. It keeps the inherited property access and credential handling but
 * overrides email and domain with plain reads and writes, and adds approval state, plan, licensee,
 * seat count and usage reporting fields.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

public class GCPAccountEntity extends AccountEntity {
	public static final String KIND = "GCPAccount";
	public static final String STATE = "state";
	public static final String EMAIL = "email";
	public static final String DOMAIN = "domain";
	public static final String PLAN = "plan";
	public static final String LICENSEE = "licensee";
	public static final String DOMAIN_WIDE_LICENSE = "domainWideLicense";
	public static final String NUMBER_OF_SEATS = "seats";
	public static final String USAGE_REPORTING_ID = "usageReportingId";
	public static final String ACCOUNT_ID = "accountId";
	
	/**
	 * Static, so it hides rather than overrides the parent's 30: code reading
	 * AccountEntity.CACHE_IN_SECONDS still gets 30, and only references through this class see 0.
	 */
	public final static int CACHE_IN_SECONDS = 0; 

	public static enum GCPAccountState {
		PENDING, APPROVED
	}

	public GCPAccountEntity(String entitlementId) {
		this(new Entity(KIND, entitlementId));
	}

	public GCPAccountEntity(Entity entity) {
		super(entity);
	}

	/**
	 * Uses the key name, which is the entitlement id passed to the String constructor, instead of
	 * the ID property used by the parent.
	 */
	@Override
	public String getId() {
		return getEntity().getKey().getName();
	}

	public void setState(GCPAccountState state) {
		setProperty(STATE, state.name());
	}

	public GCPAccountState getState() {
		// Requires STATE to be set: with no stored value, valueOf receives null and throws
		// NullPointerException, and a name that is not a constant throws IllegalArgumentException.
		return GCPAccountState.valueOf((String) getProperty(STATE));
	}

	public String getAccountId() {
		return (String) getProperty(ACCOUNT_ID);
	}

	public void setAccountId(String accountId) {
		setProperty(ACCOUNT_ID, accountId);
	}

	
	/**
	 * A plain read, without the parent's key-name fallback and lower-casing.
	 */
	@Override
	public String getEmail() {
		return (String) getProperty(EMAIL);
	}

	@Override
	public void setEmail(String email) {
		setProperty(EMAIL, email);
	}

	@Override
	public String getDomain() {
		return (String) getProperty(DOMAIN);
	}

	@Override
	public void setDomain(String domain) {
		setProperty(DOMAIN, domain);
	}

	public String getPlan() {
		return (String) getProperty(PLAN);
	}

	public void setPlan(String plan) {
		setProperty(PLAN, plan);
	}

	public String getLicensee() {
		return (String) getProperty(LICENSEE);
	}

	public void setLicensee(String licensee) {
		setProperty(LICENSEE, licensee);
	}

	/**
	 * Returns null, not false, when the flag was never set.
	 */
	public Boolean isDomainWideLicensee() {
		return (Boolean) getProperty(DOMAIN_WIDE_LICENSE);
	}

	public void setDomainWide(boolean domainWide) {
		setProperty(DOMAIN_WIDE_LICENSE, domainWide);
	}

	/**
	 * Accepts either a Long or an Integer, because setNumberOfSeats stores an int while datastore
	 * integers are read back as Long; an absent value counts as 0 seats.
	 */
	public int getNumberOfSeats() {
		Object o = getProperty(NUMBER_OF_SEATS);
		if (o == null) {
			return 0;
		} else {
			if (o instanceof Long)
			  return ((Long) o).intValue();
			else
				return (Integer) getProperty(NUMBER_OF_SEATS);
		}
	}

	public void setNumberOfSeats(int numberOfSeats) {
		setProperty(NUMBER_OF_SEATS, numberOfSeats);
	}

	public void setUsageReportingId(String usageReportingId) {
		setProperty(USAGE_REPORTING_ID, usageReportingId);
	}
	
	public String getUsageReportingId() {
		return (String) getProperty(USAGE_REPORTING_ID);
	}
}
