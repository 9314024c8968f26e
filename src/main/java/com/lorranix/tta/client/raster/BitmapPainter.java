/*
 * Software drawing for a raster screen held in a RasterBitmap, whose plane 0 is an int array
 * addressed as y * stride + x. The text methods look up one AnchoredBitmap per glyph code in the
 * bitmap's font, unpack its 1-bit rows least significant bit first, and combine set pixels with
 * the screen using the foreground and background values and op codes stored on the shared bitmap.
 * The copy methods read a FrameSource whose rows are split across several int or byte arrays, and
 * pick a walk direction so overlapping rows are read before they are written. Lines, rectangle
 * outlines and polygon fills complete the set. The text and polygon methods overwrite the bitmap's
 * own dirtyRect and return that same object, so a caller must read it before the next such call.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
 *  Software renderer output methods collected in this level.
 *  This is where BITBLT operations are performed.
 *
 */

class BitmapPainter implements FrameRenderer {

  /**
   * The only state the painter keeps; pixel writes made directly here go to bitmap.planes[0], and
   * every colour, op code and the dirty rectangle are read from or stored on this shared object.
   */
  private RasterBitmap bitmap;

  /**
   * Returns the pixel at (i, j); the first two arguments are not used.
   */
  public int getRegionIndex(int x, int y, int i, int j) {
    // Plane 0 is row-major, so row j starts at j * stride and column i is added to it.
    return bitmap.planes[0][j * bitmap.stride + i];
  }

  /**
   * Draw the decoded bitmap at the screen coordinate.
   */
  public void drawBitmap(byte[] data, int offset, int encoding, int x, int y, int width, int height, int length) {
    // Decoding and placement are left entirely to the bitmap; this class adds nothing around the
    // call.
    bitmap.decode(data, offset, encoding, x, y, width, height, length);
  }

  /**
   * Draw a subrectangle of the decoded bitmap at the screen coordinate.
   */
  public Rectangle drawBitmapRect(byte[] data, int offset, int encoding, int x, int y, int width, int height,
                         int rows, int firstRow, int rowStep) {
    return bitmap.decodeRectangle(data, offset, encoding, x, y, width, height, rows, firstRow, rowStep);
  }


