/*
 * Base key mapper; mapKey returns char 0 for every key.
 */
package com.lorranix.tta.client.raster;

public class KeyMapper {
  public char mapKey(int virtualKey, boolean isShiftDown) {
      return (char) 0;
  }
}
