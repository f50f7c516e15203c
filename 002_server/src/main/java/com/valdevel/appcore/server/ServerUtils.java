package com.valdevel.appcore.server;

import com.google.appengine.api.utils.SystemProperty;

public class ServerUtils {

  /**
   * True everywhere but in the App Engine production runtime: in the development server and in
   * tests.
   */
  public static boolean isDevMode() {
    return SystemProperty.environment.value() != SystemProperty.Environment.Value.Production;
  }
}
