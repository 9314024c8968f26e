package com.lorranix.tta.client.raster;

/**
 * Collects the changed areas in the window's dirty region and lets the window's repaint
 * countdown bring them to the screen.
 */
class PaintingSurface extends SurfaceAdapter {
  PaintingSurface(RemoteCanvas canvas) {
    super(canvas);
  }

  protected void changed(int x, int y, int width, int height) {
    canvas.painter.accept(x, y, width, height);
  }

  protected void done() {
    canvas.scheduleRepaint(false);
  }
}
