package com.lorranix.tta.client.raster;

/**
 * The windows of one display session, indexed by window id (0 is the root). count is the number
 * of child windows; activeWindow is the id of the window that was last activated (-1 for
 * none); flushing and closed are the window flags of op 60.
 */
class UpdateBatch {
  Tile[] tiles = new Tile[256];
  int count;
  int activeWindow = -1;
  int pendingCount;
  boolean closed;
  boolean flushing;

  synchronized void clear() {
    for (int k = 0; k < tiles.length; k++) {
      tiles[k] = null;
    }
    count = 0;
    activeWindow = -1;
    pendingCount = 0;
    closed = false;
    flushing = false;
  }
}
