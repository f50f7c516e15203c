package com.valdevel.appcore.shared.event;

import java.io.Serializable;

/**
 * The base class of all events.
 * 
 */
public class TaskEvent implements Serializable {

    /**
     * Changing this value makes previously serialized events fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

}
