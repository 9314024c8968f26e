/*
 * Declares a two-method contract for switching an object on and off.
 */
package com.lorranix.tta.client.font;

public interface Activatable {
  public void activate();
  public void deactivate();
}
