/*
 * Holds a screen's full bounds and its working area as two AWT rectangles. The setters copy values
 * into the existing rectangles, so the objects returned by the getters are the internal ones and
 * reflect any later change.
 */
package com.lorranix.tta.client.platform;

import java.awt.Rectangle;

public class ScreenBounds {
  protected Rectangle bounds = new Rectangle();
  protected Rectangle workingArea = new Rectangle();
  
  ScreenBounds() {
  }

  public void setBounds(int x, int y, int width, int height) {
    bounds.setBounds(x, y, width, height);
  }
  
  public void setWorkingArea(int x, int y, int width, int height) {
    workingArea.setBounds(x, y, width, height);
  }
  
  public void setBounds(Rectangle bounds) {
    this.bounds.setBounds(bounds);
  }
  
  public void setWorkingArea(Rectangle workingArea) {
    this.workingArea.setBounds(workingArea);
  }
  
  public Rectangle getBounds() {
    return bounds;
  }
  
  public Rectangle getWorkingArea() {
    return workingArea;
  }

}
