/*
 * Wraps an immutable Cloud Datastore entity behind an App Engine-style mutable API: every property
 * change builds a new entity from the current one and swaps it into the single field. Setters turn
 * Java values into Datastore values with an index flag, and typed getters unwrap them by casting.
 * Reading a property with the wrong getter therefore throws ClassCastException.
 * DatastoreService.put later swaps in the stored version through setReturned.
 */
package com.valdevel.appcore.server.migration.datastore;

import com.google.cloud.Timestamp;
import com.google.cloud.datastore.BlobValue;
import com.google.cloud.datastore.BooleanValue;
import com.google.cloud.datastore.FullEntity;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.ListValue;
import com.google.cloud.datastore.LongValue;
import com.google.cloud.datastore.StringValue;
import com.google.cloud.datastore.TimestampValue;
import com.google.cloud.datastore.Value;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class Entity {

    /**
     * The current entity, reassigned on every change, so an object taken earlier from getOrig
     * keeps the old state.
     */
    private FullEntity entity;

    /**
     * The key's path is the parent's key path followed by this kind and name, so the parent needs
     * a complete key.
     */
    public Entity(String kind, String key, Entity parent) {
        Key subKey = KeyFactory.createKey(parent, kind, key);
        entity = com.google.cloud.datastore.Entity.newBuilder(subKey).build();
    }

    public Entity(com.google.cloud.datastore.Entity entity) {
        this.entity = entity;
    }

    public Entity(Key key) {
        entity = com.google.cloud.datastore.Entity.newBuilder(key).build();
    }

    /**
     * The key has only a kind, with no name or id, and is built from the shared client, so
     * DatastoreService.initDatastore must have run first.
     */
    public Entity(String kind) {
        entity = com.google.cloud.datastore.Entity.newBuilder(DatastoreService.getDatastore().getGoogleDatastore().newKeyFactory().setKind(kind).newKey()).build();
    }

    public FullEntity<?> getOrig() {
        return entity;
    }


    public void setUnindexedProperty(String largeValue, Object value) {
        setProperty(largeValue, value, true);
    }

    public void setProperty(String largeValue, Object value) {
        setProperty(largeValue, value, false);
    }
    
    /**
     * Accepted values are String, Text, Boolean, Long, and Lists of String, Boolean, Long or Key;
     * an Integer, for example, is not a Long and is rejected. A rejected type or a null list item
     * prints an error and exits the JVM. Setting an existing name overwrites it.
     */
    public void setProperty(String name, Object value, boolean indexed) {
        Object converted = null;
        if(value instanceof String) {
            converted = com.google.cloud.datastore.StringValue
              .newBuilder((String) value)
              .setExcludeFromIndexes(!indexed)
              .build();
        } else if(value instanceof com.valdevel.appcore.server.migration.datastore.Text) {
            converted = com.google.cloud.datastore.StringValue
              .newBuilder(((com.valdevel.appcore.server.migration.datastore.Text) value).getValue())
              .setExcludeFromIndexes(!indexed)
              .build();
        } else if(value instanceof Boolean) {
            converted = com.google.cloud.datastore.BooleanValue
              .newBuilder((Boolean) value)
              .setExcludeFromIndexes(!indexed)
              .build();
        } else if(value instanceof Long) {
            converted = com.google.cloud.datastore.LongValue
              .newBuilder((Long) value)
              .setExcludeFromIndexes(!indexed)
              .build();
        } else if(value instanceof List) {
            com.google.cloud.datastore.ListValue.Builder builder = com.google.cloud.datastore.ListValue.newBuilder();
            List list = (List) value;
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if(item instanceof String) {
                    builder.addValue((String) item);
                } else if(item instanceof Boolean) {
                    builder.addValue((Boolean) item);
                } else if(item instanceof Long) {
                    builder.addValue((Long) item);
                } else if(item instanceof Key) {
                    builder.addValue((Key) item);
                } else if(item == null) {
                    System.err.println("Entity.setProperty unsupported list content null.");
                    System.exit(1);
                } else {
                    System.err.println("Entity.setProperty unsupported list type: " + item.getClass().getName());
                    System.exit(1);
                }
            }
            // The index flag is set only on the list value as a whole; items are added with the
            // builder's defaults.
            converted = builder.setExcludeFromIndexes(!indexed).build();
        } else {
            System.err.println("Entity.setProperty unsupported type: " + value.getClass().getName());
            System.exit(1);
        }
        entity = com.google.cloud.datastore.Entity.newBuilder(entity).set(name, (Value<?>) converted).build();
    }


    /**
     * Returns null while the entity has an incomplete key, for example one made with the kind-only
     * constructor and not yet stored.
     */
    public Key getKey() {
        if(entity.getKey() instanceof Key) {
            return (Key) entity.getKey();
        } else {
            return null;
        }
    }

    /**
     * Returns the Datastore Value wrapper, not the Java value, or null when the property is
     * absent.
     */
    public Object getPropertyRaw(String propertyName) {
        return entity.getProperties().get(propertyName);
    }

    /**
     * Unlike getPropertyLong, a missing property throws a NullPointerException here, as it does in
     * the Boolean, Blob and Date getters below.
     */
    public String getPropertyString(String propertyName) {
        return (String) ((StringValue) entity.getProperties().get(propertyName)).get();
    }

    /**
     * A missing property reads as null.
     */
    public Long getPropertyLong(String propertyName) {
        LongValue value = (LongValue) entity.getProperties().get(propertyName);
        return value == null ? null : value.get();
    }

    public Boolean getPropertyBoolean(String propertyName) {
        return (Boolean)((BooleanValue) entity.getProperties().get(propertyName)).get();
    }

    public com.google.cloud.datastore.Blob getPropertyBlob(String propertyName) {
        return (com.google.cloud.datastore.Blob) ((BlobValue) entity.getProperties().get(propertyName)).get();
    }

    /**
     * Only whole seconds are kept: a timestamp of 12.75 seconds past the epoch gives 12000
     * milliseconds.
     */
    public Date getPropertyDate(String propertyName) {
        Timestamp timestamp = (Timestamp) ((TimestampValue) entity.getProperties().get(propertyName)).get();
        return new Date(timestamp.getSeconds()*1000);
    }

    /**
     * List elements are Datastore Value wrappers, so listType must be a Value class such as
     * StringValue; elements of any other class are dropped. For a list holding a StringValue and a
     * LongValue, StringValue.class returns only the first.
     */
    public <E> List<E> getPropertyList(String propertyName, Class<E> listType) {
        return
          ((List<Value<?>>) ((ListValue)entity.getProperties().get(propertyName)).get())
            .stream()
            .filter(element -> listType.isAssignableFrom(element.getClass()))
            .map(element -> (E)element)
            .collect(Collectors.toList());
    }

    /**
     * Rebuilds the entity without the named property, in the same way the setters rebuild it.
     */
    public void removeProperty(String propertyName) {
        entity = com.google.cloud.datastore.Entity.newBuilder(entity).remove(propertyName).build();
    }

    /**
     * Called by DatastoreService.put after a non-transactional write, so this wrapper holds the
     * stored entity, including any key the service completed.
     */
    public void setReturned(com.google.cloud.datastore.Entity newent) {
        entity = newent;
    }
}
