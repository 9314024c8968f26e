/*
 * Bitmap that also carries three public anchor coordinates, stored as given at construction; pixel
 * storage comes from Bitmap and is sized only by width and height.
 */
package com.lorranix.tta.client.raster;

public class AnchoredBitmap extends Bitmap
{
  public int anchorX;
  public int anchorY;
  public int anchorZ;

  public AnchoredBitmap() {
    super();
  }

  public AnchoredBitmap(int width, int height, int depth,
    int anchorX, int anchorY, int anchorZ) {

    super(width, height);

    this.anchorX = anchorX;
    this.anchorY = anchorY;
    this.anchorZ = anchorZ;
  }
}
