/*
 * Checks that ConnectionState.fromString maps Pusher's lowercase state names to the enum, and
 * gives null both for a name outside it and for null.
 */
package com.valdevel.appcore.client.collaboration.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ConnectionStateTest {

  @Test
  public void pushersStateNamesMapToTheStates() {
    assertEquals(ConnectionState.CONNECTED, ConnectionState.fromString("connected"));
    assertEquals(ConnectionState.UNAVAILABLE, ConnectionState.fromString("unavailable"));
    assertNull(ConnectionState.fromString("sleeping"));
    assertNull(ConnectionState.fromString(null));
  }
}
