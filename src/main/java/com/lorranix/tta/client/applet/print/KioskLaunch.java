/*
 * OutOfPlaceLaunch variant that opens in a plain window on a new frame and reports itself as not
 * local.
 */
package com.lorranix.tta.client.applet.print;

public class KioskLaunch extends OutOfPlaceLaunch {
  protected boolean usesAppletLauncher() {
	return false; 
  }
  protected final boolean isLocalLaunch() { return false; }
}
