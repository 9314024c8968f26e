/*
 * Fills a rectangle of a tiled int surface with a repeating brush. computeBrushPhase gives the
 * starting brush column and row, and prepareRegion gives the first destination offset. Each tile
 * from firstTile to lastTile then contributes rowCounts rows spaced by stride. The brush row ty
 * carries across tiles and wraps at brushHeight. A plane mask other than -1, or any raster op
 * other than 3, uses TiledBitmap2 helpers per row, while op 3 copies brush ints directly.
 */
package com.lorranix.tta.client.raster;

class IntTiledRenderer extends Painter {
    private TiledBitmap2 surface;

    public void fillRect(final int x, final int y, final int w, final int h) {
        // These one-element arrays are out-parameters, and their first entries are read back as
        // the starting brush column and row.
        final int[] bx = new int[1];
        final int[] by = new int[1];
            
        TiledBitmap2.computeBrushPhase(surface, x, y, bx, by);

        int tx = bx[0];
        int ty = by[0];
    
        int ti;

        int[] xptile = null;
        int xpad;
        int offset = 0, loffset;
        int[][] brush;
        int remainderWidth, headWidth, rightStart, brushTileRow;
        int tailWidth;
    
        // ti is the running destination offset, starting at what prepareRegion returns. The loops
        // read firstTile, lastTile and rowCounts only after this call.
        ti = surface.prepareRegion(x, y, h);

        // Any plane mask other than all bits set routes every row through fillPattern with the
        // raster op.
        if (surface.planeMask != -1) {
            for (int t = surface.firstTile; t <= surface.lastTile; t++) {
                int yn = surface.rowCounts[t];
                xptile = surface.tiles[t];
                for (int voffset = 0; voffset < yn;) {
                    TiledBitmap2.fillPattern(surface,
                                             xptile,
                                             ti,
                                             w,
                                             tx,
                                             ty,
                                             surface.rasterOp);
                    ty++;
                    voffset++;
                    if (ty == surface.brushHeight) {
                        ty = 0;
                    }
                    ti += surface.stride;
                }
                // Tiles after the first start their rows at column x.
                ti = x;
            }
            return;
        }

        switch (surface.rasterOp) {
        case 3: // copy the brush pattern
            // Each row is a head finishing the current brush copy, then xpad whole brush widths,
            // then tailWidth leftover ints. With brushWidth 4, tx 1 and w 10 this gives headWidth
            // 3, remainderWidth 7, tailWidth 3, xpad 1 and rightStart 7, covering 3 + 4 + 3 = 10.
            headWidth = surface.brushWidth - tx;
            tailWidth = 0;
            // A phase of 0 means no partial head.
            if (headWidth == surface.brushWidth) {
                headWidth = 0;
            }
            // A rectangle narrower than the head gets only w ints and nothing else.
            if (headWidth > w) {
                headWidth = w;
                remainderWidth = 0;
                xpad = 0;
            } else {
                remainderWidth = w - headWidth;
                tailWidth = remainderWidth % surface.brushWidth;
                xpad = remainderWidth - tailWidth;
                xpad = xpad / surface.brushWidth;
            }

            rightStart = surface.brushWidth * xpad + headWidth;
            brush = surface.brush.getIntRows();
            // With one brush tile, every brush row sits in brush[0] at ty * brushWidth.
            if (surface.brushTileCount == 1) { // one pattern full
            for (int t = surface.firstTile; t <= surface.lastTile; t++) {
                    int yn = surface.rowCounts[t];
                    xptile = surface.tiles[t];
                    // loffset keeps this tile's first-row offset as the source for replicated
                    // rows, while ti moves down by stride.
                    loffset = ti;
                    for (int voffset = 0; voffset < yn;) {
                        // After brushHeight rows, ty has wrapped exactly, so the row equals the
                        // one voffset % brushHeight rows into this tile and is copied whole.
                        if (voffset >= surface.brushHeight) {
                            System.arraycopy(xptile,
                                             loffset + (voffset % surface.brushHeight) * surface.stride,
                                             xptile, ti,
                                             w);
                        } else {
                            offset = ty * surface.brushWidth;
                            if (headWidth > 0) {
                                System.arraycopy(brush[0], offset + tx, xptile, ti, headWidth);
                            }
                            if (xpad > 0) {
                                surface.copyRows(xptile, ti + headWidth, brush[0], offset, surface.brushWidth, xpad);
                            }
                            if (tailWidth > 0) {
                                System.arraycopy(brush[0], offset, xptile, ti + rightStart, tailWidth);
                            }
                        }
                        ty++;
                        if (ty == surface.brushHeight) {
                            ty = 0;
                        }
                        voffset++;
                        ti += surface.stride;
                    }
                    ti = x;
                }
            } else { // multi pattern
                // The brush here is split into blocks of brushRowsPerTile rows. For example, with
                // brushRowsPerTile 8 and ty 19, the block is 2 and the offset is 3 * brushWidth.
                // The block index is computed once and then carried across tiles.
                brushTileRow = ty/surface.brushRowsPerTile;
            for (int t = surface.firstTile; t <= surface.lastTile; t++) {
                int yn = surface.rowCounts[t];
                xptile = surface.tiles[t];
                loffset = ti;
                for (int voffset = 0; voffset < yn;) {
                    if (voffset >= surface.brushHeight) {
                        System.arraycopy(xptile,
                                         loffset + (voffset % surface.brushHeight) * surface.stride,
                                         xptile, ti,
                                         w);
                    } else {
                        offset = (ty - brushTileRow*surface.brushRowsPerTile) * surface.brushWidth;
                        if (headWidth > 0) {
                            System.arraycopy(brush[brushTileRow], offset + tx, xptile, ti, headWidth);
                        }
                        if (xpad > 0) {
                            surface.copyRows(xptile, ti + headWidth, brush[brushTileRow], offset, surface.brushWidth, xpad);
                        }
                        if (tailWidth > 0) {
                            System.arraycopy(brush[brushTileRow], offset, xptile, ti + rightStart, tailWidth);
                        }
                    }
                    ty++;
                    if (ty == surface.brushHeight) {
                        // The block resets along with ty when the brush wraps vertically.
                        brushTileRow = 0;
                        ty = 0;
                    } else {
                        brushTileRow = ty/surface.brushRowsPerTile;
                    }
                    voffset++;
                    ti += surface.stride;
                }
                ti = x;

            }   

            }

            break;
        // Remaining raster ops go through fillPatternRop one row at a time.
        default:
            for (int t = surface.firstTile; t <= surface.lastTile; t++) {
                int yn = surface.rowCounts[t];
                        
                xptile = surface.tiles[t];
                for (int voffset = 0; voffset < yn;) {
                    TiledBitmap2.fillPatternRop(surface,
                                                xptile,
                                                ti,
                                                w,
                                                tx,
                                                ty,
                                                surface.rasterOp
                        );
                    ty++;
                    voffset++;
                    if (ty == surface.brushHeight) {
                        ty = 0;
                    }
                    ti += surface.stride;
                }
                ti = x;
            }
        }        
    }

    /**
     * The surface is handed to Painter and also kept as a TiledBitmap2 for direct field access.
     */
    IntTiledRenderer(TiledBitmap2 surface) {
        super(surface);
        this.surface = surface;
    }

}
