/*
 * Fills a rectangle of a tiled byte surface by repeating a source pattern row by row, starting at
 * the pattern phase for (x, y). The surface supplies the phase, the first destination offset and
 * the range of tiles to visit. Each tile contributes tileSpanWidths rows spaced by stride, and
 * later tiles start again at offset x. The pattern row ty carries across tiles and wraps at
 * sourceHeight. A colour mask other than -1, or any raster op other than 3, goes through per-row
 * PixelBuffer helpers, while op 3 copies pattern bytes directly.
 */
package com.lorranix.tta.client.raster;

class ByteTiledRenderer extends PixelPainter {
    private PixelBuffer surface;

    public void fillRect(final int x, final int y, final int w, final int h) {
        // These one-element arrays act as out-parameters: forwardPatternPhase is handed them, and
        // their first entries are then read as the starting pattern column and row.
        final int[] bx = new int[1];
        final int[] by = new int[1];
            
        PixelBuffer.forwardPatternPhase(surface, x, y, bx, by);

        int tx = bx[0];
        int ty = by[0];

        int t;
        // This is the offset of the first destination row inside the first tile. The loops below
        // read firstTile, lastTile and tileSpanWidths only after this call, so it must come first.
        t = surface.locateRange(x, y, h);

        // Any mask other than all bits set sends every row through forwardDrawPattern with the
        // raster op, bypassing the direct copy paths.
        if (surface.colorMask != -1) {
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                final byte[] yptile = surface.tileData[ptile];
                int tnow = t;
                for (int tj = 0; tj < yn;) {
                    PixelBuffer.forwardDrawPattern(surface,
                                                   yptile,
                                                   tnow,
                                                   w,
                                                   tx, ty,
                                                   surface.rasterOpCode);
                    ty++;
                    tj++;
                    // Wrapping here makes the fill repeat vertically every sourceHeight rows.
                    if (ty == surface.sourceHeight) {
                        ty = 0;
                    }
                    tnow += surface.stride;
                }

                // Tiles after the first begin at column x rather than at the offset from
                // locateRange.
                t = x;
            }
            return;
        }

        int remainderWidth, spanWidth, xps, xe, tail;
        int nextByte, leftOver;
        byte[][] patternRows;

        int tnow;

