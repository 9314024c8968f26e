package com.lorranix.tta.client.raster;

/**
 * The painting surface for orders under a plane mask: only the store can apply them, so the
 * screen is always repainted from the store.
 */
class RasterOpSurface extends PaintingSurface {
  RasterOpSurface(RemoteCanvas canvas) {
    super(canvas);
  }
}
