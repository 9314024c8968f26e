/*
 * Draws into a TiledBitmap whose pixels are int arrays split into horizontal bands,
 * bitmap.tiles[band], each holding rows bitmap.stride ints apart. Glyphs, rectangles, lines,
 * polygons, copied areas and bit planes are drawn the same way. bitmap.locate gives a start
 * offset, then the code walks bitmap.firstBand through lastBand, takes spanRows[band] rows from
 * each and resets the offset to the bare x column whenever a new band begins. Pixels are combined
 * according to bitmap.rasterOp using fgAnd/fgXor (and bgAnd/bgXor or foreground/background where a
 * source bit is clear). The text and polygon methods also write their bounds into the shared
 * bitmap.dirtyRect and hand back that same object.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

class BitmapPainter3 implements FrameRenderer {
    /**
     * Reads one pixel from the band holding yrel; only xrel and yrel are used. For example, with
     * bandHeight 32, yrel 70 falls in band 2, and the row within it is 70 minus rowStart[2].
     */
    public int getRegionIndex(int x, int y, int xrel, int yrel) {
        int bandIndex = yrel / bitmap.bandHeight;
        int offset = (yrel - bitmap.rowStart[bandIndex]) * bitmap.stride;
        return bitmap.tiles[bandIndex][offset + xrel];
    }
    
    /**
     * The single drawing target every method reads and writes: tiles, band bookkeeping, colours,
     * raster ops and dirtyRect. It is set by the constructor.
     */
    private TiledBitmap bitmap;
    /**
     * Empty, because every method in this class writes straight into bitmap.tiles as it draws.
     */
    public void flush() { }

    /**
     * Passes the call unchanged to the bitmap; nothing is combined here.
     */
    public void drawBitmap(byte[] data, int offset, int encoding, 
			   int x, int y, int width, 
			   int height, int length) { 
	bitmap.drawBitmap(data, offset, encoding, x,
			y, width, height, length);
    }

    /**
     * Passes the call to bitmap.drawInterlaced and returns whatever rectangle that call gives.
     */
    public Rectangle drawBitmapRect(byte[] data, int offset, 
				    int encoding, int x, 
				    int y, int width, 
				    int height, int rows, 
				    int firstRow, int rowStep) {
	return bitmap.drawInterlaced(data, offset,
				encoding, x, 
				y, width, height, rows,
				firstRow, rowStep);
    }
    
    /**
     * Draws each glyph named in data using and-then-xor with fgAnd/fgXor, so a foreground pixel of
     * a glyph combines with the existing pixel, and a clear bit leaves the pixel untouched. The
     * union of the glyph boxes is stored in bitmap.dirtyRect.
     */
    public void drawXorBitmap(int xdst, int ydst, byte[] data, 
			      int cmdoffset, int ncmds) {
	// The bounds start inverted, so the first glyph sets them. If ncmds is 0 nothing widens them,
	// and dirtyRect gets x = bitmap.width with width -bitmap.width.
	int left = bitmap.width;
	int right = 0;
	int top = bitmap.height;
	int bottom = 0;
	for (int i = 0; i < ncmds; i++) {
	    // Masking with 0xff turns a signed byte into a font index in 0..255.
	    int index = data[cmdoffset++] & 0xff;
	    AnchoredBitmap bm = bitmap.font[index];

	    int height = bm.height;
	    int width = bm.width;
	    byte[] pixels = bm.pixels;
	    int stride = bm.stride;

	    // The glyph box is shifted from the pen by anchorX/anchorY, and the pen then moves right
	    // by anchorZ, so successive glyphs lay out along one row.
	    int glyphX = xdst + bm.anchorX;
	    int glyphY = ydst - bm.anchorY;
	    xdst += bm.anchorZ;
	    
	    // dirty rect tracking
	    if (glyphX < left) {
		left = glyphX;
	    }
	    if (glyphX + width > right) {
		right = glyphX + width;
	    }
	    if (glyphY < top) {
		top = glyphY;
	    }
	    if (glyphY + height > bottom) {
		bottom = glyphY + height;
	    }

	    // Its result is the start offset in the first band's array. The band loops below read
	    // firstBand, lastBand and spanRows, and rely on this call for the glyph's height rows.
	    int dstOffset = bitmap.locate(glyphX, glyphY, height);
	    // Glyph rows wider than 8 pixels span several bytes and are read byte by byte. Narrower
	    // glyphs fit one byte per row and take the simpler branch below.
	    if (width > 8) {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; 
		     band++) {
		// Each band covers part of the glyph's rows; pixelLine keeps counting across bands, so
		// glyph row n always maps to the n-th destination row.
		int nrows = bitmap.spanRows[band];
		int[] scan = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			// Each glyph row is stride bytes long, with the leftmost pixel in bit 0 of its first
			// byte.
			int srcOffset = stride * pixelLine;
			int wcurr = width;
			int yoff = dstOffset;

			while (wcurr >= 8) {
			    byte bits = pixels[srcOffset++];

			    // An all-zero byte covers 8 untouched pixels, so the write position just jumps 8.
			    if (bits == 0x00) {
				yoff += 8;
			    } else {
				// pbit is a byte, so shifting past 0x80 wraps it to 0. The loop therefore visits
				// exactly 8 pixels (1, 2, 4 … 0x80) and leaves pbit at 0, which the reset after
				// the loop undoes.
				while (pbit != 0x00) {
				    if ((bits & pbit) != 0x00) {
					scan[yoff] &= bitmap.fgAnd;
					scan[yoff] ^= bitmap.fgXor;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			    wcurr -= 8;
			    pbit = 1;
			}

			// process remaining bits
			if (wcurr > 0) {
			    // After the full bytes, wcurr pixels remain in the next byte. For width 13, one
			    // full byte covers 8 pixels and wcurr is 5 here. If none of those bits is set, the
			    // run is skipped in one step.
			    byte bits = pixels[srcOffset];
			    if ((bits & TiledBitmap.lowBitMasks[wcurr]) == 
				0x00) {
				yoff += wcurr;
			    } else {
				while (wcurr-- > 0) {
				    if ((bits & pbit) != 0x00) {
					scan[yoff] &= bitmap.fgAnd;
					scan[yoff] ^= bitmap.fgXor;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			}
			pixelLine++;
			dstOffset += bitmap.stride;
		    }
		    // Rows in the next band start at that band's row 0, so only the column offset carries
		    // over.
		    dstOffset = glyphX;
		}
	    } else {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; 
		     band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] scan = bitmap.tiles[band];

		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			int yoff = dstOffset;
			// Narrow glyphs use the first byte of each row, found at pixelLine, which steps by
			// stride per row.
			byte bits = pixels[pixelLine];
			int wcurr = width;

			if ((bits & TiledBitmap.lowBitMasks[wcurr]) != 
			    0x00) {
			    while (wcurr-- > 0) {
				if ((bits & pbit) != 0x00) {
				    scan[yoff] &= bitmap.fgAnd;
				    scan[yoff] ^= bitmap.fgXor;
				}
				yoff++;
				pbit <<= 1;
			    }
			} else {
			    yoff += wcurr;
			}
			pixelLine += stride;
			dstOffset += bitmap.stride;
		    }
		    dstOffset = glyphX;
		}
	    }
	}
	// update dirty rect, as accumulated earlier
	bitmap.dirtyRect.x = left;
	bitmap.dirtyRect.y = top;
	// Width and height are exclusive extents: right and bottom were one past the last glyph pixel.
	bitmap.dirtyRect.width = right - left;
	bitmap.dirtyRect.height = bottom - top;
    }
    
    /**
     * With rasterOp 3 each set glyph bit overwrites the pixel with fgXor. Any other op is handed
     * to drawXorBitmap, which applies and-then-xor. Both paths leave the glyph bounds in
     * bitmap.dirtyRect and return that object.
     */
    public Rectangle drawText(int xdst, int ydst, byte[] data, 
				 int cmdoffset, int ncmds) {
	if (bitmap.rasterOp != 3) {
	    drawXorBitmap(xdst, ydst, data, cmdoffset, ncmds);
	    return bitmap.dirtyRect;
	}
	int left = bitmap.width;
	int right = 0;
	int top = bitmap.height;
	int bottom = 0;
	for (int i = 0; i < ncmds; i++) {
	    int index = data[cmdoffset++] & 0xff;
	    AnchoredBitmap bm = bitmap.font[index];
	    int height = bm.height;
	    int width = bm.width;
	    byte[] pixels = bm.pixels;
	    int stride = bm.stride;

	    int glyphX = xdst + bm.anchorX;
	    int glyphY = ydst - bm.anchorY;
	    xdst += bm.anchorZ;

	    // dirty rect tracking
	    if (glyphX < left) {
		left = glyphX;
	    }
	    if (glyphX + width > right) {
		right = glyphX + width;
	    }
	    if (glyphY < top) {
		top = glyphY;
	    }
	    if (glyphY + height > bottom) {
		bottom = glyphY + height;
	    }
	    
	    int dstOffset = bitmap.locate(glyphX, glyphY, height);
	    if (width > 8) {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] scan = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			int srcOffset = stride * pixelLine;
			int wcurr = width;
			int yoff = dstOffset;
			
			while (wcurr >= 8) {
			    byte bits = pixels[srcOffset++];
			    if (bits == 0x00) {
				yoff += 8;
			    } else {
				while (pbit != 0x00) {
				    if ((bits & pbit) != 0x00) {
					// Op 3 stores fgXor outright instead of combining it with the old pixel.
					scan[yoff] = bitmap.fgXor;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			    wcurr -= 8;
			    pbit = 1;
			}
			
			// process remaining bits
			if (wcurr > 0) {
			    byte bits = pixels[srcOffset];
			    if ((bits & TiledBitmap.lowBitMasks[wcurr]) == 
				0x00) {
				yoff += wcurr;
			    } else {
		    		while (wcurr-- > 0) {
				    if ((bits & pbit) != 0x00) {
					scan[yoff] = bitmap.fgXor;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			}
			pixelLine++;
			dstOffset += bitmap.stride;
		    }
		    dstOffset = glyphX;
		}
	    } else {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] scan = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			int yoff = dstOffset;
			byte bits = pixels[pixelLine];
			int wcurr = width;
			if ((bits & TiledBitmap.lowBitMasks[wcurr]) != 
			    0x00) {
			    while (wcurr-- > 0) {
				if ((bits & pbit) != 0x00) {
				    scan[yoff] = bitmap.fgXor;
				}
				yoff++;
				pbit <<= 1;
			    }
			} else {
			    yoff += wcurr;
			}
			pixelLine += stride;
			dstOffset += bitmap.stride;
		    }
		    dstOffset = glyphX;
		}
	    }
	}
	// update dirty rect, as accumulated earlier
	bitmap.dirtyRect.x = left;
	bitmap.dirtyRect.y = top;
	bitmap.dirtyRect.width = right - left;
	bitmap.dirtyRect.height = bottom - top;
	return bitmap.dirtyRect;
    }

    
    /**
     * Draws glyphs opaquely: every pixel of the glyph box is written, with foreground where the
     * bit is set and background where it is clear. bitmap.rasterOp is not consulted here.
     */
    public Rectangle drawImageText(int xdst, int ydst, byte[] data, 
				       int cmdoffset, int ncmds) {
	int left = bitmap.width;
	int right = 0;
	int top = bitmap.height;
	int bottom = 0;
	for (int i = 0; i < ncmds; i++) {
	    int index = data[cmdoffset++] & 0xff;
	    AnchoredBitmap bm = bitmap.font[index];
	    int height = bm.height;
	    int width = bm.width;
	    byte[] pixels = bm.pixels;
	    int stride = bm.stride;

	    int glyphX = xdst + bm.anchorX;
	    int glyphY = ydst - bm.anchorY;
	    xdst += bm.anchorZ;

	    // dirty rect tracking
	    if (glyphX < left) {
		left = glyphX;
	    }
	    if (glyphX + width > right) {
		right = glyphX + width;
	    }
	    if (glyphY < top) {
		top = glyphY;
	    }
	    if (glyphY + height > bottom) {
		bottom = glyphY + height;
	    }

	    int dstOffset = bitmap.locate(glyphX, glyphY, height);

	    if (width > 8) {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] scan = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			int srcOffset = stride * pixelLine;
			int wcurr = width;
			int yoff = dstOffset;
			
			while (wcurr >= 8) {
			    byte bits = pixels[srcOffset++];
			    if (bits == 0x00) {
				// A zero byte still has to paint 8 background pixels, so it is written out
				// unrolled rather than skipped as in the transparent paths.
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
				scan[yoff++] = bitmap.background;
			    } else {
				while (pbit != 0x00) {
				    if ((bits & pbit) != 0x00) {
					scan[yoff] = bitmap.foreground;
				    } else {
					scan[yoff] = bitmap.background;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			    wcurr -= 8;
			    pbit = 1;
			}
			
			// process remaining bits
			if (wcurr > 0) {
			    byte bits = pixels[srcOffset];
			    if ((bits & TiledBitmap.lowBitMasks[wcurr]) == 
				0x00) {
				while (wcurr-- > 0) {
				    scan[yoff++] = bitmap.background;
				}
			    } else {
		    		while (wcurr-- > 0) {
				    if ((bits & pbit) != 0x00) {
					scan[yoff] = bitmap.foreground;
				    } else {
					scan[yoff] = bitmap.background;
				    }
				    yoff++;
				    pbit <<= 1;
				}
			    }
			}
			pixelLine++;
			dstOffset += bitmap.stride;
		    }
		    dstOffset = glyphX;
		}
	    } else {
		int pixelLine = 0;
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] scan = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			byte pbit = 1;
			int yoff = dstOffset;
			byte bits = pixels[pixelLine];
			int wcurr = width;

			if ((bits & TiledBitmap.lowBitMasks[wcurr]) == 
			    0x00) {
			    while (wcurr-- > 0) {
				scan[yoff++] = bitmap.background;
			    }
			} else {
	    		    while (wcurr-- > 0) {
				if ((bits & pbit) != 0x00) {
				    scan[yoff] = bitmap.foreground;
				} else {
				    scan[yoff] = bitmap.background;
				}
				yoff++;
				pbit <<= 1;
			    }
			}
			pixelLine += stride;
			dstOffset += bitmap.stride;
		    }
		    dstOffset = glyphX;
		}
	    }
	}
	// update dirty rect, as accumulated earlier
	bitmap.dirtyRect.x = left;
	bitmap.dirtyRect.y = top;
	bitmap.dirtyRect.width = right - left;
	bitmap.dirtyRect.height = bottom - top;
	return bitmap.dirtyRect;
    }
    
    /**
     * Fills a width by height block at (xdst, ydst) with the op chosen by bitmap.rasterOp. In most
     * cases rows advance by bitmap.width, but op 3 leaves the row loop to
     * TiledBitmap.callFillRows.
     */
    public void fillRect(int xdst, int ydst, int width, int height) {
        // The result is the offset in the first band; every later band restarts at column xdst.
        int dstOffset = bitmap.locate(xdst, ydst, height);
	switch (bitmap.rasterOp) {
	case 6:
	    // xor all pixels with the foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] bdata = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    for (int col = 0; col < width; col++) {
			bdata[dstOffset+col] = bdata[dstOffset+col] ^ bitmap.fgXor;
		    }
		    dstOffset += bitmap.width;
		}
		dstOffset = xdst;
	    }
	    break;
	case 7:
	    // or the foreground into all pixels
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] bdata = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    for (int col = 0; col < width; col++) {
			bdata[dstOffset + col] |= bitmap.fgXor;
		    }
		    dstOffset += bitmap.width;
		}
		dstOffset = xdst;
	    }
	    break;
	case 3:
	    // set all pixels to the foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		// Op 3 writes the whole band through one helper call per band, with spanRows[band] rows of
		// width pixels each.
		TiledBitmap.callFillRows(bitmap, bitmap.tiles[band], 
				  dstOffset, width, bitmap.spanRows[band], 
				  bitmap.fgXor);
		dstOffset = xdst;
	    }
	    break;
	case 1:
	    // and all pixels with the foreground mask
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] bdata = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    for (int col = 0; col < width; col++) {
			bdata[dstOffset + col] &= bitmap.fgAnd;
		    }
		    dstOffset += bitmap.width;
		}
		dstOffset = xdst;
	    }
	    break;
	default:
	    // and with the foreground mask, then xor with the foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] bdata = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    for (int col = 0; col < width; col++) {
			bdata[dstOffset + col] &= bitmap.fgAnd;
			bdata[dstOffset + col] ^= bitmap.fgXor;
		    }
		    dstOffset += bitmap.width;
		}
		dstOffset = xdst;
	    }
	    break;
	}
    }   

    /**
     * Copies a rectangle from source into the bitmap through TiledBitmap.callCombineAndXor, one
     * row per call. It picks a row and column order so that an overlapping source and destination
     * are read before they are overwritten.
     */
    private final void tilePatternBits(int xsrc, int ysrc, int width, int height,
				       FrameSource source, int xdst, int ydst) {
	int incr, pincr, scanLength, ysrcOffset;
	int dstReset, srcReset, srcTileIndex, srcOffset;
	// Source offsets are computed as row * srcTileHeight + x, so this value acts as the source's
	// row pitch.
	int srcTileHeight = source.getHeight();
	int[][] srcTiles = source.getIntRows();
	// Rows per source tile. For example, tiles of 4096 ints with pitch 64 hold 64 rows, so ysrc 70
	// lies in tile 1 at in-tile row 6, srcOffset is 6*64 + xsrc, and 58 rows are left before the
	// next tile.
	int srcTileWidth = srcTiles[0].length/srcTileHeight;
	
	// Only the band range set up for the destination rows is used; the returned offset is
	// recomputed below.
	bitmap.locate(xdst, ydst, height);

	// If the destination is above the source, copying top-down reads each source row before any
	// write can reach it.
	if (ydst < ysrc) {
	    pincr = bitmap.stride;
	    scanLength = srcTileHeight;
	    incr = 1;
	    dstReset = xdst;
	    srcReset = xsrc;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    // ysrcOffset counts the rows left in the current source tile, including the current one.
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	} else if (ydst > ysrc) {
	    // copy bottom-up
	    ysrc += height - 1;
	    ydst += height - 1;
	    // Walking upward: both the destination and source offsets step back one row per line.
	    pincr = -bitmap.stride;
	    scanLength = -srcTileHeight;
	    incr = 1;
	    // When walking up into the previous tile, copying resumes at that tile's last row.
	    srcReset = (srcTileWidth-1)*srcTileHeight + xsrc;
	    // In bottom-up order each new band is entered at its last row.
	    dstReset = (bitmap.bandHeight-1)*bitmap.stride + xdst;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    // In bottom-up order, the rows left are those from the tile's first row up to and
	    // including ysrc. For example, ysrc 70 with 64-row tiles leaves 7.
	    ysrcOffset = (ysrc+1)-srcTileIndex*srcTileWidth;
	} else if (xdst > xsrc) {
	    // same rows, copy right to left
	    int xsrcEnd = xsrc + (width - 1);
	    // On the same rows with the destination to the right, columns are copied from the right
	    // end leftwards (incr -1), so source pixels are read before being overwritten.
	    xdst += width - 1;
	    pincr = bitmap.stride;
	    scanLength = srcTileHeight;
	    incr = -1;
	    dstReset = xdst;
	    srcReset = xsrcEnd;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrcEnd;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	} else {
	    scanLength = srcTileHeight;
	    pincr = bitmap.stride;
	    incr = 1;
	    dstReset = xdst;
	    srcReset = xsrc;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	}

	int bandIncr = 1;
	int dstOffset;
	int dstband;
	// Top-down copies start at the first band; bottom-up copies start at the last band and walk
	// back with bandIncr -1.
	if (ydst <= ysrc) {
	    dstband = bitmap.firstBand;
	    dstOffset = (ydst-bitmap.rowStart[bitmap.firstBand])*bitmap.stride 
		+ xdst;
	} else {
	    // start in lastband
	    dstband = bitmap.lastBand;
	    dstOffset = (ydst - bitmap.rowStart[bitmap.lastBand])*bitmap.stride 
		+ xdst;
	    bandIncr=-1;
	}
	// The number of bands to visit, counted down as the loop runs instead of comparing band to an
	// end index.
	int dstbandend = bitmap.lastBand - bitmap.firstBand + 1;

	if (srcTiles.length == 1) {
	    // source is a simple array
	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    // A source of a single tile is indexed by row pitch alone, with no tile switching.
		    TiledBitmap.callCombineAndXor(bitmap, dst, dstOffset, srcTiles[0],
				srcOffset, width, incr);
		    srcOffset += scanLength;
		    dstOffset += pincr;
		}	
		dstOffset = dstReset;
	    }
	} else {
	    // if source is tiled, move to the next tile when its rows run out
	    int[] src = srcTiles[srcTileIndex];

	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    TiledBitmap.callCombineAndXor(bitmap, dst, dstOffset, src, srcOffset, 
					width, incr);
		    ysrcOffset--;
		    // When a tile's rows run out, the copy moves to the neighbouring tile in the same
		    // direction as the band walk. If the index leaves the array, src keeps the last tile.
		    if (ysrcOffset <= 0) {
			srcTileIndex += bandIncr;
			srcOffset = srcReset;
			if (srcTileIndex >= 0 && 
			    srcTileIndex < srcTiles.length) {
			    src = srcTiles[srcTileIndex];
			}
			ysrcOffset = srcTileWidth;
		    } else {
			srcOffset += scanLength;
		    }
		    dstOffset += pincr;
		}
		dstOffset = dstReset;		    
	    }
	}
    }
    
    /**
     * Has the same direction and tile-walking logic as tilePatternBits, but each row goes through
     * TiledBitmap.callCombineCopy.
     */
    private final void tilePatternXor(int xsrc, int ysrc, int width, 
				      int height, FrameSource source, 
				      int xdst, int ydst) {
	int incr, pincr, scanLength, ysrcOffset;
	int dstReset, srcReset, srcTileIndex, srcOffset;
	int srcTileHeight = source.getHeight();
	int[][] srcTiles = source.getIntRows();
	int srcTileWidth = srcTiles[0].length/srcTileHeight;
	
	bitmap.locate(xdst, ydst, height);

	if (ydst < ysrc) {
	    pincr = bitmap.stride;
	    scanLength = srcTileHeight;
	    incr = 1;
	    dstReset = xdst;
	    srcReset = xsrc;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	} else if (ydst > ysrc) {
	    // copy bottom-up
	    ysrc += height - 1;
	    ydst += height - 1;
	    pincr = -bitmap.stride;
	    scanLength = -srcTileHeight;
	    incr = 1;
	    srcReset = (srcTileWidth-1)*srcTileHeight + xsrc;
	    dstReset = (bitmap.bandHeight-1)*bitmap.stride + xdst;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = (ysrc+1)-srcTileIndex*srcTileWidth;
	} else if (xdst > xsrc) {
	    // same rows, copy right to left
	    int xsrcEnd = xsrc + (width - 1);
	    xdst += width - 1;
	    pincr = bitmap.stride;
	    scanLength = srcTileHeight;
	    incr = -1;
	    dstReset = xdst;
	    srcReset = xsrcEnd;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrcEnd;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	} else {
	    scanLength = srcTileHeight;
	    pincr = bitmap.stride;
	    incr = 1;
	    dstReset = xdst;
	    srcReset = xsrc;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	}

	int bandIncr = 1;
	int dstOffset;
	int dstband;
	if (ydst <= ysrc) {
	    dstband = bitmap.firstBand;
	    dstOffset = (ydst-bitmap.rowStart[bitmap.firstBand])*bitmap.stride 
		+ xdst;
	} else {
	    // start in lastband
	    dstband = bitmap.lastBand;
	    dstOffset = (ydst - bitmap.rowStart[bitmap.lastBand])*bitmap.stride 
		+ xdst;
	    bandIncr=-1;
	}
	int dstbandend = bitmap.lastBand - bitmap.firstBand + 1;

	if (srcTiles.length == 1) {
	    // source is a simple array
	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    // Each call handles one row of width pixels, stepping by incr so that right-to-left
		    // copies work.
		    TiledBitmap.callCombineCopy(bitmap, dst, dstOffset, srcTiles[0],
				srcOffset, width, incr);
		    srcOffset += scanLength;
		    dstOffset += pincr;
		}	
		dstOffset = dstReset;
	    }
	} else {
	    // if source is tiled, move to the next tile when its rows run out
	    int[] src = srcTiles[srcTileIndex];

	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    TiledBitmap.callCombineCopy(bitmap, dst, dstOffset, src, srcOffset, 
					width, incr);
		    ysrcOffset--;
		    if (ysrcOffset <= 0) {
			srcTileIndex += bandIncr;
			srcOffset = srcReset;
			if (srcTileIndex >= 0 && 
			    srcTileIndex < srcTiles.length) {
			    src = srcTiles[srcTileIndex];
			}
			ysrcOffset = srcTileWidth;
		    } else {
			srcOffset += scanLength;
		    }
		    dstOffset += pincr;
		}
		dstOffset = dstReset;		    
	    }
	}
    }

    
    /**
     * Copies rows unchanged with System.arraycopy, using the same tile and band walking as the
     * other two pattern copies.
     */
    private final void tilePatternCopy(int xsrc, int ysrc, int width, 
				       int height, FrameSource source, 
				       int xdst, int ydst) {
	int pincr, scanLength, ysrcOffset;
	int dstReset, srcReset, srcTileIndex, srcOffset;
	int srcTileHeight = source.getHeight();
	int[][] srcTiles = source.getIntRows();
	int srcTileWidth = srcTiles[0].length/srcTileHeight;
	
	bitmap.locate(xdst, ydst, height);

	// No right-to-left case is needed, because System.arraycopy copies correctly even when source
	// and destination overlap in one array.
	if (ydst <= ysrc) {
	    pincr = bitmap.stride;
	    scanLength = srcTileHeight;
	    dstReset = xdst;
	    srcReset = xsrc;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = srcTileWidth - ysrc%srcTileWidth;
	} else {
	    // copy bottom-up
	    ysrc += height - 1;
	    ydst += height - 1;
	    pincr = -bitmap.stride;
	    scanLength = -srcTileHeight;
	    srcReset = (srcTileWidth-1)*srcTileHeight + xsrc;
	    dstReset = (bitmap.bandHeight-1)*bitmap.stride + xdst;
	    srcTileIndex = ysrc/srcTileWidth;
	    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcTileHeight + xsrc;
	    ysrcOffset = (ysrc+1)-srcTileIndex*srcTileWidth;
	}

	int bandIncr = 1;
	int dstOffset;
	int dstband;
	if (ydst <= ysrc) {
	    dstband = bitmap.firstBand;
	    dstOffset = (ydst-bitmap.rowStart[bitmap.firstBand])*bitmap.stride 
		+ xdst;
	} else {
	    // start in lastband
	    dstband = bitmap.lastBand;
	    dstOffset = (ydst - bitmap.rowStart[bitmap.lastBand])*bitmap.stride 
		+ xdst;
	    bandIncr=-1;
	}
	int dstbandend = bitmap.lastBand - bitmap.firstBand + 1;

	if (srcTiles.length == 1) {
	    // source is a simple array
	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    // Copies width ints per row.
		    System.arraycopy(srcTiles[0],srcOffset,dst,dstOffset,width);
		    srcOffset += scanLength;
		    dstOffset += pincr;
		}	
		dstOffset = dstReset;
	    }
	} else {
	    // if source is tiled, move to the next tile when its rows run out
	    int[] src = srcTiles[srcTileIndex];

	    for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		int nrows = bitmap.spanRows[band];
		int[] dst = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    System.arraycopy(src, srcOffset, dst, dstOffset, width);
		    ysrcOffset--;
		    if (ysrcOffset <= 0) {
			srcTileIndex += bandIncr;
			srcOffset = srcReset;
			if (srcTileIndex >= 0 && 
			    srcTileIndex < srcTiles.length) {
			    src = srcTiles[srcTileIndex];
			}
			ysrcOffset = srcTileWidth;
		    } else {
			srcOffset += scanLength;
		    }
		    dstOffset += pincr;
		}
		dstOffset = dstReset;		    
	    }
	}
    }

    public void copyArea(int xsrc, int ysrc, int width, int height, 
			  FrameSource source, int xdst, int ydst) {

	// A planeMask of -1 (all bits set) takes the plain paths: combineOp 3 copies rows unchanged and
	// any other combineOp combines them. Any other mask goes through applyMaskOpOf.
	if (bitmap.planeMask == -1) {
	    if (bitmap.combineOp == 3) {
		tilePatternCopy(xsrc, ysrc, width, height, source, xdst, ydst);
	    } else {
		// Any combineOp other than 3 goes through tilePatternXor, whose rows are combined by
		// callCombineCopy.
		tilePatternXor(xsrc, ysrc, width, height, source, xdst, ydst);
	    }
	    return;
	}
	tilePatternBits(xsrc, ysrc, width, height, source, xdst, ydst);
    }
    
    /**
     * Draws from a source bit mask. A one-pixel-wide source (srcWidth 1) is read as packed bit
     * rows. A source whose width equals bitmap.depth is read as int pixels tested against skey.
     * Set bits get the foreground op and clear bits the background op. Any other source width
     * draws nothing.
     */
    public void copyPlane(int xsrc, int ysrc, int width, 
				int height, FrameSource source, int xdst, 
				int ydst, int skey) {
	// As in the pattern copies, srcHeight is used as the source row pitch: bytes per bit row here,
	// ints per pixel row in the depth case.
	int srcHeight = source.getHeight();
	int srcWidth = source.getWidth();
	int ysrcEnd = ysrc + height;
	int xsrcEnd = xsrc + width;

	int dstOffset = bitmap.locate(xdst, ydst, height);

	// Bit plane source: source pixel x is bit x%8 of byte x/8 in its row.
	if (srcWidth == 1) {
	    byte[][] srcTiles = source.getByteRows();
	    int srcTileWidth = srcTiles[0].length/srcHeight;
	    
	    // index of the current row in the bitplane data
	    int ysrcOffset = ysrc * srcHeight;
	    // The unrolled op cases are only used for a single-tile source when rasterOp equals
	    // maskRasterOp; everything else goes to the general tiled loop below.
	    if (srcTiles.length == 1 && 
		bitmap.rasterOp == bitmap.maskRasterOp) {
		byte[] src = srcTiles[0];
		switch(bitmap.rasterOp) {
		case 3:
		    // set pixels to the foreground where the bit is set, else to the background
		    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
			int[] dst = bitmap.tiles[band];
			int nrows = bitmap.spanRows[band];
			for (int line = 0; line < nrows; line++) {
			    int yoff = dstOffset;
			    for (int bit = xsrc; bit < xsrcEnd; bit++) {
				// For example, xsrc 10 tests byte 1 of the row with mask 1<<2.
				if ((src[ysrcOffset + (bit/8)] & 
				     (1 << (bit % 8))) != 0x00) {
				    dst[yoff] = bitmap.fgXor;
				} else {
				    dst[yoff] = bitmap.bgXor; 
				}
				yoff++;
			    }
			    dstOffset += bitmap.stride;
			    ysrcOffset += srcHeight;
			}
			dstOffset = xdst;
		    }
		    return;
		case 6:
		    // xor with the foreground where the bit is set, else with the background
		    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
			int nrows = bitmap.spanRows[band];
			int[] dst = bitmap.tiles[band];
			for (int line = 0; line < nrows; line++) {
			    int yoff = dstOffset;
			    for (int bit = xsrc; bit < xsrcEnd; bit++) {
				if ((src[ysrcOffset + (bit/8)] & 
				     (1 << (bit % 8))) != 0x00) {
				    dst[yoff] ^= bitmap.fgXor;
				} else {
				    dst[yoff] ^= bitmap.bgXor; 
				}
				yoff++;
			    }
			    dstOffset += bitmap.stride;
			    ysrcOffset += srcHeight;
			}
			dstOffset = xdst;
		    }
		    return;
		default:
		    // and/xor with the foreground where the bit is set, else with the background
		    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
			int nrows = bitmap.spanRows[band];
			int[] dst = bitmap.tiles[band];
			for (int line = 0; line < nrows; line++) {
			    int yoff = dstOffset;
			    for (int bit = xsrc; bit < xsrcEnd; bit++) {
				if ((src[ysrcOffset + (bit/8)] & 
				     (1 << (bit % 8))) != 0x00) {
				    dst[yoff] &= bitmap.fgAnd;
				    dst[yoff] ^= bitmap.fgXor;
				} else {
				    dst[yoff] &= bitmap.bgAnd;
				    dst[yoff] ^= bitmap.bgXor;
				}
				yoff++;
			    }
			    dstOffset += bitmap.stride;
			    ysrcOffset += srcHeight;
			}
			dstOffset = xdst;
		    }
		    return;
		}
	    }

	    // General path: it walks source tiles top-down only, starting in the tile holding ysrc,
	    // with rowsLeft counting the rows left before the next tile.
	    int srcTileIndex = ysrc/srcTileWidth;
	    int rowsLeft = srcTileWidth - ysrc%srcTileWidth;
	    byte[] src = srcTiles[srcTileIndex];
	    // row offset within the current tile
	    ysrcOffset = (ysrc - srcTileIndex*srcTileWidth) * srcHeight;
            for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
                int nrows = bitmap.spanRows[band];
                int[] dst = bitmap.tiles[band];
                for (int line = 0; line < nrows; line++) {
                    int yoff = dstOffset;
                    for (int bit = xsrc; bit < xsrcEnd; bit++) {
                        if ((src[ysrcOffset + (bit/8)] & 
                             (1 << (bit % 8))) != 0x00) {
                            dst[yoff] &= bitmap.fgAnd;
                            dst[yoff] ^= bitmap.fgXor;
                        } else {
			    dst[yoff] &= bitmap.bgAnd;
			    dst[yoff] ^= bitmap.bgXor;
			}
			yoff++;
                    }
		    rowsLeft--;
                    if (rowsLeft <= 0) {
                        srcTileIndex++;
                        ysrcOffset = 0;
                        if (srcTileIndex >= 0 && 
                            srcTileIndex < srcTiles.length) {
                            src = srcTiles[srcTileIndex];
                        }
                        rowsLeft = srcTileWidth;
                    } else {
			ysrcOffset += srcHeight;
		    }
		    dstOffset += bitmap.stride;
                }
                dstOffset = xdst;
            }
	    return;
	}
	// Int pixel source: a pixel counts as set when it shares any bit with skey.
	if (srcWidth == bitmap.depth) {
	    int incr, pincr, scanLength, srcTileIndex, srcOffset, rowsLeft;
	    int srcReset, dstReset;
	    int[][] srcTiles = source.getIntRows();
	    int srcTileWidth = srcTiles[0].length/srcHeight;
	    
	    // Same rows with the destination to the right: pixels are walked from the right end
	    // leftwards, so overlap is read before it is written.
	    if (ydst == ysrc && xdst > xsrc) {
		incr = -1;
		xdst += width - 1;
		scanLength = srcHeight;
		pincr = bitmap.stride;
		srcTileIndex = ysrc/srcTileWidth;
		srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcHeight
		    + xsrcEnd - 1;
		rowsLeft = srcTileWidth - ysrc%srcTileWidth;
		srcReset = xsrcEnd - 1;
		dstReset = xdst;
	    } else {
		incr = 1;
		if (ydst <= ysrc) {
		    scanLength = srcHeight;
		    pincr = bitmap.stride;
		    srcTileIndex = ysrc/srcTileWidth;
		    srcOffset = (ysrc - srcTileIndex*srcTileWidth)*srcHeight + xsrc;
		    rowsLeft = srcTileWidth - ysrc%srcTileWidth;
		    srcReset = xsrc;
		    dstReset = xdst;
		} else {
		    // copy bottom-up
		    scanLength = -srcHeight;
		    pincr = -bitmap.stride;
		    // Bottom-up starts from the last source row, ysrcEnd - 1, and its tile.
		    srcTileIndex = (ysrcEnd - 1)/srcTileWidth;
		    srcOffset = (ysrcEnd - 1 - srcTileIndex*srcTileWidth)*srcHeight + xsrc;
		    // The rows from that tile's start up to and including ysrcEnd - 1, which is how many
		    // rows can be read moving up before switching tiles.
		    rowsLeft = ysrcEnd - srcTileIndex*srcTileWidth;
		    srcReset = (srcTileWidth-1)*srcHeight + xsrc;
		    dstReset = (bitmap.bandHeight-1)*bitmap.stride + xdst;
		}
	    }

	    int bandIncr = 1;
	    int dstband;
	    // Here ydst is not moved to the last row beforehand, so the bottom-up branch adds height -
	    // 1 itself.
	    if (ydst <= ysrc) {
		dstOffset = (ydst - bitmap.rowStart[bitmap.firstBand])*bitmap.stride 
		    + xdst;
		dstband = bitmap.firstBand;
	    } else {
		// start in lastband
		dstOffset = (ydst + height - 1
			     - bitmap.rowStart[bitmap.lastBand])*bitmap.stride 
		    + xdst;
		dstband = bitmap.lastBand;
		bandIncr = -1;
	    }
	    int dstbandend = bitmap.lastBand - bitmap.firstBand + 1;
	
	    int[] src = srcTiles[srcTileIndex];
	    // When both ops are 3, pixels are stored directly as fgXor or bgXor with no read of the
	    // old value.
	    if (bitmap.rasterOp == bitmap.maskRasterOp && 
		bitmap.rasterOp == 3) {
		// fast path
		for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		    int nrows = bitmap.spanRows[band];
		    int[] dst = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			int yoff = dstOffset;
			int xsrcOffset = srcOffset;
			for (int col = 0; col < width; col++) {
			    // skey selects which source bits count as foreground. For example, skey 4 makes
			    // pixel values 4, 5, 6 and 7 take the foreground.
			    if ((src[xsrcOffset] & skey) != 0x00) {
				dst[yoff] = bitmap.fgXor; 
			    } else {
				dst[yoff] = bitmap.bgXor; 
			    }
			    xsrcOffset += incr;
			    yoff += incr;
			}
			rowsLeft--;
			if (rowsLeft <= 0) {
			    srcTileIndex += bandIncr;
			    srcOffset = srcReset;
			    if (srcTileIndex >= 0 && 
				srcTileIndex < srcTiles.length) {
				src = srcTiles[srcTileIndex];
			    }
			    rowsLeft = srcTileWidth;
			} else {
			    srcOffset += scanLength;
			}
			dstOffset += pincr;
		    }
		    dstOffset = dstReset;
		}
		return;
	    } else {
		for (int band = dstband; dstbandend-- > 0; band += bandIncr) {
		    int nrows = bitmap.spanRows[band];
		    int[] dst = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			int yoff = dstOffset;
			int xsrcOffset = srcOffset;
			for (int col = 0; col < width; col++) {
			    if ((src[xsrcOffset] & skey) != 0x00) {
				dst[yoff] &= bitmap.fgAnd;
				dst[yoff] ^= bitmap.fgXor;
			    } else {
				dst[yoff] &= bitmap.bgAnd; 
				dst[yoff] ^= bitmap.bgXor; 
			    }
			    xsrcOffset += incr;
			    yoff += incr;
			}
			rowsLeft--;
			if (rowsLeft <= 0) {
			    srcTileIndex += bandIncr;
			    srcOffset = srcReset;
			    if (srcTileIndex >= 0 && 
				srcTileIndex < srcTiles.length) {
				src = srcTiles[srcTileIndex];
			    }
			    rowsLeft = srcTileWidth;
			} else {
			    srcOffset += scanLength;
			}
			dstOffset += pincr;
		    }
		    dstOffset = dstReset;
		}
		return;
	    }
	}
    }

    /**
     * The rows drawn exclude y2 in both directions. For y1 2 and y2 5 it covers rows 2, 3 and 4;
     * for y1 5 and y2 2 it covers rows 3, 4 and 5. Equal ends draw nothing.
     */
    protected void fillHLine(int x1, int y1, int y2) {
	// draw a vertical line at x1 - handle y1 > y2 and y2 > y1

	int dstOffset;
	// Descending ends start one row below y2, so y1 is included and y2 left out.
	if (y1 > y2) {
	    dstOffset = bitmap.locate(x1, y2+1, y1-y2);
	} else {
	    dstOffset = bitmap.locate(x1, y1, y2-y1);
	}
	switch(bitmap.rasterOp) {
	case 3:
	    // set all pixels to the foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] row = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    row[dstOffset] = bitmap.fgXor;
		    dstOffset += bitmap.stride;
		}
		dstOffset = x1;
	    }
	    return;
	case 1:
	    // operation = a & foreground mask
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] row = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    row[dstOffset] &= bitmap.fgAnd;
		    dstOffset += bitmap.stride;
		}
		dstOffset = x1;
	    }
	    return;
	case 6:
	    // operation = a ^ foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] row = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    row[dstOffset] ^= bitmap.fgXor;
		    dstOffset += bitmap.stride;
		}
		dstOffset = x1;
	    }
	    return;
	case 7:
	    // operation = a | foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] row = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    row[dstOffset] |= bitmap.fgXor;
		    dstOffset += bitmap.stride;
		}
		dstOffset = x1;
	    }
	    return;
	default:
	    // operation = (a & foreground mask) ^ foreground
	    for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		int nrows = bitmap.spanRows[band];
		int[] row = bitmap.tiles[band];
		for (int line = 0; line < nrows; line++) {
		    row[dstOffset] &= bitmap.fgAnd;
		    row[dstOffset] ^= bitmap.fgXor;
		    dstOffset += bitmap.stride;
		}
		dstOffset = x1;
	    }
	    return;
	}
    }
    /**
     * Draws a line between the two points by stepping one pixel at a time along the longer axis
     * and taking a minor step whenever the error term turns non-negative. It plots nsteps pixels
     * starting at (x1, y1), so the end point itself is not drawn. For example, from (0,0) to (4,2)
     * it plots 4 pixels.
     */
    protected void drawLine(int x1, int y1, int x2, int y2) {
	int[] row;
	
	int oct = 0;
	int slope_y;
	int slope_x;
	int dirx = 1;
	// oct collects the line's octant: 4 for leftward, 2 for upward and 1 (set below) for a y-major
	// line. It is used only to pick a rounding bit from patt.
	if ((slope_x = x2 - x1) < 0) {
	    slope_x = -slope_x;
	    dirx = -1;
	    oct |= 4;
	}

	int diry = 1;
	if ((slope_y = y2 - y1) < 0) {
	    slope_y = -slope_y;
	    diry = -1;
	    oct |= 2;
	}

	// one rounding bit per octant
	int patt = 0xd8;

	int offset;
	int band;

	int shift;
	int error;
	int delta_slope;
	int decision;
	int nsteps;
	
	// x-major when |dx| > |dy|; ties go to the y-major branch.
	if (slope_x > slope_y) {
	    shift = TiledBitmap.zeroValue();
	    delta_slope = slope_y << 1;
	    error = delta_slope - (slope_x << 1);
	    decision = delta_slope - slope_x;
	    nsteps = slope_x;
	} else {
	    shift = TiledBitmap.oneValue();
	    delta_slope = slope_x << 1;
	    error = delta_slope - (slope_y << 1);
	    decision = delta_slope - slope_y;
	    oct |= 1;
	    nsteps = slope_y;
	}

	// Lowering decision by the octant's bit changes which way ties round in that octant.
	int bit = (patt >>> oct) & 1;
	decision -= bit;
	
	// nothing to draw
	if (nsteps == 0) {
	    return;
	}
	
	int bandSpan, diff, yadd, diffadd;

	// The start band and offset come from y1; after that, offset is relative to the current band's
	// array.
	band = y1/bitmap.bandHeight;
	row = bitmap.tiles[band];
	offset = (y1-bitmap.rowStart[band])*bitmap.stride + x1;
		
	// The size of one band array in ints, used to re-base offset when a step crosses a band
	// boundary.
	bandSpan = bitmap.bandHeight*bitmap.stride;

	// The row step uses bitmap.width and is negated for upward lines.
	yadd = bitmap.width;
	diffadd = error - delta_slope;
	if (diry < 0) {
	    yadd = -yadd;
	}
	// diff starts one delta_slope low, because each loop pass adds delta_slope before testing.
	diff = decision - delta_slope;
	
	// in the y-major case the minor step goes along x
	if (shift == TiledBitmap.oneValue()) {
	    // For y-major lines the major step becomes the row step and the minor step becomes dirx,
	    // so one loop serves both cases.
	    int itmp = yadd;
	    yadd = dirx;
	    dirx = itmp;
        }

	if (bitmap.rasterOp == 3) {
	    // The pixel is plotted before stepping, which is why the final point is left out.
	    while (--nsteps >= 0) {
		row[offset] = bitmap.fgXor;
		diff += delta_slope;
		if (diff >= 0) {
		    offset += yadd;
		    diff += diffadd;
		}
		offset += dirx;
		// After the last pixel, no band switch is done, so tiles is never indexed past the line's
		// bands.
		if (nsteps == 0) {
		    break;
		}
		// A step above the band's first row or past its last row moves to the neighbouring band
		// and shifts offset by bandSpan.
		if (offset < 0) {
		    band--;
		    row = bitmap.tiles[band];
		    offset += bandSpan;
		} else if (offset >= bandSpan) {
		    band++;
		    row = bitmap.tiles[band];
		    offset -= bandSpan;
		}
	    }
	} else {
	    while (--nsteps >= 0) {
		row[offset] &= bitmap.fgAnd;
		row[offset] ^= bitmap.fgXor;
		diff += delta_slope;
		if (diff >= 0) {
		    offset += yadd;
		    diff += diffadd;
		}
		offset += dirx;
		if (nsteps == 0) {
		    break;
		}
		if (offset < 0) {
		    band--;
		    row = bitmap.tiles[band];
		    offset += bandSpan;
		} else if (offset >= bandSpan) {
		    band++;
		    row = bitmap.tiles[band];
		    offset -= bandSpan;
		}
	    }
	}
    }

    /**
     * Vertical segments go to fillHLine, horizontal ones to bitmap.applyRasterOp, and the rest to
     * drawLine. Every branch leaves out the second end point.
     */
    public void drawSegment(int x1, int y1, int x2, int y2) {
	if (x1 == x2) {
	    fillHLine(x1, y1, y2);
	} else if (y1 == y2) {
	    if (x1 > x2) {
		// Right-to-left segments start just past x2, so x1 is covered and x2 is not, matching
		// fillHLine.
		bitmap.applyRasterOp(x2+1, y1, x1-x2);
	    } else {
		bitmap.applyRasterOp(x1, y1, x2-x1);
	    }
	} else {
	    drawLine(x1, y1, x2, y2);
	}
    }

    /**
     * Draws an outline covering columns xwin..xwin+width and rows ywin..ywin+height, both ends
     * included. For example, xwin 10, ywin 20, width 5 and height 3 give top and bottom runs of 6
     * pixels on rows 20 and 23, and side pixels at columns 10 and 15 on rows 21 and 22.
     */
    public void drawRectangle(int xwin, int ywin, int width, int height) {
	// draw the top and bottom edges
	if (bitmap.rasterOp == 3) {
	    // fill the top edge with the foreground and copy it to the bottom edge
	    int band1 = ywin / bitmap.bandHeight;
	    // band2 holds the bottom edge row, ywin + height.
	    int band2 = (ywin + height) / bitmap.bandHeight;
	    
	    int topOffset = (ywin - bitmap.rowStart[band1])*bitmap.stride + xwin;
	    bitmap.fillRun(bitmap.tiles[band1], topOffset, bitmap.fgXor, width + 1);

	    int bottomOffset = (ywin + height - bitmap.rowStart[band2])*bitmap.stride + xwin;
	    // The bottom edge is filled by copying the finished top row, which already holds width + 1
	    // fgXor pixels.
	    System.arraycopy(bitmap.tiles[band1], topOffset, bitmap.tiles[band2], 
			     bottomOffset, width + 1);
	} else { 
	    // just apply the op directly
	    bitmap.applyRasterOp(xwin, ywin, width + 1);
	    bitmap.applyRasterOp(xwin, ywin + height, width + 1);
	}

	// draw the left and right edges
	if (height > 1) {
	    // The sides cover only the rows strictly between the two edges, starting at ywin + 1. For
	    // height 1 the edges are adjacent and no side rows are drawn.
	    height--;
	    int dstOffset1 = bitmap.locate(xwin, ywin + 1, height);
	    // The right side is width columns to the right of the left side, in the same row and band.
	    int dstOffset2 = dstOffset1 + width;

	    switch (bitmap.rasterOp) {
	    case 3:
		// set both ends to the foreground
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] row = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			row[dstOffset1] = bitmap.fgXor;
			row[dstOffset2] = bitmap.fgXor;
			dstOffset1 += bitmap.stride;
			dstOffset2 += bitmap.stride;
		    }
		    dstOffset1 = xwin;
		    dstOffset2 = xwin + width;
		}
		break;
	    case 1:
		// operation = a & foreground mask, at both ends
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] row = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			row[dstOffset1] &= bitmap.fgAnd;
			row[dstOffset2] &= bitmap.fgAnd;
			dstOffset1 += bitmap.stride;
			dstOffset2 += bitmap.stride;
		    }
		    dstOffset1 = xwin;
		    dstOffset2 = xwin + width;
		}
		break;
	    case 6:
		// operation = a ^ foreground
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] row = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			row[dstOffset1] ^= bitmap.fgXor;
			row[dstOffset2] ^= bitmap.fgXor;
			dstOffset1 += bitmap.stride;
			dstOffset2 += bitmap.stride;
		    }
		    dstOffset1 = xwin;
		    dstOffset2 = xwin + width;
		}
		break;
	    case 7:
		// operation = a | foreground
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] row = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			row[dstOffset1] |= bitmap.fgXor;
			row[dstOffset2] |= bitmap.fgXor;
			dstOffset1 += bitmap.stride;
			dstOffset2 += bitmap.stride;
		    }
		    dstOffset1 = xwin;
		    dstOffset2 = xwin + width;
		}
		break;
	    default:
		// operation = (a & foreground mask) ^ foreground
		for (int band = bitmap.firstBand; band <= bitmap.lastBand; band++) {
		    int nrows = bitmap.spanRows[band];
		    int[] row = bitmap.tiles[band];
		    for (int line = 0; line < nrows; line++) {
			row[dstOffset1] &= bitmap.fgAnd;
			row[dstOffset1] ^= bitmap.fgXor;
			row[dstOffset2] &= bitmap.fgAnd;
			row[dstOffset2] ^= bitmap.fgXor;
			dstOffset1 += bitmap.stride;
			dstOffset2 += bitmap.stride;
		    }
		    dstOffset1 = xwin;
		    dstOffset2 = xwin + width;
		}
		break;
	    }
	}
    }

    // general code for lines and polygon drawing
    private int computeBounds(int[] points_x, int[] points_y, 
				     int npoints, Rectangle dirtyRect) {
	// Stores the polygon's bounding box in dirtyRect with inclusive extents and returns the index
	// of the first vertex with the smallest y. For example, (0,0), (4,0) and (2,3) give a box at
	// (0,0) sized 5 by 4 and return index 0.
	int right, left, top, bottom;
	left = right = points_x[0];
	bottom = top = points_y[0];
	
	// Only a strictly smaller y replaces atop, so ties keep the earliest vertex.
	int atop = 0;
        for (int i = 1; i < npoints; i++) {
	    int px = points_x[i];
	    int py = points_y[i];
	    if (py < top) {
	    	top = py;
		atop = i;
	    }
	    if (py > bottom) {
		bottom = py;
	    }
	    if (px < left) {
		left = px;
	    }
	    if (px > right) {
		right = px;
	    }
        }
	// Adding 1 turns the max - min spans into pixel counts.
	dirtyRect.setBounds(left, top, right - left + 1, bottom - top + 1);
	return atop;
    }
    
    /**
     * Prepares incremental x stepping for an edge spanning i rows from x0 to x1. The results go
     * through one-element arrays: xtmp is the start x, diff the truncated x step per row, diffadd
     * one step further in the edge's direction, yint the error term, and yadd/yswap the error
     * change for each choice.
     */
    private void setupSlope(int i, int x0, int x1, 
			    int[] xtmp, int[] yint, int[] diff, 
			    int[] diffadd, int[] yadd, int[] yswap) {
	int itmp;
	
	// A horizontal edge (i 0) needs no stepping; the arrays keep their earlier values.
	if (i == 0) {
	    return;
	}
	
	xtmp[0] = x0;
	itmp = x1 - xtmp[0];
	
	if (itmp < 0) {
	    // Integer division truncates toward zero. For example, x0 5, x1 0 and i 2 give diff -2,
	    // diffadd -3, yadd -2, yswap 2 and yint -2, and advanceEdge then yields x 3 and then 0.
	    diff[0] = itmp/i;
	    diffadd[0] = diff[0] - 1;
	    yadd[0] = (-(itmp<<1) + (i*diffadd[0]<<1));
	    yswap[0] = (-(itmp<<1) + (i*diff[0]<<1));
	    yint[0] = ((diff[0]*i)<<1) - (itmp<<1) - (i<<1);
	} else {
	    // For example, x0 0, x1 5 and i 2 give diff 2, diffadd 3, yadd -2, yswap 2 and yint 2, and
	    // advanceEdge then yields x 3 and then 5, ending exactly at x1.
	    diff[0] = itmp/i;
	    diffadd[0] = diff[0] + 1;
	    yadd[0] = ((itmp<<1) - (i*diffadd[0]<<1));
	    yswap[0] = ((itmp<<1) - (i*diff[0]<<1));
	    yint[0] = -((diff[0]*i)<<1) + (itmp<<1);
	}
    }
    
    /**
     * Moves an edge down one row: it takes the longer step (diffadd) while the error term allows
     * it, otherwise the shorter step (diff), and updates yint to match. Rising edges test yint > 0
     * and falling edges test yint >= 0.
     */
    private void advanceEdge(int[] yint, int[] xtmp, int diff, int diffadd, int yadd, int yswap) {
	if (diffadd > 0) {
	    if (yint[0] > 0) {
		xtmp[0] += diffadd;
		yint[0] += yadd;
	    } else {
		xtmp[0] += diff;
		yint[0] += yswap;
	    }
	} else {
	    if (yint[0] >= 0) {
		xtmp[0] += diffadd;
		yint[0] += yadd;
	    } else {
		xtmp[0] += diff;
		yint[0] += yswap;
	    }
	}
    }
    
    /**
     * Fills a polygon by scanning down from its top vertex while two edge chains are tracked: one
     * moving forward through the point indices and one moving backward. Only patternCode 2 fills
     * anything; any other code, or fewer than 3 points, just returns the bounds already written to
     * bitmap.dirtyRect.
     */
    public Rectangle fillPolygon(int[] points_x, int[] points_y, int npoints, int patternCode) {
	// One-element arrays let setupSlope and advanceEdge update the edge state in place.
	int[] left_x = new int[1];
	int[] right_x = new int[1];
	int[] left_yint = new int[1];
	int[] right_yint = new int[1];
	int[] left_diff = new int[1];
	int[] left_diffadd = new int[1];
	int[] right_diff = new int[1];
	int[] right_diffadd = new int[1];
	int[] left_yadd = new int[1];
	int[] left_yswap = new int[1];
	int[] right_yadd = new int[1];
	int[] right_yswap = new int[1];
	
	int cury, height, ptlen, miny;
	int midleft, midright, miny_int2, miny_int1;
	int left_y, right_y, maxy;
	int left_xpoint, right_xpoint;
	
	// This sets bitmap.dirtyRect before any filling, so early returns still report the polygon's
	// bounds.
	int miny_int = computeBounds(points_x, points_y, npoints, bitmap.dirtyRect);
	miny = points_y[miny_int];

	maxy = bitmap.dirtyRect.y + bitmap.dirtyRect.height - 1;
	height = bitmap.dirtyRect.height;

	if (npoints < 3 || height < 0 || patternCode != 2) {
	    return bitmap.dirtyRect;
	}
	// Both chains start at the top vertex; an edge is set up again each time the scan row reaches
	// that chain's current vertex.
	midleft = midright = miny_int;
	cury = miny;
	do {
	    // compute slopes
	    if (points_y[midleft] == cury) {
		// This chain moves forward through the points, wrapping from the last index to 0.
		miny_int1 = midleft;
		midleft++;
		if (midleft >= npoints) {
		    midleft = 0;
		}
		right_xpoint = points_x[midleft];
		right_y = points_y[midleft];

		left_xpoint = points_x[miny_int1];
		setupSlope(right_y - points_y[miny_int1],
			   left_xpoint, right_xpoint, 
			   left_x, left_yint, left_diff,
			   left_diffadd, left_yadd, left_yswap);
	    }
	    
	    if (points_y[midright] == cury) {
		// This chain moves backward, wrapping from 0 to npoints - 1.
		miny_int2 = midright;
		midright--;
		if (midright < 0) {
		    midright = npoints - 1;
		}
		left_xpoint = points_x[midright];
		left_y = points_y[midright];
		
		right_xpoint = points_x[miny_int2];
		setupSlope(left_y - points_y[miny_int2],
			   right_xpoint, left_xpoint, 
			   right_x, right_yint, right_diff, 
			   right_diffadd, right_yadd, right_yswap);
	    }
	    // The number of rows until either chain reaches its next vertex, when that chain needs a
	    // new edge.
	    ptlen = Math.min(points_y[midleft], points_y[midright]) - cury;
	    
	    if (ptlen < 0) {
		return bitmap.dirtyRect;
	    }
	    // fill the spans between both edges
	    while (ptlen-- > 0) {
		// The two chains may cross in x, so each span starts at the smaller x and covers the
		// difference in pixels, right end excluded. Equal x draws nothing.
		if (left_x[0] > right_x[0]) {
		    TiledBitmap.callApplyMaskOp(bitmap, right_x[0], cury, left_x[0] - right_x[0]);
		} else if (left_x[0] != right_x[0]) {
		    TiledBitmap.callApplyMaskOp(bitmap, left_x[0], cury, right_x[0] - left_x[0]);
		}
		cury++;
		// advance edges
		advanceEdge(left_yint, left_x, left_diff[0], left_diffadd[0], left_yadd[0], left_yswap[0]);
		advanceEdge(right_yint, right_x, right_diff[0], right_diffadd[0], right_yadd[0], right_yswap[0]);
	    }
	    // Filling stops once the scan reaches the bottom row maxy, which is left unfilled.
	    if (cury == maxy) {
		return bitmap.dirtyRect;
	    }
	} while (true);
    }

    /**
     * Keeps the given bitmap as the target of all drawing.
     */
    BitmapPainter3(TiledBitmap bitmap) {
        this.bitmap = bitmap;
	this.bitmap = bitmap;
    }
}
