/*
 * Holds one process-wide Cloud Datastore client and offers App Engine-style put, get, delete and
 * query calls over the Entity, Transaction and Query wrappers. initDatastore must run before
 * getDatastore returns anything but null. The Entity constructor and KeyFactory method that build
 * keys from a kind alone rely on it. Writes given a Transaction are handed to it; without one they
 * go straight to the client.
 */
package com.valdevel.appcore.server.migration.datastore;

import com.google.auth.Credentials;
import com.google.cloud.datastore.Datastore;
import com.google.cloud.datastore.DatastoreOptions;
import com.google.cloud.datastore.Key;
import com.google.cloud.datastore.QueryResults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatastoreService {

    private Datastore googleDatastore = null;
    
    private static DatastoreService datastore;
    private static final Object sync = new Object();

    /**
     * Only the first call creates the client; later calls are ignored, even with other
     * credentials. The lock keeps two concurrent first calls from both creating one.
     */
    public static void initDatastore(Credentials credentials) {
        synchronized(sync) {
            if(datastore == null) {
                datastore = new DatastoreService(credentials);
            }
        }
    }
    
    private DatastoreService(Credentials credentials) {
        DatastoreOptions.Builder builder = DatastoreOptions.newBuilder();
        // With null credentials the builder falls back to the library's default credential lookup.
        if(credentials != null) {
            builder.setCredentials(credentials);
        }
        googleDatastore = builder.build().getService();
    }
    
    public static DatastoreService getDatastore() {
        return datastore;
    }

    public Datastore getGoogleDatastore() {
        return googleDatastore;
    }

    public void put(Entity entity) {
        put(null,entity);
    }


    /**
     * A transactional put only buffers the write and leaves the wrapper untouched. A direct put
     * replaces the wrapper's entity with the one the client returns, which carries the stored key.
     */
    public void put(Transaction tx, Entity entity) {
        if(tx != null) {
            tx.put(entity);
        } else {
            com.google.cloud.datastore.Entity newEntity = googleDatastore.put(entity.getOrig());
            entity.setReturned(newEntity);
        }
    }

    public void delete(Transaction tx, Key key) {
        if(tx != null) {
            tx.delete(key);
        } else {
            googleDatastore.delete(new com.google.cloud.datastore.Key[]{key});
        }
    }

    public void delete(Key key) {
        googleDatastore.delete(key);
    }

    /**
     * A missing entity is signalled by the checked EntityNotFoundException rather than a null
     * return.
     */
    public Entity get(Key key) throws EntityNotFoundException {
        com.google.cloud.datastore.Entity e = googleDatastore.get(key);
        if(e == null) {
            throw new EntityNotFoundException();
        }
        return new Entity(e);
    }

    public void delete(List<Key> keys) {
        Key[] k = keys.toArray(new Key[0]);
        googleDatastore.delete(k);
    }

    /**
     * Keys with no stored entity have no entry in the returned map; the map is keyed by the keys
     * the client returns.
     */
    public Map<Key,Entity> get(List<Key> keys) {
        Key[] k = keys.toArray(new Key[0]);
        Iterator<com.google.cloud.datastore.Entity> i = googleDatastore.get(k);
        Map<Key,Entity> m = new HashMap<Key,Entity>();
        while(i.hasNext()) {
            com.google.cloud.datastore.Entity e = i.next();
            m.put(e.getKey(), new Entity(e));
        }
        return m;
    }

    
    /**
     * Adapts query results to an Iterable of Entity wrappers. Every iterator it hands out reads
     * the same underlying results, so the results can be walked only once in total, and remove is
     * not supported.
     */
    public static class Temp {
        QueryResults<com.google.cloud.datastore.Entity> res;
        
        public Temp(QueryResults<com.google.cloud.datastore.Entity> results) {
            res = results;
        }
        
        public Iterable<Entity> asIterable() {
            Iterable<Entity> it = new Iterable() {
                @Override
                public Iterator iterator() {
                    Iterator<Entity> iter = new Iterator<Entity>() {

                        @Override
                        public Entity next() {
                            return new Entity(res.next());
                        }

                        @Override
                        public boolean hasNext() {
                            return res.hasNext();
                        }
                    };
                    return iter;
                }
            };
            return it;
        }
    }
    
    /**
     * Runs the wrapped query through the client and returns the results for a single pass of
     * iteration.
     */
    public DatastoreService.Temp prepare(Query query) {
        QueryResults<com.google.cloud.datastore.Entity> results = googleDatastore.run(query.getOrig());
        return new Temp(results);
    }
}
