/*
 * Checked exception thrown by DatastoreService.get(Key) when no entity exists for the key.
 */
package com.valdevel.appcore.server.migration.datastore;

public class EntityNotFoundException extends Exception {
}
