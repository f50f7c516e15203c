/*
 * Typed accessors over a datastore Entity of kind LicenseUpdate that records one license change.
 * The service, owner, domain and email are kept as unindexed string properties, so queries cannot
 * filter on them. The timestamp is written with setProperty, so it stays indexed and can be used
 * to filter or sort queries.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

import java.util.logging.Logger;

public class LicenseUpdateEntity extends AbstractEntity
{
    private static final Logger logger = Logger.getLogger(LicenseUpdateEntity.class.getName());
    public final static String KIND = "LicenseUpdate";
    /**
     * Stored under the short property name "ts"; the getter and setter below both read and write
     * this name.
     */
    public static final String TIMESTAMP = "ts";
    public static final String SERVICE = "service";
    public static final String OWNER = "owner";
    public static final String DOMAIN = "domain";
    public static final String EMAIL = "email";
    public static final String TYPE = "type";

    public LicenseUpdateEntity(final Entity entity)
    {
        super(entity);
    }

    public void setService(String service)
    {
        // An unindexed property is still saved with the entity and can be read back, but datastore
        // queries cannot filter or sort on it.
        entity.setUnindexedProperty(SERVICE, service);
    }

    public String getService()
    {
        return (String) entity.getProperty(SERVICE);
    }

    public void setOwner(String owner)
    {
        entity.setUnindexedProperty(OWNER, owner);
    }

    public String getOwner()
    {
        return (String) entity.getProperty(OWNER);
    }

    public void setEmail(String email)
    {
        entity.setUnindexedProperty(EMAIL, email);
    }

    public String getEmail()
    {
        return (String) entity.getProperty(EMAIL);
    }

    public void setDomain(String domain)
    {
        entity.setUnindexedProperty(DOMAIN, domain);
    }

    public String getDomain()
    {
        return (String) entity.getProperty(DOMAIN);
    }

    public long getTimestamp()
    {
        Long timestamp = (Long) entity.getProperty(TIMESTAMP);
        // An entity saved without a timestamp reads as 0 instead of failing when the null is
        // unboxed.
        return timestamp == null ? 0L : timestamp.longValue();
    }

    public void setTimestamp(long timestamp)
    {
        entity.setProperty(TIMESTAMP, timestamp);
    }
}
