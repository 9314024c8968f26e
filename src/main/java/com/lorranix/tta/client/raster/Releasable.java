/*
 * Declares one method, release, for implementers to provide.
 */
package com.lorranix.tta.client.raster;

public interface Releasable {
  public void release();
}
