/*
 * Draws glyph runs, filled rectangles, lines, outlined rectangles, polygons and area copies
 * straight into the int pixel tiles of one TiledBitmap2. Each tile in surface.tiles holds
 * consecutive rows of surface.stride ints, so point (x, y) sits in tile y/rowsPerTile at offset (y
 * - tileFirstRow[tile])*stride + x. Most methods call surface.prepareRegion for a start column,
 * row and height, take the returned offset into the first tile, then walk tiles firstTile to
 * lastTile for rowCounts[tile] rows each, going back to the bare column offset whenever they enter
 * the next tile. How a pixel changes comes from surface.foregroundMode with fgAndMask and
 * fgXorMask, plus the background pair for two-colour sources. The glyph methods and fillPolygon
 * leave the box they touched in surface.dirtyRect, one rectangle shared by every call and
 * overwritten each time.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
 * Holds a single TiledBitmap2 as its whole state. The drawing loops read firstTile, lastTile and
 * rowCounts straight after their own prepareRegion call, so each loop relies on no other
 * prepareRegion call replacing those fields before it finishes.
 */
class Painter implements FrameRenderer
{
  /**
   * Finds the tile holding row height by dividing by rowsPerTile, then reads the int at column
   * width in that row. With rowsPerTile 16 and stride 640, height 37 gives tile 2, and if
   * tileFirstRow[2] is 32 the index read is 5*640 + width.
   */
  public int getRegionIndex(int x, int y, int width, int height)
  {
    int tileIndex = height/surface.rowsPerTile;
    return surface.tiles[tileIndex][(height - surface.tileFirstRow[tileIndex])*surface.stride + width];
  }

  /**
   * Passes every argument unchanged to surface.putPixels; this method sets no region and no dirty
   * rectangle itself.
   */
  public void drawBitmap(byte[] data, int offset, int encoding,
                         int x, int y, int width, int height, int length)
  {
    surface.putPixels(data, offset, encoding, x, y, width, height, length);
  }

  /**
   * Passes the arguments on to surface.drawBitmap and returns the rectangle that call gives back.
   */
  public Rectangle drawBitmapRect(byte[] data, int offset, int encoding,
                                  int x, int y, int width, int height,
                                  int rows, int firstRow, int rowStep)
  {
    return surface.drawBitmap(data, offset, encoding, x, y,
                              width, height, rows, firstRow, rowStep);
  }

