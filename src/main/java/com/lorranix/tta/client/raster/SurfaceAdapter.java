package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
 * Draws on a window: every order goes to the renderer of the window's pixel store
 * (canvas.surface), and the area it changed is handed to changed(). This base class only draws
 * into the store; its subclasses also bring the change to the screen.
 */
class SurfaceAdapter implements FrameRenderer {
  protected RemoteCanvas canvas;

  SurfaceAdapter(RemoteCanvas canvas) {
    this.canvas = canvas;
  }

  /** Called with the area of the store an order changed. */
  protected void changed(int x, int y, int width, int height) {
  }

  /** Called when a batch of orders is complete. */
  protected void done() {
  }

  private final Rectangle changed(Rectangle r) {
    if (r != null && r.width > 0 && r.height > 0) {
      changed(r.x, r.y, r.width, r.height);
    }
    return r;
  }

  public void drawBitmap(byte[] data, int offset, int encoding, int x, int y,
                         int width, int height, int length) {
    canvas.surface.drawBitmap(data, offset, encoding, x, y, width, height, length);
    changed(x, y, width, height);
  }

  public Rectangle drawBitmapRect(byte[] data, int offset, int encoding, int x, int y, int width,
                                  int height, int rows, int firstRow, int rowStep) {
    return changed(canvas.surface.drawBitmapRect(data, offset, encoding, x, y, width, height,
                                                 rows, firstRow, rowStep));
  }

  public Rectangle drawText(int x, int y, byte[] data, int offset, int count) {
    return changed(canvas.surface.drawText(x, y, data, offset, count));
  }

  /** The per-batch hook of the orders; the store is not asked. */
  public int getRegionIndex(int op, int count, int x, int y) {
    return 0;
  }

  public void copyArea(int srcX, int srcY, int width, int height, FrameSource source,
                        int destX, int destY) {
    canvas.surface.copyArea(srcX, srcY, width, height, source, destX, destY);
    changed(destX, destY, width, height);
  }

  public void copyPlane(int srcX, int srcY, int width, int height, FrameSource source,
                              int destX, int destY, int plane) {
    canvas.surface.copyPlane(srcX, srcY, width, height, source, destX, destY, plane);
    changed(destX, destY, width, height);
  }

  public Rectangle fillPolygon(int[] xs, int[] ys, int count, int mode) {
    return changed(canvas.surface.fillPolygon(xs, ys, count, mode));
  }

  public Rectangle drawImageText(int x, int y, byte[] data, int offset, int count) {
    return changed(canvas.surface.drawImageText(x, y, data, offset, count));
  }

  public void fillRect(int x, int y, int width, int height) {
    canvas.surface.fillRect(x, y, width, height);
    changed(x, y, width, height);
  }

  /** A rectangle outline covers width + 1 by height + 1 pixels. */
  public void drawRectangle(int x, int y, int width, int height) {
    canvas.surface.drawRectangle(x, y, width, height);
    changed(x, y, width + 1, height + 1);
  }

  /** A line from (x1, y1) to (x2, y2), both ends included. */
  public void drawSegment(int x1, int y1, int x2, int y2) {
    canvas.surface.drawSegment(x1, y1, x2, y2);
    changed(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1) + 1, Math.abs(y2 - y1) + 1);
  }

  public void flush() {
    canvas.surface.flush();
    done();
  }
}
