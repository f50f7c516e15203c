/*
 * Default indicator, whose isSuperDevMode reports false.
 */
package com.valdevel.appcore.client;

public class SuperDevModeIndicator {
  public boolean isSuperDevMode() {
    return false;
  }
}
