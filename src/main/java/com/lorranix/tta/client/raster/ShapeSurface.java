package com.lorranix.tta.client.raster;

/**
 * The painting surface of a scaled window. The dirty region holds store coordinates; the
 * window's scaling thread maps them to the screen.
 */
class ShapeSurface extends PaintingSurface {
  ShapeSurface(RemoteCanvas canvas) {
    super(canvas);
  }
}
