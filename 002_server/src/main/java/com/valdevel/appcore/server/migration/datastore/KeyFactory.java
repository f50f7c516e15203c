package com.valdevel.appcore.server.migration.datastore;

import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.PathElement;

public class KeyFactory {

    /**
     * DatastoreService must be initialised before keys can be created.
     */
    public static Key createKey(String kind, String name) {
        return DatastoreService.getDatastore().getGoogleDatastore().newKeyFactory().setKind(kind).newKey(name);
    }

    public static Key createKey(Entity parent, String kind, String name) {
        // The ancestor's name is the parent key's full string form. The parent's own ancestors are
        // not carried over.
        return DatastoreService.getDatastore().getGoogleDatastore().newKeyFactory().addAncestors(PathElement.of(parent.getOrig().getKey().getKind(), parent.getOrig().getKey().toString())).setKind(kind).newKey(name);
    }

    public static String keyToString(Key key) {
        return key.toUrlSafe();
    }
}
