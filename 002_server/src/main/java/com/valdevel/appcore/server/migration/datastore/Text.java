/*
 * Holds a string that Entity.setProperty stores as a plain string value.
 */
package com.valdevel.appcore.server.migration.datastore;

public class Text {

    private String s;

    public Text(String s) {
        this.s = s;
    }

    public String toString() {
        return s;
    }

    public String getValue() {
        return s;
    }
}
