package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

public interface FrameRenderer {

    public void drawBitmap(byte[] data, int offset, int encoding, int x, int y,
                           int width, int height, int length);

    /**
     * Unlike drawBitmap, takes the row count, first row and row step of interlaced rows and
     * returns a Rectangle.
     */
    public Rectangle drawBitmapRect(byte[] data, 
                                    int offset, int encoding, int x, int y,
                                    int width, int height, int rows, int firstRow,
                                    int rowStep);

    public Rectangle drawText(int x, int y, byte[] codes, int offset, int count);

    public int getRegionIndex(int srcX, int srcY, int width, int height);

    public void copyArea(int srcX, int srcY, int width, int height, FrameSource source, int destX, int destY);

    /**
     * Takes the same copy arguments as copyArea plus the plane to copy.
     */
    public void copyPlane(int srcX, int srcY, int width, int height, FrameSource source, int destX, int destY, int plane);

    /**
     * Returns a Rectangle, unlike the void copy and fill operations.
     */
    public Rectangle fillPolygon(int[] xPoints, int[] yPoints, int count, int shape);

    public Rectangle drawImageText(int x, int y, byte[] codes, int offset, int count);

    public void fillRect(int x, int y, int width, int height);

    public void drawRectangle(int x, int y, int width, int height);

    public void drawSegment(int x1, int y1, int x2, int y2);

    public void flush();

}