  /**
   * X,Y coordinate follows a list of 8 bit glyph codes.  Each set bit of
   * a glyph is combined with the screen using the foreground AND and XOR
   * values.  The touched area is left in the dirty rectangle.
   */
  public void drawXorGlyphs(int startX, int y, byte[] glyphString, int offset, int strLen) {

    // The pen x starts at startX and moves right by each glyph's anchorZ, while the baseline y
    // stays fixed for the whole string.
    int x = startX;
    // The bounds start inverted so the first glyph replaces them: right holds the smallest x seen,
    // left the largest, bot the smallest y and top the largest. With strLen 0 the dirty rectangle
    // ends up with width -bitmap.width and height -bitmap.height.
    int right = bitmap.width, bot = bitmap.height;
    int left = 0, top = 0;

    for (int i = 0; i < strLen; i++) {

      // Masking with 0xFF turns a byte such as -56 into 200, so codes above 127 index the font
      // table instead of going negative.
      int  gIndex = glyphString[offset++] & 0xFF;
      AnchoredBitmap brush = bitmap.font[gIndex];

      int h = brush.height;
      int w = brush.width;
      byte[] glyphData = brush.pixels;
      int glyphStride = brush.stride;
      // The glyph's top-left corner is found from the pen position, e.g. x 10, anchorX 1, y 20,
      // anchorY 7 gives a corner at (11, 13).
      int beginX = x + brush.anchorX;
      int beginY = y - brush.anchorY;

      // The pen advances only after this glyph's corner is fixed, so anchorZ affects where the
      // next glyph starts.
      x += brush.anchorZ;

      if (beginX < right) {
         right = beginX;
      }
      if (beginX + w > left) {
        left = beginX + w;
      }
      if (beginY < bot) {
        bot = beginY;
      }
      if (beginY + h > top) {
        top = beginY + h;
      }

      // No clipping is done: the whole glyph box must lie inside the plane, or the writes below
      // land on other rows or go past the array.
      int screenBase = beginY * bitmap.stride + beginX;
      // Glyphs more than 8 pixels wide take several source bytes per row; narrower ones fit in a
      // single byte and use the simpler loop below.
      if (w > 8) {
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          // Bit 0 of each source byte is the leftmost pixel, so the mask starts at 1 and moves
          // left one bit per pixel.
          byte destBit = 1;
          int srcBit  = srcScanAddr;
          int xpos    = screenBase;
          int width   = w;

          // Whole bytes are handled first; for w 12 this loop covers 8 pixels and leaves 4 for the
          // partial byte.
          while (width >= 8) {
            byte b = glyphData[srcBit++];
            if (b != 0) {
              // the byte mask shifts out to zero after eight bits
              while (destBit != 0) {
                if((b & destBit) != 0) {
                  bytes[xpos] &=bitmap.foregroundAnd;
                  bytes[xpos] ^= bitmap.foregroundXor;
                }
                destBit <<= 1;
                xpos++;
              }
            }
            else {
              // An all-zero byte leaves its 8 screen pixels untouched and only moves the write
              // position.
              xpos += 8; /* background unselected */
            }
            width -=8;
            // The mask is restored here because the inner loop leaves it at zero after eight
            // shifts.
            destBit = 1;
          }

          // Any 1 to 7 leftover pixels come from one more byte, tested first against the bitMasks
          // entry for that width so an empty tail is skipped in one step.
          if (width > 0) {
            byte b = glyphData[srcBit];
            if ((b & RasterBitmap.bitMasks[width]) != 0) {
              while (width-- > 0) {
                if((b & destBit) != 0) {
                  bytes[xpos] &=bitmap.foregroundAnd;
                  bytes[xpos] ^= bitmap.foregroundXor;
                }
                xpos++;
                destBit <<= 1;
              }
            } // end glyph
            else {
              xpos += width;
            }
          }
          // The source moves by the glyph's own stride in bytes, and the screen by one full row.
          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
      else{
        // Narrow glyphs read exactly one byte per row, so w must be a valid index into
        // RasterBitmap.bitMasks.
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          int  destBit = 1;
          int  width   = w;
          int  xpos    = screenBase;

          // we check for a word of background
          byte b = glyphData[srcScanAddr];
          if ((b & RasterBitmap.bitMasks[width]) != 0) {
            while (width-- > 0) {
              if((b & destBit) != 0) {
                bytes[xpos] &=bitmap.foregroundAnd;
                bytes[xpos] ^= bitmap.foregroundXor;
              }
              xpos++;
              destBit = destBit << 1;
            }
          } // end glyph
          else {
            xpos += width;
          }

          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
    }
    // The accumulated extremes become the dirty rectangle; glyphs spanning x 11 to 19 and 20 to 28
    // give x 11 and width 17.
    bitmap.dirtyRect.x  = right;
    bitmap.dirtyRect.y  = bot;
    bitmap.dirtyRect.width = left - right;
    bitmap.dirtyRect.height = top - bot;
  }



  /**
   * Renders a pattern to the screen.  Unless the foreground op is copy,
   * this routes to the XOR glyph method.  In copy mode set bits are
   * written with the foreground XOR value.
   */
  public Rectangle drawText(int startX, int y, byte[] glyphString, int offset, int strLen) {
    // Only op 3 uses the copy loops below; every other op is drawn by drawXorGlyphs, which has
    // already filled in the dirty rectangle returned here.
    if(bitmap.foregroundOp != 3) {
      drawXorGlyphs(startX,y,glyphString,offset,strLen);
      return bitmap.dirtyRect;
    }

    int x = startX;
    int right = bitmap.width, bot = bitmap.height;
    int left = 0, top = 0;

    for (int i = 0; i < strLen; i++) {

      int  gIndex = glyphString[offset++] & 0xFF;
      AnchoredBitmap brush = bitmap.font[gIndex];

      int h = brush.height;
      int w = brush.width;
      byte[] glyphData = brush.pixels;
      int glyphStride = brush.stride;
      int beginX = x + brush.anchorX;
      int beginY = y - brush.anchorY;

      x += brush.anchorZ;

      if (beginX < right) {
         right = beginX;
      }
      if (beginX + w > left) {
        left = beginX + w;
      }
      if (beginY < bot) {
        bot = beginY;
      }
      if (beginY + h > top) {
        top = beginY + h;
      }

      int screenBase = beginY * bitmap.stride + beginX;
      if (w > 8) {
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          byte destBit = 1;
          int srcBit  = srcScanAddr;
          int xpos    = screenBase;
          int width   = w;

          while (width >= 8) {
            byte b = glyphData[srcBit++];
            if (b != 0) {
              // the byte mask shifts out to zero after eight bits
              while (destBit != 0) {
                if((b & destBit) != 0) {
                  // In copy mode a set bit stores foregroundXor directly, ignoring the old pixel
                  // and foregroundAnd; clear bits leave the screen unchanged, so the text is drawn
                  // without a background.
                  bytes[xpos] = bitmap.foregroundXor;
                }
                destBit <<= 1;
                xpos++;
              }
            }
            else {
              xpos += 8; /* background unselected */
            }
            width -=8;
            destBit = 1;
          }

          if (width > 0) {
            byte b = glyphData[srcBit];
            if ((b & RasterBitmap.bitMasks[width]) != 0) {
              while (width-- > 0) {
                if((b & destBit) != 0) {
                  bytes[xpos] = bitmap.foregroundXor;
                }
                xpos++;
                destBit <<= 1;
              }
            } // end glyph
            else {
              xpos += width;
            }
          }
          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
      else{
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          int  destBit = 1;
          int  width   = w;
          int  xpos    = screenBase;

          // we check for a word of background
          byte b = glyphData[srcScanAddr];
          if ((b & RasterBitmap.bitMasks[width]) != 0) {
            while (width-- > 0) {
              if((b & destBit) != 0) {
                bytes[xpos] = bitmap.foregroundXor;
              }
              xpos++;
              destBit = destBit << 1;
            }
          } // end glyph
          else {
            xpos += width;
          }

          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
    }
    bitmap.dirtyRect.x  = right;
    bitmap.dirtyRect.y  = bot;
    bitmap.dirtyRect.width = left - right;
    bitmap.dirtyRect.height = top - bot;
    return bitmap.dirtyRect;
  }


  /**
   * Renders a pattern to the screen as an opaque block: set bits get the
   * foreground color and clear bits the background color.
   */
  public Rectangle drawImageText(int startX, int y, byte[] glyphString, int offset, int strLen) {
    // Unlike drawText, every pixel in each glyph box is written, so whatever was under the text is
    // fully replaced.
    int x = startX;
    int right = bitmap.width, bot = bitmap.height;
    int left = 0, top = 0;

    for (int i = 0; i < strLen; i++) {

      int  gIndex = glyphString[offset++] & 0xFF;
      AnchoredBitmap brush = bitmap.font[gIndex];

      int h = brush.height;
      int w = brush.width;
      byte[] glyphData = brush.pixels;
      int glyphStride = brush.stride;
      int beginX = x + brush.anchorX;
      int beginY = y - brush.anchorY;
      int scanOffset = beginY * bitmap.stride + beginX;
      x += brush.anchorZ;

      if (beginX < right) {
         right = beginX;
      }
      if (beginX + w > left) {
        left = beginX + w;
      }
      if (beginY < bot) {
        bot = beginY;
      }
      if (beginY + h > top) {
        top = beginY + h;
      }

      int screenBase = beginY * bitmap.stride + beginX;
      if (w > 8) {
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          byte destBit = 1;
          int srcBit  = srcScanAddr;
          int xpos    = screenBase;
          int width   = w;

          while (width >= 8) {
            byte b = glyphData[srcBit++];
            if (b != 0) {
              // the byte mask shifts out to zero after eight bits
              while (destBit != 0) {
                if((b & destBit) != 0) {
                  bytes[xpos] = bitmap.foregroundColor;
                }
                else {
                  bytes[xpos] = bitmap.backgroundColor;
                }
                destBit <<= 1;
                xpos++;
              }
            }
            else {
              // A zero byte still paints its 8 pixels, all with the background colour, written out
              // unrolled.
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
              bytes[xpos++] = bitmap.backgroundColor;
            }
            width -=8;
            destBit = 1;
          }

          if (width > 0) {
            byte b = glyphData[srcBit];
            // The test is the reverse of the transparent paths: an empty tail is filled with
            // background rather than skipped.
            if ((b & RasterBitmap.bitMasks[width]) == 0) {
              while (width-- > 0) {
                bytes[xpos++] = bitmap.backgroundColor;
              }
            } // end glyph
            else {
              while (width-- > 0) {
                if((b & destBit) != 0) {
                  bytes[xpos] = bitmap.foregroundColor;
                }
                else {
                  bytes[xpos] = bitmap.backgroundColor;
                }
                xpos++;
                destBit <<= 1;
              }
            }
          }
          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
      else{
        int srcScanAddr = 0;
        int[] bytes = bitmap.planes[0];
        for (int j = 0; j < h; j++) {
          int  destBit = 1;
          int  width   = w;
          int  xpos    = screenBase;

          // we check for a word of background
          byte b = glyphData[srcScanAddr];
          // For a narrow glyph an empty row becomes a run of w background pixels.
          if ((b & RasterBitmap.bitMasks[width]) == 0) {
            while (width-- > 0) {
              bytes[xpos++] = bitmap.backgroundColor;
            }
          } // end glyph
          else {
             while (width-- > 0) {
               if((b & destBit) != 0) {
                 bytes[xpos] = bitmap.foregroundColor;
               }
               else {
                 bytes[xpos] = bitmap.backgroundColor;
               }
               xpos++;
               destBit = destBit << 1;
             }
          } // end glyph

          srcScanAddr += glyphStride;
          screenBase += bitmap.stride;
        }
      }
    }
    bitmap.dirtyRect.x  = right;
    bitmap.dirtyRect.y  = bot;
    bitmap.dirtyRect.width = left - right;
    bitmap.dirtyRect.height = top - bot;
    return bitmap.dirtyRect;
  }

  /**
   * Fills the specified rectangle with the foreground, combined with the
   * screen according to the foreground op.
   */
  public void fillRect(int x, int y, int w, int h) {

    // base indexes the top-left corner; the copy case passes it to RasterBitmap.fillRows, while
    // each other case walks h rows of w pixels itself, moving base by bitmap.width per row.
    int base = y * bitmap.stride + x;
    int[] plane = bitmap.planes[0];

    // The op codes in the labels are 3 copy, 7 or, 1 and, 6 xor; any other value uses the general
    // and-then-xor combine.
    switch (bitmap.foregroundOp) {
      case 3: // copy
        RasterBitmap.fillRows(bitmap, plane, base, w, h, bitmap.foregroundXor);
        break;

      case 7: // or
        for (int i = 0; i < h; i++, base += bitmap.width) {
          for (int j = 0; j < w; j++)
            plane[base + j] |= bitmap.foregroundXor;
        }
        break;

      case 1: // and
        for (int i = 0; i < h; i++, base += bitmap.width) {
          for (int j = 0; j < w; j++)
            plane[base + j] &= bitmap.foregroundAnd;
        }
        break;

      case 6: // xor
        for (int i = 0; i < h; i++, base += bitmap.width) {
          for (int j = 0; j < w; j++)
             plane[base + j] ^= bitmap.foregroundXor;
        }
        break;

      default:
        for (int i = 0; i < h; i++, base += bitmap.width) {
          for (int j = 0; j < w; j++) {
             plane[base + j] &= bitmap.foregroundAnd;
             plane[base + j] ^= bitmap.foregroundXor;
          }
        }
    }
  }


  /*
   * Copies the region (regionX, regionY, coreW, coreH) of the source to
   * (patOffX, patOffY), combining each row with the screen.  The source
   * rows are held in chunks of patN rows each.  The copy direction is
   * chosen so that overlapping rows are read before they are written.
   */
  private final void tileFromRows(int regionX, int regionY, int coreW, int coreH,
                                  FrameSource src, int patOffX, int patOffY) {

    // The value from getHeight is used as the number of ints in one source row.
    int patScanWidth = src.getHeight();

    int[][] patBytes = src.getIntRows();
    // Source row r lives in chunk r / patN at offset (r % patN) * patScanWidth; a 4000-int chunk
    // with rows of 400 holds 10 rows.
    int patN = patBytes[0].length / patScanWidth; // rows held in each chunk

    int startOffset = patOffY * bitmap.stride + patOffX;

    int dStride;
    int srcStride;
    int xDelta;
    int rowRestart;
    int patYIndex;
    int pOffset;
    int patYNumRows;

    // destination above the source: copy top down
    if (patOffY < regionY) {
      dStride    = bitmap.stride;
      srcStride  = patScanWidth;
      xDelta     = 1;
      rowRestart = regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patYNumRows = patN - regionY % patN;
    }

    // destination below the source: copy bottom up
    else if (patOffY > regionY) {
      // Bottom-up walks begin on the last row of both rectangles, so regionY and patOffY are moved
      // there first and destOffset below is computed from the moved values.
      regionY    = regionY + (coreH - 1);
      patOffY    = patOffY + (coreH - 1);

      dStride    = -bitmap.stride;
      srcStride  = -patScanWidth;
      xDelta     = 1;
      // When a bottom-up walk enters the previous chunk it resumes at that chunk's last row, hence
      // the restart offset of patN - 1 rows.
      rowRestart = (patN-1) * patScanWidth + regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      // Rows left in the starting chunk when walking upward; a last row of 23 with patN 10 gives
      // rows 23, 22, 21 and 20, so 4.
      patYNumRows = regionY + 1 - patYIndex * patN;
    }

    // same rows, destination to the right: copy each row right to left
    else if (patOffX > regionX) {
      // A rightward move within the same rows must read from the right end so no source pixel is
      // overwritten before it is read; both start columns move to the last column and xDelta makes
      // combineRows step backward.
      int lastX = regionX + (coreW - 1);
      patOffX     += (coreW - 1);

      dStride      = bitmap.stride;
      srcStride    = patScanWidth;
      xDelta       = -1;
      rowRestart   = lastX;
      patYIndex    = regionY / patN;
      pOffset      = (regionY - patYIndex * patN) * patScanWidth + lastX;
      patYNumRows  = patN - regionY % patN;
    }

    else {
      // Leftward moves on the same rows, and a move onto the same place, use the plain top-down,
      // left-to-right walk.
      srcStride   = patScanWidth;
      dStride     = bitmap.stride;
      xDelta      = 1;
      rowRestart  = regionX;
      patYIndex   = regionY / patN;
      pOffset     = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patYNumRows = patN - regionY % patN;
    }

    // Chunks are visited in decreasing order only for the bottom-up walk.
    int chunkStep = 1;
    if (patOffY > regionY) {
      chunkStep = -1;
    }
    int destOffset = patOffY * bitmap.stride + patOffX;

    // With a single chunk every row is in patBytes[0], so a fixed stride walk needs no chunk
    // switching.
    if (patBytes.length == 1) {
      int[] plane = bitmap.planes[0];
      for (int i = 0; i < coreH; i++, pOffset += srcStride, destOffset += dStride) {
        RasterBitmap.combineRows(bitmap, plane, destOffset, patBytes[0], pOffset, coreW, xDelta);
      }
      return;
    }

    int[] innerPatternRow = patBytes[patYIndex];
    int[] plane = bitmap.planes[0];
    for (int i = 0; i < coreH; i++) {
      RasterBitmap.combineRows(bitmap, plane, destOffset, innerPatternRow, pOffset, coreW, xDelta);
      // When the current chunk runs out the walk moves to the neighbouring chunk and restarts at
      // rowRestart; the bounds check keeps the index from failing when this happens after the
      // final row has been drawn.
      if (--patYNumRows <= 0) {
        patYIndex += chunkStep;
        pOffset = rowRestart;
        if (patYIndex >= 0 && patYIndex < patBytes.length)
        innerPatternRow = patBytes[patYIndex];
        patYNumRows = patN;
      }
      else {
        pOffset += srcStride;
      }
      destOffset += dStride;
    }
  }


  /*
   * Same walk as tileFromRows, but each row is blended with the screen.
   */
  private final void tileFromCols(int regionX, int regionY, int coreW, int coreH,
                                  FrameSource src, int patOffX, int patOffY) {

    // The walk here matches tileFromRows line for line; only the per-row call differs, so a change
    // to the chunk or direction logic belongs in both methods.
    int patScanWidth = src.getHeight();

    int[][] patBytes = src.getIntRows();
    int patN = patBytes[0].length / patScanWidth; // rows held in each chunk

    int startOffset = patOffY * bitmap.stride + patOffX;

    int dStride;
    int srcStride;
    int xDelta;
    int rowRestart;
    int patYIndex;
    int pOffset;
    int patYNumRows;

    // destination above the source: copy top down
    if (patOffY < regionY) {
      dStride    = bitmap.stride;
      srcStride  = patScanWidth;
      xDelta     = 1;
      rowRestart = regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patYNumRows = patN - regionY % patN;
    }

    // destination below the source: copy bottom up
    else if (patOffY > regionY) {
      regionY    = regionY + (coreH - 1);
      patOffY    = patOffY + (coreH - 1);

      dStride    = -bitmap.stride;
      srcStride  = -patScanWidth;
      xDelta     = 1;
      rowRestart = (patN-1) * patScanWidth + regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patYNumRows = regionY + 1 - patYIndex * patN;
    }

    // same rows, destination to the right: copy each row right to left
    else if (patOffX > regionX) {
      int lastX = regionX + (coreW - 1);
      patOffX     += (coreW - 1);

      dStride      = bitmap.stride;
      srcStride    = patScanWidth;
      xDelta       = -1;
      rowRestart   = lastX;
      patYIndex    = regionY / patN;
      pOffset      = (regionY - patYIndex * patN) * patScanWidth + lastX;
      patYNumRows  = patN - regionY % patN;
    }

    else {
      srcStride   = patScanWidth;
      dStride     = bitmap.stride;
      xDelta      = 1;
      rowRestart  = regionX;
      patYIndex   = regionY / patN;
      pOffset     = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patYNumRows = patN - regionY % patN;
    }

    int chunkStep = 1;
    if (patOffY > regionY) {
      chunkStep = -1;
    }
    int destOffset = patOffY * bitmap.stride + patOffX;

    if (patBytes.length == 1) {
      int[] plane = bitmap.planes[0];
      for (int i = 0; i < coreH; i++, pOffset += srcStride, destOffset += dStride) {
        // blendRows replaces combineRows; offsets, strides and xDelta are passed exactly as in
        // tileFromRows.
        RasterBitmap.blendRows(bitmap, plane, destOffset, patBytes[0], pOffset, coreW, xDelta);
      }
      return;
    }

    int[] innerPatternRow = patBytes[patYIndex];
    int[] plane = bitmap.planes[0];
    for (int i = 0; i < coreH; i++) {
      RasterBitmap.blendRows(bitmap, plane, destOffset, innerPatternRow, pOffset, coreW, xDelta);
      if (--patYNumRows <= 0) {
        patYIndex += chunkStep;
        pOffset = rowRestart;
        if (patYIndex >= 0 && patYIndex < patBytes.length)
        innerPatternRow = patBytes[patYIndex];
        patYNumRows = patN;
      }
      else {
        pOffset += srcStride;
      }
      destOffset += dStride;
    }
  }



   /**
   * Copies the source rows unchanged onto the screen.
   */

  private final void tileCopyRows(int regionX, int regionY, int coreW, int coreH,
                                  FrameSource src, int patOffX, int patOffY) {
    // Plain copy needs only two directions: System.arraycopy copies correctly even when source and
    // destination ranges overlap in the same array, so a horizontal overlap within a row needs no
    // right-to-left case.
    int patScanWidth = src.getHeight();
    int[][] patBytes = src.getIntRows();

    int patN = patBytes[0].length / patScanWidth; // rows held in each chunk

    int startOffset = patOffY * bitmap.stride + patOffX;

    int dStride;
    int srcStride;
    int rowRestart;
    int patYIndex;
    int pOffset;
    int patXNumRows;

    // destination above or level with the source: copy top down
    if (patOffY <= regionY) {

      dStride    = bitmap.stride;
      srcStride  = patScanWidth;
      rowRestart = regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patXNumRows = patN - regionY % patN;
    }

    // destination below the source: copy bottom up
    else {

      regionY    = regionY + (coreH - 1);
      patOffY    = patOffY + (coreH - 1);

      dStride    = -bitmap.stride;
      srcStride  = -patScanWidth;
      rowRestart = (patN-1) * patScanWidth + regionX;
      patYIndex  = regionY / patN;
      pOffset    = (regionY - patYIndex * patN) * patScanWidth + regionX;
      patXNumRows = regionY + 1 - patYIndex * patN;
    }

    int chunkStep = 1;
    if (patOffY > regionY) {
      chunkStep = -1;
    }
    int destOffset = patOffY * bitmap.stride + patOffX;

    if (patBytes.length == 1) {
      int[] plane = bitmap.planes[0];
      for (int i = 0; i < coreH; i++, pOffset += srcStride, destOffset += dStride) {
        System.arraycopy(patBytes[0], pOffset, plane, destOffset, coreW);
      }
      return;
    }

    int[] patternRow = patBytes[patYIndex];
    int[] plane = bitmap.planes[0];
    for (int i = 0; i < coreH; i++) {

      System.arraycopy(patternRow, pOffset, plane, destOffset, coreW);

      // Chunk switching works as in tileFromRows; the range check only matters once the last row
      // has been copied.
      if (--patXNumRows <= 0) {
        patYIndex += chunkStep;
        pOffset = rowRestart;
        if (patYIndex >= 0 && patYIndex < patBytes.length)
        patternRow = patBytes[patYIndex];
        patXNumRows = patN;
      }
      else {
        pOffset += srcStride;
      }

      destOffset += dStride;

    }
  }


  /**
   * Copy a rectangle from the source to the destination.  Render it
   * based on the plane mask and raster op.
   */
  public void copyArea(int sx, int sy, int w, int h, FrameSource src, int destX, int destY) {

    // planeMask -1 with rasterOp 3 is a straight copy; -1 with any other rasterOp goes to
    // tileFromCols, and any other plane mask goes to tileFromRows.
    if (bitmap.planeMask == -1) {
      if (bitmap.rasterOp == 3) { // copy
        tileCopyRows(sx,sy,w,h,src,destX,destY);
        return;
      }
      tileFromCols(sx,sy,w,h,src,destX,destY);
    }
    else {
      tileFromRows(sx,sy,w,h,src,destX,destY);
    }
  }



  /**
   * Copies the rectangle (srcX, srcY, w, h) of the source to
   * (destX, destY).  Source pixels that are set (a set bit for a
   * 1 bit source, a pixel matching bitmask otherwise) are drawn with the
   * foreground values, the rest with the background values.
   */
  public void copyPlane(int srcX,int srcY,int w, int h, FrameSource src, int destX, int destY, int bitmask) {

    // getHeight gives the length of one source row and getWidth is used as the source depth; dx2
    // and dy2 are exclusive end column and row.
    int patScanWidth = src.getHeight();
    int depth        = src.getWidth();
    int dy2 = srcY + h;
    int dx2 = srcX + w;
    int destOffset = destY * bitmap.stride + destX;

    // For a 1-bit source, pixel j of a row is bit j % 8 of byte j / 8, least significant bit
    // first; j 13 reads bit 5 of byte 1.
    if (depth == 1) {

      byte[][] intPixels   = src.getByteRows();
      int rowsPerChunk     = intPixels[0].length / patScanWidth;
      // This offset assumes all rows are in one array, which only the fast paths below rely on.
      int pixOffset        = srcY * patScanWidth;

      // The fast paths need a single chunk and the same op for set and clear pixels, so one switch
      // covers both cases.
      if (intPixels.length == 1 && bitmap.foregroundOp == bitmap.backgroundOp) {
        byte[] bitData = intPixels[0];
        switch (bitmap.foregroundOp) {
        // Copy stores foregroundXor or backgroundXor outright without reading the screen.
        case 3: { // copy
          int[] plane = bitmap.planes[0];
          for (int i = 0; i < h; i++) {
            int rowOffset = destOffset;
            for (int j = srcX; j < dx2; j++) {
              if ((bitData[pixOffset + j / 8] & (( 1 << (j % 8)))) != 0) {
                plane[rowOffset] = bitmap.foregroundXor;
              }
              else{
                plane[rowOffset] = bitmap.backgroundXor;
              }
              rowOffset++;
            }
            destOffset += bitmap.stride;
            pixOffset  += patScanWidth;
          }
          return;
        }
        case 6: { // xor
          int[] plane = bitmap.planes[0];
          for (int i = 0; i < h; i++) {
            int rowOffset = destOffset;
            for (int j = srcX; j < dx2; j++) {
              if ((bitData[pixOffset + j / 8] & (( 1 << (j % 8)))) != 0) {
                plane[rowOffset] ^= bitmap.foregroundXor;
              }
              else{
                plane[rowOffset] ^= bitmap.backgroundXor;
              }
              rowOffset++;
            }
            destOffset += bitmap.stride;
            pixOffset  += patScanWidth;
          }
          return;
        }
        default: {
          int[] plane = bitmap.planes[0];
          for (int i = 0; i < h; i++) {
            int rowOffset = destOffset;
            for (int j = srcX; j < dx2; j++) {
              if ((bitData[pixOffset + j / 8] & (( 1 << (j % 8)))) != 0) {
                plane[rowOffset] &= bitmap.foregroundAnd;
                plane[rowOffset] ^= bitmap.foregroundXor;
              }
              else{
                plane[rowOffset] &= bitmap.backgroundAnd;
                plane[rowOffset] ^= bitmap.backgroundXor;
              }
              rowOffset++;
            }
            destOffset += bitmap.stride;
            pixOffset  += patScanWidth;
          }
          return;
        }
        }
      }

      // The general 1-bit path walks top down only, moving forward through the chunks as each one
      // runs out.
      int patYIndex   = srcY / rowsPerChunk;
      int patYNumRows = rowsPerChunk - srcY % rowsPerChunk;
      // offset of the first row inside its chunk
      pixOffset = (srcY - patYIndex * rowsPerChunk) * patScanWidth;
      byte[] bitData  = intPixels[patYIndex];
      int[] plane = bitmap.planes[0];
      for (int i = 0; i < h; i++) {
        int rowOffset = destOffset;
        for (int j = srcX; j < dx2; j++) {

          if ((bitData[pixOffset + j / 8] & (( 1 << (j % 8)))) != 0) {
            plane[rowOffset] &= bitmap.foregroundAnd;
            plane[rowOffset] ^= bitmap.foregroundXor;
          }
          else{
            plane[rowOffset] &= bitmap.backgroundAnd;
            plane[rowOffset] ^= bitmap.backgroundXor;
          }
          rowOffset++;
        }

        if (--patYNumRows <= 0) {
          patYIndex++;
          pixOffset = 0;
          if (patYIndex >= 0 && patYIndex < intPixels.length)
          bitData = intPixels[patYIndex];
          patYNumRows = rowsPerChunk;
        }
        else {
          pixOffset += patScanWidth;
        }
        destOffset += bitmap.stride;

      }
      return;
    } // end single pixel copy

    // Source pixels of the screen's depth count as set when any bit of bitmask is set, e.g.
    // bitmask 4 and pixel 6. A source of any depth other than 1 or bitmap.bitDepth falls through
    // and nothing is drawn.
    if (depth == bitmap.bitDepth) {

      int[][] intPixels   = src.getIntRows();
      int rowsPerChunk    = intPixels[0].length / patScanWidth;

      int xDelta;
      int srcStride;
      int dStride;
      int patYIndex;
      int pOffset;
      int patYNumRows;
      int rowRestart;

      // same rows, destination to the right: read each row right to left
      if ((destY == srcY) && (destX > srcX)) {

        xDelta      = -1;
        srcStride   = patScanWidth;
        dStride     = bitmap.stride;
        patYIndex   = srcY / rowsPerChunk;
        pOffset     = (srcY - patYIndex * rowsPerChunk) * patScanWidth + dx2 - 1;
        patYNumRows = rowsPerChunk - srcY % rowsPerChunk;
        rowRestart  = dx2 - 1;
        destOffset += w - 1;
      }
      else {
        xDelta = 1;
        if (destY <= srcY) {
          srcStride   = patScanWidth;
          dStride     = bitmap.stride;
          patYIndex   = srcY / rowsPerChunk;
          pOffset     = (srcY - patYIndex * rowsPerChunk) * patScanWidth + srcX;
          patYNumRows = rowsPerChunk - srcY % rowsPerChunk;
          rowRestart  = srcX;
        }
        else {
          // Bottom-up start: for srcY 5, h 10 and 4 rows per chunk, row 14 is in chunk 3 at row 2,
          // leaving rows 14, 13 and 12 before the chunk changes.
          srcStride   = -patScanWidth;
          dStride     = -bitmap.stride;
          patYIndex   = (dy2 - 1) / rowsPerChunk;
          pOffset     = (dy2 - 1 - patYIndex * rowsPerChunk) * patScanWidth + srcX;
          patYNumRows = dy2 - patYIndex * rowsPerChunk;
          rowRestart  = (rowsPerChunk - 1) * patScanWidth + srcX;
        }
      }

      int chunkStep = 1;
      if (destY > srcY) {
        // The destination must also begin on its last row when the walk runs upward.
        destOffset = (destY + h - 1) * bitmap.stride + destX;
        chunkStep  = -1;
      }

      int[]  innerPatternRow = intPixels[patYIndex];

      // When both ops are copy, pixels are stored outright instead of being combined with the
      // screen.
      if (bitmap.foregroundOp == bitmap.backgroundOp && bitmap.foregroundOp == 3) {
        int[] plane = bitmap.planes[0];
        for (int i = 0; i < h; i++) {
          int rowOffset = destOffset;
          int j = pOffset;
          for (int k = 0; k < w; k++) {
            if ((innerPatternRow[j] & bitmask) != 0) {
              plane[rowOffset] = bitmap.foregroundXor;
            }
            else {
              plane[rowOffset] = bitmap.backgroundXor;
            }
            j += xDelta;
            rowOffset += xDelta;
          }

          if (--patYNumRows <= 0) {
            patYIndex += chunkStep;
            pOffset = rowRestart;
            if (patYIndex >= 0 && patYIndex < intPixels.length)
            innerPatternRow = intPixels[patYIndex];
            patYNumRows = rowsPerChunk;
          }
          else {
            pOffset += srcStride;
          }
          destOffset += dStride;
        }
        return;
      }

      int[] plane = bitmap.planes[0];
      for (int i = 0; i < h; i++) {
        int rowOffset = destOffset;
        int j = pOffset;
        for (int k = 0; k < w; k++) {
          if ((innerPatternRow[j] & bitmask) != 0) {
            plane[rowOffset] &= bitmap.foregroundAnd;
            plane[rowOffset] ^= bitmap.foregroundXor;
          }
          else {
            plane[rowOffset] &= bitmap.backgroundAnd;
            plane[rowOffset] ^= bitmap.backgroundXor;
          }
          j += xDelta;
          rowOffset += xDelta;
        }

        // Same chunk switch as in the copy loop above; the range check again covers a step taken
        // after the last row.
        if (--patYNumRows <= 0) {
          patYIndex += chunkStep;
          pOffset = rowRestart;
          if (patYIndex >= 0 && patYIndex < intPixels.length) {
            innerPatternRow = intPixels[patYIndex];
          }
          patYNumRows = rowsPerChunk;
        }
        else {
          pOffset += srcStride;
        }
        destOffset += dStride;
      }
      return;
    }
  }


  /**
   * Draw a vertical line between y1 and y2, excluding one end point.
   * The foreground pixel only is drawn based on the foreground op.
   */
  protected void fillVerticalRun(int x, int y1, int y2) {

    int w;
    int index = 0;

    // The end point y2 is always left out: y1 3 and y2 7 covers rows 3 to 6, while y1 7 and y2 3
    // covers rows 4 to 7. Equal values give w 0 and draw nothing.
    if (y1 > y2) {
      w = y1 - y2;
      index = (y2 + 1) * bitmap.stride + x;
    }
    else {
      w = y2 - y1;
      index = y1 * bitmap.stride + x;
    }

    int[] plane = bitmap.planes[0];
    switch (bitmap.foregroundOp) {

      case 3: // copy
        while (w-- > 0) {
          plane[index] = bitmap.foregroundXor;
          index += bitmap.stride;
        }
        break;

      case 1: // and
        while (w-- > 0) {
          plane[index] &= bitmap.foregroundAnd;
          index += bitmap.stride;
        }
        break;

      case 7: // or
        while (w-- > 0) {
          plane[index] |= bitmap.foregroundXor;
          index += bitmap.stride;
        }

        break; // end OR
      case 6: // xor
        while (w-- > 0) {
          plane[index] ^= bitmap.foregroundXor;
          index += bitmap.stride;
        }

        break; // end XOR
      default:
        while (w-- > 0) {
          plane[index] &= bitmap.foregroundAnd;
          plane[index] ^= bitmap.foregroundXor;
          index += bitmap.stride;
        }
    }
  }

  /**
   * Draw a line with the foreground pixel.  Uses Bresenham's algorithm.
   */

  protected void drawLine(int x1, int y1, int x2, int y2) {

    // octant combines 4 for x decreasing, 2 for y decreasing and 1 for a y-major line, giving a
    // value from 0 to 7.
    int octant = 0;
    int majorStep = 1;
    int dx;
    if ((dx = x2 - x1) < 0) {
      dx *= -1;
      majorStep = -1;
      octant |= 4;
    }
    int yDir = 1;
    int dy;
    if ((dy = y2 - y1) < 0) {
      dy *= -1;
      yDir = -1;
      octant |= 2;
    }

    // one bit per octant; a set bit lowers the starting error term by one
    int bias = 216;
    int major;
    int incrS;
    int incrD;
    int s;
    int n;
    // Lines with dx greater than dy step along x; equal dx and dy take the y-major branch.
    if (dx > dy) {
      major = RasterBitmap.constantZero();
      incrS = dx > 0 ? dy << 1 : dy << 1;
      incrD = incrS - (dx << 1);
      // The decision term starts at twice the minor delta minus the major delta; for (0,0) to
      // (4,2), incrS is 4, incrD is -4 and s is 0 before the bias.
      s = incrS - dx;
      n = dx;
    }
    else {
      major = RasterBitmap.constantOne();
      incrS = dx << 1;
      incrD = incrS - (dy << 1);
      s = incrS - dy;
      octant |= 1;
      n = dy;
    }
    // The octant value selects one bit of bias, which is subtracted from the starting decision
    // term.
    s = s - (bias >>> octant & 1);

    // n is the major-axis length and also the number of pixels drawn, starting at (x1, y1); the
    // loop stops one step short of (x2, y2).
    if (n == 0) {
      return;
    }

    int[] byt = bitmap.planes[0];
    int index = y1 * bitmap.stride + x1;
    int minorStep = bitmap.width;
    // err has already had incrS added by the time a diagonal step is taken, so adding incrD -
    // incrS makes the net change incrD.
    int diagStep = incrD - incrS;
    if (yDir < 0) {
      minorStep = -minorStep;
    }
    // Starting at s - incrS means the first iteration's += incrS brings err back to s before it is
    // tested.
    int err = s - incrS;
    // For y-major lines the row step becomes the major step and the ±1 column step becomes the
    // minor one.
    if (major == RasterBitmap.constantOne()) {
      int temp = minorStep;
      minorStep = majorStep;
      majorStep = temp;
    }

    if (bitmap.foregroundOp == 3) { // copy
      while (--n >= 0) {
        byt[index] = bitmap.foregroundXor;
        err += incrS;

        // A non-negative error moves one step along the minor axis as well, giving a diagonal
        // move.
        if (err >= 0) {
          index += minorStep;
          err += diagStep;
        }

        index += majorStep;
      }
      return;
    }

    while (--n >= 0) {

      byt[index] &= bitmap.foregroundAnd;
      byt[index] ^= bitmap.foregroundXor;

      err += incrS;

      if (err >= 0) {
        index += minorStep;
        err += diagStep;
      }

      index += majorStep;
    }

  }

  /**
   * Draws a line from (x1, y1) to (x2, y2), with fast paths for vertical
   * and horizontal lines.
   */
  public void drawSegment(int x1, int y1, int x2, int y2) {
    // A vertical segment goes to fillVerticalRun, which leaves out the y2 end.
    if (x1 == x2) {
      fillVerticalRun(x1, y1, y2);  // vertical line
      return;
    }
    if (y1 == y2) {
      // A leftward segment starts at x2 + 1 with length x1 - x2, so x1 9 and x2 5 starts at 6 with
      // length 4, beginning just past x2 rather than at it.
      if (x1 > x2) {
        bitmap.fillSpan(x2+1, y1, x1-x2);
        return;
      } // horizontal line
      bitmap.fillSpan(x1, y1, x2-x1); // right
      return;
    }
    drawLine(x1, y1, x2, y2);
  }

  /**
   * Draws the outline of the rectangle at (x, y) with width width and
   * height height, using the foreground op.
   */
  public void drawRectangle(int x, int y, int width, int height) {

     // top and bottom edges
     if (bitmap.foregroundOp == 3) { // copy
       // The top and bottom edges are width + 1 pixels long, so the outline covers x to x + width;
       // in copy mode the finished top row is duplicated onto row y + height with arraycopy.
       int topOffset = y * bitmap.stride + x;
       bitmap.fillRun(bitmap.planes[0], topOffset, bitmap.foregroundXor, width + 1);
       System.arraycopy(bitmap.planes[0], topOffset, bitmap.planes[0], (y + height) * bitmap.stride + x, width + 1);
     }
     else {
       bitmap.fillSpan(x, y, width + 1);
       bitmap.fillSpan(x, y + height, width + 1);
     }

     // left and right edges
     if (height > 1) {
       height--;
       int i3 = (y + 1) * bitmap.stride + x;
       // The right column is width pixels to the right of the left one, matching the width + 1 top
       // edge.
       int j3 = i3 + width;
       int[] plane = bitmap.planes[0];
       switch (bitmap.foregroundOp) {
         case 1: // and
           for (int i = 0; i < height; i++, i3 += bitmap.stride, j3 += bitmap.stride) {
             plane[i3] &= bitmap.foregroundAnd;
             plane[j3] &= bitmap.foregroundAnd;
           }
           return;

         case 3: // copy
           for (int i = 0; i < height; i++, i3 += bitmap.stride, j3 += bitmap.stride) {
             plane[i3] = bitmap.foregroundXor;
             plane[j3] = bitmap.foregroundXor;
           }
           return;

         case 6: // xor
           for (int i = 0; i < height; i++, i3 += bitmap.stride, j3 += bitmap.stride) {
             plane[i3] ^= bitmap.foregroundXor;
             plane[j3] ^= bitmap.foregroundXor;
           }
           return;

         case 7: // or
           for (int i = 0; i < height; i++, i3 += bitmap.stride, j3 += bitmap.stride) {
             plane[i3] |= bitmap.foregroundXor;
             plane[j3] |= bitmap.foregroundXor;
           }
           return;

         default:
           for (int i = 0; i < height; i++, i3 += bitmap.stride, j3 += bitmap.stride) {
             plane[i3] &= bitmap.foregroundAnd;
             plane[i3] ^= bitmap.foregroundXor;
             plane[j3] &= bitmap.foregroundAnd;
             plane[j3] ^= bitmap.foregroundXor;
           }
           break;
       }
     }
  }

 /**
  * Stores the bounding box of the vertices in r and returns the index
  * of the topmost vertex.
  */
  private int  findBounds(int xPoints[], int yPoints[], int count, Rectangle r) {

    int maxx;
    // Bounds are seeded from vertex 0, so count must be at least 1; bot ends up as the smallest y
    // and top as the largest.
    int minx = maxx = xPoints[0];
    int top;
    int bot = top = yPoints[0];
    int yToStart  = 0;

    for (int i = 1; i < count; i++) {
      int x = xPoints[i];
      int y = yPoints[i];
      // The strict comparison keeps the earliest vertex when several share the smallest y.
      if (y < bot) {
        yToStart = i;
        bot = y;
      }
      if (y > top)
        top = y;
      if (x < minx)
        minx = x;
      if (x > maxx)
        maxx = x;
    }

    // Sizes are inclusive: xs {2, 8, 5} and ys {4, 1, 9} give x 2, y 1, width 7, height 9 and
    // return index 1.
    r.setBounds(minx, bot, maxx - minx + 1, top - bot + 1);
    return yToStart;
  }

  /**
   * Linear initialization for bresenham-style scan conversion.
   */
  private void initEdge (int dy, int x1, int x2,
    int[] pxAdv,
    int[] pe,
    int[] pq,
    int[] pqLong,
    int[] pqStepLow,
    int[] pqStepHigh ) {

    int dx;
    // A horizontal edge returns with the arrays unchanged, so the edge's previous x and step
    // values stay in place.
    if (dy == 0)
      return;

    pxAdv[0] = x1;

    // Java integer division truncates toward zero, so for a negative dx the quotient q is the
    // nearer-to-zero value and qLong is one further from zero; dx -5 and dy 2 give q -2, qLong -3,
    // step values -2 and 2, and a starting error of -2.
    if ((dx = x2 - pxAdv[0]) < 0) {
      /* Turn around so that quo/rem works to give us greatest int <= ratio */
      pq[0] = dx / dy;
      pqLong[0] = pq[0] - 1;
      pqStepLow[0] = 2 * dy * pqLong[0] - 2 * dx;
      pqStepHigh[0]= 2 * dy * pq[0] - 2 * dx;
      pe[0] = 2 * (pq[0] * dy) - (2 * dx) - 2 * dy;
    }
    else {
      // For dx 5 and dy 2: q 2, qLong 3, qStepLow -2, qStepHigh 2 and a starting error of 2.
      pq[0] = dx / dy;
      pqLong[0]    = pq[0] + 1;
      pqStepLow[0] = 2 * dx - 2 * dy * pqLong[0];
      pqStepHigh[0] = 2 * dx - 2 * dy * pq[0];
      pe[0]  = 2 * dx - 2 * (pq[0] * dy);
    }
  }


  /**
   * Advances an edge by one scanline.
   */
  private void stepEdge (int[] pe,
    int[] px,
    int q,
    int qLong,
    int qStepLow,
    int qStepHigh ) {

    // The sign of qLong tells which of the two cases initEdge set up; only the tie at an error of
    // exactly zero is handled differently.
    if (qLong > 0) {

      // With dx 5 and dy 2 the error 2 takes the long step, x moves 3 and the error falls to 0;
      // the next row moves x 2 and the error returns to 2, averaging 2.5 per row.
      if (pe[0] > 0) {
        px[0] += qLong;
        pe[0] += qStepLow;
      }
      else {
        px[0] += q;
        pe[0] += qStepHigh;
      }
    }
    else {

      if (pe[0] >= 0) {
        px[0] += qLong;
        pe[0] += qStepLow;
      }
      else {
        px[0] += q;
        pe[0] += qStepHigh;
      }
    }
  }

  /**
   * Fills the polygon given by the vertex arrays (only for mode 2) and
   * returns its bounding box.
   */
  public Rectangle fillPolygon(int[] xPoints, int[] yPoints, int count, int shape) {

    // Single-element arrays let initEdge and stepEdge write their results back to this method.
    int[] pxLeftInd = new int[1];
    int[] pxRightInd = new int[1];
    int[] peLeft = new int[1];
    int[] peRight= new int[1];
    int[] pqLeft = new int[1];
    int[] pqLongLeft= new int[1];
    int[] pqRight= new int[1];
    int[] pqLongRight = new int[1];
    int[] pqStepLowLeft = new int[1];
    int[] pqStepHighLeft = new int[1];
    int[] pqStepLowRight = new int[1];
    int[] pqStepHighRight = new int[1];

    // The bounding box goes straight into dirtyRect, which is returned on every exit whether or
    // not anything is filled.
    int yToStartPixels = findBounds(xPoints, yPoints, count, bitmap.dirtyRect);

    int height = bitmap.dirtyRect.height;
    // lastRow is the largest vertex y; spans are drawn for rows from the top vertex up to lastRow
    // - 1.
    int lastRow = bitmap.dirtyRect.y + bitmap.dirtyRect.height - 1;

    // only mode 2 is filled
    if ((count < 3) || (height < 0) || (shape != 2) ) {
      return bitmap.dirtyRect;
    }

    /*
      Starting at the topmost vertex, the left edge walks forward and the
      right edge backward through the vertex list.
    */
    int rightEdge = yToStartPixels;
    int leftEdge = yToStartPixels;

    int yCount = yPoints[leftEdge];

    do {

      // When the scanline reaches the end of the current left edge, the next vertex is taken and a
      // new edge set up; a horizontal edge leaves deltaY at 0, so the outer loop comes back and
      // moves past it.
      if (yPoints[leftEdge] == yCount) {
        int iyIndex = leftEdge;
        if (++leftEdge >= count)
          leftEdge = 0;
        initEdge(yPoints[leftEdge] - yPoints[iyIndex], xPoints[iyIndex], xPoints[leftEdge], pxLeftInd, peLeft, pqLeft, pqLongLeft, pqStepLowLeft, pqStepHighLeft);
      }

      if (yPoints[rightEdge] == yCount) {
        int iyIndex = rightEdge;
        if (--rightEdge < 0)
          rightEdge = count - 1;
        initEdge(yPoints[rightEdge] - yPoints[iyIndex], xPoints[iyIndex], xPoints[rightEdge], pxRightInd, peRight, pqRight, pqLongRight, pqStepLowRight, pqStepHighRight);
      }

      /*
        The shorter edge determines how many more lines are done.
      */
      int deltaY =   Math.min( yPoints[leftEdge] , yPoints[rightEdge] ) - yCount;
      // If the next vertex on either side lies above the current row, filling stops and the bounds
      // are returned.
      if (deltaY < 0)
         return bitmap.dirtyRect;

      while (deltaY-- > 0) {
          // The left and right edges can cross, so the span starts at whichever x is smaller and
          // runs |deltaX| pixels; equal x draws nothing.
          int deltaX = pxLeftInd[0] - pxRightInd[0];
          if (deltaX > 0) {
            RasterBitmap.renderSpan(bitmap, pxRightInd[0], yCount, deltaX);
          }
          else if (deltaX != 0) {
            RasterBitmap.renderSpan(bitmap, pxLeftInd[0], yCount, -deltaX);
          }
          yCount++;

          /*
          Do bresenham for next values of left and right edges
          */

          stepEdge (peLeft, pxLeftInd, pqLeft[0], pqLongLeft[0], pqStepLowLeft[0], pqStepHighLeft[0]);
          stepEdge (peRight, pxRightInd, pqRight[0], pqLongRight[0], pqStepLowRight[0], pqStepHighRight[0]);
      }

    } while (yCount != lastRow);

    return bitmap.dirtyRect;

  }


  /**
   * Nothing is buffered here, so there is nothing to flush.
   */
  public void flush() {
  }



  // Constructor
  BitmapPainter(RasterBitmap rb) {
    // The painter keeps a reference to the caller's bitmap, so its writes are seen by every other
    // user of that same object.
    this.bitmap = rb;
  }

}
