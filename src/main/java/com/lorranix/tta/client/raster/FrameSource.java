/*
 * Describes a pixel surface by size, depth, stride and flat or per-row pixel arrays, and creates
 * FrameRenderer instances from a TileInfo.
 */
package com.lorranix.tta.client.raster;

public interface FrameSource {

    public FrameRenderer createRenderer(TileInfo tileInfo);

    public int getWidth();

    public int getHeight();

    public int getDepth();

    public int getStride();

    public byte[] getPixels();

    public int[][] getIntRows();

    public byte[][] getByteRows();

    public void release();

}
