/*
 * Abstraction for a text clipboard that may be unavailable, with its flavors.
 */
package com.lorranix.tta.client.platform;

import java.awt.datatransfer.DataFlavor;

public interface Clipboard2 {
  boolean isAvailable();
  boolean hasText();
  String getText();
  void setText(String data);
  DataFlavor[] getFlavors();
}
