/*
 * Wraps a Cloud Datastore transaction so that DatastoreService.put and delete can buffer writes in
 * it. This class never commits or rolls back, and put leaves the wrapper's entity unchanged.
 */
package com.valdevel.appcore.server.migration.datastore;

import com.google.cloud.datastore.Key;

public class Transaction {

    com.google.cloud.datastore.Transaction trans = null;

    public Transaction(com.google.cloud.datastore.Transaction trans) {
        this.trans = trans;
    }

    public void put(Entity entity) {
        trans.put(entity.getOrig());
    }

    public void delete(Key key) {
        trans.delete(key);
    }
}
