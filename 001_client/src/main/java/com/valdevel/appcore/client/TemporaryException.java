package com.valdevel.appcore.client;

/**
 * Is thrown if one can expect problems succeeding if the same action
 * is repeated again after some time.
 *
 */
public class TemporaryException extends Exception {
  /**
   * Fixed so the serialized form stays compatible.
   */
  private static final long serialVersionUID = 1L;
}
