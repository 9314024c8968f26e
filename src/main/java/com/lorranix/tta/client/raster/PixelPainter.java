/*
 * Rasterizes glyphs, filled and outlined rectangles, lines, polygon spans and rectangular copies
 * into a PixelBuffer whose frame is kept as a column of tiles, one byte per pixel, each tile a
 * byte array of tileRows rows spaced stride bytes apart. Most operations first call
 * buffer.locateRange, which leaves firstTile, lastTile and per-tile row counts (tileSpanWidths) on
 * the buffer and returns the start offset inside the first tile. The loops then walk those tiles
 * in order and reset the offset to the bare column on entering the next tile, whose first row is
 * at offset 0. Where a method switches on buffer.rasterOp, code 3 stores the foreground byte, 7
 * ORs it, 6 XORs it, 1 ANDs with the AND mask and other codes AND then XOR. Glyph drawing and
 * fillPolygon record their bounds in the buffer's shared dirtyRect and return that same object.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
 * Package-private class whose only state is the buffer handed to the constructor.
 */
class PixelPainter implements FrameRenderer {

    /**
     * All drawing state is read from this buffer: tiles, masks, raster op codes, font and dirty
     * rectangle. locateRange also leaves its results on it (firstTile, lastTile, tileSpanWidths)
     * for the loops that follow the call.
     */
    private PixelBuffer buffer;

    /**
     * Get the value of the current pixel
     * at column <i>x</i> and row <i>y</i>.
     *
     * @param   x       Column of the pixel whose value is needed.
     * @param   y       Scan-line of the pixel whose value is needed.
     *
     * @return  Value of the pixel located at <code>x,y</code>
     */
    public int getRegionIndex(int originX, int originY, int x, int y) {
        // The tile is found by dividing y by tileRows, and the row inside it by subtracting that
        // tile's tileStartRow. For example, with tileRows 16, y = 37 lies in tile 2 at row 37 -
        // tileStartRow[2]. Only x and y choose the pixel. The byte is sign-extended to int, so
        // stored values above 127 come back negative.
        int scan = y / buffer.tileRows;
        return buffer.tileData[scan][(y - buffer.tileStartRow[scan]) * buffer.stride + x];
    }

    /**
     * Draw a bitmap through the underlying buffer.
     */
    public void drawBitmap(byte[] data, int offset,
                            int encoding, int x,
                            int y, int width, int height, int length) {

        // Nothing is checked or adjusted here; every argument goes unchanged to buffer.putRows.
        buffer.putRows(data, offset, encoding, x, y, width, height, length);
    }

    /**
     * Draw a bitmap through the underlying buffer and return
     * the area it reports as changed.
     */
    public Rectangle drawBitmapRect(byte[] data, int offset,
                            int encoding, int x,
                            int y, int width, int height, int rows,
                            int firstRow, int rowStep ) {

        // The returned rectangle is whatever putScaledRows reports; rows, firstRow and rowStep
        // pass through untouched.
        return buffer.putScaledRows(data, offset, encoding, x, y, width, height, rows, firstRow, rowStep);
    }

