/*
 * Wraps a datastore Entity of kind Property that holds one string under "v"; it is written with
 * setProperty, so it stays indexed, and it reads back as null when unset.
 */
package com.valdevel.appcore.server.entities;

import com.google.appengine.api.datastore.Entity;

public class PropertyEntity extends AbstractEntity
{
    public final static String KIND = "Property";
    public final static String VALUE = "v";

    public PropertyEntity(final Entity entity)
    {
        super(entity);
    }

    public String getValue()
    {
        return (String) this.entity.getProperty(VALUE);
    }

    public void setValue(String value)
    {
        this.entity.setProperty(VALUE, value);
    }

}
