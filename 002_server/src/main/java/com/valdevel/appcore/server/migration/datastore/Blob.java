/*
 * Wraps a Cloud Datastore Blob built from a copy of the given bytes.
 */
package com.valdevel.appcore.server.migration.datastore;

public class Blob {

    private com.google.cloud.datastore.Blob blob;
    
    public Blob(byte[] bytes) {
        blob = com.google.cloud.datastore.Blob.copyFrom(bytes);
    }

    public byte[] getBytes() {
        return blob.toByteArray();
    }
}
