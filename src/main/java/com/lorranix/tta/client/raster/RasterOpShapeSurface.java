package com.lorranix.tta.client.raster;

/**
 * The plane-masked form of ShapeSurface.
 */
class RasterOpShapeSurface extends ShapeSurface {
  RasterOpShapeSurface(RemoteCanvas canvas) {
    super(canvas);
  }
}
