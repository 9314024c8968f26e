/*
 * Supplies a block of content as a byte array.
 */
package com.lorranix.tta.client.platform;

public interface ContentSource {
  byte[] getBytes();
}
