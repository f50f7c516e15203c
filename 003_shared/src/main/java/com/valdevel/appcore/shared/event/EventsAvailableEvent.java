/*
 * Task event holding a list of keys and a separately stored count, which is never checked against
 * the list's length.
 */
package com.valdevel.appcore.shared.event;

import java.util.List;

public class EventsAvailableEvent extends TaskEvent {
    private List<String> keys;
    private int          size;

    /**
     * Keys stay null and size zero.
     */
    public EventsAvailableEvent() {
        super();
    }

    public EventsAvailableEvent(List<String> keys, int size) {
        super();
        this.keys = keys;
        this.size = size;
    }

    public List<String> getKeys() {
        return keys;
    }

    public int getSize() {
        return size;
    }

}
