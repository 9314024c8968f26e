/*
 * OutOfPlaceLaunch variant that opens in a launcher frame and reports itself as not local.
 */
package com.lorranix.tta.client.applet.print;

public class AwtWindowLaunch extends OutOfPlaceLaunch {
  protected final boolean usesAppletLauncher() { return true; }
  protected final boolean isLocalLaunch() { return false; }
}
