package com.valdevel.appcore.server.migration.datastore;

import com.google.cloud.datastore.Key;

public class KeyFactory {

    /**
     * DatastoreService must be initialised before keys can be created.
     */
    public static Key createKey(String kind, String name) {
        return DatastoreService.getDatastore().getGoogleDatastore().newKeyFactory().setKind(kind).newKey(name);
    }

    public static Key createKey(Entity parent, String kind, String name) {
        // The new key's path is the parent key's whole path, ancestors included, then kind and name.
        return Key.newBuilder(parent.getKey(), kind, name).build();
    }

    public static String keyToString(Key key) {
        return key.toUrlSafe();
    }
}
