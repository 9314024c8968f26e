package com.lorranix.tta.client.raster;

/**
 * Brings every batch of orders to the screen as soon as it is complete.
 */
class FlushingSurface extends PaintingSurface {
  FlushingSurface(RemoteCanvas canvas) {
    super(canvas);
  }

  protected void done() {
    canvas.ensureGraphics();
    canvas.flushDirty();
  }
}
