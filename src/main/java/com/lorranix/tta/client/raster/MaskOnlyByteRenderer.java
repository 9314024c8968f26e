package com.lorranix.tta.client.raster;

/**
 * Transparent form of the mask fill: only pixels under set mask bits change, and clear bits leave
 * the destination as it was.
 */
class MaskOnlyByteRenderer extends PixelPainter {
    private PixelBuffer surface;

    /**
     * sx/sy are the mask column and row for (x, y). sy steps once per target row, wraps at
     * patternHeight and carries over across tiles.
     */
    public void fillRect(final int x, final int y, final int w, final int h) {
        final int[] rx = new int[1];
        final int[] ry = new int[1];
        PixelBuffer.forwardBitPhase(surface, x, y, rx, ry);


        // current position in source
        int sx = rx[0];
        int sy = ry[0];

        final byte[] bx = surface.maskBitmap.getPixels();
        // Mask row sy starts at byte sxWidth * sy of bx.
        final int sxWidth = surface.maskBitmap.getHeight(); // #bytes
        byte currentBit;
        int nextByte;
        int n;

        // current position in target
        int t = surface.locateRange(x, y, h);

        // rasterOp alone picks the form here; maskRasterOp is not checked.
        switch (surface.rasterOp) {
        // Op 1 ANDs with fgAndMask.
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
                    // Column sx is bit (sx & 7) of byte sx >> 3, read LSB first.
                    currentBit = (byte)(0x1 << (sx & 0x7));
                    n = sx >> 3;
                    int tm = tnow; // current position in tile

                    for (int nx = 0; nx < w; nx++, tm++) {
                        // go forward in maskBitmap if necessary
                        // shift bit to LHS - left to right as well as bottom to top
                        if (currentBit == 0) {
                            // Reached when a mask byte is used up. Restarting at bit 0 of the
                            // wrapped column's byte matches only when patternWidth is a multiple
                            // of 8.
                            n = (sx + nx) % surface.patternWidth >> 3;
                            currentBit = 0x1;
                        }

                        if ((bx[nextByte + n] & currentBit) != 0) {
                            // paint bit
                            yptile[tm] =
                                (byte)(yptile[tm] & surface.fgAndMask);
                        }
                        // currentBit is a byte, so 0x80 << 1 stores 0 and marks the end of the
                        // byte.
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
            break;
        // Op 6 XORs with fgXorMask.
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
        // Op 7 ORs in fgXorMask.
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
        // Op 3 stores fgXorMask as it is. Rows are not replicated, because pixels under clear bits
        // keep their own old values, which can differ from row to row.
        case 3:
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
                            yptile[tm] = surface.fgXorMask;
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
        // Any other op uses the AND-then-XOR form, again only on set bits.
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
    MaskOnlyByteRenderer(PixelBuffer surface) {
        super(surface);
        this.surface = surface;
    }
}
