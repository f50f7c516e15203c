package com.valdevel.appcore.shared.event;

/**
 * This event demands to reconnect.
 * 
 */
public class ReconnectEvent extends TaskEvent {

}