    /**
     * Paint a pattern using a bitmap and a list of indices.
     * The set bits of each bitmap are combined with the pixels
     * using the foreground masks of the buffer.
     *
     * @param   x       Required starting column.
     * @param   y       Required starting line.
     * @param   indexed Array of indices to select images in the font.
     * @param   offset  Array offset of the first indexed.
     * @param   count   Number of indexed to paint.
     *
     */
    public void drawMasked(int x, int y, byte [] indexed, int offset, int count) {
        int w;
        int h;
        byte[] data;
        int stride;
        int index;
        int xStart;
        int yStart;
        int dataOffset;
        // The bounds start inverted, with the minimums at the frame size and the maximums at 0, so
        // the first glyph sets them. With count 0 they are never updated, and dirtyRect ends with
        // x = pixelWidth, y = pixelHeight and negative width and height.
        int bounding_x    = buffer.pixelWidth;
        int bounding_y    = buffer.pixelHeight;
        int bounding_xmax = 0;
        int bounding_ymax = 0;

        for (int i = 0; i < count; i++) {
            // Indices are read unsigned, so all 256 font slots can be reached.
            index = indexed[offset++] & 0xFF;

            // The index picks one of the buffer's font bitmaps. anchorX shifts the glyph right of
            // the pen and anchorY puts its top that many rows above y. anchorZ is the pen advance
            // before the next glyph. For example, with x = 10, anchorX = 1 and anchorZ = 7, this
            // glyph starts at column 11 and the next one is placed from x = 17.
            AnchoredBitmap anchored = buffer.font[index];
            h = anchored.height;
            w = anchored.width;
            data = anchored.pixels;
            stride = anchored.stride;

            xStart = x + anchored.anchorX;
            yStart = y - anchored.anchorY;

            // The advance happens before drawing, which is harmless because this glyph's own
            // position is already fixed in xStart.
            x += anchored.anchorZ;

            // Running union of the glyph boxes. Each box covers columns xStart to xStart + w and
            // rows yStart to yStart + h, so both maximums are exclusive ends.
            bounding_x    = (xStart < bounding_x ? xStart : bounding_x);
            bounding_xmax = ((xStart + w) > bounding_xmax ? (xStart + w) : bounding_xmax);
            bounding_y    = (yStart < bounding_y ? yStart : bounding_y);
            bounding_ymax = ((yStart + h) > bounding_ymax ? (yStart + h) : bounding_ymax);

            // Sets firstTile, lastTile and tileSpanWidths for the h glyph rows and returns the
            // offset of (xStart, yStart) inside the first tile.
            dataOffset = buffer.locateRange(xStart, yStart, h);

            // Glyphs wider than 8 pixels have stride bytes per bitmap row and are read a byte at a
            // time. Narrower ones hold each row in a single byte.
            if (w > 8) {
                // "Wide" code.
                int         u;
                byte        mask;
                int         bytes;
                byte         b;
                int         j;

                // u counts bitmap rows across all tiles, while s counts only the rows inside the
                // current tile. A glyph split by a tile boundary therefore continues with the
                // right bitmap row in the next tile.
                for (u = 0, j = buffer.firstTile; j <= buffer.lastTile; j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        // Bits are consumed least significant first, so bit 0 of a row's first
                        // byte is the leftmost pixel.
                        mask = 0x01;
                        // First byte of bitmap row u; with stride 2, row 3 starts at byte 6.
                        int idx = stride * u;

                        int internalOffset = dataOffset;
                        int z = w;
                        while(z >= 8) {
                            b = data[idx++];
                            // Entirely transparent, forget it!
                            if (b != 0) {
                                // mask is a byte, so shifting it past 0x80 narrows to 0 and ends
                                // the loop after exactly eight pixels: 0x01, 0x02 up to 0x40, then
                                // 0x80 stored as -128, then -256 truncated to 0.
                                for (; mask != 0; mask <<= 1) {
                                    if ((b & mask) != 0) {
                                        // A set bit combines the pixel with the foreground masks,
                                        // the AND clearing bits and the XOR then setting or
                                        // flipping them. A clear bit leaves the destination pixel
                                        // untouched.
                                        dst[internalOffset] &= buffer.fgAndMask;
                                        dst[internalOffset] ^= buffer.fgXorMask;
                                    }
                                    internalOffset++;
                                }
                            } else {
                                internalOffset += 8;
                            }
                            z -= 8;
                            // The byte loop leaves mask at 0, so it must be restored before the
                            // next byte or partial byte is read.
                            mask = 0x01;
                        }
                        // The leftover w mod 8 pixels sit in bits 0 to z-1 of one more byte. If
                        // that byte has nothing under bitMasks[z], the z pixels are skipped in one
                        // step. For w = 12, the loop above handles one full byte and z = 4 pixels
                        // come from the second byte.
                        if(z > 0) {
                            b = data[idx];
                            if ( (b & PixelBuffer.bitMasks[z]) != 0) {
                                while(z-- > 0) {
                                    if( (b & mask) != 0 ) {
                                        dst[internalOffset] &= buffer.fgAndMask;
                                        dst[internalOffset] ^= buffer.fgXorMask;
                                    }
                                    internalOffset++;
                                    mask <<= 1;
                                }
                            } else {
                                internalOffset += z;
                            }
                        }
                        u++;
                        // Move the destination to the same column one row down in the current
                        // tile.
                        dataOffset += buffer.stride;
                    } // for s
                    // A new tile begins at its own row 0, so the glyph's next row starts at offset
                    // xStart.
                    dataOffset = xStart;
                } // for j
            } else {
                int u;
                byte mask;
                int bytes;
                byte b;
                int j;


                for (u = 0, j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        mask = 0x01;
                        // Narrow glyph: the whole row is the single byte data[u], and u jumps by
                        // stride to reach the next row's byte.
                        b = data[u];
                        int internalOffset = dataOffset;
                        int z = w;
                        // Images at most 8 pixels wide fit in one byte per row
                        if ( (b & PixelBuffer.bitMasks[z]) != 0) {
                            while(z-- > 0) {
                                if( (b & mask) != 0) {
                                    dst[internalOffset] &= buffer.fgAndMask;
                                    dst[internalOffset] ^= buffer.fgXorMask;
                                }
                                internalOffset++;
                                mask <<= 1;
                            }
                        } else {
                            // Skipping keeps internalOffset consistent even though it is rebuilt
                            // from dataOffset on the next row.
                            internalOffset += z;
                        }

                        dataOffset += buffer.stride;
                        u += stride;
                    } // for s
                    dataOffset = xStart;
                } // for j
            }
       } // for i

       // dirtyRect belongs to the buffer and is overwritten by later calls, so callers must read
       // it before drawing again.
       buffer.dirtyRect.setBounds (bounding_x, bounding_y, bounding_xmax - bounding_x, bounding_ymax - bounding_y );

    }

    public Rectangle drawImageText(
                      int x, int y, byte [] indexed, int offset, int count) {
        // Only code 3 gets its own loops here. Any other raster op is handled by drawMasked, which
        // always applies the AND and XOR masks and leaves its bounds in dirtyRect for the return.
        if( buffer.rasterOp != 3 ) {
            drawMasked(x, y, indexed, offset, count);
            return buffer.dirtyRect;
        }

        // From here on, glyph placement, bounds and the tile walk are the same as in drawMasked;
        // only the pixel write differs.
        int w;
        int h;
        byte[] data;
        int stride;
        int index;
        int xStart;
        int yStart;
        int dataOffset;
        int bounding_x    = buffer.pixelWidth;
        int bounding_y    = buffer.pixelHeight;
        int bounding_xmax = 0;
        int bounding_ymax = 0;

        for(int i = 0; i < count; i++) {
            // Unsigned read, so index bytes above 127 reach font slots 128 to 255 rather than
            // going negative.
            index = indexed[offset++] & 0xFF;

            AnchoredBitmap anchored = buffer.font[index];
            h = anchored.height;
            w = anchored.width;
            data = anchored.pixels;
            stride = anchored.stride;

            xStart = x + anchored.anchorX;
            yStart = y - anchored.anchorY;

            x += anchored.anchorZ;

            bounding_x    = (xStart < bounding_x ? xStart : bounding_x);
            bounding_xmax = ((xStart + w) > bounding_xmax ? (xStart + w) : bounding_xmax);
            bounding_y    = (yStart < bounding_y ? yStart : bounding_y);
            bounding_ymax = ((yStart + h) > bounding_ymax ? (yStart + h) : bounding_ymax);
            // The returned offset points at the glyph's top-left pixel inside firstTile.
            dataOffset = buffer.locateRange(xStart, yStart, h);

            if (w > 8) {
                // "Wide" code.
                int         u;
                byte        mask;
                int         bytes;
                byte         b;
                int         j;

                for (u = 0, j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        mask = 0x01;

                        // idx starts at the first byte of bitmap row u, and each full byte below
                        // advances it by one.
                        int idx = stride * u;
                        int internalOffset = dataOffset;
                        int z = w;
                        while(z >= 8) {
                            b = data[idx++];
                            // Entirely transparent, forget it!
                            if (b != 0) {
                                for (; mask != 0; mask <<= 1) {
                                    if ((b & mask) != 0) {
                                        // Code 3 stores the foreground byte outright instead of
                                        // combining it. Clear bits are still skipped, so existing
                                        // pixels show through between the glyph's strokes.
                                        dst[internalOffset] = buffer.fgXorMask;
                                    }
                                    internalOffset++;
                                }
                            } else {
                                internalOffset += 8;
                            }
                            z -= 8;
                            mask = 0x01;
                        }
                        if(z > 0) {
                            b = data[idx];
                            if ( (b & PixelBuffer.bitMasks[z]) != 0) {
                                while(z-- > 0) {
                                    if( (b & mask) != 0 ) {
                                        dst[internalOffset] = buffer.fgXorMask;
                                    }
                                    internalOffset++;
                                    mask <<= 1;
                                }
                            } else {
                                internalOffset += z;
                            }
                        }
                        u++;
                        dataOffset += buffer.stride;
                    } // for s
                    // The next tile's rows start at offset 0, leaving only the column.
                    dataOffset = xStart;
                } // for j
            } else {
                int u;
                byte mask;
                int bytes;
                byte b;
                int j;


                for (u = 0, j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        mask = 0x01;
                        // One byte holds the whole row of a narrow glyph; u steps by stride per
                        // row.
                        b = data[u];
                        int internalOffset = dataOffset;
                        int z = w;
                        // Images at most 8 pixels wide fit in one byte per row
                        if ( (b & PixelBuffer.bitMasks[z]) != 0) {
                            while(z-- > 0) {
                                if( (b & mask) != 0) {
                                    dst[internalOffset] = buffer.fgXorMask;
                                }
                                internalOffset++;
                                mask <<= 1;
                            }
                        } else {
                            internalOffset += z;
                        }

                        dataOffset += buffer.stride;
                        u += stride;
                    } // for s
                    dataOffset = xStart;
                } // for j
            }
       } // for i

       buffer.dirtyRect.setBounds (bounding_x, bounding_y, bounding_xmax - bounding_x, bounding_ymax - bounding_y );
       // Returns the buffer's shared rectangle itself, not a copy.
       return buffer.dirtyRect;

    }

    /**
     * Paint images from the buffer's font, writing the solid
     * foreground for set bits and the solid background for clear bits.
     *
     * @param   x       Required starting column.
     * @param   y       Required starting line.
     * @param   indexed Array of indices to select images in the font.
     * @param   offset  Array offset of the first index.
     * @param   count   Number of images to paint.
     *
     * @return  Bounds of the painted area.
     */
    public Rectangle drawText(
                      int x, int y, byte [] indexed, int offset, int count) {
        // Walks glyphs as drawMasked does, but paints every pixel of each glyph box: set bits get
        // fgXorMask and clear bits bgXorMask. Both are stored directly, whatever rasterOp holds.
        int w;
        int h;
        byte[] data;
        int stride;
        int index;
        int xStart;
        int yStart;
        int dataOffset;
        int bounding_x    = buffer.pixelWidth;
        int bounding_y    = buffer.pixelHeight;
        int bounding_xmax = 0;
        int bounding_ymax = 0;

        for(int i = 0; i < count; i++) {
            index = indexed[offset++] & 0xFF;

            AnchoredBitmap anchored = buffer.font[index];
            h = anchored.height;
            w = anchored.width;
            data = anchored.pixels;
            stride = anchored.stride;

            xStart = x + anchored.anchorX;
            yStart = y - anchored.anchorY;

            x += anchored.anchorZ;
            dataOffset = (yStart * buffer.stride) + xStart;

            bounding_x    = (xStart < bounding_x ? xStart : bounding_x);
            bounding_xmax = ((xStart + w) > bounding_xmax ? (xStart + w) : bounding_xmax);
            bounding_y    = (yStart < bounding_y ? yStart : bounding_y);
            bounding_ymax = ((yStart + h) > bounding_ymax ? (yStart + h) : bounding_ymax);

            // Only this result is used as the start offset; it is taken from firstTile after
            // locateRange has fixed the tile range.
            dataOffset = buffer.locateRange(xStart, yStart, h);

            if (w > 8) {
                // "Wide" code.
                int         u;
                byte        mask;
                int         bytes;
                byte         b;
                int         j;

                for (u = 0, j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        mask = 0x01;
                        // idx is the first byte of bitmap row u, which is stride bytes after the
                        // previous row's first byte.
                        int idx = stride * u;
                        int internalOffset = dataOffset;
                        int z = w;
                        while(z >= 8) {
                            b = data[idx++];
                            // Any set bit means this byte needs per-pixel choices. An all-zero
                            // byte is written as eight background pixels below without testing
                            // bits.
                            if (b != 0) {
                                for (; mask != 0; mask <<= 1) {
                                    if ((b & mask) != 0)
                                        dst[internalOffset] = buffer.fgXorMask;
                                    else
                                        dst[internalOffset] = buffer.bgXorMask;
                                    internalOffset++;
                                }
                               } else {
                                    // Entirely background
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                                    dst[internalOffset++] = buffer.bgXorMask;
                               }
                            z -= 8;
                            mask = 0x01;
                        }
                        // For the last w mod 8 pixels, a byte with nothing under bitMasks[z]
                        // writes z background pixels directly. Otherwise each of the z bits picks
                        // foreground or background.
                        if(z > 0) {
                            b = data[idx];
                            if ( (b & PixelBuffer.bitMasks[z]) == 0) {
                                while(z-- > 0) {
                                    dst[internalOffset++] = buffer.bgXorMask;
                                }
                            } else {
                                while(z-- > 0) {
                                    if( (b & mask) != 0 )
                                        dst[internalOffset] = buffer.fgXorMask;
                                    else
                                        dst[internalOffset] = buffer.bgXorMask;
                                    internalOffset++;
                                    mask <<= 1;
                                }
                            }
                        }
                        u++;
                        dataOffset += buffer.stride;
                    } // for s
                    // Back to the glyph's column in row 0 of the next tile.
                    dataOffset = xStart;
                } // for j
            } else {
                int u;
                byte mask;
                int bytes;
                byte b;
                int j;


                for (u = 0, j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    bytes = buffer.tileSpanWidths[j];
                    byte[] dst = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        mask = 0x01;
                        // A narrow row is one byte; an all-clear row becomes w background pixels
                        // in the branch below.
                        b = data[u];
                        int internalOffset = dataOffset;
                        int z = w;
                        // Images at most 8 pixels wide fit in one byte per row
                        if ( (b & PixelBuffer.bitMasks[z]) == 0) {
                            while(z-- > 0) {
                                dst[internalOffset++] = buffer.bgXorMask;
                            }
                        } else {
                                while(z-- > 0) {
                                    if( (b & mask) != 0 )
                                        dst[internalOffset] = buffer.fgXorMask;
                                    else
                                        dst[internalOffset] = buffer.bgXorMask;
                                    internalOffset++;
                                    mask <<= 1;
                                }
                       }
                        dataOffset += buffer.stride;
                        u += stride;
                    } // for s
                    dataOffset = xStart;
                } // for j
            }
       } // for i
        buffer.dirtyRect.setBounds (bounding_x, bounding_y, bounding_xmax - bounding_x, bounding_ymax - bounding_y );
        // Unlike drawMasked, this returns the shared rectangle directly; its bounds use exclusive
        // right and bottom ends.
        return buffer.dirtyRect;
    }

    /**
     * Fill a rectangle using the buffer's current raster operation.
     *
     * @param   x       First column of the rectangle.
     * @param   y       First scan line of the rectangle.
     * @param   width   Number of columns.
     * @param   height  Number of scan lines.
     */
    public void fillRect(int x, int y, int width, int height) {
        int offset;
        int internalOffset;
        int rows, bytes, k, s, j;
        byte[] s_bits;

        // offset is the top-left pixel inside the first tile. Each case then fills
        // tileSpanWidths[j] rows of width pixels per tile.
        offset = buffer.locateRange(x, y, height);

        // The switch chooses how each pixel combines with the foreground: 3 stores fgXorMask
        // through forwardFillRows, 7 ORs it, 6 XORs it, 1 ANDs with fgAndMask, and any other code
        // ANDs then XORs.
        switch (buffer.rasterOp) {
        default:
            for (j = buffer.firstTile;
                 j <= buffer.lastTile;
                 j++) {
                rows  = buffer.tileSpanWidths[j];
                bytes = width;
                s_bits = buffer.tileData[j];
                internalOffset = offset;
                for (s = 0; s < rows; s++) {
                    for (k = 0; k < bytes; k++) {
                        s_bits[internalOffset + k] &= buffer.fgAndMask;
                        s_bits[internalOffset + k] ^= buffer.fgXorMask;
                   }
                    internalOffset += buffer.pixelWidth;
                }
                // Tiles after the first start at their row 0, so the offset is just x from here
                // on.
                offset = x;
            }
            break;
        case 3:
            // Plain fill with the foreground
            for (j = buffer.firstTile;
                 j <= buffer.lastTile;
                 j++) {
                // Row stepping for the store case happens inside forwardFillRows, which gets the
                // tile, start offset, width, row count and fill byte.
                PixelBuffer.forwardFillRows(buffer, buffer.tileData[j], offset,
                          width, buffer.tileSpanWidths[j], buffer.fgXorMask);
                offset = x; // new tile, new starting row
            }
            break;
        case 7:
            for (j = buffer.firstTile;
                 j <= buffer.lastTile;
                 j++) {
                rows  = buffer.tileSpanWidths[j];
                bytes = width;
                s_bits = buffer.tileData[j];
                internalOffset = offset;
                for (s = 0; s < rows; s++) {
                    for (k = 0; k < bytes; k++) {
                        // OR only sets bits; bits already set in the pixel stay set.
                        s_bits[internalOffset + k] |= buffer.fgXorMask;
                   }
                    internalOffset += buffer.pixelWidth;
                }
                offset = x;
            }
            break;
        case 6:
            for (j = buffer.firstTile;
                 j <= buffer.lastTile;
                 j++) {
                rows  = buffer.tileSpanWidths[j];
                bytes = width;
                s_bits = buffer.tileData[j];
                internalOffset = offset;
                for (s = 0; s < rows; s++) {
                    for (k = 0; k < bytes; k++) {
                        // XOR flips the foreground's bits, so applying the same fill twice
                        // restores the pixels.
                        s_bits[internalOffset + k] ^= buffer.fgXorMask;
                   }
                    internalOffset += buffer.pixelWidth;
                }
                offset = x;
            }
            break;
        case 1:
            for (j = buffer.firstTile;
                 j <= buffer.lastTile;
                 j++) {
                rows  = buffer.tileSpanWidths[j];
                bytes = width;
                s_bits = buffer.tileData[j];
                internalOffset = offset;
                for (s = 0; s < rows; s++) {
                    for (k = 0; k < bytes; k++) {
                        // Only the AND mask is used here; fgXorMask plays no part.
                        s_bits[internalOffset + k] &= buffer.fgAndMask;
                   }
                    internalOffset += buffer.pixelWidth;
                }
                offset = x;
            }
            break;
        }
    }

    /**
     * Copy a rectangular area of a frame source into the frame,
     * combining each row through the buffer's blend routine.
     *
     * @param   srcX    Starting column in the source.
     * @param   srcY    Starting line in the source.
     * @param   width   Number of columns to copy.
     * @param   height  Number of lines to copy.
     * @param   source  Frame source to copy from.
     * @param   dstX    First column in the frame.
     * @param   dstY    First scan line in the frame.
     */
    private final void drawPatternBlend(int srcX, int srcY,
                int width, int height,
                FrameSource source, int dstX, int dstY)
    {
        // useWidth, read from source.getHeight(), is used as the byte distance between consecutive
        // source rows.
        int useWidth = source.getHeight();
        // The source is split into sections, each a byte array of whole rows, and sectionSize is
        // the number of rows per section. For example, a first section of 2000 bytes with useWidth
        // 100 gives 20 rows. Every section is taken to have the same size as the first.
        byte [][] patterns = source.getByteRows();
        int sectionSize = (patterns[0].length) / useWidth;

        // The returned offset is ignored because the start offset v is recomputed below for the
        // copy direction. The call is still needed for firstTile, lastTile and tileSpanWidths.
        buffer.locateRange(dstX, dstY, height);

        int s2_inc;        // destination step per line
        int s1_inc;        // source step per line
        int pixelInc;      // direction along a line
        int dstLineStart;
        int srcLineStart;
        int p_index;
        int s_scan;
        int s_line;

        // Figure out direction of copy, start, and increments
        if (dstY < srcY) {
            // Destination above source: copy top-down. p_index is the section holding srcY, s_scan
            // the byte of (srcX, srcY) in it and s_line the rows left in that section. For
            // example, sectionSize 20 and srcY 45 give section 2, row 5 of it, and 15 rows before
            // switching.
            s2_inc       = buffer.stride;
            s1_inc       = useWidth;
            pixelInc     = 1;
            dstLineStart = dstX;
            srcLineStart = srcX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = sectionSize - srcY % sectionSize;
        } else if (dstY > srcY) {
            // Copy bottom-up
            srcY += height - 1;
            // Both areas now start at their bottom rows and are walked upwards. When source and
            // destination overlap, this reads each source row before it can be overwritten.
            dstY += height - 1;
            s2_inc       = -buffer.stride;
            s1_inc       = -useWidth;
            pixelInc     = 1;
            // Walking upwards, a switch lands on the last row of the previous section and the last
            // row of the previous tile, hence these restart offsets.
            srcLineStart = (sectionSize - 1) * useWidth + srcX;
            dstLineStart = (buffer.tileRows - 1) * buffer.stride + dstX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            // s_line counts rows from the section's first row up to and including srcY. For
            // example, srcY 45 with sectionSize 20 gives 6 rows, 40 to 45.
            s_line       = srcY + 1 - p_index * sectionSize;
        } else if (dstX > srcX) {
            // Same line, moving right: copy each line right to left
            int srcEnd = srcX + (width - 1);
            // On the same row with the destination to the right, each row runs right to left from
            // its last column, so overlapping pixels are read before they are replaced.
            dstX += width - 1;
            s2_inc       = buffer.stride;
            s1_inc       = useWidth;
            pixelInc     = -1;
            dstLineStart = dstX;
            srcLineStart = srcEnd;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcEnd;
            s_line       = sectionSize - srcY % sectionSize;
        } else {
            // Same row moving left, or no move at all: an ordinary top-down, left-to-right walk.
            s1_inc       = useWidth;
            s2_inc       = buffer.stride;
            pixelInc     = 1;
            dstLineStart = dstX;
            srcLineStart = srcX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = sectionSize - srcY % sectionSize;
        }

        // Starting tile and direction through the tiles
        int line = 1;
        int j;
        int v;
        // Top-down starts at dstY's row in firstTile. Bottom-up starts at the adjusted bottom row
        // in lastTile, and line = -1 then steps backwards through both the tiles and the source
        // sections.
        if (dstY <= srcY) {
            j = buffer.firstTile;
            v = (dstY - buffer.tileStartRow[buffer.firstTile]) * buffer.stride + dstX;
        } else {
            j = buffer.lastTile;
            v = (dstY - buffer.tileStartRow[buffer.lastTile]) * buffer.stride + dstX;
            line = -1;
        }
        // One pass of the while loop per tile touched by the destination.
        int tiles = buffer.lastTile - buffer.firstTile + 1;

        // With a single section the source offset simply moves by s1_inc each row, and no section
        // switching is needed.
        if (patterns.length == 1) {
            while (tiles-- > 0) {
                int bytes = buffer.tileSpanWidths[j];
                byte[] s_bits = buffer.tileData[j];
                for (int w = 0; w < bytes; w++) {
                    // forwardBlendRows combines width pixels of one source row into the tile at v,
                    // stepping by pixelInc.
                    PixelBuffer.forwardBlendRows(buffer, s_bits, v, patterns[0], s_scan, width, pixelInc);
                    s_scan += s1_inc;
                    v += s2_inc;
                }
                // dstLineStart is the destination column in row 0 of the next tile, or in its last
                // row when walking upwards.
                v = dstLineStart;
                j += line;
            }
            return;
        }

        byte[] p_bits = patterns[p_index];
        while (tiles-- > 0) {
            int bytes = buffer.tileSpanWidths[j];
            byte[] s_bits = buffer.tileData[j];
            for (int w = 0; w < bytes; w++) {
                PixelBuffer.forwardBlendRows(buffer, s_bits, v, p_bits, s_scan, width, pixelInc);
                // When the current section's rows are used up, move to the neighbouring section
                // and restart at srcLineStart. The range check leaves p_bits unchanged when the
                // step after the final row runs past either end of the array.
                if (--s_line <= 0) {
                    // Move on to the next section of the source
                    p_index += line;
                    s_scan = srcLineStart;
                    if (p_index >= 0 && p_index < patterns.length) {
                        p_bits = patterns[p_index];
                    }
                    s_line = sectionSize;
                } else {
                    s_scan += s1_inc;
                }
                v += s2_inc;
            }
            v = dstLineStart;
            j += line;
        }
    }

    /**
     * Copy a rectangular area of a frame source into the frame,
     * combining each row through the buffer's raster operation.
     *
     * @param   srcX    Starting column in the source.
     * @param   srcY    Starting line in the source.
     * @param   width   Number of columns to copy.
     * @param   height  Number of lines to copy.
     * @param   source  Frame source to copy from.
     * @param   dstX    First column in the frame.
     * @param   dstY    First scan line in the frame.
     */
    private final void drawPatternInvert(int srcX, int srcY,
                int width, int height,
                FrameSource source, int dstX, int dstY)
    {
        // Setup, direction choice and the tile and section walk match drawPatternBlend; only the
        // per-row routine differs.
        int useWidth = source.getHeight();
        byte [][] patterns = source.getByteRows();
        int sectionSize = (patterns[0].length) / useWidth;

        buffer.locateRange(dstX, dstY, height);

        int s2_inc;        // destination step per line
        int s1_inc;        // source step per line
        int pixelInc;      // direction along a line
        int dstLineStart;
        int srcLineStart;
        int p_index;
        int s_scan;
        int s_line;

        // Figure out direction of copy, start, and increments
        if (dstY < srcY) {
            s2_inc       = buffer.stride;
            s1_inc       = useWidth;
            pixelInc     = 1;
            dstLineStart = dstX;
            srcLineStart = srcX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = sectionSize - srcY % sectionSize;
        } else if (dstY > srcY) {
            // Copy bottom-up
            srcY += height - 1;
            dstY += height - 1;
            s2_inc       = -buffer.stride;
            s1_inc       = -useWidth;
            pixelInc     = 1;
            // Upward walks resume at the last row of the previous section and the previous tile.
            srcLineStart = (sectionSize - 1) * useWidth + srcX;
            dstLineStart = (buffer.tileRows - 1) * buffer.stride + dstX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = srcY + 1 - p_index * sectionSize;
        } else if (dstX > srcX) {
            // Same line, moving right: copy each line right to left
            int srcEnd = srcX + (width - 1);
            dstX += width - 1;
            s2_inc       = buffer.stride;
            s1_inc       = useWidth;
            pixelInc     = -1;
            dstLineStart = dstX;
            srcLineStart = srcEnd;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcEnd;
            s_line       = sectionSize - srcY % sectionSize;
        } else {
            s1_inc       = useWidth;
            s2_inc       = buffer.stride;
            pixelInc     = 1;
            dstLineStart = dstX;
            srcLineStart = srcX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = sectionSize - srcY % sectionSize;
        }

        // Starting tile and direction through the tiles
        int line = 1;
        int j;
        int v;
        // Same start rule as in drawPatternBlend: firstTile for top-down or same-row copies,
        // lastTile for bottom-up ones.
        if (dstY <= srcY) {
            j = buffer.firstTile;
            v = (dstY - buffer.tileStartRow[buffer.firstTile]) * buffer.stride + dstX;
        } else {
            j = buffer.lastTile;
            v = (dstY - buffer.tileStartRow[buffer.lastTile]) * buffer.stride + dstX;
            line = -1;
        }
        int tiles = buffer.lastTile - buffer.firstTile + 1;

        if (patterns.length == 1) {
            while (tiles-- > 0) {
                int bytes = buffer.tileSpanWidths[j];
                byte[] s_bits = buffer.tileData[j];
                for (int w = 0; w < bytes; w++) {
                    // forwardCopyRows writes width pixels per row, following pixelInc so
                    // right-to-left rows stay in order.
                    PixelBuffer.forwardCopyRows(buffer, s_bits, v, patterns[0], s_scan, width, pixelInc);
                    s_scan += s1_inc;
                    v += s2_inc;
                }
                v = dstLineStart;
                j += line;
            }
            return;
        }

        byte[] p_bits = patterns[p_index];
        while (tiles-- > 0) {
            int bytes = buffer.tileSpanWidths[j];
            byte[] s_bits = buffer.tileData[j];
            for (int w = 0; w < bytes; w++) {
                PixelBuffer.forwardCopyRows(buffer, s_bits, v, p_bits, s_scan, width, pixelInc);
                // Section change as in drawPatternBlend, including the bounds check after the last
                // row.
                if (--s_line <= 0) {
                    // Move on to the next section of the source
                    p_index += line;
                    s_scan = srcLineStart;
                    if (p_index >= 0 && p_index < patterns.length) {
                        p_bits = patterns[p_index];
                    }
                    s_line = sectionSize;
                } else {
                    s_scan += s1_inc;
                }
                v += s2_inc;
            }
            v = dstLineStart;
            j += line;
        }
    }

    /**
     * Copy a rectangular area of a frame source into the frame
     * byte for byte.
     *
     * @param   srcX    Starting column in the source.
     * @param   srcY    Starting line in the source.
     * @param   width   Number of columns to copy.
     * @param   height  Number of lines to copy.
     * @param   source  Frame source to copy from.
     * @param   dstX    First column in the frame.
     * @param   dstY    First scan line in the frame.
     */
    private final void copyPatternBytes(int srcX, int srcY,
                int width, int height,
                FrameSource source, int dstX, int dstY)
    {
        // Same section and tile walk as the other copies, but rows move with System.arraycopy.
        // That call copies correctly even when both ranges lie in the same array and overlap, so
        // only the vertical order has to be chosen and there is no right-to-left case.
        int useWidth = source.getHeight();
        byte [][] patterns = source.getByteRows();
        int sectionSize = (patterns[0].length) / useWidth;

        buffer.locateRange(dstX, dstY, height);

        int s2_inc;        // destination step per line
        int s1_inc;        // source step per line
        int dstLineStart;
        int srcLineStart;
        int p_index;
        int s_scan;
        int s_line;

        // Figure out direction of copy, start, and increments
        if (dstY <= srcY) {
            // dstY equal to srcY also takes this top-down branch, since arraycopy handles any
            // overlap within the row.
            s2_inc       = buffer.stride;
            s1_inc       = useWidth;
            dstLineStart = dstX;
            srcLineStart = srcX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = sectionSize - srcY % sectionSize;
        } else {
            // Copy bottom-up
            srcY += height - 1;
            dstY += height - 1;
            s2_inc       = -buffer.stride;
            s1_inc       = -useWidth;
            // Upward walks resume on the last row of a section and of a tile.
            srcLineStart = (sectionSize - 1) * useWidth + srcX;
            dstLineStart = (buffer.tileRows - 1) * buffer.stride + dstX;
            p_index      = srcY / sectionSize;
            s_scan       = (srcY - p_index * sectionSize) * useWidth + srcX;
            s_line       = srcY + 1 - p_index * sectionSize;
        }

        // Starting tile and direction through the tiles
        int line = 1;
        int j;
        int v;
        if (dstY <= srcY) {
            j = buffer.firstTile;
            v = (dstY - buffer.tileStartRow[buffer.firstTile]) * buffer.stride + dstX;
        } else {
            j = buffer.lastTile;
            v = (dstY - buffer.tileStartRow[buffer.lastTile]) * buffer.stride + dstX;
            line = -1;
        }
        int tiles = buffer.lastTile - buffer.firstTile + 1;

        if (patterns.length == 1) {
            while (tiles-- > 0) {
                int bytes = buffer.tileSpanWidths[j];
                byte[] s_bits = buffer.tileData[j];
                for (int w = 0; w < bytes; w++) {
                    // Copies width bytes verbatim; the raster op and masks are not consulted.
                    System.arraycopy(patterns[0], s_scan, s_bits, v, width);
                    s_scan += s1_inc;
                    v += s2_inc;
                }
                v = dstLineStart;
                j += line;
            }
            return;
        }

        byte[] p_bits = patterns[p_index];
        while (tiles-- > 0) {
            int bytes = buffer.tileSpanWidths[j];
            byte[] s_bits = buffer.tileData[j];
            for (int w = 0; w < bytes; w++) {
                System.arraycopy(p_bits, s_scan, s_bits, v, width);
                // When a section runs out, continue at srcLineStart in the next section in the
                // walking direction.
                if (--s_line <= 0) {
                    // Move on to the next section of the source
                    p_index += line;
                    s_scan = srcLineStart;
                    if (p_index >= 0 && p_index < patterns.length) {
                        p_bits = patterns[p_index];
                    }
                    s_line = sectionSize;
                } else {
                    s_scan += s1_inc;
                }
                v += s2_inc;
            }
            v = dstLineStart;
            j += line;
        }
    }

    /**
     * Copy a rectangular area of a frame source into the frame, using
     * the source as a mask: pixels whose mask bit is set get the
     * foreground masks, the others the background masks.
     * <p>
     * A source of depth 1 holds one bit per pixel; a source of the
     * buffer's depth is tested against <i>mask</i>.
     *
     * @param   srcX    Starting column in the source.
     * @param   srcY    Starting line in the source.
     * @param   width   Number of columns to copy.
     * @param   height  Number of lines to copy.
     * @param   source  Frame source which describes the mask.
     * @param   dstX    First column in the frame.
     * @param   dstY    First scan line in the frame.
     * @param   mask    The bit(s) tested in each source pixel.
     */
    public void copyPlane(int srcX, int srcY, int width,
             int height, FrameSource source, int dstX, int dstY, int mask)
    {
        // useWidth, from getHeight, is the byte distance between source rows. maskWidth, from
        // getWidth, selects how source pixels are read: 1 for packed bits, bitsPerPixel for one
        // byte each. Any other value draws nothing.
        int useWidth = source.getHeight();
        int maskWidth = source.getWidth();
        int endY = srcY + height;
        int endX = srcX + width;
        // v is the destination's top-left offset inside firstTile; tiles after the first restart
        // at dstX.
        int v = buffer.locateRange(dstX, dstY, height);

        if (maskWidth == 1) {
            // One bit per pixel
            byte[][] patterns = source.getByteRows();
            int sectionSize = patterns[0].length / useWidth;
            // In the single-section paths, the source row offset is srcY * useWidth straight into
            // patterns[0].
            int dataOffset = srcY * useWidth;

            // The specialised loops run only for a single-section source whose rasterOp equals
            // maskRasterOp. Everything else falls to the general loop below, which always ANDs
            // then XORs.
            if (patterns.length == 1 && buffer.rasterOp == buffer.maskRasterOp) {
                byte[] patternBits = patterns[0];
                switch (buffer.rasterOp) {
                case 3:
                    for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                        byte[] dst = buffer.tileData[j];
                        int rows = buffer.tileSpanWidths[j];
                        for (int s = 0; s < rows; s++) {
                            int internalOffset = v;
                            for (int w = srcX; w < endX; w++, internalOffset++) {
                                // Tests bit w % 8 of byte w / 8 in the row, least significant bit
                                // first; for w = 13 that is bit 5 of byte 1. w counts source
                                // columns while internalOffset counts destination columns.
                                if ((patternBits[dataOffset + w / 8] &
                                          (1 << (w % 8))) != 0) {
                                    // Store case: set bits get the foreground byte and clear bits
                                    // the background byte, replacing the pixel.
                                    dst[internalOffset] = buffer.fgXorMask;
                                } else {
                                    dst[internalOffset] = buffer.bgXorMask;
                                }
                            }
                            v += buffer.stride;
                            dataOffset += useWidth;
                        }
                        // Next tile starts at row 0, so the destination column alone is the
                        // offset.
                        v = dstX;
                    }
                    return;
                case 6:
                    for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                        int rows = buffer.tileSpanWidths[j];
                        byte[] dst = buffer.tileData[j];
                        for (int s = 0; s < rows; s++) {
                            int internalOffset = v;
                            for (int w = srcX; w < endX; w++, internalOffset++) {
                                if ((patternBits[dataOffset + w / 8] &
                                          (1 << (w % 8))) != 0) {
                                    // XOR case: the pixel is flipped by the foreground or the
                                    // background byte, depending on the bit.
                                    dst[internalOffset] ^= buffer.fgXorMask;
                                } else {
                                    dst[internalOffset] ^= buffer.bgXorMask;
                                }
                            }
                            v += buffer.stride;
                            dataOffset += useWidth;
                        }
                        v = dstX;
                    }
                    return;
                default:
                    for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                        int rows = buffer.tileSpanWidths[j];
                        byte[] dst = buffer.tileData[j];
                        for (int s = 0; s < rows; s++) {
                            int internalOffset = v;
                            for (int w = srcX; w < endX; w++, internalOffset++) {
                                if ((patternBits[dataOffset + w / 8] &
                                          (1 << (w % 8))) != 0) {
                                    // Set bits use the foreground AND and XOR pair; clear bits use
                                    // the background pair.
                                    dst[internalOffset] &= buffer.fgAndMask;
                                    dst[internalOffset] ^= buffer.fgXorMask;
                                } else {
                                    dst[internalOffset] &= buffer.bgAndMask;
                                    dst[internalOffset] ^= buffer.bgXorMask;
                                }
                            }
                            v += buffer.stride;
                            dataOffset += useWidth;
                        }
                        v = dstX;
                    }
                    return;
                }
            }

            // Source split into several sections
            int p_index = srcY / sectionSize;
            dataOffset = (srcY - p_index * sectionSize) * useWidth;
            int s_line = sectionSize - srcY % sectionSize;
            byte[] patternBits = patterns[p_index];
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte[] dst = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                    int internalOffset = v;
                    for (int w = srcX; w < endX; w++, internalOffset++) {
                        if ((patternBits[dataOffset + w / 8] &
                                  (1 << (w % 8))) != 0) {
                            dst[internalOffset] &= buffer.fgAndMask;
                            dst[internalOffset] ^= buffer.fgXorMask;
                        } else {
                            dst[internalOffset] &= buffer.bgAndMask;
                            dst[internalOffset] ^= buffer.bgXorMask;
                        }
                    }
                    // When a section is exhausted, continue at row 0 of the next one. The range
                    // check keeps the old array if the step after the last row goes past the end.
                    if (--s_line <= 0) {
                        p_index++;
                        dataOffset = 0;
                        if (p_index >= 0 && p_index < patterns.length) {
                            patternBits = patterns[p_index];
                        }
                        s_line = sectionSize;
                    } else {
                        dataOffset += useWidth;
                    }
                    v += buffer.stride;
                }
                v = dstX;
            }
            return;
        }
        // Byte-per-pixel source: each source byte is ANDed with mask, and any nonzero result
        // counts as a set pixel. For example, mask 0x04 selects pixels whose bit 2 is on.
        if (maskWidth == buffer.bitsPerPixel) {
            // One byte per pixel, tested against the mask
            byte[][] patterns = source.getByteRows();
            int sectionSize = patterns[0].length / useWidth;

            int pixelInc;
            int s1_inc;
            int s2_inc;
            int p_index;
            int dataOffset;
            int s_line;
            int s_start;
            int s_end;

            // Figure out direction of copy, start, and increments
            if (dstY == srcY && dstX > srcX) {
                // Same row with the destination to the right: walk each row right to left from
                // column endX - 1, so overlapping pixels are read before they are written. s_start
                // and s_end are where a new section and a new tile resume.
                dstX += width - 1;
                pixelInc   = -1;
                s1_inc     = useWidth;
                s2_inc     = buffer.stride;
                p_index    = srcY / sectionSize;
                dataOffset = (srcY - p_index * sectionSize) * useWidth + endX - 1;
                s_line     = sectionSize - srcY % sectionSize;
                s_start    = endX - 1;
                s_end      = dstX;
            } else {
                pixelInc = 1;
                if (dstY <= srcY) {
                    // Top-down walk from srcY; section switches resume at column srcX of the next
                    // section's first row.
                    s1_inc     = useWidth;
                    s2_inc     = buffer.stride;
                    p_index    = srcY / sectionSize;
                    dataOffset = (srcY - p_index * sectionSize) * useWidth + srcX;
                    s_line     = sectionSize - srcY % sectionSize;
                    s_start    = srcX;
                    s_end      = dstX;
                } else {
                    // Copy bottom-up
                    s1_inc     = -useWidth;
                    // Bottom-up walk from the last source row, endY - 1. s_line counts rows from
                    // its section's start through that row; for example, endY 46 with sectionSize
                    // 20 gives section 2 and 6 rows.
                    s2_inc     = -buffer.stride;
                    p_index    = (endY - 1) / sectionSize;
                    dataOffset = (endY - 1 - p_index * sectionSize) * useWidth + srcX;
                    s_line     = endY - p_index * sectionSize;
                    s_start    = (sectionSize - 1) * useWidth + srcX;
                    s_end      = (buffer.tileRows - 1) * buffer.stride + dstX;
                }
            }

            int line = 1;
            int j;
            if (dstY <= srcY) {
                // Top-down begins at dstY's row in firstTile. The bottom-up case uses dstY +
                // height - 1 because dstY itself is never moved in this method.
                v = (dstY - buffer.tileStartRow[buffer.firstTile]) * buffer.stride + dstX;
                j = buffer.firstTile;
            } else {
                v = (dstY + height - 1 - buffer.tileStartRow[buffer.lastTile]) * buffer.stride + dstX;
                j = buffer.lastTile;
                line = -1;
            }
            int tiles = buffer.lastTile - buffer.firstTile + 1;
            byte[] p_bits = patterns[p_index];

            // The store loop runs only when both rasterOp and maskRasterOp are 3: set pixels get
            // fgXorMask and others bgXorMask.
            if (buffer.rasterOp == buffer.maskRasterOp && buffer.rasterOp == 3) {
                while (tiles-- > 0) {
                    int bytes = buffer.tileSpanWidths[j];
                    byte[] s_bits = buffer.tileData[j];
                    for (int s = 0; s < bytes; s++) {
                        int internalOffset = v;
                        int p_next = dataOffset;
                        for (int w = 0; w < width; w++) {
                            if ((p_bits[p_next] & mask) != 0) {
                                s_bits[internalOffset] = buffer.fgXorMask;
                            } else {
                                s_bits[internalOffset] = buffer.bgXorMask;
                            }
                            // Source and destination advance together, both leftwards when
                            // pixelInc is -1.
                            p_next += pixelInc;
                            internalOffset += pixelInc;
                        }
                        if (--s_line <= 0) {
                            // Move on to the next section of the source
                            p_index += line;
                            dataOffset = s_start;
                            if (p_index >= 0 && p_index < patterns.length) {
                                p_bits = patterns[p_index];
                            }
                            s_line = sectionSize;
                        } else {
                            dataOffset += s1_inc;
                        }
                        v += s2_inc;
                    }
                    v = s_end;
                    j += line;
                }
                return;
            }
            // General case: the pixel is combined with the foreground or background AND and XOR
            // pair, chosen by the mask test.
            while (tiles-- > 0) {
                int bytes = buffer.tileSpanWidths[j];
                byte[] s_bits = buffer.tileData[j];
                for (int s = 0; s < bytes; s++) {
                    int internalOffset = v;
                    int p_next = dataOffset;
                    for (int w = 0; w < width; w++) {
                        if ((p_bits[p_next] & mask) != 0) {
                            s_bits[internalOffset] &= buffer.fgAndMask;
                            s_bits[internalOffset] ^= buffer.fgXorMask;
                        } else {
                            s_bits[internalOffset] &= buffer.bgAndMask;
                            s_bits[internalOffset] ^= buffer.bgXorMask;
                        }
                        p_next += pixelInc;
                        internalOffset += pixelInc;
                    }
                    if (--s_line <= 0) {
                        // Move on to the next section of the source
                        p_index += line;
                        dataOffset = s_start;
                        if (p_index >= 0 && p_index < patterns.length) {
                            p_bits = patterns[p_index];
                        }
                        s_line = sectionSize;
                    } else {
                        dataOffset += s1_inc;
                    }
                    v += s2_inc;
                }
                v = s_end;
                j += line;
            }
            // Reached only for byte-per-pixel sources; a maskWidth matching neither branch returns
            // without drawing.
            return;
        }
    }

    /**
     * Copy a rectangular area of a frame source into the frame.
     * The copy routine is chosen from the buffer's plane mask and
     * raster operation code.
     *
     * @param   srcX    Starting column in the source.
     * @param   srcY    Starting line in the source.
     * @param   width   Number of columns to copy.
     * @param   height  Number of lines to copy.
     * @param   source  Frame source to copy from.
     * @param   dstX    First column in the frame.
     * @param   dstY    First scan line in the frame.
     */
    public void copyArea(int srcX, int srcY, int width,
             int height, FrameSource source, int dstX, int dstY)
    {
        // A colorMask of -1 has every bit set. Only then are the plain copy and forwardCopyRows
        // used; otherwise rows go through forwardBlendRows.
        if (buffer.colorMask == -1) {
            // rasterOpCode, a field separate from rasterOp, selects the byte-for-byte copy when it
            // is 3.
            if (buffer.rasterOpCode == 3) {
                copyPatternBytes(srcX, srcY, width,
                                 height, source, dstX, dstY);
                return;
            }
            drawPatternInvert(srcX, srcY, width,
                              height, source, dstX, dstY);
            return;
        }
        drawPatternBlend(srcX, srcY, width,
                         height, source, dstX, dstY);
    }

    /**
     * Paint the pixels of column <i>x</i> between two scan lines.
     */
    protected void drawHorizontalLine(int x, int startY, int endY) {
        // Scout out the best offset to start painting
        int offset =  (startY > endY) ? buffer.locateRange(x, endY + 1,
                                                      startY - endY)
                      : buffer.locateRange(x, startY, endY - startY);
        // The column always includes startY and excludes endY: startY 10 with endY 4 paints rows 5
        // to 10, and startY 4 with endY 10 paints rows 4 to 9. Each row moves offset down by
        // stride within a tile.
        switch (buffer.rasterOp) {
        case 1:
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte [] s_bits = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                    s_bits[offset] &= buffer.fgAndMask;
                    offset += buffer.stride;
                }
                // A new tile starts at row 0, so the offset becomes the column itself.
                offset = x;
            }
            break;
        default:
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte [] s_bits = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                    s_bits[offset] &= buffer.fgAndMask;
                    s_bits[offset] ^= buffer.fgXorMask;
                    offset += buffer.stride;
                }
                offset = x;
            }
            break;
        case 3:
            // Plain fill with the foreground
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte [] s_bits = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                    // Store case: the foreground byte replaces the pixel outright.
                    s_bits[offset] = buffer.fgXorMask;
                    offset += buffer.stride;
                }
                offset = x;
            }
            break;
        case 7:
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte [] s_bits = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                        s_bits[offset] |= buffer.fgXorMask;
                    offset += buffer.stride;
                }
                offset = x;
            }
            break;
        case 6:
            for (int j = buffer.firstTile; j <= buffer.lastTile; j++) {
                int rows = buffer.tileSpanWidths[j];
                byte [] s_bits = buffer.tileData[j];
                for (int s = 0; s < rows; s++) {
                        s_bits[offset] ^= buffer.fgXorMask;
                    offset += buffer.stride;
                }
                offset = x;
            }
            break;
        }

    }

    /**
     * Draw a line between two points with Bresenham's algorithm.
     *
     * @param   x1  Column of the first point.
     * @param   y1  Scan line of the first point.
     * @param   x2  Column of the second point.
     * @param   y2  Scan line of the second point.
     */
    protected void drawLine(int x1, int y1, int x2, int y2) {
        // octant packs the direction into three bits: 4 when x decreases, 2 when y decreases and 1
        // when y is the major axis.
        int octant = 0;
        int majorStep = 1;
        int dx;
        if ((dx = x2 - x1) < 0) {
            dx *= -1;
            majorStep = -1;
            octant |= 4;
        }
        int yStep = 1;
        int dy;
        if ((dy = y2 - y1) < 0) {
            dy *= -1;
            yStep = -1;
            octant |= 2;
        }
        // One bit per octant, subtracted from the initial error
        int bias = 216;
        int axis;
        int incr1;
        int incr2;
        int error;
        int length;
        // Bresenham terms for the major axis: incr1 (twice the minor delta) is added each step,
        // and incr2 = incr1 - twice the major delta is the net change when the minor coordinate
        // also moves. For dx 5, dy 2 this gives incr1 4, incr2 -6, error -1 and length 5.
        if (dx > dy) {
            // axis records which branch was taken; it is compared below to decide whether the
            // steps must be swapped.
            axis = PixelBuffer.getModeNone();
            incr1 = dy << 1;
            incr2 = incr1 - (dx << 1);
            error = incr1 - dx;
            length = dx;
        } else {
            axis = PixelBuffer.getModeOne();
            incr1 = dx << 1;
            incr2 = incr1 - (dy << 1);
            error = incr1 - dy;
            octant |= 1;
            length = dy;
        }
        // (bias >>> octant) & 1 takes bit number octant of bias, lowering the start error by 0 or
        // 1 depending on direction. A tie with error exactly 0 therefore moves the minor axis in
        // some octants and not in others.
        int biasedError = error - (bias >>> octant & 1);
        // A zero-length line paints nothing. Otherwise length pixels are painted starting at (x1,
        // y1), and the end point is never painted; for example, (0,0) to (3,1) paints 3 pixels.
        if (length == 0) {
            return;
        }
        // Start tile by division, then an offset relative to that tile. tileSize is the byte
        // length of a whole tile and is used to wrap offset when the line leaves the tile.
        int tile = y1 / buffer.tileRows;
        byte[] s_bits = buffer.tileData[tile];
        int offset = (y1 - buffer.tileStartRow[tile]) * buffer.stride + x1;
        int tileSize = buffer.tileRows * buffer.stride;
        // minorStep starts as the row step, negated when y decreases, and majorStep as the column
        // step. For y-major lines they are swapped below.
        int minorStep = buffer.pixelWidth;
        int errorAdjust = incr2 - incr1;
        if (yStep < 0) {
            minorStep = -minorStep;
        }
        // incr1 is subtracted in advance because the loop adds it before testing, so the first
        // test sees biasedError. When the minor step is taken, errorAdjust (incr2 - incr1) on top
        // of that incr1 gives a net change of incr2.
        int e = biasedError - incr1;
        if (axis == PixelBuffer.getModeOne()) {
            // Step along y, move along x on error
            int swap = minorStep;
            minorStep = majorStep;
            majorStep = swap;
        }
        // Code 3 stores the foreground; every other code ANDs then XORs in the second loop.
        if (buffer.rasterOp == 3) {
            while (--length >= 0) {
                s_bits[offset] = buffer.fgXorMask;
                e += incr1;
                if (e >= 0) {
                    offset += minorStep;
                    e += errorAdjust;
                }
                offset += majorStep;
                // Leaving before the tile checks after the last pixel means a final step past the
                // last tile never loads a tile that is not there.
                if (length == 0) {
                    break;
                }
                // Cross into the neighbouring tile
                if (offset < 0) {
                    // offset is relative to the tile, so stepping above its row 0 adds a whole
                    // tile's bytes. continue skips the lower-bound check, which cannot hold after
                    // this.
                    tile--;
                    s_bits = buffer.tileData[tile];
                    offset += tileSize;
                    continue;
                }
                // Stepping past the tile's last row moves into the next tile at the same column
                // and relative row.
                if (offset >= tileSize) {
                    tile++;
                    s_bits = buffer.tileData[tile];
                    offset -= tileSize;
                }
            }
            return;
        }
        while (--length >= 0) {
            // Non-store codes combine each pixel with the foreground AND and XOR masks, whatever
            // the specific code.
            s_bits[offset] &= buffer.fgAndMask;
            s_bits[offset] ^= buffer.fgXorMask;
            e += incr1;
            if (e >= 0) {
                offset += minorStep;
                e += errorAdjust;
            }
            offset += majorStep;
            if (length == 0) {
                break;
            }
            // Cross into the neighbouring tile
            if (offset < 0) {
                tile--;
                s_bits = buffer.tileData[tile];
                offset += tileSize;
                continue;
            }
            if (offset >= tileSize) {
                tile++;
                s_bits = buffer.tileData[tile];
                offset -= tileSize;
            }
        }
    }

    /**
     * Draw a line between two points, using the faster vertical and
     * horizontal routines where possible.
     *
     * @param   x       Column of the first point.
     * @param   startY  Scan line of the first point.
     * @param   endX    Column of the second point.
     * @param   height  Scan line of the second point.
     */
   public void drawSegment(int x, int startY, int endX, int height) {

        /* Take care of special cases */
        if (x == endX) {
            // In effect the parameters are (x1, y1, x2, y2), with height being the second point's
            // scan line. Equal columns go to drawHorizontalLine, which paints down column x.
            drawHorizontalLine(x, startY, height);
            return;
        } else if (startY == height) {
            // Same scan line: the span includes x and excludes endX, whichever is larger. x 10
            // with endX 4 gives columns 5 to 10, and x 4 with endX 10 gives 4 to 9, matching
            // drawHorizontalLine and drawLine.
            if (x > endX) {
                buffer.applyRasterOp(endX + 1, startY,
                                          x - endX);
            } else {
                buffer.applyRasterOp(x, startY,
                                          endX - x);
            }
            return;
        }
        // Any other slope is drawn with Bresenham's walk.
        drawLine(x, startY, endX, height);
    }

    /**
     * Draw the outline of a rectangle.
     *
     * @param startX    First column at the left of the rectangle.
     * @param startY    First scan line at the top of the rectangle.
     * @param width     Number of pixels from <code>startX</code> to
     *                  the rectangle limit.
     * @param height    Number of scan lines from <code>startY</code> to
     *                  the rectangle limit.
     */
   public void drawRectangle(int startX, int startY, int width, int height) {

        // The outline includes both limits, columns startX to startX + width and rows startY to
        // startY + height, hence the width + 1 pixel edges.
        if (buffer.rasterOp == 3) {

                // With code 3, the top edge is filled once and its bytes are copied to the bottom
                // row. The copy is identical to a second fill because every edge pixel holds the
                // foreground byte. Tiles are found by dividing by tileRows.
                int startTile = startY / buffer.tileRows;
                int   endTile = (startY + height) / buffer.tileRows;
                int offset   = (startY - buffer.tileStartRow[startTile]) * buffer.stride + startX;

                /* Fill the top edge */
                buffer.fillBytes(buffer.tileData[startTile], offset, buffer.fgXorMask, width + 1);

                /* Copy it to the bottom edge */
                System.arraycopy(buffer.tileData[startTile],   offset,
                                 buffer.tileData[endTile], (startY + height - buffer.tileStartRow[endTile]) * buffer.stride + startX,
                         width + 1);
        } else {
                // Other codes combine each edge with applyRasterOp separately.
                buffer.applyRasterOp(startX, startY, width + 1); /* top edge */
                buffer.applyRasterOp(startX, startY + height, width + 1); /* bottom edge */
        }

        // Sides are only needed when rows lie strictly between the edges; at height 1 the top and
        // bottom rows touch. After the decrement, height counts the side rows from startY + 1.
        if (height > 1) {
            /* compute sides */
            height--;
            // endIndex is the right side on the same row, width bytes further, so both sides move
            // down together.
            int startIndex   = buffer.locateRange(startX, startY + 1, height);
            int endIndex     = startIndex + width;


            // Draw both sides together with the aid of
            // an endIndex index;
            int j, rows, s;
            byte[] s_bits;

            // Same code mapping as fillRect, applied to the left and right columns together.
            switch (buffer.rasterOp) {
            case 1:
                for (j = buffer.firstTile; j <= buffer.lastTile; j++) {
                    rows = buffer.tileSpanWidths[j];
                    s_bits = buffer.tileData[j];
                    for (s = 0; s < rows; s++) {
                        s_bits[startIndex] &= buffer.fgAndMask;
                        s_bits[endIndex]   &= buffer.fgAndMask;
                        startIndex = startIndex + buffer.stride;
                        endIndex  += buffer.stride;
                 }
                    // New tile: both sides restart in row 0 of that tile.
                    startIndex = startX;
                    endIndex  = startX + width;
                 }
                return;
            default:
                for (j = buffer.firstTile; j <= buffer.lastTile; j++) {
                    rows = buffer.tileSpanWidths[j];
                    s_bits = buffer.tileData[j];
                    for (s = 0; s < rows; s++) {
                        s_bits[startIndex] &= buffer.fgAndMask;
                        s_bits[startIndex] ^= buffer.fgXorMask;
                        s_bits[endIndex]   &= buffer.fgAndMask;
                        s_bits[endIndex]   ^= buffer.fgXorMask;
                        startIndex = startIndex + buffer.stride;
                        endIndex  += buffer.stride;
                 }
                    startIndex = startX;
                    endIndex  = startX + width;
                 }
                return;
            case 3:
                // Plain fill with the foreground
                for (j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    rows  = buffer.tileSpanWidths[j];
                    s_bits = buffer.tileData[j];
                    for (s = 0; s < rows; s++) {
                        s_bits[startIndex] = buffer.fgXorMask;
                        s_bits[endIndex] = buffer.fgXorMask;
                        startIndex = startIndex + buffer.stride;
                        endIndex += buffer.stride;
                 }
                    startIndex = startX;
                    endIndex   = startX + width;
                 }
                return;
            case 7:
                for (j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    rows  = buffer.tileSpanWidths[j];
                    s_bits = buffer.tileData[j];
                    for (s = 0; s < rows; s++) {
                                s_bits[startIndex] |= buffer.fgXorMask;
                        s_bits[endIndex] |= buffer.fgXorMask;
                        startIndex = startIndex + buffer.stride;
                        endIndex += buffer.stride;
                 }
                    startIndex = startX;
                    endIndex   = startX + width;
                 }
                return;
            case 6:
                for (j = buffer.firstTile;
                     j <= buffer.lastTile;
                     j++) {
                    rows  = buffer.tileSpanWidths[j];
                    s_bits = buffer.tileData[j];
                    for (s = 0; s < rows; s++) {
                    s_bits[startIndex] ^= buffer.fgXorMask;
                    s_bits[endIndex] ^= buffer.fgXorMask;
                    startIndex = startIndex + buffer.stride;
                    endIndex += buffer.stride;
                 }
                    startIndex = startX;
                    endIndex   = startX + width;
                 }
                return;
            }
        }

   }

   // Find the top and bottom, the left-most and right-most points in the list;
   // returns the index of the topmost point
    private int findExtremes(int[] xPoints, int[] yPoints, int nPoints, Rectangle topXbottom) {
        int left;
        // right holds the smallest x and left the largest, as the setBounds call below relies on.
        int right = left = xPoints[0];
        int lower;
        int upper = lower = yPoints[0];
        int topIndex      = 0;
        int xIn;
        int yIn;

        // Strict less-than keeps the earliest index among points tied for the top row; for
        // example, ys 7, 3, 3 give topIndex 1.
        for (int v = 1; v < nPoints; v++) {
            xIn = xPoints[v];
            yIn = yPoints[v];
            if (yIn < upper) {
                topIndex = v;
                upper = yIn;
            }
            if (yIn > lower) {
                lower = yIn;
            }
            if (xIn < right) {
                right = xIn;
            }
            if (xIn > left) {
                left = xIn;
            }
        }
        // Bounds include both extremes, hence the + 1. xs 2, 9, 5 with ys 7, 3, 3 give x 2, y 3,
        // width 8, height 5. Point 0 is read unconditionally, so nPoints must be at least 1.
        topXbottom.setBounds(right, upper, left - right + 1, lower - upper + 1);

        return topIndex;
    }

    // Set up the stepping of one polygon edge from startX to endX over dy
    // scan lines: the x steps taken per line and the matching error updates.
    private void computeStep(int dy, int startX, int endX,
                             int[] x, int[] error, int[] step,
                             int[] bigStep, int[] bigStepError, int[] stepError) {

        // A zero dy, a horizontal edge, leaves every output unchanged, so the previous edge's x
        // and steps stay in effect.
        if (dy != 0) {
            x[0] = startX;
            int dx = endX - x[0];
            if (dx < 0) {
                // For a leftward edge, dx / dy truncates toward zero, so step is the smaller move
                // and bigStep one pixel further left. dx = -7 and dy = 3 give step -2, bigStep -3,
                // bigStepError -4, stepError 2 and error -4.
                step[0] = dx / dy;
                bigStep[0] = step[0] - 1;
                bigStepError[0] = -2 * dx + 2 * dy * bigStep[0];
                stepError[0] = -2 * dx + 2 * dy * step[0];
                error[0] = 2 * step[0] * dy - 2 * dx - 2 * dy;
                return;
            }
            // Rightward or vertical edge: dx = 7 and dy = 3 give step 2, bigStep 3, bigStepError
            // -4, stepError 2 and error 2. advanceStep then moves 3, 2, 2, reaching startX + 7
            // after 3 rows.
            step[0] = dx / dy;
            bigStep[0] = step[0] + 1;
            bigStepError[0] = 2 * dx - 2 * dy * bigStep[0];
            stepError[0] = 2 * dx - 2 * dy * step[0];
            error[0] = -2 * step[0] * dy + 2 * dx;
        }
    }

    // Advance x along a polygon edge by one scan line, taking the larger
    // step when the error says so.
    private void advanceStep(int[] error, int[] x, int step,
                             int bigStep, int bigStepError,
                             int stepError) {
        // bigStep is positive exactly for edges with dx >= 0, since computeStep then sets it to
        // step + 1 with step >= 0. Such edges take the big step only while error is above 0;
        // leftward edges also take it at 0. With the leftward example, error -4, the moves are -2,
        // -2, -3, totalling -7.
        if (bigStep > 0) {
            if (error[0] > 0) {
                x[0]     += bigStep;
                error[0] += bigStepError;
                return;
            }
            x[0]     += step;
            error[0] += stepError;
            return;
        }
        if (error[0] >= 0) {
            x[0]     += bigStep;
            error[0] += bigStepError;
            return;
        }
        x[0]     += step;
        error[0] += stepError;
    }

    public Rectangle fillPolygon(int []xPoints, int []yPoints, int nPoints, int rasterOp) {

        // current x, error and step values of the right side
        int[] rightx_current = new int[1];
        // One-element arrays let computeStep and advanceStep update these values in place.
        int[] leftx_current = new int[1];
        int[] rightError = new int[1];
        int[] leftError = new int[1];
        int[] rightStep = new int[1];
        int[] rightBigStep = new int[1];
        int[] leftStep = new int[1];
        int[] leftBigStep = new int[1];
        int[] rightBigStepError = new int[1];
        int[] rightStepError = new int[1];
        int[] leftBigStepError = new int[1];
        int[] leftStepError = new int[1];

        // findExtremes stores the bounding box in the buffer's dirtyRect, which is also the return
        // value. It returns the index of the top vertex, where both chains start.
        int imin = findExtremes( xPoints, yPoints, nPoints, buffer.dirtyRect);
        int bboxHeight = buffer.dirtyRect.height;
        int endScan = buffer.dirtyRect.y + buffer.dirtyRect.height - 1;
        // Only rasterOp 2 (the argument, not buffer.rasterOp) with at least three points fills
        // anything; otherwise only the bounding box is set.
        if (nPoints >= 3 && bboxHeight >= 0 && rasterOp == 2) {
            // id walks the vertices forward and il backward from the top vertex, tracing the
            // polygon's two chains downwards.
            int il = imin;
            int id = imin;
            // current scan line
            int vert = yPoints[id];
            // Each pass handles the horizontal stripe up to the nearer chain vertex. The loop ends
            // when vert reaches endScan, the bounding box's last row.
            do {
                // New right side end
                if (yPoints[id] == vert) {
                    // When the scan line reaches this chain's current end vertex, step to the next
                    // vertex, wrapping to 0, and set up stepping for the new edge.
                    int prev = id;
                    if (++id >= nPoints) {
                        id = 0;
                    }
                    int endX = xPoints[id];
                    int endY = yPoints[id];
                    int startX = xPoints[prev];
                    computeStep(endY - yPoints[prev], startX, endX, rightx_current, rightError,
                                rightStep, rightBigStep, rightBigStepError, rightStepError);
                }

                // New left side end
                if (yPoints[il] == vert) {
                    // The backward chain wraps from index 0 to the last point.
                    int prev = il;
                    if (--il < 0) {
                        il = nPoints - 1;
                    }
                    int endX = xPoints[il];
                    int endY = yPoints[il];
                    int startX = xPoints[prev];
                    computeStep(endY - yPoints[prev], startX, endX, leftx_current, leftError,
                                leftStep, leftBigStep, leftBigStepError, leftStepError);
                }
                // y is the number of rows until the nearer of the two chain ends. It is 0 after a
                // horizontal edge, which draws no row and takes the next edge. It turns negative
                // once a chain's next vertex lies above the current row.
                int s = yPoints[il];
                int y = Math.min(yPoints[id], s) - vert;
                if (y < 0) {
                    // we have seen both ends of polygon - bye!
                    return buffer.dirtyRect;
                }

                // scan across stripe of constant y
                while (y-- > 0) {
                    // Fills from the smaller x for the difference in pixels, so the span excludes
                    // the larger x and either chain may lie on the left; equal x paints nothing.
                    if (rightx_current[0] > leftx_current[0]) {
                        PixelBuffer.forwardMaskedOp(buffer, leftx_current[0], vert, rightx_current[0] - leftx_current[0]);
                    } else if (rightx_current[0] != leftx_current[0]) {
                        PixelBuffer.forwardMaskedOp(buffer, rightx_current[0], vert, leftx_current[0] - rightx_current[0]);
                    }
                    // Both edges step once per row so their x values stay matched to vert.
                    vert++;
                    advanceStep(rightError, rightx_current, rightStep[0], rightBigStep[0],
                                rightBigStepError[0], rightStepError[0]);
                    advanceStep(leftError, leftx_current, leftStep[0], leftBigStep[0],
                                leftBigStepError[0], leftStepError[0]);
                }
            } while (vert != endScan);
            return buffer.dirtyRect;
        }
        return buffer.dirtyRect;
    }

    /**
     * The painter keeps no pending output of its own, so there is nothing for flush to do.
     */
    public void flush() {
    }
    PixelPainter(PixelBuffer target) {
        // The painter holds the given buffer by reference and draws straight into it.
        this.buffer = target;
        this.buffer = target;
    }
}
