/*
 * Task event that carries a property name and its new int value. Only the two-argument constructor
 * sets them; the empty one leaves null and 0.
 */
package com.valdevel.appcore.shared.event;

/**
 * One counted license property has a new value.
 */
public class LicenseStatePropertyChangedEvent extends TaskEvent {
    private String property;
    private int value;

    public LicenseStatePropertyChangedEvent() {
    }

    public LicenseStatePropertyChangedEvent(String property, int value) {
        this.property = property;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public int getValue() {
        return value;
    }
}
