package com.lorranix.tta.client.platform;

/**
 * Capabilities is provided to selectively enable/disable specific
 * features/capabilities in the client.
 */
public class Capabilities {
  
  /**
   * These are fixed answers: nothing is disabled and every feature is enabled.
   */
  public static synchronized boolean isFeatureDisabled() {
    return false;
  }
  
  public static boolean isFeatureEnabled() {
    return true;
  }
}
