/*
 * Builds a ScreenBounds entry for each screen reported by the WFC Screen API, converting each WFC
 * rectangle to an AWT one. The results go into static fields shared by all instances, so
 * constructing it again appends the screens to the same vector again and replaces the primary
 * entry.
 */
package com.lorranix.tta.client.platform;

import com.ms.wfc.ui.Rectangle;
import com.ms.wfc.ui.Screen;

import java.util.Vector;

/**
 * This class gets dimensional screen information using the WFC
 * screen API.
 */
class ScreenLayout {
  protected static Vector screens = null;
  protected static ScreenBounds primaryScreen = null;
  
  public ScreenLayout() {
    Screen[] screenList = Screen.getAllScreens();
    // The vector is created only when at least one screen is reported. With none, the loop does
    // not run and screens keeps its earlier value, possibly null.
    if (screenList.length > 0)
      if (screens == null) screens = new Vector(2);

    ScreenBounds screenBounds = null;
    java.awt.Rectangle workingArea = null;
    java.awt.Rectangle bounds = null;
    for (int i = 0; i < screenList.length; i++) {
      screenBounds = new ScreenBounds();
      Rectangle screenWorkingArea = screenList[i].workingArea;
      workingArea = new java.awt.Rectangle(screenWorkingArea.x,
                  screenWorkingArea.y,
                  screenWorkingArea.width,
                  screenWorkingArea.height);
      // The full bounds are obtained from Screen.getBounds applied to the working-area rectangle.
      Rectangle screenBounds2 = Screen.getBounds(screenWorkingArea);
      bounds = new java.awt.Rectangle(screenBounds2.x,
                       screenBounds2.y,
                       screenBounds2.width,
                       screenBounds2.height);
      screenBounds.setBounds(bounds);
      screenBounds.setWorkingArea(workingArea);
      screens.addElement(screenBounds);
      // Check if this is the primary screen
      // If it is then we'll make a special note of it
      if (screenList[i].primary) {
        // The primary screen gets its own ScreenBounds object, separate from its entry in the
        // vector.
        primaryScreen = new ScreenBounds();
        primaryScreen.setBounds(bounds);
        primaryScreen.setWorkingArea(workingArea);
      }
    }
  }
  
}