        switch (surface.rasterOpCode) {
        case 3: // copy the source pattern
            spanWidth = 0;
            // Each row splits into a head of tail bytes that finishes the current pattern copy,
            // then xps whole pattern widths, then a spanWidth remainder. With sourceWidth 8, tx 3
            // and w 20 this gives tail 5, remainderWidth 15, spanWidth 7, leftOver 8, xps 1 and xe
            // 13, covering 5 + 8 + 7 = 20 bytes.
            tail = surface.sourceWidth - tx;
            leftOver = 0;
            // When tx is 0 there is no partial head, so the whole widths start at tnow.
            if (tail == surface.sourceWidth) {
                tail = 0;
            }
            // A rectangle narrower than the head takes only w bytes of it, with no whole widths,
            // and spanWidth stays 0.
            if (tail > w) {
                tail = w;
                remainderWidth = 0;
                xps = 0;
            } else {
                remainderWidth = w - tail;
                spanWidth = remainderWidth % surface.sourceWidth;
                leftOver = remainderWidth - spanWidth;
                xps = leftOver / surface.sourceWidth;
            }

            // This is where the trailing partial copy begins within the row.
            xe = surface.sourceWidth * xps + tail;
            patternRows = surface.sourceBitmap.getByteRows();
            // With a single pattern tile, all pattern rows lie end to end in patternRows[0],
            // sourceWidth bytes each.
            if (surface.sourceTileCount == 1) {
                for (int ptile = surface.firstTile;
                     ptile <= surface.lastTile;
                     ptile++) {
                    final int yn = surface.tileSpanWidths[ptile];
                    final byte[] yptile = surface.tileData[ptile];

                    tnow = t;

                    for (int tj = 0; tj < yn;) {
                        // Once sourceHeight rows of this tile are written, ty has wrapped exactly,
                        // so this row matches row tj % sourceHeight of the same tile and is copied
                        // from there instead of being rebuilt.
                        if (tj >= surface.sourceHeight) {
                            // fill in the yptile at line tj+surface.sourceHeight
                            System.arraycopy(yptile, t + (tj % surface.sourceHeight)*surface.stride, yptile, tnow, w);
                        } else {
                            nextByte = surface.sourceWidth * ty;
                            if (tail > 0) {
                                System.arraycopy(patternRows[0],
                                                 nextByte + tx,
                                                 yptile, tnow,
                                                 tail);
                            }
                            if (xps > 0) {
                                surface.copyRepeatedBlock(yptile,
                                              tnow + tail, patternRows[0],
                                              nextByte, surface.sourceWidth, xps);
                            }
                            if (spanWidth > 0) {
                                System.arraycopy(patternRows[0], nextByte, yptile,
                                                 tnow + xe, spanWidth);
                            }
                        }
                        ty++;
                        if (ty == surface.sourceHeight) {
                            ty = 0;
                        }
                        tj++;
                        tnow += surface.stride;
                    }
                    t = x;
                }
            } else { // multi pattern
                int yn;
                // Here the pattern is split into blocks of sourceTileRows rows: ty2 picks the
                // block and ty - ty2*sourceTileRows gives the row inside it. For example, with
                // sourceTileRows 4 and ty 9, the block is 2 and the local row is 1. ty2 is carried
                // across tiles along with ty.
                int ty2 = ty/surface.sourceTileRows;
                for (int ptile = surface.firstTile;
                     ptile <= surface.lastTile;
                     ptile++) {
                    yn = surface.tileSpanWidths[ptile];
                    final byte[] yptile = surface.tileData[ptile];

                    tnow = t;
                    for (int tj = 0; tj < yn;) {
                        if (tj >= surface.sourceHeight) {
                            // fill in the yptile at line tj+surface.sourceHeight
                            System.arraycopy(yptile, t + (tj % surface.sourceHeight)*surface.stride, yptile, tnow, w);
                        } else {
                            nextByte = surface.sourceWidth * (ty - ty2*surface.sourceTileRows);
                            if (tail > 0) {
                                System.arraycopy(patternRows[ty2],
                                                 nextByte + tx,
                                                 yptile, tnow,
                                                 tail);
                            }
                            if (xps > 0) {
                                surface.copyRepeatedBlock(yptile,
                                              tnow + tail, patternRows[ty2],
                                              nextByte, surface.sourceWidth, xps);
                            }
                            if (spanWidth > 0) {
                                System.arraycopy(patternRows[ty2], nextByte, yptile,
                                                 tnow + xe, spanWidth);
                            }
                        }
                        ty++;
                        // The block index resets together with the row when the pattern wraps.
                        if (ty == surface.sourceHeight) {
                            ty = 0;
                            ty2 = 0;
                        } else {
                            ty2 = ty/surface.sourceTileRows;
                        }
                        tj++;
                        tnow += surface.stride;
                    }
                    t = x;

                }   

            }

            break;
        // Other raster ops are applied row by row through forwardFillPattern, using the same phase
        // tracking.
        default:
            for (int ptile = surface.firstTile;
                 ptile <= surface.lastTile;
                 ptile++) {
                final int yn = surface.tileSpanWidths[ptile];
                        
                final byte[] yptile = surface.tileData[ptile];
                tnow = t;
                for (int tj = 0; tj < yn;) {
                    PixelBuffer.forwardFillPattern(surface,
                                                   yptile,
                                                   tnow,
                                                   w,
                                                   tx, ty,
                                                   surface.rasterOpCode
                        );
                    ty++;
                    tj++;
                    if (ty == surface.sourceHeight) {
                        ty = 0;
                    }
                    tnow += surface.stride;
                }
                t = x;
            }
        }        
    }

    /**
     * The surface is passed to PixelPainter and also kept under its concrete type, so the tile and
     * pattern fields can be read directly.
     */
    ByteTiledRenderer(PixelBuffer surface) {
        super(surface);
        this.surface = surface;
    }

}
