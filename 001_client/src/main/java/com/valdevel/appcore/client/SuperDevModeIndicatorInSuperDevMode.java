/*
 * Indicator variant whose isSuperDevMode reports true.
 */
package com.valdevel.appcore.client;

public class SuperDevModeIndicatorInSuperDevMode extends SuperDevModeIndicator {
  @Override
  public boolean isSuperDevMode() {
    return true;
  }
}