  /**
   * Draws a run of glyphs from surface.font, one per byte of data starting at index. Each
   * glyph is placed relative to the pen at (x, y) by its anchors, and the pen then advances by
   * anchorZ. Set bits get the and mask, then the xor mask; clear bits leave the pixel as it is.
   * The union of the glyph boxes is left in surface.dirtyRect.
   */
  public void drawTiles(int x, int y, byte[] data, int index, int tileCount)
  {
    // The bounds start inverted (min at the surface size, max at 0) so the first glyph sets them.
    // With tileCount 0 nothing replaces them, and the dirty rectangle ends with width 0 -
    // surface.width, which is negative.
    int minX = surface.width;
    int maxX = 0;
    int minY = surface.height;
    int maxY = 0;

    for (int currTile = 0 ; currTile < tileCount ; currTile++) {
      // Masking with 0xFF turns the signed byte into 0..255, so glyph codes above 127 index the
      // font array instead of going negative.
      int tileIndex = data[index++] & 0x00FF;
      AnchoredBitmap tileBitmap = surface.font[tileIndex];
      int bitsPerColumn = tileBitmap.height;
      int bitsPerRow = tileBitmap.width;
      byte[] bits = tileBitmap.pixels;
      int rowStride = tileBitmap.stride;
      // The glyph box is offset from the pen by its anchors, and the pen then moves by anchorZ.
      // Pen (100, 50) with anchorX 1, anchorY 10 and anchorZ 8 puts the box at (101, 40) and
      // leaves the pen at x 108 for the next glyph.
      int tileX = x + tileBitmap.anchorX;
      int tileY = y - tileBitmap.anchorY;
      x += tileBitmap.anchorZ;
      if (tileX < minX) minX = tileX;
      if (tileX + bitsPerRow > maxX) maxX = tileX + bitsPerRow;
      if (tileY < minY) minY = tileY;
      if (tileY + bitsPerColumn > maxY) maxY = tileY + bitsPerColumn;
      // The returned offset points at row tileY, column tileX in the first tile. The loops below
      // read firstTile, lastTile and rowCounts right after this call, so they depend on it having
      // set them for these bitsPerColumn rows.
      int pos = surface.prepareRegion(tileX, tileY, bitsPerColumn);
      // Glyphs wider than 8 pixels use several bytes per row, rowStride bytes apart per row. Whole
      // bytes are drawn first, then any partial last byte; a 12 pixel row is one full byte and 4
      // bits of the next.
      if (bitsPerRow > 8) {
        // Despite its name, colIndex counts glyph rows here; posRow multiplies it by rowStride to
        // find the row's first byte.
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            // Bits are read least significant first, so bit 0x1 is the leftmost pixel of each
            // byte.
            byte bit = 0x1;
            int posRow = rowStride*colIndex;
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            while (bitsLeft >= 8) {
              byte pattern = bits[posRow++];
              if (pattern != 0) {
                // bit is a byte, so shifting 0x80 (stored as -128) left narrows to 0 and ends this
                // loop after exactly 8 pixels.
                for (; bit != 0 ; bit <<= 1) {
                  if ((pattern & bit) != 0) {
                    iLine[linePos] &= surface.fgAndMask;
                    iLine[linePos] ^= surface.fgXorMask;
                  }
                  linePos++;
                }
              } else linePos += 8;
              bitsLeft -= 8;
              bit = 0x1;
            }
            // The leftover bitsLeft pixels (1 to 7) come from the low bits of the next byte, still
            // starting at bit 0x1.
            if (bitsLeft > 0) {
              byte pattern = bits[posRow];
              // The pixels are only walked when the pattern shares a bit with
              // TiledBitmap2.bitMasks[bitsLeft]; otherwise linePos simply skips them.
              if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) != 0) {
                while (bitsLeft-- > 0) {
                  if ((pattern & bit) != 0) {
                    iLine[linePos] &= surface.fgAndMask;
                    iLine[linePos] ^= surface.fgXorMask;
                  }
                  linePos++;
                  bit <<= 1;
                }
              } else linePos += bitsLeft;
            }
            colIndex++;
            // pos steps down one row within the same tile array.
            pos += surface.stride;
          }
          // Every tile after the first is entered at its top row, so the offset restarts at column
          // tileX alone.
          pos = tileX;
        }
      } else {
        // Glyphs at most 8 pixels wide use one byte per row; colIndex is the byte offset itself
        // and advances by rowStride each row.
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            byte bit = 0x1;
            byte pattern = bits[colIndex];
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) != 0) {
              while (bitsLeft-- > 0) {
                if ((pattern & bit) != 0) {
                  iLine[linePos] &= surface.fgAndMask;
                  iLine[linePos] ^= surface.fgXorMask;
                }
                linePos++;
                bit <<= 1;
              }
            } else linePos += bitsLeft;
            colIndex += rowStride;
            pos += surface.stride;
          }
          pos = tileX;
        }
      }
    }
    // The dirty rectangle is the union of all glyph boxes, measured from the anchored positions
    // whether or not any bit was set.
    surface.dirtyRect.x = minX;
    surface.dirtyRect.y = minY;
    surface.dirtyRect.width = maxX - minX;
    surface.dirtyRect.height = maxY - minY;
  }

  /**
   * Foreground mode 3 gets its own loop, where each set bit stores fgXorMask without reading the
   * old pixel; every other mode goes through drawTiles. Either way the result is
   * surface.dirtyRect, filled with the union of the glyph boxes.
   */
  public Rectangle drawText(int x, int y, byte[] data, int index,  int tileCount)
  {
    if (surface.foregroundMode != 3) {
      drawTiles(x, y, data, index, tileCount);
      return surface.dirtyRect;
    }

    int minX = surface.width;
    int maxX = 0;
    int minY = surface.height;
    int maxY = 0;

    for (int currTile = 0 ; currTile < tileCount ; currTile++) {
      int tileIndex = data[index++] & 0x00FF;
      AnchoredBitmap tileBitmap = surface.font[tileIndex];
      int bitsPerColumn = tileBitmap.height;
      int bitsPerRow = tileBitmap.width;
      byte[] bits = tileBitmap.pixels;
      int rowStride = tileBitmap.stride;
      int tileX = x + tileBitmap.anchorX;
      int tileY = y - tileBitmap.anchorY;
      x += tileBitmap.anchorZ;
      if (tileX < minX) minX = tileX;
      if (tileX + bitsPerRow > maxX) maxX = tileX + bitsPerRow;
      if (tileY < minY) minY = tileY;
      if (tileY + bitsPerColumn > maxY) maxY = tileY + bitsPerColumn;
      int pos = surface.prepareRegion(tileX, tileY, bitsPerColumn);
      if (bitsPerRow > 8) {
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            byte bit = 0x1;
            int posRow = rowStride*colIndex;
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            while (bitsLeft >= 8) {
              byte pattern = bits[posRow++];
              if (pattern != 0) {
                for (; bit != 0 ; bit <<= 1) {
                  if ((pattern & bit) != 0) {
                    // A plain store: in this mode the pixel becomes fgXorMask whatever it held
                    // before.
                    iLine[linePos] = surface.fgXorMask;
                  }
                  linePos++;
                }
              } else linePos += 8;
              bitsLeft -= 8;
              bit = 0x1;
            }
            if (bitsLeft > 0) {
              byte pattern = bits[posRow];
              if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) != 0) {
                while (bitsLeft-- > 0) {
                  if ((pattern & bit) != 0) {
                    iLine[linePos] = surface.fgXorMask;
                  }
                  linePos++;
                  bit <<= 1;
                }
              } else linePos += bitsLeft;
            }
            colIndex++;
            pos += surface.stride;
          }
          pos = tileX;
        }
      } else {
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            byte bit = 0x1;
            byte pattern = bits[colIndex];
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) != 0) {
              while (bitsLeft-- > 0) {
                if ((pattern & bit) != 0)
                  iLine[linePos] = surface.fgXorMask;
                linePos++;
                bit <<= 1;
              }
            } else linePos += bitsLeft;
            colIndex += rowStride;
            pos += surface.stride;
          }
          pos = tileX;
        }
      }
    }
    surface.dirtyRect.x = minX;
    surface.dirtyRect.y = minY;
    surface.dirtyRect.width = maxX - minX;
    surface.dirtyRect.height = maxY - minY;

    return surface.dirtyRect;
  }

  /**
   * Draws glyphs opaquely: every pixel in each glyph box is written, set bits with
   * foregroundColour and clear bits with backgroundColour, whatever foregroundMode is. Pen
   * movement and the dirty rectangle follow the same anchor rules as drawTiles.
   */
  public Rectangle drawImageText(int x, int y, byte[] data, int index,  int tileCount)
  {
    int minX = surface.width;
    int maxX = 0;
    int minY = surface.height;
    int maxY = 0;

    for (int currTile = 0 ; currTile < tileCount ; currTile++) {
      int tileIndex = data[index++] & 0x00FF;
      AnchoredBitmap tileBitmap = surface.font[tileIndex];
      int bitsPerColumn = tileBitmap.height;
      int bitsPerRow = tileBitmap.width;
      byte[] bits = tileBitmap.pixels;
      int rowStride = tileBitmap.stride;
      int tileX = x + tileBitmap.anchorX;
      int tileY = y - tileBitmap.anchorY;
      x += tileBitmap.anchorZ;
      int posBase = tileY*surface.stride + tileX;
      if (tileX < minX) minX = tileX;
      if (tileX + bitsPerRow > maxX) maxX = tileX + bitsPerRow;
      if (tileY < minY) minY = tileY;
      if (tileY + bitsPerColumn > maxY) maxY = tileY + bitsPerColumn;
      // As in drawTiles, the loops use the offset and tile fields that this call sets for the
      // glyph's rows.
      int pos = surface.prepareRegion(tileX, tileY, bitsPerColumn);
      if (bitsPerRow > 8) {
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            byte bit = 0x1;
            int posRow = rowStride*colIndex;
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            while (bitsLeft >= 8) {
              byte pattern = bits[posRow++];
              if (pattern != 0) {
                for (; bit != 0 ; bit <<= 1) {
                  if ((pattern & bit) != 0) {
                    // Unlike drawTiles, clear bits are written too, so the glyph box is fully
                    // covered.
                    iLine[linePos] = surface.foregroundColour;
                  } else {
                    iLine[linePos] = surface.backgroundColour;
                  }
                  linePos++;
                }
              } else {
                // An all-zero byte still paints its 8 pixels, here as 8 background stores in a
                // row.
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
                iLine[linePos++] = surface.backgroundColour;
              }
              bitsLeft -= 8;
              bit = 0x1;
            }
            if (bitsLeft > 0) {
              byte pattern = bits[posRow];
              // With no bit inside TiledBitmap2.bitMasks[bitsLeft] the remaining pixels are all
              // background; otherwise each one is tested.
              if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) == 0) {
                while (bitsLeft-- > 0)
                  iLine[linePos++] = surface.backgroundColour;
              } else {
                while (bitsLeft-- > 0) {
                  if ((pattern & bit) != 0) {
                    iLine[linePos] = surface.foregroundColour;
                  } else {
                    iLine[linePos] = surface.backgroundColour;
                  }
                  linePos++;
                  bit <<= 1;
                }
              }
            }
            colIndex++;
            pos += surface.stride;
          }
          pos = tileX;
        }
      } else {
        int colIndex = 0;
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            byte bit = 0x1;
            byte pattern = bits[colIndex];
            int linePos = pos;
            int bitsLeft = bitsPerRow;
            // Narrow glyphs take the same choice per row: all background, or a per-bit test
            // against the single pattern byte.
            if ((pattern & TiledBitmap2.bitMasks[bitsLeft]) == 0) {
              while (bitsLeft-- > 0)
                iLine[linePos++] = surface.backgroundColour;
            } else {
              while (bitsLeft-- > 0) {
                if ((pattern & bit) != 0) {
                  iLine[linePos] = surface.foregroundColour;
                } else {
                  iLine[linePos] = surface.backgroundColour;
                }
                linePos++;
                bit <<= 1;
              }
            }
            colIndex += rowStride;
            pos += surface.stride;
          }
          pos = tileX;
        }
      }
    }
    surface.dirtyRect.x = minX;
    surface.dirtyRect.y = minY;
    surface.dirtyRect.width = maxX - minX;
    surface.dirtyRect.height = maxY - minY;
    return surface.dirtyRect;
  }

  /**
   * Covers width columns of height rows starting at (x, y). The region is prepared once; each case
   * then walks the tiles and resets to column x on entering the next one.
   */
  public void fillRect(int x, int y, int width, int height) {
    int region = surface.prepareRegion(x, y, height);
    // The mode picks the pixel operation: 1 only ANDs fgAndMask, 3 stores fgXorMask through
    // TiledBitmap2.fillRows, 6 XORs fgXorMask, 7 ORs it in, and every other mode ANDs then XORs.
    switch (surface.foregroundMode)
    {
      case 1:
      {
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
            for (int colsLeft = 0; colsLeft < width; colsLeft++) {
              iLine[region + colsLeft] &= surface.fgAndMask;
            }
            // These loops move down one row by surface.width.
            region += surface.width;
          }
          region = x;
        }
        return;
      }
      case 3:
      {
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          // Each tile is handed whole to fillRows with its row count, starting offset and the
          // value to store.
          TiledBitmap2.fillRows(surface, surface.tiles[currRow], region, width, surface.rowCounts[currRow], surface.fgXorMask);
          region = x;
        }
        return;
      }
      case 6:
      {
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            for (int colsLeft = 0; colsLeft < width; colsLeft++) {
              iLine[region + colsLeft] ^= surface.fgXorMask;
            }
            region += surface.width;
          }
          region = x;
        }
        return;
      }
      case 7:
      {
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            for (int colsLeft = 0; colsLeft < width; colsLeft++) {
              iLine[region + colsLeft] |= surface.fgXorMask;
            }
            region += surface.width;
          }
          region = x;
        }
        return;
      }
      // Any mode not listed applies fgAndMask then fgXorMask to every pixel.
      default:
        for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
          int rowCount = surface.rowCounts[currRow];
          int[] iLine = surface.tiles[currRow];
          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
            for (int colsLeft = 0; colsLeft < width; colsLeft++) {
              iLine[region + colsLeft] &= surface.fgAndMask;
              iLine[region + colsLeft] ^= surface.fgXorMask;
            }
            region += surface.width;
          }
          region = x;
        }
        return;
    }
  }

  /**
   * Copies a width by height area of frame at (x, y) to (x1, y1), combining each row with
   * blendWithMask. The frame is held in getIntRows() buffers of linesPerFrame rows each, with
   * frameHeight samples per row. Rows are visited in an order that lets source and target overlap.
   */
  private final void drawPatternRows(int x, int y, int width, int height,
                                     FrameSource frame, int x1, int y1) {
    int frameHeight = frame.getHeight();
    int[][] lines = frame.getIntRows();
    // Each row buffer holds linesPerFrame rows of frameHeight ints, so frameHeight acts as the row
    // length; a buffer of 8000 ints with frameHeight 100 holds 80 rows.
    int linesPerFrame = lines[0].length/frameHeight;
    surface.prepareRegion(x1, y1, height);
    int rowStride, colStep, dir, rowStart, samplePosStart, bufLine, samplePos, rowsLeft;

    // choose row and column direction from where the target lies relative to the source
    if (y1 < y) {
      // Target above the source: rows are copied top-down and left to right. samplePos is the
      // source row's offset inside its buffer, and rowsLeft counts the rows left in that buffer.
      rowStride = surface.stride;
      colStep = frameHeight;
      dir = 1;
      rowStart = x1;
      samplePosStart = x;
      bufLine = y/linesPerFrame;
      // With linesPerFrame 80 and y 130, bufLine is 1, samplePos is 50*frameHeight + x and
      // rowsLeft is 30.
      samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
      rowsLeft = linesPerFrame - y%linesPerFrame;
    } else if (y1 > y) {
      // Target below the source: y and y1 move to the last row and both walks go upward, so with
      // height 5, y 10 and y1 20 the first row copied is source 14 to target 24.
      y += height - 1;
      y1 += height - 1;
      rowStride = -surface.stride;
      colStep = -frameHeight;
      dir = 1;
      // On stepping back to the buffer above, reading resumes at that buffer's last row.
      samplePosStart = (linesPerFrame - 1)*frameHeight + x;
      // Tiles walked upward are entered at their bottom row, so later tiles restart at the last
      // row's offset plus x1.
      rowStart = (surface.rowsPerTile - 1)*surface.stride + x1;
      bufLine = y/linesPerFrame;
      samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
      // Counts the rows from the buffer start down to y inclusive: y 130 with linesPerFrame 80
      // gives 51.
      rowsLeft = y + 1 - bufLine*linesPerFrame;
    } else if (x1 > x) {
      // Same rows with the target to the right: both positions move to the right end and dir -1 is
      // passed to blendWithMask with them, so each row is handled from its right end.
      int lastX = x + (width - 1);
      x1 += width - 1;
      rowStride = surface.stride;
      colStep = frameHeight;
      dir = -1;
      rowStart = x1;
      samplePosStart = lastX;
      bufLine = y/linesPerFrame;
      samplePos = (y - bufLine*linesPerFrame)*frameHeight + lastX;
      rowsLeft = linesPerFrame - y%linesPerFrame;
    } else {
      colStep = frameHeight;
      rowStride = surface.stride;
      dir = 1;
      rowStart = x1;
      samplePosStart = x;
      bufLine = y/linesPerFrame;
      samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
      rowsLeft = linesPerFrame - y%linesPerFrame;
    }

    // The tile walk follows the row order: top-down from firstTile unless the target lies below,
    // then upward from lastTile.
    int tileStep = 1;
    int firstRow;
    int bufPos;
    if (y1 <= y) {
      firstRow = surface.firstTile;
      bufPos = (y1 - surface.tileFirstRow[surface.firstTile])*surface.stride + x1;
    } else {
      firstRow = surface.lastTile;
      // y1 was already moved to the bottom row in the downward case, so bufPos lands on the last
      // target row.
      bufPos = (y1 - surface.tileFirstRow[surface.lastTile])*surface.stride + x1;
      tileStep = -1;
    }

    int rowsTotal = surface.lastTile - surface.firstTile + 1;
    // With a single buffer, samplePos just moves by colStep each row and never switches arrays.
    if (lines.length == 1) {
      // the whole frame is held in a single buffer
      while (rowsTotal-- > 0) {
        int rowCount = surface.rowCounts[firstRow];
        int[] iLine = surface.tiles[firstRow];
        for (int r = 0 ; r < rowCount ; r++) {
          TiledBitmap2.blendWithMask(surface, iLine, bufPos,
                                         lines[0], samplePos, width, dir);
          samplePos += colStep;
          bufPos += rowStride;
        }
        // A new tile is entered at rowStart, which is its top or bottom row depending on the
        // direction.
        bufPos = rowStart;
        firstRow += tileStep;
      }
      return;
    }
    // the frame is split over several buffers of linesPerFrame lines each
    int[] line = lines[bufLine];
    while (rowsTotal-- > 0) {
      int rowCount = surface.rowCounts[firstRow];
      int[] iLine = surface.tiles[firstRow];
      for (int r = 0 ; r < rowCount ; r++) {
        TiledBitmap2.blendWithMask(surface, iLine, bufPos,
                                       line, samplePos, width, dir);
        // When the current buffer runs out, the walk moves to the neighbouring buffer in the same
        // direction as the tiles and restarts at samplePosStart. The bounds check keeps the old
        // array when the index steps past either end after the final row.
        if (--rowsLeft <= 0) {
          bufLine += tileStep;
          samplePos = samplePosStart;
          if ((bufLine >= 0) && (bufLine < lines.length))
            line = lines[bufLine];
          rowsLeft = linesPerFrame;
        } else samplePos += colStep;
        bufPos += rowStride;
      }
      bufPos = rowStart;
      firstRow += tileStep;
    }
  }

  /**
   * Same walk as drawPatternRows, but each row is combined through copyWithRop.
   */
  private final void drawPatternColumns(int x, int y, int width, int height,
          FrameSource frame, int x1, int y1) {
      int frameHeight = frame.getHeight();
      int[][] lines = frame.getIntRows();
      // Buffers are laid out as in drawPatternRows: linesPerFrame rows of frameHeight ints each.
      int linesPerFrame = lines[0].length/frameHeight;
      surface.prepareRegion(x1, y1, height);
      int rowStride, colStep, dir, rowStart, samplePosStart, bufLine, samplePos, rowsLeft;

      // choose row and column direction from where the target lies relative to the source
      if (y1 < y) {
          // The four direction cases match drawPatternRows exactly; only the per-row helper
          // differs.
          rowStride = surface.stride;
          colStep = frameHeight;
          dir = 1;
          rowStart = x1;
          samplePosStart = x;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
          rowsLeft = linesPerFrame - y%linesPerFrame;
      } else if (y1 > y) {
          y += height - 1;
          y1 += height - 1;
          rowStride = -surface.stride;
          colStep = -frameHeight;
          dir = 1;
          samplePosStart = (linesPerFrame - 1)*frameHeight + x;
          rowStart = (surface.rowsPerTile - 1)*surface.stride + x1;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
          rowsLeft = y + 1 - bufLine*linesPerFrame;
      } else if (x1 > x) {
          int lastX = x + (width - 1);
          x1 += width - 1;
          rowStride = surface.stride;
          colStep = frameHeight;
          dir = -1;
          rowStart = x1;
          samplePosStart = lastX;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + lastX;
          rowsLeft = linesPerFrame - y%linesPerFrame;
      } else {
          colStep = frameHeight;
          rowStride = surface.stride;
          dir = 1;
          rowStart = x1;
          samplePosStart = x;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
          rowsLeft = linesPerFrame - y%linesPerFrame;
      }

      int tileStep = 1;
      int firstRow;
      int bufPos;
      if (y1 <= y) {
          firstRow = surface.firstTile;
          bufPos = (y1 - surface.tileFirstRow[surface.firstTile])*surface.stride + x1;
      } else {
          firstRow = surface.lastTile;
          bufPos = (y1 - surface.tileFirstRow[surface.lastTile])*surface.stride + x1;
          tileStep = -1;
      }

      int rowsTotal = surface.lastTile - surface.firstTile + 1;
      if (lines.length == 1) {
          // the whole frame is held in a single buffer
          while (rowsTotal-- > 0) {
              int rowCount = surface.rowCounts[firstRow];
              int[] iLine = surface.tiles[firstRow];
              for (int r = 0 ; r < rowCount ; r++) {
                  // copyWithRop gets the target row, source row, width and dir; in the
                  // right-to-left case both positions are already at the right end.
                  TiledBitmap2.copyWithRop(surface, iLine, bufPos,
                          lines[0], samplePos, width, dir);
                  samplePos += colStep;
                  bufPos += rowStride;
              }
              bufPos = rowStart;
              firstRow += tileStep;
          }
          return;
      }
      // the frame is split over several buffers of linesPerFrame lines each
      int[] line = lines[bufLine];
      while (rowsTotal-- > 0) {
          int rowCount = surface.rowCounts[firstRow];
          int[] iLine = surface.tiles[firstRow];
          for (int r = 0 ; r < rowCount ; r++) {
              TiledBitmap2.copyWithRop(surface, iLine, bufPos,
                      line, samplePos, width, dir);
              // Buffer switching works as in drawPatternRows, including keeping the old array once
              // the index leaves the buffer range.
              if (--rowsLeft <= 0) {
                  bufLine += tileStep;
                  samplePos = samplePosStart;
                  if ((bufLine >= 0) && (bufLine < lines.length))
                      line = lines[bufLine];
                  rowsLeft = linesPerFrame;
              } else samplePos += colStep;
              bufPos += rowStride;
          }
          bufPos = rowStart;
          firstRow += tileStep;
      }
  }

  /**
   * Copies whole ints with System.arraycopy, replacing target pixels outright. Only two row orders
   * exist: top-down, or bottom-up when the target lies below. A sideways move needs no
   * right-to-left case, since System.arraycopy copies overlapping ranges of one array as if
   * through a temporary copy.
   */
  private final void copyPatternRows(int x, int y, int width, int height,
          FrameSource frame, int x1, int y1) {
      int frameHeight = frame.getHeight();
      int[][] lines = frame.getIntRows();
      int linesPerFrame = lines[0].length/frameHeight;
      surface.prepareRegion(x1, y1, height);
      int rowStride, colStep, rowStart, samplePosStart, bufLine, samplePos, rowsLeft;

      // copy bottom-up when the target lies below the source
      if (y1 <= y) {
          // Top-down, used also when y1 equals y: samplePos starts at row y inside buffer
          // y/linesPerFrame, rowsLeft counting the rows to that buffer's end.
          rowStride = surface.stride;
          colStep = frameHeight;
          rowStart = x1;
          samplePosStart = x;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
          rowsLeft = linesPerFrame - y%linesPerFrame;
      } else {
          // Bottom-up from the last row, mirroring the downward case of drawPatternRows.
          y += height - 1;
          y1 += height - 1;
          rowStride = -surface.stride;
          colStep = -frameHeight;
          samplePosStart = (linesPerFrame - 1)*frameHeight + x;
          rowStart = (surface.rowsPerTile - 1)*surface.stride + x1;
          bufLine = y/linesPerFrame;
          samplePos = (y - bufLine*linesPerFrame)*frameHeight + x;
          rowsLeft = y + 1 - bufLine*linesPerFrame;
      }

      int tileStep = 1;
      int firstRow;
      int bufPos;
      if (y1 <= y) {
          firstRow = surface.firstTile;
          bufPos = (y1 - surface.tileFirstRow[surface.firstTile])*surface.stride + x1;
      } else {
          firstRow = surface.lastTile;
          bufPos = (y1 - surface.tileFirstRow[surface.lastTile])*surface.stride + x1;
          tileStep = -1;
      }

      int rowsTotal = surface.lastTile - surface.firstTile + 1;
      if (lines.length == 1) {
          // the whole frame is held in a single buffer
          while (rowsTotal-- > 0) {
              int rowCount = surface.rowCounts[firstRow];
              int[] iLine = surface.tiles[firstRow];
              for (int r = 0 ; r < rowCount ; r++) {
                  // Each row copies width ints from the single buffer into the tile row at bufPos.
                  System.arraycopy(lines[0], samplePos, iLine, bufPos, width);
                  samplePos += colStep;
                  bufPos += rowStride;
              }
              bufPos = rowStart;
              firstRow += tileStep;
          }
          return;
      }
      // the frame is split over several buffers of linesPerFrame lines each
      int[] line = lines[bufLine];
      while (rowsTotal-- > 0) {
          int rowCount = surface.rowCounts[firstRow];
          int[] iLine = surface.tiles[firstRow];
          for (int r = 0 ; r < rowCount ; r++) {
              System.arraycopy(line, samplePos, iLine, bufPos, width);
              // On leaving a buffer the walk takes the next one in tile order and restarts at
              // samplePosStart.
              if (--rowsLeft <= 0) {
                  bufLine += tileStep;
                  samplePos = samplePosStart;
                  if ((bufLine >= 0) && (bufLine < lines.length))
                      line = lines[bufLine];
                  rowsLeft = linesPerFrame;
              } else samplePos += colStep;
              bufPos += rowStride;
          }
          bufPos = rowStart;
          firstRow += tileStep;
      }
  }

  /**
   * Picks the copy loop. When planeMask is -1 (every bit set), copyMode 3 is a straight copy and
   * other modes go through copyWithRop; any other plane mask goes through blendWithMask.
   */
  public void copyArea(int x, int y, int width, int height,
          FrameSource frame, int x1, int y1) {
      // arraycopy overwrites every bit of each pixel, so that route is only taken when planeMask
      // is -1 with every bit set; any narrower mask goes through blendWithMask.
      if (surface.planeMask == -1) {
          // Only rasterOp 3 uses the straight copy; any other value with a full plane mask goes
          // through copyWithRop.
          if (surface.rasterOp == 3) {
              copyPatternRows(x, y, width, height, frame, x1, y1);
              return;
          }
          drawPatternColumns(x, y, width, height, frame, x1, y1);
          return;
      }
      drawPatternRows(x, y, width, height, frame, x1, y1);
  }

  /**
   * Copies the <code>width</code> x <code>height</code> area at (x, y) of the frame
   * to (x1, y1). One bit frames pick the foreground or background colour per bit;
   * frames of the surface's depth pick it by testing each sample against
   * <code>bitMask</code>.
   */
  public void copyPlane(int x, int y, int width, int height,
          FrameSource frame, int x1, int y1,
          int bitMask) {
      int frameHeight = frame.getHeight();
      // frame.getWidth() is compared with 1 and with surface.bitDepth, so it serves as the frame's
      // bits per pixel, while frame.getHeight() is the row length in the row buffers.
      int bitsPerPixel = frame.getWidth();
      // bottom and right are exclusive edges of the source area.
      int bottom = y + height;
      int right = x + width;
      // The target rows are prepared once; both branches below walk firstTile to lastTile from
      // this offset.
      int region = surface.prepareRegion(x1, y1, height);
      if (bitsPerPixel == 1) {
          byte[][] imageData = frame.getByteRows();
          // linesPerTile is the number of source rows held in each byte buffer.
          int linesPerTile = imageData[0].length/frameHeight;
          // Offset of row y when the whole image sits in one buffer: y 3 with frameHeight 80 gives
          // byte 240.
          int startDataPosRow = y*frameHeight;
          // The fast paths need a single buffer and equal foreground and background modes;
          // anything else takes the general loop below.
          if (imageData.length == 1 && surface.foregroundMode == surface.backgroundMode) {
              byte[] tileData = imageData[0];
              switch (surface.foregroundMode) {
                  // Mode 3: set bits store fgXorMask and clear bits store bgXorMask, without
                  // reading the target.
                  case 3:
                      for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                          int[] iLine = surface.tiles[currRow];
                          int rowCount = surface.rowCounts[currRow];
                          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
                              for (int bufLine = region, bufPos = x ; bufPos < right ; bufPos++, bufLine++) {
                                  // Bit bufPos%8 of byte bufPos/8 holds column bufPos, least
                                  // significant first: column 13 reads byte 241 of row 3 above
                                  // with mask 1<<5.
                                  if ((tileData[startDataPosRow + bufPos/8] & (1 << (bufPos%8))) != 0) {
                                      iLine[bufLine] = surface.fgXorMask;
                                  } else iLine[bufLine] = surface.bgXorMask;
                              }
                              region += surface.stride;
                              startDataPosRow += frameHeight;
                          }
                          region = x1;
                      }
                      return;
                  // Mode 6 XORs the foreground or background mask into the target.
                  case 6:
                      for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                          int rowCount = surface.rowCounts[currRow];
                          int[] iLine = surface.tiles[currRow];
                          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
                              for (int bufLine = region, bufPos = x ; bufPos < right ; bufPos++, bufLine++) {
                                  if ((tileData[startDataPosRow + bufPos/8] & (1 << (bufPos%8))) != 0) {
                                      iLine[bufLine] ^= surface.fgXorMask;
                                  } else iLine[bufLine] ^= surface.bgXorMask;
                              }
                              region += surface.stride;
                              startDataPosRow += frameHeight;
                          }
                          region = x1;
                      }
                      return;
                  // Other modes apply the and mask then the xor mask of the matching colour.
                  default:
                      for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                          int rowCount = surface.rowCounts[currRow];
                          int[] iLine = surface.tiles[currRow];
                          for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
                              for (int bufLine = region, bufPos = x ; bufPos < right ; bufPos++, bufLine++) {
                                  if ((tileData[startDataPosRow + bufPos/8] & (1 << (bufPos%8))) != 0) {
                                      iLine[bufLine] &= surface.fgAndMask;
                                      iLine[bufLine] ^= surface.fgXorMask;
                                  } else {
                                      iLine[bufLine] &= surface.bgAndMask;
                                      iLine[bufLine] ^= surface.bgXorMask;
                                  }
                              }
                              region += surface.stride;
                              startDataPosRow += frameHeight;
                          }
                          region = x1;
                      }
                      return;
              }
          }
          // The general path handles several byte buffers, top-down only. With linesPerTile 50 and
          // y 120 it starts in buffer 2 at row 20, with 30 rows left in that buffer.
          int tileIndex = y/linesPerTile;
          startDataPosRow = (y - tileIndex*linesPerTile)*frameHeight;
          int linesPerTilesLeft = linesPerTile - y%linesPerTile;
          byte[] tileData = imageData[tileIndex];
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              int rowCount = surface.rowCounts[currRow];
              int[] iLine = surface.tiles[currRow];
              for (int rowsLeft = 0 ; rowsLeft < rowCount ; rowsLeft++) {
                  for (int bufLine = region, bufPos = x ; bufPos < right ; bufPos++, bufLine++) {
                      if ((tileData[startDataPosRow + bufPos/8] & (1 << (bufPos%8))) != 0) {
                          iLine[bufLine] &= surface.fgAndMask;
                          iLine[bufLine] ^= surface.fgXorMask;
                      } else {
                          iLine[bufLine] &= surface.bgAndMask;
                          iLine[bufLine] ^= surface.bgXorMask;
                      }
                  }
                  // On leaving a buffer it moves to the next one at offset 0; the bounds check
                  // keeps the old array once the index passes the last buffer.
                  if (--linesPerTilesLeft <= 0) {
                      tileIndex++;
                      startDataPosRow = 0;
                      if (tileIndex >= 0 && tileIndex < imageData.length)
                          tileData = imageData[tileIndex];
                      linesPerTilesLeft = linesPerTile;
                  }
                  else startDataPosRow += frameHeight;
                  region += surface.stride;
              }
              region = x1;
          }
          return;
      }
      // Frames of the surface's depth use int rows. Frames of any other depth match neither branch
      // and draw nothing.
      if (bitsPerPixel == surface.bitDepth) {
          int[][] imageData = frame.getIntRows();
          int linesPerTile = imageData[0].length/frameHeight;
          int dir, colStep, rowStride, tileIndex, samplePos, linesLeft, samplePosStart, rowStart;
          // Same row with the target to the right: each row is walked right to left from column
          // right - 1, so that where frame and target share pixels, each sample is read before it
          // is overwritten.
          if (y1 == y && x1 > x) {
              dir = -1;
              colStep = frameHeight;
              rowStride = surface.stride;
              tileIndex = y/linesPerTile;
              // samplePos points at the last source column of row y inside its buffer.
              samplePos = (y - tileIndex*linesPerTile)*frameHeight + right - 1;
              linesLeft = linesPerTile - y%linesPerTile;
              samplePosStart = right - 1;
              x1 += width - 1;
              rowStart = x1;
          } else {
              dir = 1;
              if (y1 <= y) {
                  colStep = frameHeight;
                  rowStride = surface.stride;
                  tileIndex = y/linesPerTile;
                  samplePos = (y - tileIndex*linesPerTile)*frameHeight + x;
                  linesLeft = linesPerTile - y%linesPerTile;
                  samplePosStart = x;
                  rowStart = x1;
              } else {
                  // Target below the source: the walk starts at the last row and goes upward.
                  colStep = -frameHeight;
                  rowStride = -surface.stride;
                  // The last source row is bottom - 1, so the start buffer is found from it.
                  tileIndex = (bottom - 1)/linesPerTile;
                  samplePos = (bottom - 1 - tileIndex*linesPerTile)*frameHeight + x;
                  // Counts the rows from the buffer start through bottom - 1: bottom 131 with
                  // linesPerTile 50 gives buffer 2 and 31 rows.
                  linesLeft = bottom - tileIndex*linesPerTile;
                  samplePosStart = (linesPerTile - 1)*frameHeight + x;
                  // Buffers entered upward start at their last row, and tiles entered upward start
                  // at their bottom row.
                  rowStart = (surface.rowsPerTile - 1)*surface.stride + x1;
              }
          }
          int tileStep = 1;
          int bufPos;
          int currRow;
          if (y1 <= y) {
              bufPos = (y1 - surface.tileFirstRow[surface.firstTile])*surface.stride + x1;
              currRow = surface.firstTile;
          } else {
              // For the upward walk, bufPos points at the target's last row, y1 + height - 1,
              // inside lastTile.
              bufPos = (y1 + height - 1 - surface.tileFirstRow[surface.lastTile])*surface.stride + x1;
              currRow = surface.lastTile;
              tileStep = -1;
          }
          int rowsTotal = surface.lastTile - surface.firstTile + 1;
          int[] imageTile = imageData[tileIndex];
          // When both modes are 3, each pixel is stored outright: fgXorMask where sample & bitMask
          // is non-zero, bgXorMask otherwise.
          if (surface.foregroundMode == surface.backgroundMode && surface.foregroundMode == 3) {
              while (rowsTotal-- > 0) {
                  int rowCount = surface.rowCounts[currRow];
                  int[] iLine = surface.tiles[currRow];
                  for (int r = 0 ; r < rowCount ; r++) {
                      int linePos = bufPos;
                      int dataPos = samplePos;
                      for (int col = 0 ; col < width ; col++) {
                          // A sample counts as set when it shares any bit with bitMask.
                          if ((imageTile[dataPos] & bitMask) != 0) {
                              iLine[linePos] = surface.fgXorMask;
                          } else iLine[linePos] = surface.bgXorMask;
                          dataPos += dir;
                          linePos += dir;
                      }
                      if (--linesLeft <= 0) {
                          tileIndex += tileStep;
                          samplePos = samplePosStart;
                          if (tileIndex >= 0 && tileIndex < imageData.length)
                              imageTile = imageData[tileIndex];
                          linesLeft = linesPerTile;
                      }
                      else samplePos += colStep;
                      bufPos += rowStride;
                  }
                  bufPos = rowStart;
                  currRow += tileStep;
              }
              return;
          }
          // The general case combines each pixel with the and and xor masks of the colour chosen
          // by the sample's bit test.
          while (rowsTotal-- > 0) {
              int rowCount = surface.rowCounts[currRow];
              int[] iLine = surface.tiles[currRow];
              for (int r = 0 ; r < rowCount ; r++) {
                  int linePos = bufPos;
                  int dataPos = samplePos;
                  for (int col = 0 ; col < width ; col++) {
                      if ((imageTile[dataPos] & bitMask) != 0) {
                          iLine[linePos] &= surface.fgAndMask;
                          iLine[linePos] ^= surface.fgXorMask;
                      } else {
                          iLine[linePos] &= surface.bgAndMask;
                          iLine[linePos] ^= surface.bgXorMask;
                      }
                      dataPos += dir;
                      linePos += dir;
                  }
                  if (--linesLeft <= 0) {
                      tileIndex += tileStep;
                      samplePos = samplePosStart;
                      if (tileIndex >= 0 && tileIndex < imageData.length)
                          imageTile = imageData[tileIndex];
                      linesLeft = linesPerTile;
                  }
                  else samplePos += colStep;
                  bufPos += rowStride;
              }
              bufPos = rowStart;
              currRow += tileStep;
          }
          return;
      }
  }

  /**
   * Marks one pixel per row in column y, between rows y1 and y2, with the end at y2 left out. y1 3
   * and y2 7 cover rows 3 to 6; y1 7 and y2 3 cover rows 4 to 7.
   */
  protected void drawHLine(int y, int y1, int y2) {
      int pos;
      if (y1 > y2) {
          pos = surface.prepareRegion(y, y2+1, y1 - y2);
      } else {
          pos = surface.prepareRegion(y, y1, y2 - y1);
      }
      switch (surface.foregroundMode)
      {
        case 1:
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              // The test rowsLeft++ < rowCount runs the body exactly rowCount times.
              for (int rowCount = surface.rowCounts[currRow], rowsLeft = 0 ; rowsLeft++ < rowCount ; ) {
                  surface.tiles[currRow][pos] &= surface.fgAndMask;
                  pos += surface.stride;
              }
              // Later tiles start at their top row in column y.
              pos = y;
          }
          return;
        // Modes match fillRect: 1 ANDs, 3 stores, 6 XORs, 7 ORs, and the default ANDs then XORs.
        case 3:
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              for (int rowCount = surface.rowCounts[currRow], rowsLeft = 0 ; rowsLeft++ < rowCount ; ) {
                  surface.tiles[currRow][pos] = surface.fgXorMask;
                  pos += surface.stride;
              }
              pos = y;
          }
          return;
        case 6:
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              for (int rowCount = surface.rowCounts[currRow], rowsLeft = 0 ; rowsLeft++ < rowCount ; ) {
                  surface.tiles[currRow][pos] ^= surface.fgXorMask;
                  pos += surface.stride;
              }
              pos = y;
          }
          return;
        case 7:
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              for (int rowCount = surface.rowCounts[currRow], rowsLeft = 0 ; rowsLeft++ < rowCount ; ) {
                  surface.tiles[currRow][pos] |= surface.fgXorMask;
                  pos += surface.stride;
              }
              pos = y;
          }
          return;
        default:
          for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
              for (int rowCount = surface.rowCounts[currRow], rowsLeft = 0 ; rowsLeft++ < rowCount ; ) {
                  surface.tiles[currRow][pos] &= surface.fgAndMask;
                  surface.tiles[currRow][pos] ^= surface.fgXorMask;
                  pos += surface.stride;
              }
              pos = y;
          }
          return;
      }
  }

  // Bresenham line; the octant bits select the rounding bias from biasBits
  protected void drawLine(int x0, int y0, int x1, int y1) {
      // octant collects the signs and the major axis as bits: 4 for leftward, 2 for upward, 1 for
      // a y-major line.
      int octant = 0;
      int stepX = 1;
      int dx;
      // dx becomes the absolute width, and stepX holds the column direction.
      if ((dx = x1 - x0) < 0) {
          dx *= -1;
          stepX = -1;
          octant |= 4;
      }
      int stepY = 1;
      int dy;
      // dy becomes the absolute height, and stepY records whether rows go up.
      if ((dy = y1 - y0) < 0) {
          dy *= -1;
          stepY = -1;
          octant |= 2;
      }
      int biasBits = 216;
      int major;
      int incr1;
      int incr2;
      int error;
      int asDecision;
      // A line wider than tall steps one column per pixel. Ties with dx equal to dy take the
      // y-major branch and set octant bit 1.
      if (dx > dy) {
          major = TiledBitmap2.zero();
          // The usual Bresenham terms: incr1 is twice the minor length, incr2 twice the minor
          // minus twice the major, and error twice the minor minus the major. dx 5 and dy 2 give
          // 4, -6 and -1.
          incr1 = dy << 1;
          incr2 = incr1 - (dx << 1);
          error = incr1 - dx;
          asDecision = dx;
      } else {
          major = TiledBitmap2.one();
          incr1 = dx << 1;
          incr2 = incr1 - (dy << 1);
          error = incr1 - dy;
          octant |= 1;
          asDecision = dy;
      }
      // Subtracts bit number octant of biasBits, 0 or 1, which decides the step taken when the
      // error is exactly at the threshold.
      int biasedError = error - (biasBits >>> octant & 1);
      // asDecision, the major length, is also the number of pixels plotted, from the start pixel
      // up to but not including (x1, y1). A zero-length line draws nothing.
      if (asDecision == 0) return;

      // Finds the starting tile and the offset of (x0, y0) inside it.
      int currRow = y0/surface.rowsPerTile;
      int[] iLine = surface.tiles[currRow];
      int posBase = (y0 - surface.tileFirstRow[currRow])*surface.stride + x0;
      // endPos is the number of ints in one tile, used to carry posBase into a neighbouring tile.
      int endPos = surface.rowsPerTile*surface.stride;
      // The minor step is one row of surface.width ints, negated for upward lines.
      int minorStep = surface.width;
      int incrDiff = incr2 - incr1;
      if (stepY < 0) {
          minorStep = -minorStep;
      }
      // Starting one incr1 early means the first add inside the loop yields biasedError.
      int currPos = biasedError - incr1;
      // For y-major lines the steps swap roles: the row step becomes the per-pixel move and the
      // column step the occasional one.
      if (major == TiledBitmap2.one()) {
          int tmp = minorStep;
          minorStep = stepX;
          stepX = tmp;
      }
      // Mode 3 stores fgXorMask; any other mode ANDs and XORs.
      if (surface.foregroundMode == 3) {
          while (--asDecision >= 0) {
              iLine[posBase] = surface.fgXorMask;
              currPos += incr1;
              // With a zero bias bit, dx 5 and dy 2 start at -5 and plot (0,0), (1,0), (2,1),
              // (3,2), (4,2), taking the minor step whenever currPos reaches 0.
              if (currPos >= 0) {
                  posBase += minorStep;
                  currPos += incrDiff;
              }
              posBase += stepX;
              // Leaving after the last pixel means no neighbour tile is fetched for the position
              // just past it.
              if (asDecision == 0) break;
              // A negative offset means the step crossed above this tile's first row, so the
              // previous tile is taken and endPos added; running past endPos moves to the next
              // tile. Each step moves at most one row, so a single carry is enough.
              if (posBase < 0) {
                  iLine = surface.tiles[--currRow];
                  posBase += endPos;
              }
              else if (posBase >= endPos) {
                  iLine = surface.tiles[++currRow];
                  posBase -= endPos;
              }
          }
          return;
      }
      while (--asDecision >= 0) {
          iLine[posBase] &= surface.fgAndMask;
          iLine[posBase] ^= surface.fgXorMask;
          currPos += incr1;
          if (currPos >= 0) {
              posBase += minorStep;
              currPos += incrDiff;
          }
          posBase += stepX;
          if (asDecision == 0) break;
          if (posBase < 0) {
              iLine = surface.tiles[--currRow];
              posBase += endPos;
          }
          else if (posBase >= endPos) {
              iLine = surface.tiles[++currRow];
              posBase -= endPos;
          }
      }
  }

  /**
   * Vertical segments go to drawHLine, horizontal ones to surface.applyRop with a start column and
   * length, and the rest to drawLine. In every branch the second endpoint (x1, y1) is left out: x
   * 10 and x1 4 give applyRop(5, y, 6), covering columns 5 to 10.
   */
  public void drawSegment(int x, int y, int x1, int y1) {
      if (x == x1) {
          drawHLine(x, y, y1);
          return;
      }
      // For a horizontal segment the run always starts at the left end.
      if (y == y1) {
          if (x > x1) {
              surface.applyRop(x1 + 1, y, x - x1);
              return;
          }
          surface.applyRop(x, y, x1 - x);
          return;
      }
      drawLine(x, y, x1, y1);
  }

  /**
   * The outline runs from column x to x + width and from row y to y + height, both ends included.
   * (10, 20, 5, 3) marks rows 20 and 23 in columns 10 to 15, then columns 10 and 15 in rows 21 and
   * 22.
   */
  public void drawRectangle(int x, int y, int width, int height)
  {
    // top and bottom edges
    if (surface.foregroundMode == 3) {
        // The top and bottom tiles are found directly from the rows, since no prepareRegion call
        // is made for them.
        int topTile = y/surface.rowsPerTile;
        int bottomTile = (y + height)/surface.rowsPerTile;
        int pos = (y - surface.tileFirstRow[topTile])*surface.stride + x;
        // In mode 3 the top edge is a plain run of fgXorMask; copying that run onto the bottom row
        // gives the same result as filling it a second time.
        surface.fillRun(surface.tiles[topTile], pos, surface.fgXorMask, width + 1);
        System.arraycopy(surface.tiles[topTile], pos,
                         surface.tiles[bottomTile],
                         (y + height - surface.tileFirstRow[bottomTile])*surface.stride + x, width + 1);
    }
    else {
      // Other modes hand both edges, width + 1 pixels each, to surface.applyRop.
      surface.applyRop(x, y, width + 1);
      surface.applyRop(x, y + height, width + 1);
    }

    // left and right edges
    if (height > 1) {
       // The side edges skip the top and bottom rows already drawn, leaving height - 1 rows
       // starting at y + 1; a height of 1 or less draws no sides.
       height--;
       int leftPos = surface.prepareRegion(x, y + 1, height);
       // The right edge is width columns along the same row, so both offsets move down together.
       int rightPos = leftPos + width;
       switch (surface.foregroundMode) {
          case 1:
              for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                int rowCount = surface.rowCounts[currRow];
                int[] iLine = surface.tiles[currRow];
                for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
                    iLine[leftPos] &= surface.fgAndMask;
                    iLine[rightPos] &= surface.fgAndMask;
                    leftPos += surface.stride;
                    rightPos += surface.stride;
                }
                // Later tiles start at their top row, so both offsets reset to the bare columns.
                leftPos = x;
                rightPos = x + width;
              }
              return;
          case 3:
              for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                  int rowCount = surface.rowCounts[currRow];
                  int[] iLine = surface.tiles[currRow];
                  for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
                      iLine[leftPos] = surface.fgXorMask;
                      iLine[rightPos] = surface.fgXorMask;
                      leftPos += surface.stride;
                      rightPos += surface.stride;
                  }
                  leftPos = x;
                  rightPos = x + width;
              }
              return;
          case 6:
              for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                  int rowCount = surface.rowCounts[currRow];
                  int[] iLine = surface.tiles[currRow];
                  for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
                      iLine[leftPos] ^= surface.fgXorMask;
                      iLine[rightPos] ^= surface.fgXorMask;
                      leftPos += surface.stride;
                      rightPos += surface.stride;
                  }
                  leftPos = x;
                  rightPos = x + width;
              }
              return;
          case 7:
              for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                  int rowCount = surface.rowCounts[currRow];
                  int[] iLine = surface.tiles[currRow];
                  for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
                      iLine[leftPos] |= surface.fgXorMask;
                      iLine[rightPos] |= surface.fgXorMask;
                      leftPos += surface.stride;
                      rightPos += surface.stride;
                  }
                  leftPos = x;
                  rightPos = x + width;
              }
              return;
          default:
              for (int currRow = surface.firstTile; currRow <= surface.lastTile; currRow++) {
                  int rowCount = surface.rowCounts[currRow];
                  int[] iLine = surface.tiles[currRow];
                  for (int rowsLeft = 0 ; rowsLeft < rowCount; rowsLeft++) {
                      iLine[leftPos] &= surface.fgAndMask;
                      iLine[leftPos] ^= surface.fgXorMask;
                      iLine[rightPos] &= surface.fgAndMask;
                      iLine[rightPos] ^= surface.fgXorMask;
                      leftPos += surface.stride;
                      rightPos += surface.stride;
                  }
                  leftPos = x;
                  rightPos = x + width;
              }
              break;
       }
    }
  }

  /**
   * Puts the inclusive bounding box of the points into dirtyRect and returns the index of the
   * topmost point. Ties keep the earliest index because the test is strict. Element 0 is read
   * before pointCount is checked, so the arrays must hold at least one point.
   */
  private int findExtremes(int xValues[], int yValues[], int pointCount, Rectangle dirtyRect) {
    int xMin, xMax, yMax, yMin, currX, currY;
    int bestPos;
    xMax = xMin = xValues[0];
    yMax = yMin = yValues[0];
    bestPos = 0;

    for (int count = 1 ; count < pointCount ; count++) {
        currX = xValues[count];
        currY = yValues[count];
        // Only a strictly smaller y moves bestPos, so with points at y 5, 2, 2 it returns 1.
        if (currY < yMin) {
            bestPos = count;
            yMin = currY;
        }
        if (currY > yMax) yMax = currY;
        if (currX < xMin) xMin = currX;
        if (currX > xMax) xMax = currX;
    }

    // The +1 makes the size inclusive: points spanning x 3 to 7 give width 5.
    dirtyRect.setBounds(xMin, yMin, xMax - xMin + 1, yMax - yMin + 1);
    return bestPos;
  }

  /**
   * Sets up stepping for one polygon edge. fillPolygon passes the edge's row count as by, its
   * start x as minX and its end x as yMin, so vStepLady is the edge's signed x change. The results
   * go into the one-element arrays: start x, error term, whole step, step plus or minus one, and
   * the two error corrections.
   */
  private void initEdgeStep(int by, int minX, int yMin, int stepLine[], int yCurr[], int computeBuffer[], int scratchBuffer[], int edge1[], int edge2[])
  {
    // A horizontal edge with no rows returns at once, leaving that edge's previous values in
    // place.
    if (by == 0) return;
    stepLine[0] = minX;
    // Edge from x 0 to x 5 over 2 rows: vStepLady 5, whole step 2, larger step 3, corrections -2
    // and 2, error 2, giving x 0, 3, 5 row by row.
    int vStepLady = yMin - stepLine[0];
    if (vStepLady < 0) {
        // A leftward edge uses the truncated quotient and one less, with corrections built from -2
        // times the change so the error signs match the rightward case.
        computeBuffer[0] = vStepLady/by;
        scratchBuffer[0] = computeBuffer[0] - 1;
        edge1[0] = -2*vStepLady + ((by+by)*scratchBuffer[0]);
        edge2[0] = -2*vStepLady + ((by+by)*computeBuffer[0]);
        yCurr[0] = 2*computeBuffer[0]*by - 2*vStepLady - 2*by;
        return;
    }
    // A rightward or vertical edge uses the quotient and one more; with vStepLady 0 both steps are
    // 0 and 1 and x stays put because the error term stays 0.
    computeBuffer[0] = vStepLady/by;
    scratchBuffer[0] = computeBuffer[0] + 1;
    edge1[0] = (vStepLady+vStepLady) - ((by + by) * scratchBuffer[0]);
    edge2[0] = (vStepLady+vStepLady) - ((by + by) * computeBuffer[0]);
    yCurr[0] = (-(by + by) * computeBuffer[0]) + (vStepLady + vStepLady);
  }

  /**
   * Moves one edge down a row: when the error term passes the threshold, x takes the step in y3
   * and the error adds y4; otherwise x takes y2 and the error adds y5.
   */
  private void advanceEdge(int[] edge, int[] edgeSteps, int y2, int y3, int y4, int y5) {
    // With a positive step in y3 a zero error takes the smaller step; with y3 zero or negative a
    // zero error already takes y3. This splits ties the same way on both sides of a vertical edge.
    if (y3>0) {
      if (edge[0] > 0) {
        edgeSteps[0] += y3;
        edge[0] += y4;
        return;
      }
      edgeSteps[0] += y2;
      edge[0] += y5;
    } else {
      if (edge[0] >= 0) {
        edgeSteps[0] += y3;
        edge[0] += y4;
        return;
      }
      edgeSteps[0] += y2;
      edge[0] += y5;
    }
  }

  /**
   * Fills a polygon row by row and returns surface.dirtyRect, which holds the bounding box even
   * when nothing is drawn. Only drawCmd 2 fills, and the bottom row yMax is never reached by the
   * fill loop.
   */
  public Rectangle fillPolygon(int xValues[], int yValues[], int pointCount, int drawCmd) {
    int xStart1[], xStart2[], xStep1[], xStep2[], xComp1[], xComp2[], xScratch1[], xScratch2[], xCurr1[], xCurr2[], curSteps1[], curSteps2[];
    int y, yMax, height, p1, p2, cross1, cross2, rowCount;
    // One-element arrays act as out-parameters, so initEdgeStep and advanceEdge can update the
    // edge state in place.
    xStart1 = new int[1];
    xStart2 = new int[1];
    xStep1 = new int[1];
    xStep2 = new int[1];
    xComp1 = new int[1];
    xScratch1 = new int[1];
    xComp2 = new int[1];
    xScratch2 = new int[1];
    xCurr1 = new int[1];
    curSteps1 = new int[1];
    xCurr2 = new int[1];
    curSteps2 = new int[1];

    // Both walkers start at the topmost point: p1 moves forward through the points and p2
    // backward.
    p1 = p2 = findExtremes(xValues, yValues, pointCount, surface.dirtyRect);
    height = surface.dirtyRect.height;
    yMax = surface.dirtyRect.y + surface.dirtyRect.height - 1;

    // Fewer than three points or any other drawCmd returns with only the bounding box set.
    if (pointCount < 3 || height < 0 || drawCmd != 2) return surface.dirtyRect;

    // walk both edges down from the topmost point and fill the spans between them
    y = yValues[p1];
    // Each pass starts new edges for any walker whose vertex is on the current row, then fills
    // down to the nearer of the two next vertices.
    do {
      // Walker 1 leaves the vertex at this row for the next one, wrapping from the last point to
      // 0, and sets up that edge.
      if (yValues[p1] == y) {
          cross1 = p1;
          if (++p1 >= pointCount) p1 = 0;
          initEdgeStep(yValues[p1] - yValues[cross1], xValues[cross1], xValues[p1], xStart1, xStep1, xComp1, xScratch1, xCurr1, curSteps1);
      }
      // Walker 2 goes the other way, wrapping from 0 to the last point.
      if (yValues[p2] == y) {
          cross2 = p2;
          if (--p2 < 0) p2 = pointCount - 1;
          initEdgeStep(yValues[p2] - yValues[cross2], xValues[cross2], xValues[p2], xStart2, xStep2, xComp2, xScratch2, xCurr2, curSteps2);
      }
      // Rows to fill before either walker reaches its next vertex: next vertices at y 12 and 20
      // from row 10 give 2.
      rowCount = Math.min(yValues[p1], yValues[p2]) - y;
      // A next vertex above the current row stops the fill here, keeping the rows already drawn.
      if (rowCount < 0) return surface.dirtyRect;
      while (rowCount-- > 0) {
        // renderSpan gets the smaller x and the distance between the edges; equal x draws nothing
        // on that row.
        if (xStart1[0] > xStart2[0]) {
          TiledBitmap2.renderSpan(surface, xStart2[0], y, xStart1[0] - xStart2[0]);
        } else if (xStart1[0] != xStart2[0]) {
          TiledBitmap2.renderSpan(surface, xStart1[0], y, xStart2[0] - xStart1[0]);
        }
        y++;
        // Both edges step down one row only after the span for the current row is drawn.
        advanceEdge(xStep1, xStart1, xComp1[0], xScratch1[0], xCurr1[0], curSteps1[0]);
        advanceEdge(xStep2, xStart2, xComp2[0], xScratch2[0], xCurr2[0], curSteps2[0]);
      }
    } while (y != yMax);

    // Returns the shared dirty rectangle, holding the bounding box from findExtremes.
    return surface.dirtyRect;
  }

  /**
   * Has no body; every method here writes into the surface tiles as it runs, so nothing is held
   * back for a flush.
   */
  public void flush() {}

  /**
   * Takes the surface that every method reads its modes, masks and tiles from and draws into.
   */
  Painter(TiledBitmap2 surface) {
    this.surface = surface;
  }

  /**
   * Besides the pixel tiles, this one object carries the modes, masks, region fields (firstTile,
   * lastTile, rowCounts) and dirtyRect shared by all calls.
   */
  private TiledBitmap2 surface = null;
}
