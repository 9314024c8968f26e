package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

public interface FrameRenderer {

    public void drawBitmap(byte[] data, int srcX, int srcY, int bitmapWidth, int bitmapHeight,
                           int offsetX, int offsetY, int bitsPerPixel);

    /**
     * Unlike drawBitmap, takes a clip width and height and returns a Rectangle.
     */
    public Rectangle drawBitmapRect(byte[] data, 
                                    int srcX, int srcY, int bitmapWidth, int bitmapHeight,
                                    int offsetX, int offsetY, int clipWidth, int clipHeight,
                                    int bitsPerPixel);

    public Rectangle drawText(int pat, int offsetX, byte[] args2, int offset, int bitsPerPixel);

    public int getRegionIndex(int srcX, int srcY, int width, int height);

    public void copyArea(int srcX, int srcY, int width, int height, FrameSource source, int destX, int destY);

    /**
     * Takes the same copy arguments as copyArea plus one extra int.
     */
    public void copyPlane(int srcX, int srcY, int width, int height, FrameSource source, int destX, int destY, int reserved);

    /**
     * Returns a Rectangle, unlike the void copy and fill operations.
     */
    public Rectangle fillPolygon(int[] indices, int[] destWidth, int size, int destY);

    public Rectangle drawImageText(int y, int color, byte[] rowStride, int bitsPerPixel, int depth);

    public void fillRect(int x, int y, int width, int height);

    public void drawRectangle(int x, int y, int width, int height);

    public void drawSegment(int x, int y, int width, int height);

    public void flush();

}
