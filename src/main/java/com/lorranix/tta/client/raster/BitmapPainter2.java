/*
 * Draws into a PixelBitmap's int pixel array screen.pixelRows[0], where the pixel at (x, y) sits
 * at index y * rowStride + x. Text calls look up a glyph bitmap in screen.font for each byte,
 * paint its set bits (or its whole box) and report the touched area in the shared
 * screen.dirtyRect. Fills, lines, rectangles and polygons pick a per-pixel operation from
 * screen.rasterOp and combine pixels with the bitmap's foreground or background and/xor masks.
 * Copies read strip-organised rows from a FrameSource and pick top-down, bottom-up or
 * right-to-left order from where source and destination lie. The only state is the PixelBitmap
 * given to the constructor, so its masks, ops and font must be set before any call.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

class BitmapPainter2 implements FrameRenderer {

    /**
     * Target of every draw; each direct pixel write here goes to pixelRows[0], and the dirtyRect
     * returned by several methods is this bitmap's own Rectangle.
     */
    private PixelBitmap screen;

    /**
     * i and j are ignored; the raw int at (pixelX, lineY) is returned, e.g. rowStride 640 and (10,
     * 2) read index 1290.
     */
    public int getRegionIndex (int i, int j, int pixelX, int lineY) {
	return screen.pixelRows[0][lineY * screen.rowStride + pixelX];
    }

    /**
     * Both bitmap calls pass their arguments through to the PixelBitmap unchanged.
     */
    public void drawBitmap (byte[] data, int offset, int encoding, int x, int y, int width, int height, int length) {
	screen.drawEncoded (data, offset, encoding, x, y, width, height, length);
    }

    public Rectangle drawBitmapRect (byte[] data, int offset, int encoding, int x, int y, int width, int height, int rows, int firstRow, int rowStep) {
	return screen.decodeRectangle (data, offset, encoding, x, y, width, height, rows, firstRow, rowStep);
    }

    /**
     * Each byte of buffer picks a glyph from screen.font (0..255 after & 0xff). A glyph
     * sits at pen x + anchorX and y - anchorY, and the pen then moves by anchorZ. Set bits apply
     * the foreground and-then-xor masks; clear bits leave the screen alone.
     */
    public void drawGlyphs (int pixelX, int lineY, byte[] buffer, int bufOffset, int characterCount) {
      int cdx, cdy, cxw, cyh;
      byte[] cbuf;
      int crow, cwb;
      int cr, cp;
      int o_screen, sp;
      byte bit, bits;
      int[] buf;
      AnchoredBitmap ab;
      // The box starts inverted so the first glyph sets it; with characterCount 0 dirtyRect ends
      // at (width, height) with size (-width, -height).
      int minX = screen.width, minY = screen.height, maxX = 0, maxY = 0;

      for (int c=0;c<characterCount;c++) {
	// The & 0xff maps a negative byte such as -1 to font index 255 instead of a negative index.
	ab = screen.font[buffer[bufOffset++] & 0xff];
	cyh = ab.height; cxw = ab.width;
	cbuf = ab.pixels; crow = ab.stride;
	// The glyph's top row lies anchorY rows above lineY, and its left column anchorX pixels right
	// of the pen.
	cdx = pixelX + ab.anchorX; cdy = lineY - ab.anchorY;
	// The pen moves only after cdx is taken, so this glyph uses the old position and the next one
	// starts anchorZ pixels further on.
	pixelX += ab.anchorZ;

	// update bounding box
        if (cdx < minX) minX=cdx;
        // maxX and maxY are exclusive, so a glyph at cdx 5 of width 7 gives maxX 12 and the final
        // width is maxX - minX.
        if (cdx+cxw >maxX) maxX=cdx+cxw;
        if (cdy < minY) minY=cdy;
        if (cdy+cyh >maxY) maxY=cdy+cyh;

	// setup screen pointers
	o_screen = cdy * screen.rowStride + cdx;
	buf = screen.pixelRows[0];
	// Wider glyphs use several bytes per row, whole bytes first and then a partial tail; glyphs up
	// to 8 wide fit in a single byte per row.
	if (cxw > 8) {
	  for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	   // Each glyph row starts stride bytes after the last, so row 3 of a glyph with stride 2
	   // begins at byte 6.
	   bit = 1; cp = crow * cr; sp = o_screen;
	   // each glyph byte holds 8 pixels, lowest bit first
	   for (cwb=cxw;cwb >= 8;cwb -= 8) {
	     bits = cbuf[cp++];
	     // bit is a byte, so after 0x40 the shift gives -128 and the next shift truncates to 0,
	     // ending the loop after exactly 8 pixels; an all-zero byte skips the 8 pixels at once.
	     if (bits != 0)
	       for (;bit != 0;sp++,bit <<=1) {
		 if ((bits & bit) != 0) { buf[sp] &= screen.foregroundAndMask; buf[sp] ^= screen.foregroundXorMask; }
	       }
             else sp += 8;
	     // The next byte again starts from its lowest bit.
	     bit = 1;
	   }
	   // cwb now holds the leftover pixels, e.g. width 12 takes one full byte and a 4-pixel tail.
	   if (cwb > 0) {
	     bits = cbuf[cp];
	     // A tail byte sharing no bits with bitMasks[cwb] has nothing to draw, so its cwb pixels
	     // are skipped.
	     if ((bits & PixelBitmap.bitMasks[cwb]) != 0) {
	       while (cwb-- > 0) {
		 if ((bits & bit) != 0) { buf[sp] &= screen.foregroundAndMask; buf[sp] ^= screen.foregroundXorMask; }
		 sp++; bit <<=1;
	       }
	     } else sp += cwb;
	   }
	  }
	}
	else {
	  for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	   bit = 1;
	   bits = cbuf[crow * cr];
	   sp = o_screen;
	   // Narrow glyphs test the single row byte against bitMasks[cxw] and skip the row when
	   // nothing matches.
	   if ((bits & PixelBitmap.bitMasks[cxw]) != 0) {
	     for (cwb=cxw;cwb-- > 0;sp++,bit <<= 1) {
	       if ((bits & bit) != 0) { buf[sp] &= screen.foregroundAndMask; buf[sp] ^= screen.foregroundXorMask; }
	     }
	   } else sp += cxw;
	  }
	}
      }
      // The box is the union of all glyph boxes and is not clipped to the screen size.
      screen.dirtyRect.x =  minX; screen.dirtyRect.y =  minY;
      screen.dirtyRect.width = (maxX - minX); screen.dirtyRect.height = (maxY - minY);
    }

    /**
     * Only rasterOp 3 takes this path, which stores foregroundXorMask into each set pixel; any
     * other op is handed to drawGlyphs, and both return the same screen.dirtyRect object.
     */
    public Rectangle drawText (int pixelX, int lineY, byte[] buffer, int bufOffset, int characterCount) {
        if (screen.rasterOp != 3) { drawGlyphs(pixelX, lineY, buffer, bufOffset, characterCount); return screen.dirtyRect; }
        int cdx, cdy, cxw, cyh;
        byte[] cbuf;
        int crow, cwb;
        int cr, cp;
        int o_screen, sp;
        byte bit, bits;
        int[] buf;
	AnchoredBitmap ab;
	int minX = screen.width, minY = screen.height, maxX = 0, maxY = 0;

	for (int c=0;c<characterCount;c++) {
	  ab = screen.font[buffer[bufOffset++] & 0xff];
	  cyh = ab.height; cxw = ab.width;
	  cbuf = ab.pixels; crow = ab.stride;
	  cdx = pixelX + ab.anchorX; cdy = lineY - ab.anchorY;
	  pixelX += ab.anchorZ;

	  // update bounding box
          if (cdx < minX) minX=cdx;
          if (cdx+cxw >maxX) maxX=cdx+cxw;
          if (cdy < minY) minY=cdy;
          if (cdy+cyh >maxY) maxY=cdy+cyh;

	  // setup screen pointers
	  o_screen = cdy * screen.rowStride + cdx;
	  buf = screen.pixelRows[0];
	  if (cxw > 8) {
	    for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	      bit = 1; cp = crow * cr; sp = o_screen;
	      for (cwb=cxw;cwb >= 8;cwb -= 8) {
	        bits = cbuf[cp++];
	        if (bits != 0)
	          for (;bit != 0;sp++,bit <<=1) {
	            // Same byte walk as drawGlyphs, but the pixel is overwritten instead of and-xor
	            // combined.
	            if ((bits & bit) != 0) buf[sp] = screen.foregroundXorMask;
	          }
                else sp +=8;
	        bit = 1;
	      }
	      if (cwb > 0) {
	        bits = cbuf[cp];
	        if ((bits & PixelBitmap.bitMasks[cwb]) != 0) {
	          while (cwb-- > 0) {
	            if ((bits & bit) != 0) buf[sp] = screen.foregroundXorMask;
	            sp++; bit <<=1;
	          }
	        } else sp += cwb;
	      }
	    }
	  }
	  else {
	    for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	      bit = 1;
	      bits = cbuf[crow * cr];
	      sp = o_screen;
	      if ((bits & PixelBitmap.bitMasks[cxw]) != 0) {
	        for (cwb=cxw;cwb-- > 0;sp++,bit <<= 1) {
		  if ((bits & bit) != 0) buf[sp] = screen.foregroundXorMask;
	        }
	      } else sp += cxw;
	    }
	  }
       }
       screen.dirtyRect.x =  minX; screen.dirtyRect.y =  minY;
       screen.dirtyRect.width = (maxX - minX); screen.dirtyRect.height = (maxY - minY);
       return screen.dirtyRect;
    }

    /**
     * Unlike the other text calls, clear bits are painted too: set bits get foregroundColor and
     * clear bits backgroundColor, so each glyph's whole box is overwritten whatever rasterOp is.
     */
    public Rectangle drawImageText (int pixelX, int lineY, byte[] buffer, int bufOffset, int characterCount) {
        int cdx, cdy, cxw, cyh;
        byte[] cbuf;
        int crow, cwb;
        int cr, cp;
        int o_screen, sp, c;
        byte bit, bits;
        int[] buf;
	AnchoredBitmap ab;
	int minX = screen.width, minY = screen.height, maxX = 0, maxY = 0;

	for (c=0;c<characterCount;c++) {
	  ab = screen.font[buffer[bufOffset++] & 0xff];
	  cyh = ab.height; cxw = ab.width;
	  cbuf = ab.pixels; crow = ab.stride;
	  cdx = pixelX + ab.anchorX; cdy = lineY - ab.anchorY;
	  pixelX += ab.anchorZ;
	  // update bounding box
          if (cdx < minX) minX=cdx;
          if (cdx+cxw >maxX) maxX=cdx+cxw;
          if (cdy < minY) minY=cdy;
          if (cdy+cyh >maxY) maxY=cdy+cyh;

	  // setup screen pointer
	  o_screen = cdy * screen.rowStride + cdx;
	  buf = screen.pixelRows[0];
	  if (cxw > 8) {
            for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	      bit = 1; cp = crow * cr; sp = o_screen;
	      for (cwb=cxw;cwb >= 8;cwb -= 8) {
	        bits = cbuf[cp++];
	        if (bits != 0)
	          for (;bit != 0;sp++,bit <<=1) {
	            if ((bits & bit) != 0) buf[sp] = screen.foregroundColor;
	            else buf[sp] = screen.backgroundColor;
	          }
                else {
                  // An all-zero byte still owns 8 pixels, which all become background.
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                  buf[sp++] = screen.backgroundColor;
                }
	        bit = 1;
              }
	      if (cwb > 0) {
	        bits = cbuf[cp];
		// An empty tail fills its cwb pixels with background rather than skipping them.
		if ((bits & PixelBitmap.bitMasks[cwb]) == 0) {
		  while (cwb-- > 0)
		    buf[sp++] = screen.backgroundColor;
		} else {
		  while (cwb-- > 0) {
		    if ((bits & bit) != 0) buf[sp] = screen.foregroundColor;
		    else buf[sp] = screen.backgroundColor;
	            sp++; bit <<=1;
		  }
		}
	      }
            }
	  }
	  else {
	    for (cr=0;cr<cyh;cr++,o_screen += screen.rowStride) {
	      bit = 1;
	      bits = cbuf[crow * cr];
	      sp = o_screen;
	      cwb = cxw;
	      // A narrow row with no matching bits is painted all background.
	      if ((bits & PixelBitmap.bitMasks[cwb]) == 0) {
		while (cwb-- > 0)
		  buf[sp++] = screen.backgroundColor;
	      } else {
		while (cwb-- > 0) {
		  if ((bits & bit) != 0) buf[sp] = screen.foregroundColor;
		  else buf[sp] = screen.backgroundColor;
		  sp++; bit <<= 1;
		}
	      }
	    }
	  }
        }
        screen.dirtyRect.x =  minX; screen.dirtyRect.y =  minY;
        screen.dirtyRect.width = (maxX - minX); screen.dirtyRect.height = (maxY - minY);
	return screen.dirtyRect;
    }

    public void fillRect (int upperX, int upperY, int width, int height) {
	// Index of the top-left pixel; each row then starts rowStride further on, and a zero width or
	// height draws nothing.
	int pixel_idx = upperY * screen.rowStride + upperX;
	int pixel, evenwidth;
	int[] buf;

	buf = screen.pixelRows[0];
	// raster ops: 1 and, 3 copy, 6 xor, 7 or, otherwise and-xor
        switch (screen.rasterOp) {
	  case 1:
	    for (pixel = 0;pixel < height;pixel++,pixel_idx += screen.rowStride) {
	      for (evenwidth = 0;evenwidth < width;evenwidth++) {
		buf[pixel_idx+evenwidth] &= screen.foregroundAndMask;
	      }
	    }
	    break;
	  case 3:
	    // Plain copy is delegated to callReplicateRows with the foreground value.
	    PixelBitmap.callReplicateRows(screen, screen.pixelRows[0], pixel_idx, width, height, screen.foregroundXorMask);
	    break;
	  case 6:
	    for (pixel = 0;pixel < height;pixel++,pixel_idx += screen.rowStride) {
	      for (evenwidth = 0;evenwidth < width;evenwidth++) {
		buf[pixel_idx+evenwidth] ^= screen.foregroundXorMask;
	      }
	    }
	    break;
	  case 7:
	    for (pixel = 0;pixel < height;pixel++,pixel_idx += screen.rowStride) {
	      for (evenwidth = 0;evenwidth < width;evenwidth++) {
		buf[pixel_idx+evenwidth] |= screen.foregroundXorMask;
	      }
	    }
	    break;
	  default:
	    for (pixel = 0;pixel < height;pixel++,pixel_idx += screen.rowStride) {
	      for (evenwidth = 0;evenwidth < width;evenwidth++) {
		buf[pixel_idx+evenwidth] &= screen.foregroundAndMask;
		buf[pixel_idx+evenwidth] ^= screen.foregroundXorMask;
	      }
	    }
	    break;
       }
    }

    /**
     * Used by copyArea when planeMask is not -1; each row goes through callBlendWithMask. Source
     * rows come in strips: each srcData entry holds mx rows of srcStride ints, srcStride taken
     * from source.getHeight().
     */
    private final void tileHorizontal (int srcx, int srcy, int width, int height, FrameSource source, int dstx, int dsty) {
	int[][] srcData;
	int[] srcrow, dstrow;
	int srcri, dstri;
	int inc_dstri, inc_srcri, inc_x, srcstartx;
	int mx, my, rxe;
	int srcStride;
	int dir, r;

	srcStride = source.getHeight();
	srcData = source.getIntRows();
	// Rows per strip, e.g. a strip of 4096 ints with srcStride 512 gives mx 8.
	mx = srcData[0].length / srcStride;

	dstri = dsty * screen.rowStride + dstx;
	// Destination above source copies top-down, below copies bottom-up from the last row, and on
	// the same row with destination to the right copies right-to-left.
	if (dsty < srcy) {
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = 1;
	  srcstartx = srcx;
	  // my is the strip holding srcy and rxe the rows left in it; srcy 10 with mx 8 gives strip 1,
	  // 6 rows left, and srcri at row 2 of that strip.
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else if (dsty > srcy) {
	  srcy += height - 1; dsty += height - 1;
	  inc_dstri = -screen.rowStride; inc_srcri = -srcStride; inc_x = 1;
	  // When the bottom-up walk leaves a strip, it resumes at the last row of the previous strip
	  // at column srcx.
	  srcstartx = srcx+(mx-1) * srcStride;
	  // Counting upward, the strip has srcy + 1 - my * mx rows left, so srcy 10 with mx 8 gives 3
	  // (rows 8, 9, 10).
	  my = srcy / mx; rxe = srcy + 1 - my * mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else if (dstx > srcx) {
	  // Both x positions move to the last column, and inc_x -1 makes the row helper step leftward.
	  srcx += width - 1; dstx += width - 1;
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = -1;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else {
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = 1;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	}

	// source strips are walked backwards when copying bottom-up
        if (dsty > srcy) dir = -1;
	else dir = 1;
        // Recomputed because dsty may have moved to the last row; dsty and srcy were shifted by
        // the same amount, so the direction test above still holds.
        dstri = dsty * screen.rowStride + dstx;
	// With one strip there is no strip switching, and srcri simply steps one row per line.
	if (srcData.length == 1) {
	  dstrow = screen.pixelRows[0];
	  for (r = 0;r < height;r++,srcri += inc_srcri,dstri += inc_dstri) {
	    PixelBitmap.callBlendWithMask(screen, dstrow, dstri, srcData[0], srcri, width, inc_x);
          }
	  return;
	}
	srcrow = srcData[my];
	dstrow = screen.pixelRows[0];
	for (r = 0;r < height;r++,dstri += inc_dstri) {
	  PixelBitmap.callBlendWithMask(screen, dstrow, dstri, srcrow, srcri, width, inc_x);
	  // At a strip's end the walk moves to the neighbouring strip in direction dir and restarts at
	  // srcstartx; the bounds check keeps srcrow from indexing outside srcData once the last strip
	  // is used up.
	  if (--rxe <= 0) {
	    my += dir; srcri = srcstartx;
	    if (my >= 0 && my < srcData.length) srcrow = srcData[my];
	    rxe = mx;
	  } else srcri += inc_srcri;
	}
    }

    /**
     * Same traversal as tileHorizontal, but each row goes through callCombineRow; copyArea uses it
     * when planeMask is -1 and blendOp is not 3.
     */
    private final void tileHorizontalAlt (int srcx, int srcy, int width, int height, FrameSource source, int dstx, int dsty) {
	int[][] srcData;
	int[] srcrow, dstrow;
	int srcri, dstri;
	int inc_dstri, inc_srcri, inc_x, srcstartx;
	int mx, my, rxe;
	int srcStride;
	int dir, r;

	srcStride = source.getHeight();
	srcData = source.getIntRows();
	mx = srcData[0].length / srcStride;

	dstri = dsty * screen.rowStride + dstx;
	if (dsty < srcy) {
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = 1;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else if (dsty > srcy) {
	  srcy += height - 1; dsty += height - 1;
	  inc_dstri = -screen.rowStride; inc_srcri = -srcStride; inc_x = 1;
	  srcstartx = srcx+(mx-1) * srcStride;
	  my = srcy / mx; rxe = srcy + 1 - my * mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else if (dstx > srcx) {
	  srcx += width - 1; dstx += width - 1;
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = -1;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else {
	  inc_dstri = screen.rowStride; inc_srcri = srcStride; inc_x = 1;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	}

	// source strips are walked backwards when copying bottom-up
        if (dsty > srcy) dir = -1;
	else dir = 1;
        dstri = dsty * screen.rowStride + dstx;
	if (srcData.length == 1) {
	  dstrow = screen.pixelRows[0];
	  for (r = 0;r < height;r++,srcri += inc_srcri,dstri += inc_dstri) {
	    PixelBitmap.callCombineRow(screen, dstrow, dstri, srcData[0], srcri, width, inc_x);
          }
	  return;
	}
	srcrow = srcData[my];
	dstrow = screen.pixelRows[0];
	for (r = 0;r < height;r++,dstri += inc_dstri) {
	  PixelBitmap.callCombineRow(screen, dstrow, dstri, srcrow, srcri, width, inc_x);
	  if (--rxe <= 0) {
	    my += dir; srcri = srcstartx;
	    if (my >= 0 && my < srcData.length) srcrow = srcData[my];
	    rxe = mx;
	  } else srcri += inc_srcri;
	}
    }

    /**
     * Plain copy with System.arraycopy; only top-down and bottom-up orders exist, because
     * arraycopy within one array behaves as if through a temporary copy, which covers same-row
     * overlap.
     */
    private final void copyTiled (int srcx, int srcy, int width, int height, FrameSource source, int dstx, int dsty) {
	int[][] srcData;
	int[] srcrow, dstrow;
	int srcri, dstri;
	int inc_dstri, inc_srcri, srcstartx;
	int mx, my, rxe;
	int srcStride;
	int dir, r;

	srcStride = source.getHeight();
	srcData = source.getIntRows();
	mx = srcData[0].length / srcStride;

	dstri = dsty * screen.rowStride + dstx;
	// A destination at or above the source copies top-down; otherwise rows are taken bottom-up,
	// starting from the last row.
	if (dsty <= srcy) {
	  inc_dstri = screen.rowStride; inc_srcri = srcStride;
	  srcstartx = srcx;
	  my = srcy / mx; rxe = mx - srcy % mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	} else {
	  srcy += height - 1; dsty += height - 1;
	  inc_dstri = -screen.rowStride; inc_srcri = -srcStride;
	  srcstartx = srcx+(mx-1) * srcStride;
	  my = srcy / mx; rxe = srcy + 1 - my * mx;
	  srcri = (srcy - (my * mx)) * srcStride + srcx;
	}

        if (dsty > srcy) dir = -1;
	else dir = 1;
	dstri = dsty * screen.rowStride + dstx;
	if (srcData.length == 1) {
	  dstrow = screen.pixelRows[0];
	  // With one strip, source rows follow each other directly.
	  for (r = 0;r < height;r++,srcri += inc_srcri,dstri += inc_dstri) System.arraycopy(srcData[0], srcri, dstrow, dstri, width);
	  return;
	}
	srcrow = srcData[my]; dstrow = screen.pixelRows[0];
	for (r = 0;r < height;r++,dstri += inc_dstri) {
	  System.arraycopy(srcrow, srcri, dstrow, dstri, width);
	  // At a strip boundary the next row comes from the neighbouring strip, starting at srcstartx.
	  if (--rxe <= 0) {
	    my += dir; srcri = srcstartx;
	    if (my >= 0 && my < srcData.length) srcrow = srcData[my];
	    rxe = mx;
	  } else srcri += inc_srcri;
	}
    }

    /**
     * planeMask -1 with blendOp 3 takes the plain copy; -1 with any other blendOp combines
     * rows; any other mask draws through invokeDrawPattern.
     */
    public void copyArea (int srcx, int srcy, int width, int height, FrameSource source, int dstx, int dsty) {
	if (screen.planeMask == -1) {
	  if (screen.blendOp == 3) copyTiled(srcx, srcy, width, height, source, dstx, dsty);
	  else tileHorizontalAlt(srcx, srcy, width, height, source, dstx, dsty);
	} else {
	  // A planeMask other than -1 goes to tileHorizontal, which blends rows with
	  // callBlendWithMask.
	  tileHorizontal(srcx, srcy, width, height, source, dstx, dsty);
	}
    }

    /**
     * Expands one plane of the source into colours: a set source bit takes the foreground masks
     * and a clear bit the background masks. Depth 1 reads byte rows packing 8 pixels per byte,
     * lowest bit first; depth equal to screen.bitsPerPixel tests each int against plane; any other
     * depth draws nothing.
     */
    public void copyPlane (int srcx, int srcy, int width, int height, FrameSource source, int dstx, int dsty, int plane) {
	int[][] srcData;
	int[] srcrow, buf;
	byte[][] bsrcData;
	byte[] bsrcrow;
	int inc_x, inc_srcri, inc_dstri, inc_r, yi, xi;
	int rowsPerStrip, srcri, srcStartX, rxe, ret_dstri, r, dstri, srcpos;

	// srcStride0 is the row length from getHeight and depth comes from getWidth.
	int srcStride0 = source.getHeight();
	int depth = source.getWidth();
	int endy = srcy + height, endx = srcx + width;

	if (depth == 1) {
	  ret_dstri = dsty * screen.rowStride + dstx;
	  bsrcData = source.getByteRows();
	  rowsPerStrip = bsrcData[0].length / srcStride0;
	  srcri = srcy * srcStride0;
	  // With one strip and rasterOp equal to maskRasterOp, the op picks a specialised loop;
	  // otherwise the general strip walk below runs.
	  if (bsrcData.length == 1 && screen.rasterOp == screen.maskRasterOp) {
	    bsrcrow = bsrcData[0];
	    buf = screen.pixelRows[0];
	    switch (screen.rasterOp) {
	    case 3:
		for (yi = 0;yi < height;yi++,ret_dstri += screen.rowStride,srcri += srcStride0) {
		  for (xi = srcx, dstri = ret_dstri;xi < endx;xi++,dstri++) {
		    // Pixel xi lives in byte xi/8, bit xi%8, e.g. xi 13 tests bit 5 of byte 1 of the row.
		    if ((bsrcrow[srcri + (xi/8)] & 1 << (xi%8)) != 0) buf[dstri] = screen.foregroundXorMask;
		    else buf[dstri] = screen.backgroundXorMask;
		  }
	        }
		return;
	    case 6:
		for (yi = 0;yi < height;yi++,ret_dstri += screen.rowStride,srcri += srcStride0) {
		  for (xi = srcx, dstri = ret_dstri;xi < endx;xi++,dstri++) {
		    if ((bsrcrow[srcri + (xi/8)] & 1 << (xi%8)) != 0) buf[dstri] ^= screen.foregroundXorMask;
		    else buf[dstri] ^= screen.backgroundXorMask;
		  }
	        }
		return;
	    default:
		for (yi = 0;yi < height;yi++,ret_dstri += screen.rowStride,srcri += srcStride0) {
		  for (xi = srcx, dstri = ret_dstri;xi < endx;xi++,dstri++) {
		    if ((bsrcrow[srcri + (xi/8)] & 1 << (xi%8)) != 0) { buf[dstri] &= screen.foregroundAndMask; buf[dstri] ^= screen.foregroundXorMask; }
	            else { buf[dstri] &= screen.backgroundAndMask; buf[dstri] ^= screen.backgroundXorMask; }
		  }
	        }
		return;
	    }
	  }
	  // The general path always uses and-xor, walking strips top-down; rxe counts rows left in the
	  // current strip.
	  r = srcy / rowsPerStrip; rxe = rowsPerStrip - srcy % rowsPerStrip;
	  srcri = (srcy - (r * rowsPerStrip)) * srcStride0;
	  bsrcrow = bsrcData[r];
	  buf = screen.pixelRows[0];
	  for (yi = 0;yi < height;yi++,ret_dstri += screen.rowStride) {
	    for (xi = srcx, dstri = ret_dstri;xi < endx;xi++,dstri++) {
	      if ((bsrcrow[srcri + (xi/8)] & 1 << (xi%8)) != 0) { buf[dstri] &= screen.foregroundAndMask; buf[dstri] ^= screen.foregroundXorMask; }
	      else { buf[dstri] &= screen.backgroundAndMask; buf[dstri] ^= screen.backgroundXorMask; }
	    }
	    if (--rxe <= 0) {
	      // A new strip restarts at offset 0 because the x offset is added per pixel through xi/8.
	      r++; srcri = 0;
	      if (r >= 0 && r < bsrcData.length) bsrcrow = bsrcData[r];
	      rxe = rowsPerStrip;
	    } else srcri += srcStride0;
	  }
          return;
	}

	if (depth == screen.bitsPerPixel) {
	    srcData = source.getIntRows();
	    rowsPerStrip = srcData[0].length / srcStride0;
	    // On the same row with destination to the right, copying runs right-to-left from the last
	    // column.
	    if (srcy == dsty && srcx < dstx) {
	      inc_x = -1; inc_srcri = srcStride0; inc_dstri = screen.rowStride;
	      r = srcy / rowsPerStrip;
	      srcri = (srcy - (r * rowsPerStrip)) * srcStride0 + endx - 1;
	      rxe = rowsPerStrip - srcy % rowsPerStrip;
	      srcStartX = endx - 1;
	      dstx += width - 1;
	    }
	    else {
	      inc_x = 1;
	      if (dsty <= srcy) {
	        inc_srcri = srcStride0; inc_dstri = screen.rowStride;
	        r = srcy / rowsPerStrip;
	        srcri = (srcy - (r * rowsPerStrip)) * srcStride0 + srcx;
	        rxe = rowsPerStrip - srcy % rowsPerStrip;
	        srcStartX = srcx;
	      } else {
	        inc_srcri = -srcStride0; inc_dstri = -screen.rowStride;
	        // Bottom-up starts from row endy - 1 in its strip; rxe counts that strip's rows up to
	        // and including it.
	        r = (endy - 1) / rowsPerStrip;
	        srcri = (endy - 1 - r * rowsPerStrip) * srcStride0 + srcx;
	        rxe = endy - r * rowsPerStrip;
	        // When the bottom-up walk leaves a strip, it continues at the last row of the previous
	        // one.
	        srcStartX = (rowsPerStrip - 1) * srcStride0 + srcx;
	      }
	    }

	    inc_r = 1;
	    // ret_dstri is the first destination row in walk order, the bottom row when copying
	    // upward.
	    if (dsty <= srcy) ret_dstri = dsty * screen.rowStride + dstx;
	    else {
	      // copy bottom-up
	      ret_dstri = (dsty + height - 1) * screen.rowStride + dstx;
	      inc_r = -1;
	    }
	    srcrow = srcData[r];
	    buf = screen.pixelRows[0];
	    // When both ops are 3, plane bits store the foreground or background value directly.
	    if (screen.rasterOp == screen.maskRasterOp && screen.rasterOp == 3) {
	      for (yi = 0;yi < height;yi++,ret_dstri += inc_dstri) {
	        for (xi = 0, dstri = ret_dstri, srcpos = srcri;xi < width;xi++,srcpos += inc_x,dstri += inc_x) {
		  if ((srcrow[srcpos] & plane) != 0) buf[dstri] = screen.foregroundXorMask;
		  else buf[dstri] = screen.backgroundXorMask;
	        }
	        if (--rxe <= 0) {
	          r += inc_r; srcri = srcStartX;
	          if (r >= 0 && r < srcData.length) srcrow = srcData[r];
	          rxe = rowsPerStrip;
	        } else srcri += inc_srcri;
	      }
	      return;
	    }
	    for (yi = 0;yi < height;yi++,ret_dstri += inc_dstri) {
	      for (xi = 0, dstri = ret_dstri, srcpos = srcri;xi < width;xi++,srcpos += inc_x,dstri += inc_x) {
		if ((srcrow[srcpos] & plane) != 0) { buf[dstri] &= screen.foregroundAndMask; buf[dstri] ^= screen.foregroundXorMask; }
	        else { buf[dstri] &= screen.backgroundAndMask; buf[dstri] ^= screen.backgroundXorMask; }
	      }
	      if (--rxe <= 0) {
	        r += inc_r; srcri = srcStartX;
	        if (r >= 0 && r < srcData.length) srcrow = srcData[r];
	        rxe = rowsPerStrip;
	      } else srcri += inc_srcri;
	    }
	    return;
	}
    }

    /**
     * Draws len pixels in column dstx, so one end is left out: from upperY up to lowerY - 1, or
     * for upperY 5 and lowerY 2 rows 3 to 5; equal ends draw nothing.
     */
    protected void drawVLine (int dstx, int upperY, int lowerY) {
      int len, ri;
      int[] buf;
	if (upperY > lowerY) { len = upperY - lowerY; ri = (lowerY+1) * screen.rowStride + dstx; }
        else { len = lowerY - upperY; ri = upperY * screen.rowStride + dstx; }

	buf = screen.pixelRows[0];
	switch (screen.rasterOp) {
	case 1:
          for (int yi = 0;yi < len;yi++,ri += screen.rowStride) buf[ri] &= screen.foregroundAndMask;
	  break;
	case 3:
          for (int yi = 0;yi < len;yi++,ri += screen.rowStride) buf[ri] = screen.foregroundXorMask;
	  break;
	case 6:
          for (int yi = 0;yi < len;yi++,ri += screen.rowStride) buf[ri] ^= screen.foregroundXorMask;
	  break;
	case 7:
          for (int yi = 0;yi < len;yi++,ri += screen.rowStride) buf[ri] |= screen.foregroundXorMask;
	  break;
	default:
          for (int yi = 0;yi < len;yi++,ri += screen.rowStride) {
            buf[ri] &= screen.foregroundAndMask;
	    buf[ri] ^= screen.foregroundXorMask;
	  }
	  break;
	}
    }

    /**
     * Bresenham walk drawing ls pixels from (upperX, upperY) and leaving out the far end. flags
     * sets bit 4 for negative dx, bit 2 for negative dy and bit 1 when the line is steep, which
     * picks the rounding bit from r_mask.
     */
    protected void drawBresenhamLine (int upperX, int upperY, int lowerX, int lowerY) {
	int dy, dx, e, d, axis, flags, ls;
	int r_mask;
	int[] dstrow;
	int dstri, inc_dstrow, inc_x, inc_y, inc_e, inc_diag, dec_e, tmp;
	flags = 0; inc_x = 1;
	if ((dx = lowerX - upperX) < 0) { dx *= -1; inc_x = -1; flags |= 0x4; }
	inc_y = 1;
	if ((dy = lowerY - upperY) < 0) { dy *= -1; inc_y = -1; flags |= 0x2; }
	// per-octant rounding bias for the error term
	r_mask = 216;

	// Find orientation
	if (dx > dy) { axis = PixelBitmap.getZeroMode(); inc_e = dy << 1; inc_diag = inc_e - (dx << 1); e = inc_e - dx; ls = dx;
	} else { axis = PixelBitmap.getOneMode(); inc_e = dx << 1; inc_diag = inc_e - (dy << 1); e = inc_e - dy; flags |= 0x1; ls = dy; }
	// e drops by the bit of r_mask at position flags, so it falls by 0 or 1 depending on the
	// octant.
	e -= (r_mask >>> flags) & 1;

	// Coincident end points draw nothing.
	if (ls == 0) return;

	dstrow = screen.pixelRows[0]; dstri = upperY * screen.rowStride + upperX;
	inc_dstrow = screen.rowStride;
	// dec_e turns an inc_e step into an inc_diag step when the minor axis advances.
	dec_e = inc_diag - inc_e;
	if (inc_y < 0) inc_dstrow = -inc_dstrow;
	// d starts one inc_e low because each pass adds inc_e before testing, e.g. (0,0) to (4,2)
	// plots (0,0), (1,1), (2,1), (3,2).
	d = e - inc_e;
	// for steep lines the major step is along y
	if (axis == PixelBitmap.getOneMode()) { tmp = inc_dstrow; inc_dstrow = inc_x; inc_x = tmp; }

	// Copy op stores the value; other ops use and-xor.
	if (screen.rasterOp == 3) {
	  while (--ls >= 0) {
	    dstrow[dstri] = screen.foregroundXorMask;
	    d += inc_e;
	    if (d >= 0) { dstri += inc_dstrow; d += dec_e; }
	    dstri += inc_x;
	  }
	  return;
	}
	while (--ls >= 0) {
	  dstrow[dstri] &= screen.foregroundAndMask;
	  dstrow[dstri] ^= screen.foregroundXorMask;
	  d += inc_e;
	  if (d >= 0) { dstri += inc_dstrow; d += dec_e; }
	  dstri += inc_x;
	}
    }

    /**
     * Vertical and horizontal segments use the fast helpers, and a horizontal right-to-left
     * segment starts at x3 + 1 to leave out the same end as drawVLine.
     */
    public void drawSegment (int upperX, int upperY, int x3, int y3) {
	if (upperX == x3) drawVLine(upperX, upperY, y3);
	else if (upperY == y3) {
	  if (upperX > x3) screen.applyRasterOp(x3+1, upperY, upperX - x3);
	  else screen.applyRasterOp(upperX, upperY, x3-upperX);
	} else drawBresenhamLine(upperX, upperY, x3, y3);
    }

    /**
     * Outlines a box of width+1 by height+1 pixels: top and bottom rows of width+1 pixels, and
     * side columns at upperX and upperX+width.
     */
    public void drawRectangle (int upperX, int upperY, int width, int height) {
	int ri, astart, i;	// units in ints
	int[] rop_mask;
	if (screen.rasterOp == 3) {
	  astart = upperY * screen.rowStride + upperX;

          // With rasterOp 3 the top row is filled once and copied to the bottom row, as both rows
          // hold the same value.
          screen.fillRun(screen.pixelRows[0], astart, screen.foregroundXorMask, width+1);
	  System.arraycopy(screen.pixelRows[0], astart, screen.pixelRows[0], (upperY + height) * screen.rowStride + upperX, width+1);
        } else {
	  screen.applyRasterOp (upperX, upperY, width+1);	// UP
	  screen.applyRasterOp (upperX, upperY+height, width+1);	// DOWN
        }

	// Sides cover only the height-1 rows between top and bottom, so height 1 draws no sides and
	// height 0 draws the same row twice.
	if (height > 1) {
	  i = height-1;
	  astart = (upperY + 1) * screen.rowStride + upperX;
	  ri = astart + width;
	  rop_mask = screen.pixelRows[0];
	  switch (screen.rasterOp) {
	  case 1:
	    for (int yi = 0;yi < i;yi++,astart += screen.rowStride,ri += screen.rowStride) {
              rop_mask[astart]   &= screen.foregroundAndMask;
              rop_mask[ri]  &= screen.foregroundAndMask;
	    }
	    return;
	  case 3:
	    for (int yi = 0;yi < i;yi++,astart += screen.rowStride,ri += screen.rowStride) {
              rop_mask[astart]   = screen.foregroundXorMask;
              rop_mask[ri]  = screen.foregroundXorMask;
	    }
	    return;
	  case 6:
	    for (int yi = 0;yi < i;yi++,astart += screen.rowStride,ri += screen.rowStride) {
              rop_mask[astart]   ^= screen.foregroundXorMask;
              rop_mask[ri]  ^= screen.foregroundXorMask;
	    }
	    return;
	  case 7:
	    for (int yi = 0;yi < i;yi++,astart += screen.rowStride,ri += screen.rowStride) {
              rop_mask[astart]   |= screen.foregroundXorMask;
              rop_mask[ri]  |= screen.foregroundXorMask;
	    }
	    return;
	  default:
	    for (int yi = 0;yi < i;yi++,astart += screen.rowStride,ri += screen.rowStride) {
              rop_mask[astart]   &= screen.foregroundAndMask;
              rop_mask[astart]   ^= screen.foregroundXorMask;
              rop_mask[ri]  &= screen.foregroundAndMask;
              rop_mask[ri]  ^= screen.foregroundXorMask;
	    }
	    break;
	  }
	}
    }

    // Computes the bounding box of the vertices and returns the index of the topmost one.
    private int computeBounds (int[] pts_x, int[] pts_y, int num_vertices, Rectangle bounds) {
	int maxX;
	int minX = maxX = pts_x[0];
	int maxY;
	int minY = maxY = pts_y[0];
	int topIndex = 0;
	for (int j = 1;j < num_vertices;j++) {
	  int x = pts_x[j];
	  int y = pts_y[j];
	  // The strict < keeps the first vertex among equal tops.
	  if (y < minY) { topIndex = j; minY = y; }
	  if (y > maxY) maxY = y;
	  if (x < minX) minX = x;
	  if (x > maxX) maxX = x;
	}
	// Bounds are inclusive, so y from 2 to 5 gives height 4.
	bounds.setBounds(minX, minY, maxX - minX + 1, maxY - minY + 1);
	return topIndex;
    }

    // Sets up the incremental x stepping of a polygon edge spanning dy rows.
    private void initSlope (int dy, int x1, int x2, int[] x, int[] e, int[] step, int[] stepNext, int[] incNext, int[] inc) {
	// A horizontal edge (dy 0) leaves all outputs unchanged.
	if (dy != 0) {
	  x[0] = x1;
	  int dx = x2 - x[0];
	  if (dx < 0) {
	    // Java division truncates toward zero; dx -5, dy 2 gives step -2, stepNext -3, inc 2,
	    // incNext -2 and e -2.
	    step[0] = dx / dy;
	    stepNext[0] = step[0] - 1;
	    incNext[0] = -2 * dx + 2 * dy * stepNext[0];
	    inc[0] = -2 * dx + 2 * dy * step[0];
	    e[0] = 2 * step[0] * dy - 2 * dx - 2 * dy;
	    return;
	  }
	  // dx 5, dy 2 gives step 2, stepNext 3, inc 2, incNext -2 and e 2.
	  step[0] = dx / dy;
	  stepNext[0] = step[0] + 1;
	  incNext[0] = 2 * dx - 2 * dy * stepNext[0];
	  inc[0] = 2 * dx - 2 * dy * step[0];
	  e[0] = -2 * step[0] * dy + 2 * dx;
	}
    }

    /**
     * Each row moves x by step or stepNext, chosen by the sign of e; with dx 5, dy 2 x goes 0, 3,
     * 5 and reaches x2 after dy rows.
     */
    private void advanceEdge (int[] e, int[] x, int step, int stepNext, int incNext, int inc) {
	if (stepNext > 0) {
	  if (e[0] > 0) {
	    x[0] += stepNext;
	    e[0] += incNext;
	    return;
	  }
	  x[0] += step;
	  e[0] += inc;
	  return;
	}
	// Left-leaning edges also take the larger step at e 0, so dx -5, dy 2 moves x 0, -2, -5.
	if (e[0] >= 0) {
	  x[0] += stepNext;
	  e[0] += incNext;
	  return;
	}
	x[0] += step;
	e[0] += inc;
    }

  /**
   * Sets dirtyRect to the vertex bounds and, only for at least 3 vertices and RealShape 2, fills
   * rows from the top vertex using two edges: one walking forward through the vertices, one
   * backward. The one-element arrays carry each edge's state through initSlope and advanceEdge.
   */
  public Rectangle fillPolygon(int pts_x[], int pts_y[], int num_vertices, int RealShape) {
    int[] fwdX = new int[1];
    int[] backX = new int[1];
    int[] fwdErr = new int[1];
    int[] backErr = new int[1];
    int[] fwdStep = new int[1];
    int[] fwdStepNext = new int[1];
    int[] backStep = new int[1];
    int[] backStepNext = new int[1];
    int[] fwdIncNext = new int[1];
    int[] fwdInc = new int[1];
    int[] backIncNext = new int[1];
    int[] backInc = new int[1];

    int top = computeBounds(pts_x, pts_y, num_vertices, screen.dirtyRect);
    int height = screen.dirtyRect.height;
    // The loop stops once y reaches this bottom row, so the bottom row itself is not filled.
    int ymax_ = screen.dirtyRect.y + screen.dirtyRect.height - 1;

    if (num_vertices >= 3 && height >= 0 && RealShape == 2) {
      int back = top;
      int fwd = top;
      int y = pts_y[fwd];
      do {
	// start the next edge on each side whose current edge has ended
	if (pts_y[fwd] == y) {
	  int prev = fwd;
	  if (++fwd >= num_vertices) fwd = 0;
	  initSlope(pts_y[fwd] - pts_y[prev], pts_x[prev], pts_x[fwd], fwdX, fwdErr, fwdStep, fwdStepNext, fwdIncNext, fwdInc);
	}
	if (pts_y[back] == y) {
	  int prev = back;
	  if (--back < 0) back = num_vertices - 1;
	  initSlope(pts_y[back] - pts_y[prev], pts_x[prev], pts_x[back], backX, backErr, backStep, backStepNext, backIncNext, backInc);
	}
	int backY = pts_y[back];
	// Rows can be filled until the nearer of the two edge ends.
	int rows = Math.min(pts_y[fwd], backY) - y;
	if (rows < 0) return screen.dirtyRect;
	while (rows-- > 0) {
	  // Each span runs from the smaller x over the difference, leaving out the right end; equal x
	  // draws nothing.
	  if (fwdX[0] > backX[0]) PixelBitmap.callApplyMaskedOp(screen, backX[0], y, fwdX[0] - backX[0]);
	  else if (fwdX[0] != backX[0]) PixelBitmap.callApplyMaskedOp(screen, fwdX[0], y, backX[0] - fwdX[0]);
	  y++;
	  advanceEdge(fwdErr, fwdX, fwdStep[0], fwdStepNext[0], fwdIncNext[0], fwdInc[0]);
	  advanceEdge(backErr, backX, backStep[0], backStepNext[0], backIncNext[0], backInc[0]);
	}
      } while (y != ymax_);
      return screen.dirtyRect;
    }
    return screen.dirtyRect;
  }

    /**
     * Draws write pixels at once, so nothing is flushed.
     */
    public void flush () {}

    BitmapPainter2 (PixelBitmap screen) {
	this.screen = screen;
	this.screen = screen;
    }
}
