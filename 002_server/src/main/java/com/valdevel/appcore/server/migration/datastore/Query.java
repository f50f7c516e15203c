/*
 * Wraps a Cloud Datastore query that selects every entity of one kind, with no filter or order;
 * DatastoreService.prepare runs it.
 */
package com.valdevel.appcore.server.migration.datastore;

import com.google.cloud.datastore.EntityQuery;

public class Query {
    private EntityQuery googleQuery;

    public Query(String kind) {
        googleQuery = com.google.cloud.datastore.Query.newEntityQueryBuilder().setKind(kind).build();
    }

    public EntityQuery getOrig() {
        return googleQuery;
    }

}
