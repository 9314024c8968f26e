package com.lorranix.tta.client.raster;

import java.awt.Graphics;

/**
 * Used for solid fills in one colour the screen can show exactly: rectangles are filled on the
 * window's Graphics (set to that colour by createRenderer) as well as in the store; any other
 * order is flushed from the store.
 */
class GraphicsSurface extends FlushingSurface {
  GraphicsSurface(RemoteCanvas canvas) {
    super(canvas);
  }

  public void fillRect(int x, int y, int width, int height) {
    canvas.surface.fillRect(x, y, width, height);
    Graphics g = canvas.ensureGraphics();
    if (g != null && canvas.enabledFlag) {
      g.fillRect(x, y, width, height);
    } else {
      changed(x, y, width, height);
    }
  }
}
