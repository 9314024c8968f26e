/*
 * Holds a 1-bit-per-pixel image whose rows are packed into one byte array, each row taking stride
 * bytes. The bitmap serves as both a FrameSource and its own FrameRenderer. drawBitmap is the only
 * drawing method that writes pixels: it decodes raw or run-length encoded rows into the array. The
 * other drawing methods draw nothing and return the shared dirtyRect.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

public class Bitmap extends BitmapConstants implements FrameSource,
  FrameRenderer
{
  protected byte [] pixels;
  protected byte [][] rows;

  protected int stride;
  protected int width;
  protected int height;

  protected Rectangle dirtyRect = new Rectangle();

  Bitmap() {
  }

  Bitmap(int width, int height) {
    this.allocate(width, height);
  }

  protected final void allocate(int width, int height) {
    this.width = width;
    this.height = height;

    // Rounds up to whole bytes, so a width of 10 pixels gives (10 + 7) / 8 = 2 bytes per row.
    stride = (this.width + 7) / 8;

    pixels = new byte[stride * this.height];
    // A single entry refers to the whole pixel array rather than one array per row.
    rows = new byte[1][];
    rows[0] = pixels;
  }

  /**
   * After this, getPixels and getByteRows return null.
   */
  public void release() {
    pixels = null;
    rows = null;
  }

  // Copies size bytes from src to dst and repeats them count times,
  // doubling the already written part on each pass.
  protected final void replicateRows(int dst, byte [] src, int offset,
    int size, int count) {

    System.arraycopy(src, offset, pixels, dst, size);

    int next = dst + size;
    int total = count * size;
    int chunk;

    // The source range never overlaps the destination, because chunk never exceeds i. With size 2
    // and count 5 (total 10), the passes copy 2, 4 and then 2 bytes. A count of 1 or less stops
    // after the first copy.
    for (int i = size; i < total; i += chunk) {
      chunk = i < total - i ? i : total - i;
      System.arraycopy(pixels, dst, pixels, next, chunk);
      next += chunk;
    }
  }

  /**
   * The tileInfo argument is not used.
   */
  public FrameRenderer createRenderer(TileInfo tileInfo) {
    return this;
  }

  public int getWidth() {
    return 1;
  }

  public int getHeight() {
    return stride;
  }

  public int getDepth() {
    return width;
  }

  public int getStride() {
    return height;
  }

  public byte [] getPixels() {
    return pixels;
  }

  public int [][] getIntRows() {
    return null;
  }

  public byte [][] getByteRows() {
    return rows;
  }

  public Rectangle drawText(int clipX, int clipY,
    byte [] pattern, int offset, int colorTable) {
      return dirtyRect;
  }

  public Rectangle drawImageText(int clipX, int clipY,
    byte [] pattern, int offset, int colorTable) {
      return dirtyRect;
  }

  public void drawRectangle(int clipX, int clipY, int clipW, int clipH) {
  }

  public void fillRect(int clipX, int clipY, int clipW, int clipH) {
  }

  public int getRegionIndex(int destX, int destY, int w, int h) {
    return 0;
  }

  public void flush() {
  }

  public void copyArea(int clipX, int clipY, int clipW, int clipH,
    FrameSource src, int destX, int destY) {
  }

  public void copyPlane(int clipX, int clipY, int clipW, int clipH,
    FrameSource src, int destX, int destY, int opcode) {
  }

  public void drawSegment(int clipX, int clipY, int clipW, int clipH) {
  }

  public Rectangle fillPolygon(int [] pixels, int [] erRects,
    int x, int y) {
    return dirtyRect;
  }

  public Rectangle drawBitmapRect(byte [] Message, int offset, int depth,
    int width, int height, int stride, int destX, int destY,
    int clipH, int bitmapFlags) {
    return dirtyRect;
  }

  /** Draws stride rows of a 1-bit bitmap that is width pixels wide. */
  public void drawBitmap(byte [] msg, int offset, int opcode, int x, int y,
    int width, int stride, int bitmapFlags) {

    // A start point outside the bitmap or a negative offset draws nothing.
    if (x < 0 || y < 0 || x >= this.width || y >= this.height
      || offset < 0) {
      return;
    }

    // Bytes written per row, capped by the source width, the bitmap width and the bytes left right
    // of x / 8. For example, this.width 20 (stride 3), width 16 and x 10 give min(2, 3 - 1) = 2.
    int byteWidth = Math.min((Math.min(width, this.width) + 7) / 8,
      this.stride - x / 8);
    // x is truncated to a byte boundary, so drawing starts at the byte that holds column x.
    int s = y * this.stride + x / 8;
    int s2 = (width + 7) / 8;
    int rowCount = Math.min(stride, this.height - y);

    // A width of zero or less gives no bytes to copy.
    if (byteWidth <= 0 || s2 < byteWidth) {
      return;
    }

    switch (opcode) {
      case 0: {
        // Uncompressed rows.
        for (int i = 0, d = s; i < rowCount; i++, d += this.stride) {
          // The sum is computed in long so that it cannot overflow. Rows copied before the first
          // short row stay drawn.
          if ((long)offset + (long)i * s2 + byteWidth > msg.length) {
            return;
          }

          // Only byteWidth of each s2-byte source row is copied; the rest of the row is skipped by
          // stepping the offset by s2.
          System.arraycopy(msg, offset + i * s2, pixels, d, byteWidth);
        }

        return;
      }
      case 1: {
        // Run-length encoded rows; the source position runs on
        // from one row to the next.
        int src = offset;
        int count;

        for (int i = 0, d = s; i < rowCount; i++, d += this.stride) {
          for (int j = 0; j < s2; j += count) {
            int dst = d + j;

            if (src + 2 > msg.length) {
              return;
            }

            // Each run header is two little-endian bytes. The top 4 bits are runSize and the low
            // 12 bits are runCount, so 0x2003 means a 2-byte pattern repeated 3 times.
            int compressed = ByteOps.readUShortLE(msg, src);
            src += 2;

            int runSize = compressed >> SHIFT_12;
            int runCount = compressed & LOW_12_BITS;

            // j moves by the full output length of the run even when the run is clipped, so j
            // tracks the source row width s2. A zero count leaves j unchanged, and headers keep
            // being read until one is nonzero or the data ends.
            count = runSize == 0 ? runCount : (runCount * runSize);

            // This is negative once earlier runs have passed byteWidth; then nothing is written,
            // but src still advances.
            int remain = byteWidth - j;

            if (runSize == 0) {
              int literal = Math.min(runCount, remain);

              if (literal > 0) {
                if (src + literal > msg.length) {
                  return;
                }

                System.arraycopy(msg, src, pixels, dst, literal);
              }

              // The whole literal is skipped even when only part of it was visible.
              src += runCount;
            } else if (runSize == 1) {
              if (remain > 0) {
                if (src + 1 > msg.length) {
                  return;
                }

                replicateRows(dst, msg, src, runSize,
                  Math.min(runCount, remain));
              }

              src++;
            } else {
              if (remain > 0) {
                if (src + runSize > msg.length) {
                  return;
                }

                // Counts only the whole repeats that fit. With runSize 3, runCount 4 and remain 7,
                // copyCount is 2 (6 bytes) and the tail is 1 byte.
                int copyCount = Math.min(runCount, remain / runSize);

                if (copyCount > 0) {
                  replicateRows(dst, msg, src, runSize, copyCount);
                }

                if (copyCount != runCount) {
                  int tail = remain % runSize;

                  System.arraycopy(msg, src, pixels, dst + copyCount * runSize,
                    tail);
                }
              }

              src += runSize;
            }
          }
        }

        return;
      }
      // Opcodes other than 0 and 1 draw nothing.
      default: {
        return;
      }
    }
  }
}
