/*
 * Gives typed access to a License entity's properties, with the "ts" timestamp inherited from
 * TransientEntity. Simple fields are stored directly with setProperty, while the free-form
 * properties map goes through the inherited JSON helpers. toLicense reads the key name and several
 * getters to build the shared License object that the rest of the program uses.
 */
package com.valdevel.appcore.server.migration.entities;

import com.valdevel.appcore.shared.License;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class LicenseEntity extends TransientEntity {

    @SuppressWarnings("unused")
    private static final Logger logger         = Logger.getLogger(LicenseEntity.class.getName());
    public static final String  KIND           = "License";
    public static final String  OWNER          = "owner";
    public static final String  EDITION        = "edition";
    public static final String  EXPIRES        = "expires";
    public static final String  TRIAL          = "trial";
    public static final String  PROPERTIES     = "properties";
    public static final String  REMINDER       = "reminder";
    public static final String  REFERRAL       = "referral";
    public static final String  MARKET         = "market";

    public LicenseEntity(com.valdevel.appcore.server.migration.datastore.Entity entity) {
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
        // A missing trial flag is treated as true, so a license saved without this property counts
        // as a trial.
        Boolean trial = entity.getPropertyBoolean(TRIAL);
        return trial == null ? true : trial;
    }

    public void setProperties(Map<String, String> properties) {
        // The map is serialized to JSON under a single property rather than stored as separate
        // entity properties.
        setObjectAsJson(PROPERTIES, properties);
    }

    public Map<String, String> getProperties() {
        // The raw HashMap class is passed, so the element types are not checked when reading. Any
        // exception while reading or parsing is printed and replaced with an empty map.
        try {
            return getObjectFromJson(PROPERTIES, HashMap.class);
        } catch (Exception e) {
            e.printStackTrace();
            return new HashMap<>();
        }
    }

    public long getReminder() {
        // An unset reminder reads as 0.
        Long reminder = entity.getPropertyLong(REMINDER);
        if (reminder == null)
            return 0;
        else
            return reminder;
    }

    public void setReminder(long reminder) {
        entity.setProperty(REMINDER, reminder);
    }

    public void setReferral(String referral) {
        entity.setProperty(REFERRAL, referral);
    }

    public String getReferral() {
        return entity.getPropertyString(REFERRAL);
    }

    public void setMarket(String market) {
        entity.setProperty(MARKET, market);
    }

    public String getMarket() {
        return entity.getPropertyString(MARKET);
    }

    /**
     * The License id is the entity key's name. Referral, reminder and timestamp are stored on the
     * entity but are not passed to the License.
     */
    public License toLicense() {
        return new License(entity.getKey().getName(), getEdition(), getOwner(), getExpires(), getProperties(), isTrial(), getMarket());
    }
}
