package com.lorranix.tta.client.raster;

/**
 * Per-tile state. index starts at -1, and clearReferences drops the blocks and both bitmap
 * references.
 */
class TileInfo
{
  /* package */
  int width;
  /* package */
  int height;
  /* package */
  int pitch = 3;
  /* package */
  int originX;
  /* package */
  int originY;
  /* package */
  int flags = 0;
  /* package */
  int index = -1;

  /* package */
  AnchoredBitmap [] blocks;
  /* package */
  FrameSource primaryBitmap;
  /* package */
  FrameSource secondaryBitmap;

  public void clearReferences() {
    this.blocks = null;
    this.primaryBitmap = null;
    this.secondaryBitmap = null;
  }
}
