/*
 * OutOfPlaceLaunch variant that is marked local and opens in a launcher frame.
 */
package com.lorranix.tta.client.applet.print;

public class LocalXLaunch extends OutOfPlaceLaunch {
  protected final boolean usesAppletLauncher() { return true; }
  protected final boolean isLocalLaunch() { return true; }
}
