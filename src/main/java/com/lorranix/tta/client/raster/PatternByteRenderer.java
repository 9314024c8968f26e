package com.lorranix.tta.client.raster;

/**
 * Fills a rectangle on a tiled byte surface from a 1-bit mask pattern. Set bits take the
 * foreground, clear bits the background, combined according to the raster op.
 */
class PatternByteRenderer extends PixelPainter {
    private PixelBuffer surface;

    /**
     * sx/sy are the mask column and row for (x, y). sx is the same for every row. sy steps once
     * per target row, wraps at patternHeight and carries over across tiles.
     */
    public void fillRect(final int x, final int y, final int w, final int h) {
        final int[] rx = new int[1];
        final int[] ry = new int[1];

        PixelBuffer.forwardBitPhase(surface, x, y, rx, ry);

        // current position in source
        int sx = rx[0];
        int sy = ry[0];

        // Mask row sy starts at byte sxWidth * sy of bx.
        final byte[] bx = surface.maskBitmap.getPixels();
        final int sxWidth = surface.maskBitmap.getHeight(); // #bytes
        byte currentBit;
        int nextByte;
        int n;

        // current position in target
        int t = surface.locateRange(x, y, h);

        // When the two ops differ, every pixel takes the general AND-then-XOR form with the fg or
        // bg masks, whatever rasterOp holds.
        if (surface.rasterOp != surface.maskRasterOp) {
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    // Bits are read LSB first: column sx is bit (sx & 7) of byte sx >> 3. Example:
                    // sx 11 starts at bit 3 of byte 1.
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            // Reached when a mask byte is used up. The next byte is found from the
                            // column wrapped by patternWidth. Restarting at bit 0 matches that
                            // column only when patternWidth is a multiple of 8.
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] = (byte)((yptile[tm] & surface.fgAndMask)
                                                ^ surface.fgXorMask);
                        } else {
                            // background color
                            yptile[tm] = (byte)((yptile[tm] & surface.bgAndMask)
                                                ^ surface.bgXorMask);
                        }
                        // currentBit is a byte, so 0x80 << 1 stores 0, which the test above reads
                        // as the end of the byte.
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                    tj++;
                }

                // Every later tile starts at column x of its first row.
                t = x;
            }
            return;
        }

        switch (surface.rasterOp) {
        // Op 1 only ANDs with the fg or bg AND mask.
        case 1:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] = (byte)(yptile[tm] & surface.fgAndMask); 
                        } else {
                            // background color
                            yptile[tm] = (byte)(yptile[tm] & surface.bgAndMask);
                        }
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                    tj++;
                }

                t = x;
            }
            break;
        // Op 6 only XORs with the fg or bg XOR mask.
        case 6:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] ^= surface.fgXorMask;
                        } else {
                            // background color
                            yptile[tm] ^= surface.bgXorMask;
                        }
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                    tj++;
                }

                t = x;
            }
            break;
        // Op 7 ORs in the fg or bg XOR mask.
        case 7:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] |= surface.fgXorMask;
                        } else {
                            // background color
                            yptile[tm] |= surface.bgXorMask;
                        }
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                    tj++;
                }

                t = x;
            }
            break;
        // Copy does not depend on the destination. So only one pattern block, at most
        // patternHeight rows by w or patternWidth columns, is drawn bit by bit; the rest is filled
        // by array copies.
        case 3:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int patternRows;
                // A tile shorter than the pattern gets only yn rows.
                patternRows = yn < surface.patternHeight // only fill in the rows we need to
                        ? yn : surface.patternHeight;
                int patternCols;
                patternCols = w < surface.patternWidth // and only fill in w columns (caller clip)
                        ? w : surface.patternWidth;

                int row = 0;
                int tnow = t;
                for (; row < patternRows; row++) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < patternCols; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] =
                            surface.fgColor;
                        } else {
                            // background color
                            yptile[tm] =
                            surface.bgColor;
                        }
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                }
                    
                // now pack patterns to the right
                if (w > surface.patternWidth) {
                    // After the first block come whole copies, then a partial block. Example:
                    // patternWidth 8, w 30 gives 2 copies at columns 8 and 16, plus 6 leftover
                    // columns at 24. Column 24 has the same phase as column 0, so the leftover is
                    // copied from the block's start.
                    int numberPatternsX = (w - surface.patternWidth)/surface.patternWidth;
                    int columnsLeftOver = w % surface.patternWidth;
                    row = 0;
                    tnow = t; // reset to point at x again

                    // row ends this loop at patternRows, so row copying below resumes right after
                    // the drawn block.
                    for (; row < patternRows; row++) {
                        if (numberPatternsX>0) {
                            surface.copyRepeatedBlock(yptile, tnow+surface.patternWidth, yptile, tnow, surface.patternWidth, numberPatternsX);
                        }
                        if (columnsLeftOver>0) {
                            System.arraycopy(yptile, tnow, yptile, tnow+(numberPatternsX+1)*surface.patternWidth, columnsLeftOver);
                        }
                        tnow += surface.stride; // when copying on right hand edge need full stride
                    }
                }
                // copy the rows as per the pattern
                if (yn > surface.patternHeight) {
                    // Each row past patternHeight repeats row row % patternHeight of this tile's
                    // block. tnow continues from the rows already drawn.
                    for(; row < yn; row++) {
                        System.arraycopy(yptile, t + (row % surface.patternHeight) * surface.pixelWidth, yptile, tnow, w);
                        tnow += surface.stride;
                    }
                    sy = (sy + yn) % surface.patternHeight;
                }

                t = x;
            }
            break;
        // Any other op uses the general AND-then-XOR form.
        default:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];

                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    // go forward in source - maskBitmap
                    nextByte = sxWidth * sy;
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] =
                                (byte)((yptile[tm] & surface.fgAndMask)
                                       ^ surface.fgXorMask);
                        } else {
                            // background color
                            yptile[tm] =
                                (byte)((yptile[tm] & surface.bgAndMask)
                                       ^ surface.bgXorMask);
                        }
                        currentBit <<= 1;
                    }
                    sy += 1;
                    sy %= surface.patternHeight;
                    tnow += surface.stride;
                    tj++;
                }

                t = x;
            }
            break;
        }
    }

    /**
     * Keeps a PixelBuffer-typed reference, which fillRect uses for the tile and mask fields.
     */
    PatternByteRenderer(PixelBuffer surface) {
        super(surface);
        this.surface = surface;
    }
}
