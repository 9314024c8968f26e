package com.lorranix.tta.client.raster;

/**
 * The graphics state of the drawing orders. planeMask starts at -1, and clearReferences drops the
 * font and the tile and stipple references.
 */
class TileInfo
{
  /* package */
  int tileOriginX;
  /* package */
  int tileOriginY;
  /* package */
  int function = 3;
  /* package */
  int foreground;
  /* package */
  int background;
  /* package */
  int fillStyle = 0;
  /* package */
  int planeMask = -1;

  /* package */
  AnchoredBitmap [] font;
  /* package */
  FrameSource tile;
  /* package */
  FrameSource stipple;

  public void clearReferences() {
    this.font = null;
    this.tile = null;
    this.stipple = null;
  }
}
