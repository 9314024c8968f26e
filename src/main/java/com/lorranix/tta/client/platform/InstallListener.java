package com.lorranix.tta.client.platform;

/**
 * InstallListener interface, used for calling back when an installation
 * has completed.
 */
public interface InstallListener {
  /**
   * status is the result of install(). userData is whatever was passed to setUserData, and may be
   * null.
   */
  void onInstallComplete(ResourceInstaller installer, boolean status, Object userData);
}
