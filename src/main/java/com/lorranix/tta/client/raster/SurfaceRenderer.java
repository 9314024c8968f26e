/*
 * Renders text, fills, lines, rectangles, polygons and block copies into the byte array planes[0]
 * of a PlanarBitmap, addressing pixel (x, y) at y * stride + x, and the code here does no
 * clipping. Most primitives read surface.fillMode: mode 3 stores fillXorMask, while other modes
 * combine fillAndMask and fillXorMask with the existing byte, and copyPlane adds the alt masks for
 * clear source bits. Glyphs come from surface.font by unsigned index bytes. The text and polygon
 * paths leave their bounding box in the shared surface.dirtyRect and return that same object, so
 * callers must read it before the next such call. Copies take rows from FrameSource byte arrays
 * split into sections, choose a walk direction from the source and destination positions, and pass
 * rows to PlanarBitmap's rop helpers or System.arraycopy.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
 * Holds no state beyond the target bitmap; every setting that shapes a draw, such as fillMode, the
 * masks, the colours and the font, is read from surface at the time of the call.
 */
class SurfaceRenderer implements FrameRenderer {

    /**
     * Target whose planes[0] bytes the methods below index directly; it is assigned only in the
     * constructor.
     */
    private PlanarBitmap surface;

    SurfaceRenderer(PlanarBitmap surface) {
	this.surface = surface;
    }

    /**
     * Reads the plane-0 byte at (x, y) as a signed Java byte, so stored values 128 to 255 come
     * back negative.
     */
    public int getRegionIndex(int left, int top, int x, int y) {
	/**
	 * The implementation assumes that request that reach this point are
	 * well-formed, meaning that x in [0, sizex] and y in [0, sizey]
	 */
	return surface.planes[0][y * surface.stride + x];
    }

    public void drawBitmap(byte[] data, int offset, int encoding, int x,
			   int y, int width, int height,
			   int length) {
	// Passes every argument unchanged to surface.putBits; this class adds no bounds handling or
	// dirty tracking of its own.
	surface.putBits(data, offset, encoding, x, y, width, height, length);
    }

    public Rectangle drawBitmapRect(byte[] data, int offset, int encoding, int x,
			            int y, int width, int height,
			            int rows, int firstRow, int rowStep) {
	// Same delegation as drawBitmap, but through putBitsDirty, whose returned rectangle is handed
	// straight back to the caller.
	return surface.putBitsDirty(data, offset, encoding, x, y, width,
				    height, rows, firstRow, rowStep);
    }

      /**
       * Draws a run of glyphs from surface.font, taking one unsigned index byte per glyph from
       * anchorData starting at index. Set bits apply fillAndMask then fillXorMask; clear bits
       * leave the pixel alone. Glyphs are not clipped, so each must lie inside plane 0. The union
       * of glyph boxes is left in surface.dirtyRect.
       */
      public void xorGlyphs(int x, int y, byte[] anchorData,
			    int index, int numGlyphs) 
    {
	// All glyph pixels land in plane 0, whatever the bitmap's depth.
	byte[] planePixels = surface.planes[0];

	int anchX, anchY, anchZ;
	// The bounds start inverted, min at the surface size and max at zero, so the first glyph sets
	// them; with numGlyphs of zero the loop never runs and dirtyRect ends with x = surface.width
	// and width = -surface.width.
	int maxX = 0, minX = surface.width;
	int maxY = 0, minY = surface.height;
	AnchoredBitmap anchImage;
        
	for (int glyph = 0; glyph < numGlyphs; glyph++) {
	    // Masking with 0xFF turns the signed index byte into 0..255, so a byte of -1 selects
	    // font[255] instead of a negative index.
	    anchImage = surface.font[anchorData[index++] & 0xFF];
	    int ancHeight = anchImage.height;
	    int ancWidth = anchImage.width;
	    byte[] ancData = anchImage.pixels;
	    int ancStride = anchImage.stride;
                
	    // Add offset from the anchor point
	    anchX = x + anchImage.anchorX;
	    // The glyph box spans columns anchX to anchX + width - 1 and rows anchY to anchY + height
	    // - 1; for example x = 10, y = 20 with anchorX 1, anchorY 12 and anchorZ 8 puts the
	    // top-left at (11, 8) and the next glyph's origin at x = 18.
	    anchY = y - anchImage.anchorY;
	    anchZ = anchImage.anchorZ;
                
	    // Update position for next glyph
	    x += anchZ;
                
	    // Grow the dirty rectangle
	    if (anchX < minX) minX = anchX;
	    // The maxima are exclusive edges, so maxX - minX below is exactly the covered width.
	    if (anchX + ancWidth > maxX) maxX = anchX + ancWidth;
	    if (anchY < minY) minY = anchY;
	    if (anchY + ancHeight > maxY) maxY = anchY + ancHeight;
                
	    // Offset of the box's top-left pixel in plane 0; each glyph row adds surface.stride to it.
	    int start = anchY * surface.stride + anchX;
	    int bits = 0;
                
	    int inStart = 0;

	    // Widths above 8 read several source bytes per row; widths up to 8 take the narrow path,
	    // which reads only the first byte of each row.
	    if (ancWidth > 8) {
		// Draw the set bits of the glyph with the fill AND/XOR masks
		for (int row = 0; row < ancHeight; row++) {
		    // Bit mask within the current source byte; a byte so that
		    // it runs out after eight shifts
		    byte inIndex = 1;
                        
		    // Destination offset of this row
		    int outIndex = start;
                        
		    // Draw anchor scanline
		    int inNextRow = ancStride * inStart;
                    
		    // inStart counts rows here, so ancStride * inStart is the row's first source byte.
		    // Each pass consumes one whole byte with the least significant bit as the leftmost
		    // pixel; a width of 11 makes one pass and leaves bits = 3 for the tail.
		    for (bits = ancWidth; bits >= 8; bits -= 8) {
			// The byte is sign-extended to int, which leaves both the zero test and the single-bit
			// tests giving the same answers as on the raw byte.
			int pixelsByte = ancData[inNextRow++];
			// An all-zero byte skips its eight destination pixels without touching them.
			if (pixelsByte != 0)
			    while (inIndex != 0) {
				if ((pixelsByte & inIndex) != 0) {
				    // The AND comes before the XOR, so the AND mask first clears bits and the XOR
				    // mask then sets or flips them.
				    planePixels[outIndex] &= surface.fillAndMask;
				    planePixels[outIndex] ^= surface.fillXorMask;
				}
                            
				inIndex <<= 1;
				outIndex++;
			    }    
			else 
			    outIndex += 8;
			// inIndex has shifted out to zero after eight pixels and must restart at the first bit
			// for the next byte.
			inIndex = 1;
		    }
			
		    // Finish the XOR operations only if there are bits left
		    if (bits > 0) {
			// The tail byte holds the last 1 to 7 pixels of the row in its low bits.
			int pixelByte = ancData[inNextRow];
			byte left_mask = PlanarBitmap.lowBitMasks[bits];
			// When the tail has no bit in common with lowBitMasks[bits] it is skipped in one step;
			// otherwise the remaining bits are tested one by one.
			if ((pixelByte & left_mask) != 0) {
			    while (bits-- > 0) {
				if ((pixelByte & inIndex) != 0) {
				    planePixels[outIndex] &= surface.fillAndMask;
				    planePixels[outIndex] ^= surface.fillXorMask;
				}
				outIndex++;
				inIndex <<= 1;
			    }
			}
			else
			    outIndex += bits;
		    }
			
		    // Next source row; start then moves the destination one surface row down.
		    inStart++;
			
		    start += surface.stride;
		}    
	    }
	    else {
		// Narrow glyph: one source byte per row
		for (int row = 0; row < ancHeight; row++) {
		    // Bit mask within the source byte
		    int inIndex = 1;
                        
		    // Destination offset of this row
		    int outIndex = start;
                        
		    // Draw anchor scanline
                        
		    int pixelByte = ancData[inStart];
		    // Only the first ancWidth bits of the row byte are drawn, with the same early skip
		    // when none of them meet lowBitMasks[ancWidth].
		    byte left_mask = PlanarBitmap.lowBitMasks[ancWidth];
		    if ((pixelByte & left_mask) != 0) {
			bits = ancWidth;
                            while (bits-- > 0) {
                                if ((pixelByte & inIndex) != 0) {
				    planePixels[outIndex] &= surface.fillAndMask;
				    planePixels[outIndex] ^= surface.fillXorMask;
                                }
				outIndex++;
                                inIndex <<= 1;
                            }
                        }
                        else {
                            bits = ancWidth;
                            outIndex += bits;
                        }
                     
		    // In this path inStart is a byte offset stepped by the glyph stride, not a row count.
		    inStart += ancStride;
                        
		    start += surface.stride;
		}
	    }
	}

	// The same Rectangle object is overwritten on every call, so a caller still holding it sees
	// the latest bounds.
	surface.dirtyRect.x = minX;
	surface.dirtyRect.y = minY;
	surface.dirtyRect.width = maxX - minX;
	surface.dirtyRect.height = maxY - minY;
    }

    public Rectangle drawText(int x, int y, byte[] anchorData,
				 int index, int numGlyphs)
    {
	// Only mode 3 is drawn here; every other fillMode goes through xorGlyphs' AND/XOR path, whose
	// bounds are left in the same dirtyRect returned below.
	if (surface.fillMode != 3) {
	    xorGlyphs(x, y, anchorData, index, numGlyphs);

	    return surface.dirtyRect;
	}

	// What follows walks glyphs and source bytes exactly as xorGlyphs does; only the pixel write
	// differs.
	byte[] planePixels = surface.planes[0];

	int anchX, anchY, anchZ;
	int maxX = 0, minX = surface.width;
	int maxY = 0, minY = surface.height;
	AnchoredBitmap anchImage;
	for (int glyph = 0; glyph < numGlyphs; glyph++) {
	    anchImage = surface.font[anchorData[index++] & 0xFF];
            int ancHeight = anchImage.height;
            int ancWidth = anchImage.width;
            byte[] ancData = anchImage.pixels;
            int ancStride = anchImage.stride;
                
            // Add offset from the anchor point
	    anchX = x + anchImage.anchorX;
	    anchY = y - anchImage.anchorY;
	    anchZ = anchImage.anchorZ;
                
            // Update position for next glyph
            x += anchZ;
                
	    // Grow the dirty rectangle
	    if (anchX < minX) minX = anchX;
	    if (anchX + ancWidth > maxX) maxX = anchX + ancWidth;
	    if (anchY < minY) minY = anchY;
	    if (anchY + ancHeight > maxY) maxY = anchY + ancHeight;
                
	    int start = anchY * surface.stride + anchX;
	    int bits = 0;
                
	    int inStart = 0;

	    if (ancWidth > 8) {
		// Copy mode: set bits are written with the fill colour
		for (int row = 0; row < ancHeight; row++) {
		    // Bit mask within the current source byte; a byte so that
		    // it runs out after eight shifts
		    byte inIndex = 1;
                        
		    // Destination offset of this row
		    int outIndex = start;
                        
		    // Draw anchor scanline
		    int inNextRow = ancStride * inStart;
                    
		    for (bits = ancWidth; bits >= 8; bits -= 8) {
			int pixelsByte = ancData[inNextRow++];
			if (pixelsByte != 0)
			    while (inIndex != 0) {
				if ((pixelsByte & inIndex) != 0) {
				    // Mode 3 stores fillXorMask outright and ignores the old pixel, while clear
				    // bits leave the destination as it was, so the glyph background stays
				    // transparent.
				    planePixels[outIndex] = surface.fillXorMask;
				}
                            
				inIndex <<= 1;
				outIndex++;
			    }    
			else
			    outIndex += 8;

			inIndex = 1;
		    }
			
		    // Finish the remaining bits, if any
		    if (bits > 0) {
			int pixelByte = ancData[inNextRow];
                            
			byte left_mask = PlanarBitmap.lowBitMasks[bits];
			if ((pixelByte & left_mask) != 0) {
			    while (bits-- > 0) {
				if ((pixelByte & inIndex) != 0) {
				    planePixels[outIndex] = surface.fillXorMask;
				}
				outIndex++;
				inIndex <<= 1;
			    }
			}
			else
			    outIndex += bits;
		    }
			
		    inStart++;
                    
		    start += surface.stride;
		}    
	    }
	    else {
		// Narrow glyph: one source byte per row
		for (int row = 0; row < ancHeight; row++) {
		    // Bit mask within the source byte
		    int inIndex = 1;
                        
		    // Destination offset of this row
		    int outIndex = start;
                        
		    // Draw anchor scanline
                        
		    int pixelByte = ancData[inStart];
		    byte left_mask = PlanarBitmap.lowBitMasks[ancWidth];
		    if ((pixelByte & left_mask) != 0) {
			bits = ancWidth;
			while (bits-- > 0) {
			    if ((pixelByte & inIndex) != 0) {
				planePixels[outIndex] = surface.fillXorMask;
			    }
			    outIndex++;
			    inIndex <<= 1;
			}
		    }
		    else {
			bits = ancWidth;
			outIndex += bits;
		    }
		    inStart += ancStride;
                        
		    start += surface.stride;
		}
	    }
	}

	// Bounds update matches xorGlyphs, including the inverted result when numGlyphs is zero.
	surface.dirtyRect.x = minX;
	surface.dirtyRect.y = minY;
	surface.dirtyRect.width = maxX - minX;
	surface.dirtyRect.height = maxY - minY;

	return surface.dirtyRect;
    }

    /**
     * Draws glyphs opaquely: set bits get fgColor and clear bits get bgColor, so every pixel of
     * each glyph box is written. fillMode and the fill masks are not consulted; the glyph walk and
     * the dirtyRect result are the same as in drawText.
     */
    public Rectangle drawImageText(int x, int y, byte[] anchorData,
                              int index, int numGlyphs) {
                
	byte[] planePixels = surface.planes[0];

	int anchX, anchY, anchZ;
	int maxX = 0, minX = surface.width;
	int maxY = 0, minY = surface.height;
	AnchoredBitmap anchImage;

	for (int glyph = 0; glyph < numGlyphs; glyph++) {
	    anchImage = surface.font[anchorData[index++] & 0xFF];
	    int ancHeight = anchImage.height;
	    int ancWidth = anchImage.width;
	    byte[] ancData = anchImage.pixels;
	    int ancStride = anchImage.stride;
                
	    // Add offset from the anchor point
	    anchX = x + anchImage.anchorX;
	    anchY = y - anchImage.anchorY;
	    anchZ = anchImage.anchorZ;

	    // Update position for next glyph
	    x += anchZ;

	    int start = anchY * surface.stride + anchX;
                
	    int bits = 0;
	    int inStart = 0;

	    // Grow the dirty rectangle
	    if (anchX < minX) minX = anchX;
	    if (anchX + ancWidth > maxX) maxX = anchX + ancWidth;
	    if (anchY < minY) minY = anchY;
	    if (anchY + ancHeight > maxY) maxY = anchY + ancHeight;
                
	    start = anchY * surface.stride + anchX;

	     if (ancWidth > 8) {
		 // Draw the pixmap to the planes according to the FOREGROUND OVER
		 // BACKGROUND rule.
		 for (int row = 0; row < ancHeight; row++) {
		     // Bit mask within the current source byte; a byte so that
		     // it runs out after eight shifts
		     byte inIndex = 1;
                        
		     // Destination offset of this row
		     int outIndex = start;
                        
		     // Draw anchor scanline
		     int inNextRow = ancStride * inStart;
                    
		     for (bits = ancWidth; bits >= 8; bits -= 8) {
			 int pixelsByte = ancData[inNextRow++];
			 // A zero byte cannot be skipped here as in drawText, since its clear pixels still
			 // need bgColor, so the else branch writes eight background pixels in a row.
			 if (pixelsByte != 0) {
			     while (inIndex != 0) {
				 if ((pixelsByte & inIndex) != 0) {
				     planePixels[outIndex] = surface.fgColor;
				 }
				 else {
				     planePixels[outIndex] = surface.bgColor;
				 }
                            
				 inIndex <<= 1;
				 outIndex++;
			     }
			 }
			 else {
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			     planePixels[outIndex++] = surface.bgColor;
			 }

			 inIndex = 1;
		     }
			
		     // Finish the operations only if there are bits left
		     if (bits > 0) {
			 // Tail of 1 to 7 pixels, drawn bit by bit unless it has nothing in common with
			 // lowBitMasks[bits], in which case the loop below paints all of them with bgColor.
			 int pixelByte = ancData[inNextRow];
			 byte left_mask = PlanarBitmap.lowBitMasks[bits];
                            
			 if ((pixelByte & left_mask) != 0) {
			     while (bits-- > 0) {
				 if ((pixelByte & inIndex) != 0) {
				     planePixels[outIndex] = surface.fgColor;
				 }
				 else {
				     planePixels[outIndex] = surface.bgColor;
				 }
                                    
				 outIndex++;
				 inIndex <<= 1;
			     }
			 }
			 else {
			     // No bits set: fill with the background
			     int rel = 0;
			     while (rel < bits) {
				 planePixels[outIndex++] = surface.bgColor;
				 rel++;
			     }
			 }
		     }
			
		     inStart++;
                    
		     start += surface.stride;
		}    
	    }
	    else {
		// Narrow glyph: one source byte per row
		for (int row = 0; row < ancHeight; row++) {
		    // Bit mask within the source byte
		    int inIndex = 1;
			
		    // Destination offset of this row
		    int outIndex = start;
                        
		    // Draw anchor scanline
                        
		    int pixelByte = ancData[inStart];
		    // Narrow glyphs follow the same rule on their single row byte: either a bit-by-bit
		    // fgColor/bgColor pass or a plain bgColor run of ancWidth pixels.
		    byte left_mask = PlanarBitmap.lowBitMasks[ancWidth];
		    if ((pixelByte & left_mask) != 0) {
			bits = ancWidth;
			while (bits-- > 0) {
			    if ((pixelByte & inIndex) != 0) {
				    planePixels[outIndex] = surface.fgColor;
			    }
			    else {
				planePixels[outIndex] = surface.bgColor;
			    }

			    outIndex++;
			    inIndex <<= 1;
			}
		    }
		    else {
			bits = ancWidth;
			while (bits > 0) {
			    planePixels[outIndex++] = surface.bgColor;
			    bits--;
			}
		    }
		    inStart += ancStride;
                        
		    start += surface.stride;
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
     * fillMode picks the operation. 3 stores fillXorMask through fillRepeatedRows, 1 ANDs
     * fillAndMask, 6 XORs fillXorMask and 7 ORs it, and any other mode ANDs then XORs. drawHLine
     * and drawRectangle use the same mapping.
     */
    public void fillRect(int x, int y, int width, int height) {
        int planeNdx = 0;
        // Top-left offset of the rectangle; the loops below advance it by one stride per row, and
        // a width or height of zero or less leaves them empty.
        int start = y * surface.stride + x;
        byte[] data = surface.planes[planeNdx];
        
        switch(surface.fillMode){
	    case 3:
		// Mode 3 hands the whole store to accessFillRepeatedRows with the same start, width and
		// height instead of looping here.
		PlanarBitmap.accessFillRepeatedRows(surface, surface.planes[planeNdx],
					      start, width, height,
					      surface.fillXorMask);
		break;
	    case 1:
		for (int row = 0; row < height; row++){ 
		    for (int column = 0; column < width; column++){
			data[start + column] &= surface.fillAndMask;
		    }
		    start += surface.stride;
		}
		break;
	    case 6:
		for (int row = 0; row < height; row++){ 
		    for (int column = 0; column < width; column++){
			data[start + column] ^= surface.fillXorMask;
		    }
		    start += surface.stride;
		}
		break;
	    case 7:
		for (int row = 0; row < height; row++){ 
		    for (int column = 0; column < width; column++){
			data[start + column] |= surface.fillXorMask;
		    }
		    start += surface.stride;
		}
		break;
	    default:
		for (int row = 0; row < height; row++){ 
		    for (int column = 0; column < width; column++){
			data[start + column] &= surface.fillAndMask;
			data[start + column] ^= surface.fillXorMask;
		    }
		    start += surface.stride;
		}
	}
    }
    
    /**
     * Copies a width by height block from sourceData into plane 0 one row at a time through
     * accessApplyRop; copyArea uses it whenever colorMask is not -1. A destination above the
     * source is walked top-down, one below it bottom-up, one on the same rows but further right
     * from right to left, and any other case left to right.
     */
    private final void drawPatternRows(int sourceX, int sourceY, 
				       int width, int height, 
				       FrameSource sourceData, 
				       int destX, int destY) {

	// Calculate the direction in which to copy, in case we're copying
	// from a part of a bitmap onto itself
	// If the destination begins before the source, then start drawing 
	// Top-to-Bottom left-to-right

	int imageHeight = sourceData.getHeight();
	byte[][] planeRows = sourceData.getByteRows();
	int destStride, srcStride, destDelta;
	int destAddr, srcAddr;
	int sectionStart;
	int loopy;
	int rowsLeft;
	int currentRow;
	// Source rows are spread over several byte arrays and getHeight() serves as the byte stride of
	// one source row, so each array holds length / getHeight() rows; a stride of 100 with
	// 1000-byte arrays gives 10 rows per section.
	int rowsPerSection = planeRows[0].length / imageHeight; // How many rows in a plane?

	if (destY < sourceY) {
	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = 1;
	    sectionStart = sourceX;

	    // Row sourceY lives in section sourceY / rowsPerSection at row sourceY % rowsPerSection
	    // within it; with 10 rows per section, sourceY = 23 gives section 2, offset 3 * 100 +
	    // sourceX, and 7 rows left before the next section.
	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - currentRow * rowsPerSection) * imageHeight + sourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}
	else if (destY > sourceY) {
	    // Bottom-to-Top
	    sourceY += (height - 1);
	    destY += (height - 1);

	    // Both y values now name the last row, and the strides are negated so each step moves up
	    // one row.
	    destStride = -surface.stride;
	    srcStride = -imageHeight;
	    destDelta = 1;
	    // When a section runs out while moving up, reading resumes at the last row of the previous
	    // section.
	    sectionStart = (rowsPerSection - 1) * imageHeight + sourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + sourceX;
	    // Rows left count down to the section's first row: sourceY = 23 with 10 rows per section
	    // leaves rows 23, 22, 21 and 20, so 4.
	    rowsLeft = (sourceY + 1) - (currentRow * rowsPerSection);
	}
	else if (destX > sourceX) {
	    // Same rows, destination to the right: Right-to-Left
	    int realSourceX = sourceX + (width - 1);
	    // Both addresses start at the right end of the span, and destDelta of -1 is passed to the
	    // rop helper.
	    destX += width - 1;

	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = -1;
	    sectionStart = realSourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + realSourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}
	else {
	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = 1;
	    sectionStart = sourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + sourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}

	int rowStep = 1;
	// The bottom-up branch shifted destY and sourceY by the same amount, so this test still picks
	// that case and visits sections in decreasing order.
	if (destY > sourceY) {
	    rowStep = -1;
	}

	destAddr = destY * surface.stride + destX;

	// A single section needs no switching: the source address just steps by srcStride for each
	// row.
	if (planeRows.length == 1){
	    byte[] dstRow = surface.planes[0];
	    for (loopy = 0; loopy < height; loopy++) {
		PlanarBitmap.accessApplyRop(surface, dstRow, destAddr, 
			   planeRows[0], srcAddr, width, destDelta);

		srcAddr += srcStride;
		destAddr += destStride;
	    }

	    return;
	}

	byte[] srcRow = planeRows[currentRow];
	byte[] dstRow = surface.planes[0];

	for (loopy = 0; loopy < height; loopy++) {
	    PlanarBitmap.accessApplyRop(surface, dstRow, destAddr, 
		       srcRow, srcAddr, width, destDelta);

	    // After the last row of a section, reading continues from sectionStart in the next section
	    // in rowStep's direction.
	    if (--rowsLeft <= 0) {
		currentRow += rowStep;
		srcAddr = sectionStart;

		// The range check keeps the old array when the walk steps past the first or last section
		// after the final row, so no section index goes out of bounds.
		if (currentRow >= 0 && currentRow < planeRows.length) {
		    srcRow = planeRows[currentRow];
		}

		rowsLeft = rowsPerSection;
	    }
	    else {
		srcAddr += srcStride;
	    }

	    destAddr += destStride;	    
	}
    } 

    /**
     * Same section walk and direction choice as drawPatternRows, but each row goes through
     * accessApplyRopSource; copyArea uses it when colorMask is -1 and ropCode is not 3.
     */
    private final void drawPatternColumns(int sourceX, int sourceY, 
					  int width, int height, 
					  FrameSource sourceData, 
					  int destX, int destY) {

	// Calculate the direction in which to copy, in case we're copying
	// from a part of a bitmap onto itself
	// If the destination begins before the source, then start drawing 
	// Top-to-Bottom left-to-right
	int imageHeight = sourceData.getHeight();
	byte[][] srcBytes = sourceData.getByteRows();

	int destAddr, srcAddr;

	int rowsPerSection = srcBytes[0].length / imageHeight;
	int rowsLeft;
	int currentRow;

	// Determine copy direction
	int destStride, srcStride;
	int destDelta;
	int loopy, sectionStart;

	if (destY < sourceY) {
	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = 1;
	    sectionStart = sourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - currentRow * rowsPerSection) * imageHeight + sourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}
	else if (destY > sourceY) {
	    // Bottom-to-Top
	    sourceY += (height - 1);
	    destY += (height - 1);

	    destStride = -surface.stride;
	    srcStride = -imageHeight;
	    destDelta = 1;
	    sectionStart = (rowsPerSection - 1) * imageHeight + sourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + sourceX;
	    rowsLeft = (sourceY + 1) - (currentRow * rowsPerSection);
	}
	else if (destX > sourceX) {
	    // Same rows, destination to the right: Right-to-Left
	    int realSourceX = sourceX + (width - 1);
	    destX += width - 1;

	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = -1;
	    sectionStart = realSourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + realSourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}
	else {
	    destStride = surface.stride;
	    srcStride = imageHeight;
	    destDelta = 1;
	    sectionStart = sourceX;

	    currentRow = sourceY / rowsPerSection;
	    srcAddr = (sourceY - (currentRow * rowsPerSection)) * imageHeight + sourceX;
	    rowsLeft = rowsPerSection - (sourceY % rowsPerSection);
	}

	int rowStep = 1;
	if (destY > sourceY) {
	    rowStep = -1;
	}

	destAddr = destY * surface.stride + destX;

	// With one section the rows are reached by stepping srcAddr alone, as in drawPatternRows.
	if (srcBytes.length == 1) {
	    byte[] dstRow = surface.planes[0];
	    for (loopy = 0; loopy < height; loopy++) {
		PlanarBitmap.accessApplyRopSource(surface, dstRow, destAddr, 
			   srcBytes[0], srcAddr, width, destDelta);

		srcAddr += srcStride;
		destAddr += destStride;
	    }

	    return;
	}

	byte[] srcRow = srcBytes[currentRow];
	byte[] dstRow = surface.planes[0];
	for (loopy = 0; loopy < height; loopy++) {
	    PlanarBitmap.accessApplyRopSource(surface, dstRow, destAddr, 
		       srcRow, srcAddr, width, destDelta);

	    if (--rowsLeft <= 0) {
		currentRow += rowStep;
		srcAddr = sectionStart;

		if (currentRow >= 0 && currentRow < srcBytes.length) {
		    srcRow = srcBytes[currentRow];
		}

		rowsLeft = rowsPerSection;
	    }
	    else {
		srcAddr += srcStride;
	    }

	    destAddr += destStride;
	}
    }    

    /**
     * Plain byte copy used by copyArea when colorMask is -1 and ropCode is 3; each row goes
     * through System.arraycopy, which copies as if through a temporary when source and destination
     * are the same array. Only the vertical order is chosen here, top-down when destY <= srcY and
     * bottom-up otherwise, because overlap within one row is left to arraycopy.
     */
    private final void copyPatternRows(int srcX, int srcY, 
				       int width, int height, 
				       FrameSource sourceData, 
				       int destX, int destY) {

	// Calculate the direction in which to copy, in case we're copying
	// from a part of a bitmap onto itself
	// If the destination begins before the source, then start drawing 
	// Top-to-Bottom left-to-right
	int imageHeight = sourceData.getHeight();
	byte[][] srcBytes = sourceData.getByteRows();

	int destAddr, srcAddr;

	int rowsPerSection = srcBytes[0].length / imageHeight;
	int rowsLeft;
	int srcRow;

	// Determine copy direction
	int destStride, srcDelta;
	int loop, loopStop;
        
	if (destY <= srcY) { 	
		destStride = surface.stride;
		srcDelta = imageHeight; 
		// loop holds the section-start offset used after a section change and loopStop the
		// direction of section steps, the roles sectionStart and rowStep play in drawPatternRows.
		loop = srcX;
		loopStop = 1;

		destAddr = destY * surface.stride + destX;
		srcRow = srcY / rowsPerSection;
		srcAddr = (srcY - srcRow * rowsPerSection) * imageHeight + srcX;
		rowsLeft = rowsPerSection - (srcY % rowsPerSection);
	}
	else { 
		srcY += height - 1;
		destY += height - 1;
		destStride = -surface.stride;	
		srcDelta = -imageHeight; 
		// Moving upward, a new section is entered at its last row.
		loop = (rowsPerSection - 1) * imageHeight + srcX;
		loopStop = -1;

		srcRow = srcY / rowsPerSection;
		srcAddr = (srcY - srcRow * rowsPerSection) * imageHeight + srcX;
		// Rows left down to the section's first row, counted as in drawPatternRows.
		rowsLeft = (srcY + 1) - srcRow * rowsPerSection;
		destAddr = destY * surface.stride + destX;
	}

	byte[] srcBuffer = null;
	byte[] destBuffer = surface.planes[0];
    
	int copyRow;
	int topY = loopStop;

	// With one section the copy steps srcAddr by srcDelta and never switches arrays.
	if (srcBytes.length == 1) {
		for (copyRow = height; copyRow > 0; copyRow--) {
			System.arraycopy(srcBytes[0], srcAddr,
					destBuffer, destAddr, width);
			srcAddr += srcDelta;
			destAddr += destStride;	
		}

		return;
	}

	srcBuffer = srcBytes[srcRow];

	for (copyRow = height; copyRow > 0; copyRow--) {
		System.arraycopy(srcBuffer, srcAddr, destBuffer, destAddr, width);

		if (--rowsLeft <= 0) {
			srcRow += topY;
			srcAddr = loop;

			// Past either end of the sections the current array is kept, so the step taken after
			// the final row cannot index outside srcBytes.
			if (srcRow < 0 || srcRow >= srcBytes.length) {				
			}
			else {
				srcBuffer = srcBytes[srcRow];
			}

			rowsLeft  = rowsPerSection;
		}
		else {
			srcAddr += srcDelta;
		}

		destAddr += destStride;	
	}
    }    

    public void copyArea(int srcX, int srcY, int width, int height,
			  FrameSource sourceData, int destX, int destY) 
    {
       	// When colorMask is -1, ropCode 3 selects the arraycopy path and any other code the
       	// accessApplyRopSource path; every other colorMask goes through accessApplyRop in
       	// drawPatternRows.
       	if (surface.colorMask == -1) {
	    if (surface.ropCode == 3) {
		copyPatternRows(srcX, srcY, width, height, 
				sourceData, destX, destY);
	    }
	    else {
		drawPatternColumns(srcX, srcY, width, height, 
				   sourceData, destX, destY);
	    }
	}
	else {
	    drawPatternRows(srcX, srcY, width, height, sourceData, destX, destY);
	}
    }

    /**
     * Draws through a source selection: pixels picked by the source get fillAndMask/fillXorMask
     * and the rest get altAndMask/altXorMask. A source whose getWidth() is 1 is a bit-packed
     * stencil, one whose getWidth() equals surface.depth has a byte per pixel tested against
     * pmask, and any other width draws nothing.
     */
    public void copyPlane(int srcX, int srcY, int width, int height,
				FrameSource sourceData, int destX, int destY, int pmask)
    {
	// Calculate the direction in which to copy, in case we're copying
	// from a part of a bitmap onto itself
	// Also take into account the color mask
	int imageHeight = sourceData.getHeight();
	int imageWidth = sourceData.getWidth();
	// offsetY and offsetX are the exclusive bottom and right edges of the source block.
	int offsetY = srcY + height;
	int offsetX = srcX + width;

	// Top-left destination offset; forward walks advance it by one stride per row.
	int dstOffset = destY * surface.stride + destX;
        
	// Are we using the single-bit (stencil) case?
        if (imageWidth == 1){
		// Bit x of a stencil row is bit x % 8 of byte x / 8, least significant first, and each row
		// occupies getHeight() bytes; x = 13 is bit 5 of byte 1.
		byte[][] srcPlanes = sourceData.getByteRows();
		int srcHeight = srcPlanes[0].length / imageHeight;

		// Valid for the one-section fast path, where row srcY starts at srcY * getHeight(); the
		// section path below recomputes it.
		int currentByte = srcY * imageHeight;

		int x;
		int destOffset;
                
		// is there one plane or are there n planes?
		if (srcPlanes.length == 1 && surface.fillMode == surface.altFillMode){
			byte[] srcRow = srcPlanes[0];
			byte[] destRow = surface.planes[0];

			switch(surface.fillMode){
				case 3:
					for (int y = 0; y < height; y++) {
						destOffset = dstOffset;
						for (x = srcX; x < offsetX; x++) {
							if ((srcRow[currentByte + x / 8] & (1 << (x % 8))) != 0) {
								destRow[destOffset] = surface.fillXorMask;
							}
							else {
								destRow[destOffset] = surface.altXorMask;
							}
							destOffset++;
						}
						dstOffset += surface.stride;
						currentByte += imageHeight;
					}
					return;
				case 6:
					for (int y = 0; y < height; y++) {
						destOffset = dstOffset;
						for (x = srcX; x < offsetX; x++) {
							if ((srcRow[currentByte + x / 8] & (1 << (x % 8))) != 0) {
								destRow[destOffset] ^= surface.fillXorMask;
							}
							else {
								destRow[destOffset] ^= surface.altXorMask;
							}
							destOffset++;
						}
						dstOffset += surface.stride;
						currentByte += imageHeight;
					}
					return;
				default:
					for (int y = 0; y < height; y++) {
						destOffset = dstOffset;
						for (x = srcX; x < offsetX; x++) {
							if ((srcRow[currentByte + x / 8] & (1 << (x % 8))) != 0) {
								destRow[destOffset] &= surface.fillAndMask;
								destRow[destOffset] ^= surface.fillXorMask;
							}
							else {
								destRow[destOffset] &= surface.altAndMask;
								destRow[destOffset] ^= surface.altXorMask;
							}
							destOffset++;
						}
						dstOffset += surface.stride;
						currentByte += imageHeight;
					}
					return;
			}
		}

		// draw the monochrome bitmap section by section
		int currentRow = srcY / srcHeight;
		int srcYrowsleft = srcHeight - (srcY % srcHeight);
		// Byte offset of row srcY within its section, as in the copy helpers.
		currentByte = (srcY - currentRow * srcHeight) * imageHeight;
		byte[] srcRow = srcPlanes[currentRow];
		byte[] destRow = surface.planes[0];

		for (int y = 0; y < height; y++) {
			destOffset = dstOffset;
			for (x = srcX; x < offsetX; x++) {
				if ((srcRow[currentByte + x / 8] & (1 << (x % 8))) != 0) {
					destRow[destOffset] &= surface.fillAndMask;
					destRow[destOffset] ^= surface.fillXorMask;
				}
				else {
					destRow[destOffset] &= surface.altAndMask;
					destRow[destOffset] ^= surface.altXorMask;
				}
				destOffset++;
			}
                
			if (--srcYrowsleft <= 0) {
				currentRow++;
				// Sections are only entered moving down, so the next one starts at byte 0.
				currentByte = 0;
					
				if (currentRow >= 0 && currentRow < srcPlanes.length) {
					srcRow = srcPlanes[currentRow];
				}
				srcYrowsleft = srcHeight;
			} 
			else {
				currentByte += imageHeight;
			}
                
			dstOffset += surface.stride;
		}
		return;
        }

        // Byte-per-pixel source: a pixel counts as set when its byte shares a bit with pmask.
        if (imageWidth == surface.depth){
		byte[][] srcPlanes = sourceData.getByteRows();
		int srcHeight = srcPlanes[0].length / imageHeight;

		int xStep, srcYincrement, dstYincrement;
		int currentRow, currentByte, copyRowsLeft, sectionStart;

		// Same rows with the destination to the right is walked right to left; since srcY equals
		// destY, rowStep stays 1 and later sections are still entered moving down.
		if (destY == srcY && destX > srcX) {
			// Same rows, destination to the right: copy right to left
			xStep = -1;
			srcYincrement = imageHeight;
			dstYincrement = surface.stride;
			currentRow = srcY / srcHeight;
			// The start is the source row's last pixel at column srcX + width - 1, and
			// sectionStart points at that column in the first row of a following section.
			currentByte = (srcY - currentRow * srcHeight) * imageHeight + offsetX - 1;
			copyRowsLeft = srcHeight - srcY % srcHeight;
			sectionStart = offsetX - 1;
		}
		else {
			xStep = 1;
			if (destY <= srcY) {
				srcYincrement = imageHeight;
				dstYincrement = surface.stride;
				currentRow = srcY / srcHeight;
				currentByte = (srcY - currentRow * srcHeight) * imageHeight + srcX;
				copyRowsLeft = srcHeight - srcY % srcHeight;
				sectionStart = srcX;
			}
			else {
				// Destination below the source: copy bottom to top
				srcYincrement = -imageHeight;
				dstYincrement = -surface.stride;
				// The walk begins at the last source row, offsetY - 1: srcY = 5 and height 10 with
				// 10 rows per section give row 14 in section 1, with 5 rows (14 down to 10) left
				// in it.
				currentRow = (offsetY - 1) / srcHeight;
				currentByte = ((offsetY - 1) - (currentRow * srcHeight)) * imageHeight + srcX;
				copyRowsLeft = offsetY - currentRow * srcHeight;
				// A previous section is entered at its last row.
				sectionStart = (srcHeight - 1) * imageHeight + srcX;
			}
		}

		int rowStep = 1;
		if (destY > srcY) {
			// Moving up, the destination starts on its bottom row.
			dstOffset = (destY + height - 1) * surface.stride + destX;
			rowStep = -1;
		}
		if (xStep < 0) {
			// Start at the right end of the destination row
			dstOffset += width - 1;
		}

		byte[] srcRow = srcPlanes[currentRow];
	    
		// The store-only loop needs both modes to be 3; every other combination takes the AND/XOR
		// loop below, which has no separate XOR case as the stencil fast path does.
		if (surface.fillMode == surface.altFillMode && surface.fillMode == 3) {
			byte[] dstRow = surface.planes[0];
			for (int y2 = 0; y2 < height; y2++) {
				int dstAddr = dstOffset;
				int srcAddr = currentByte;
				for (int x2 = 0; x2 < width; x2++) {
					if ((srcRow[srcAddr] & pmask) != 0) {
						dstRow[dstAddr] = surface.fillXorMask;
					}
					else{
						dstRow[dstAddr] = surface.altXorMask;
					}
					srcAddr += xStep;
					dstAddr += xStep;
				}

				// keep track of our position within the source bitmap
				if (--copyRowsLeft <= 0) {
					currentRow += rowStep;
					currentByte = sectionStart;

					if (currentRow >= 0 && currentRow < srcPlanes.length)
					{
						srcRow = srcPlanes[currentRow];
					}
					copyRowsLeft = srcHeight;
				}
				else {
					currentByte += srcYincrement;
				}
				// bump pointer to the next screen row
				// go forward or backwards depending on the direction of the copy
				dstOffset += dstYincrement;
			}
			return;
		}

		byte[] dstRow = surface.planes[0];
		for (int y2 = 0; y2 < height; y2++) {
			int dstAddr = dstOffset;
			int srcAddr = currentByte;
			for (int x2 = 0; x2 < width; x2++) {
				if ((srcRow[srcAddr] & pmask) != 0) {
					dstRow[dstAddr] &= surface.fillAndMask;
					dstRow[dstAddr] ^= surface.fillXorMask;
				}
				else{
					dstRow[dstAddr] &= surface.altAndMask;
					dstRow[dstAddr] ^= surface.altXorMask;
				}
				srcAddr += xStep;
				dstAddr += xStep;
			}
                    
			// keep track of our position within the source bitmap
			if (--copyRowsLeft <= 0) {
				currentRow += rowStep;
				currentByte = sectionStart;
				if (currentRow >= 0 && currentRow < srcPlanes.length) {
					srcRow = srcPlanes[currentRow];
				}
					
				copyRowsLeft = srcHeight;
			}
			else {
				currentByte += srcYincrement;
			}
                    
			// bump pointer to the next screen row
			// go forward or backwards depending on the direction of the copy
			dstOffset += dstYincrement;
		}
        }        
    }

    /**
     * Despite the name, draws a vertical run in column x0 that includes row y1 and excludes row y2
     * in either order: y1 = 5, y2 = 2 covers rows 3 to 5, and equal rows draw nothing. drawSegment
     * uses it for lines with x1 == x2.
     */
    protected void drawHLine( int x0, int y1, int y2 )
    {
	int count, start;
        
	if (y1 > y2) {
	    count = y1 - y2;
	    start = y2 + 1;
	}
	else {
	    count = y2 - y1;
	    start = y1;
	}

	start = start * surface.stride + x0;
        
	byte[] planePixels = surface.planes[0];
        
	switch (surface.fillMode) {
	case 7:
	    for( int n = 0; n < count; n++ ) {
		planePixels[start] |= surface.fillXorMask;
		start += surface.stride;
	    }
	    break;
	case 6:
	    for( int n = 0; n < count; n++ ) {
		planePixels[start] ^= surface.fillXorMask;
		start += surface.stride;
	    }
	    break;
	case 3:
	    for( int n = 0; n < count; n++ ) {
		planePixels[start] = surface.fillXorMask;
		start += surface.stride;
	    }
	    break;
	case 1:
	    for( int n = 0; n < count; n++ ) {
		planePixels[start] &= surface.fillAndMask;
		start += surface.stride;
	    }
	    break;
	default:
	    for( int n = 0; n < count; n++ ) {
		planePixels[start] &= surface.fillAndMask;
		planePixels[start] ^= surface.fillXorMask;
		start += surface.stride;
	    }
	    break;
	}
    }
    
    /**
     * Draws from (x1, y1) toward (x2, y2) with integer error stepping, plotting one pixel per unit
     * of the major axis and stopping before the end point.
     */
    protected void drawBresenhamLine( int x1, int y1, int x2, int y2 )
    {
	int xdir, ydir;
	int mode, e, e1, e2, count;
        
	int dx, dy;
        
	// octant collects three flag bits, negative x, negative y and a Y major axis, and selects one
	// bit of octantBias.
	int octant = 0;
	final int XDIR_NEG = 4;
	final int YDIR_NEG = 2;
	final int AXIS_Y   = 1;

	xdir = 1;
	dx = x2 - x1;
        
	if (dx < 0) {
	    dx = -dx;
	    xdir = -1;
	    octant |= XDIR_NEG;
	}

	ydir = 1;
	dy = y2 - y1;

	if (dy < 0) {
	    dy = -dy;
	    ydir = -1;
	    octant |= YDIR_NEG;
	}

	// One bit per octant: whether the starting error is biased by one
	int octantBias = 0xd8;
          
	// When |dx| equals |dy| the Y branch is taken, since the test is strict.
	if (dx > dy) {
	    // X is the major axis
	    mode = PlanarBitmap.constantOne();
      
	    // With major length M and minor length m, e = 2m, e1 = 2m - 2M and e2 = 2m - M, the usual
	    // midpoint error terms.
	    e = dy << 1;
	    e1 = e - (dx << 1);
	    e2 = e - dx;
	    count = dx;
	}
	else {
	    // Y is the major axis
	    mode = PlanarBitmap.constantZero();
      
	    e = dx << 1;
	    e1 = e - (dy << 1);
	    e2 = e - dy;
	    octant |= AXIS_Y;
	    count = dy;
	}

	// The octant's bit of octantBias, 0 or 1, is subtracted from the starting error, so in octants
	// whose bit is set a minor step first happens one error unit later and ties go the other way.
	int error = e2 - ((octantBias >>> octant) & 1);
        
	// Draw the line
	if (count == 0) return;
        
	// count is the major length, so a single-point line has already returned and the end point
	// itself is never plotted.
	byte[] planePixels = surface.planes[0];
	int start = y1 * surface.stride + x1;
	int minorStep = surface.stride;
	// errorAdjust equals -2M; with the per-pixel += e it gives the standard update after a minor
	// step.
	int errorAdjust = e1 - e;

	if (ydir < 0) {
	    minorStep = -minorStep;
	}

	// Pre-subtracting e lets the loop's first error += e bring the error back to its starting
	// value.
	error -= e;

	// When mode equals constantZero(), as set in the Y-major branch, the steps swap: xdir becomes
	// the signed row stride taken at every pixel and minorStep the column step taken when the
	// error reaches zero.
	if (mode == PlanarBitmap.constantZero()) {
	    // Step rows along the major axis and columns on error overflow
	    int temp = minorStep;
	    minorStep = xdir;
	    xdir = temp;
	}
        
	// For an X-major line with no swap, (0,0) to (4,2) with a bias bit of 0 gives e = 4,
	// errorAdjust = -8 and error starting at -4, and plots (0,0), (1,1), (2,1), (3,2).
	if (surface.fillMode == 3) {
	    while (--count >= 0) {
		planePixels[start] = surface.fillXorMask;

		error += e;
      
		if (error >= 0) {
		    start += minorStep;
		    error += errorAdjust;
		}
                
		start += xdir;
	    }
	    return;
	}

	// Every mode other than 3 takes this AND-then-XOR path; modes 1, 6 and 7 get no separate
	// handling here.
	while (--count >= 0) {
	    planePixels[start] &= surface.fillAndMask;
	    planePixels[start] ^= surface.fillXorMask;

	    error += e;
      
	    if (error >= 0) {
		start += minorStep;
		error += errorAdjust;
	    }
                
	    start += xdir;
	}
    }

    /**
     * Picks a primitive by shape: vertical lines go to drawHLine, horizontal ones to fillSpan,
     * anything else to drawBresenhamLine.
     */
    public void drawSegment(int x1, int y1, int x2, int y2)
    {
	if (x1 == x2) {
            // just a vertical line
            drawHLine( x1, y1, y2 );
	}
	else if (y1 == y2) {
            // just a horizontal line
	    if (x1 > x2) {
		// For x1 > x2 the span starts at x2 + 1 with length x1 - x2, so like the other cases it
		// includes the first endpoint and leaves out the second.
		surface.fillSpan(x2 + 1, y1, x1 - x2);
	    }
	    else {
		surface.fillSpan(x1, y1, x2 - x1);
	    }
	}
	else 
	    drawBresenhamLine( x1, y1, x2, y2 );
    }


    /**
     * Outlines a box with opposite corners (x, y) and (x + width, y + height), so it covers width
     * + 1 columns and height + 1 rows; x = 2, y = 3, width = 4, height = 5 gives edges on rows 3
     * and 8 and columns 2 and 6.
     */
    public void drawRectangle(int x, int y, int width, int height) {
	if (surface.fillMode == 3) {
        
	    int start = y * surface.stride + x;

	    // In mode 3 the top edge is filled once and then copied with arraycopy to the bottom row
	    // rather than filled a second time.
	    surface.fillRun(surface.planes[0], start, surface.fillXorMask, width + 1);

	    int start2 = (y + height) * surface.stride + x;

	    System.arraycopy(surface.planes[0], start, surface.planes[0], start2, width + 1);
	}
	else {
	    surface.fillSpan(x, y, width + 1);
	    surface.fillSpan(x, y + height, width + 1);
	}
	    
	// Sides cover only the rows strictly between top and bottom, height - 1 of them, so with
	// height 0 or 1 there are none.
	if (height > 1) {
        
	    height -= 1;
	    int start = (y + 1) * surface.stride + x;
	    // end is the right edge column, x + width, in the same row.
	    int end = start + width;

	    byte[] planePixels = surface.planes[0];

	    switch (surface.fillMode) {
	    case 3:
		for( int n = 0; n < height; n++ ) {
		    planePixels[start] = surface.fillXorMask;
		    planePixels[end] = surface.fillXorMask;
            
		    start += surface.stride;
		    end += surface.stride;
		}
		break;
	    case 6:
		for( int n = 0; n < height; n++ ) {
		    planePixels[start] ^= surface.fillXorMask;
		    planePixels[end] ^= surface.fillXorMask;
            
		    start += surface.stride;
		    end += surface.stride;
		}
		break;
	    case 7:
		for( int n = 0; n < height; n++ ) {
		    planePixels[start] |= surface.fillXorMask;
		    planePixels[end] |= surface.fillXorMask;
            
		    start += surface.stride;
		    end += surface.stride;
		}
		break;
	    case 1:
		for( int n = 0; n < height; n++ ) {
		    planePixels[start] &= surface.fillAndMask;
		    planePixels[end] &= surface.fillAndMask;
            
		    start += surface.stride;
		    end += surface.stride;
		}
		break;
	    default:
		for( int n = 0; n < height; n++ ) {
		    planePixels[start] &= surface.fillAndMask;
		    planePixels[start] ^= surface.fillXorMask;
            
		    planePixels[end] &= surface.fillAndMask;
		    planePixels[end] ^= surface.fillXorMask;
        
		    start += surface.stride;
		    end += surface.stride;
		}
		break;
	    }
	}
    }

    /**
     * Scans the first nVertices points, stores their inclusive bounding box in dirtyRect and
     * returns the index of the vertex with the smallest y; on ties the earliest index wins because
     * the test is strict. Both arrays need at least one entry, since index 0 is read whatever
     * nVertices is.
     */
    private int findTopVertex(int[] xPoints, int[] yPoints, int nVertices, 
			       Rectangle dirtyRect)  {
	int left = xPoints[0];
	int right = left;
	int bottom = yPoints[0];
	int top = bottom;
	int topIndex = 0;

	for (int i = 1; i < nVertices; i++) {
	    int testValue = xPoints[i];
            
	    if (testValue < left) left = testValue;
	    if (testValue > right) right = testValue;
            
	    testValue = yPoints[i];
            
	    if (testValue > bottom) bottom = testValue;
	    if (testValue < top) {
		top = testValue;
		topIndex = i;
	    }
	}

	// Width and height add 1 because both extremes are pixels: x from 2 to 6 gives width 5.
	dirtyRect.setBounds(left, top, (right - left + 1), (bottom - top + 1));

	return topIndex;
    }

    /**
     * Sets up stepping for a polygon edge from x1 across height scanlines to x2, writing into
     * single-element arrays so the caller's values change. offsetA is deltaX / height truncated
     * toward zero and offsetB one pixel further in deltaX's direction; addXiA and addXiB are the
     * error changes after taking offsetB or offsetA.
     */
    private void computeEdgeSteps(int height, int x1, int x2, int[] xCount, int[] xError,
				  int[] offsetA, int[] offsetB, int[] addXiA, int[] addXiB) {
	int deltaX;
        
	// A horizontal edge (height 0) leaves every output, xCount included, unchanged.
	if (height == 0) return;
        
	// Start the x-count for the edge at the starting vertex
	xCount[0] = x1;
        
	// Set up the Bresenham variables for the edge
	deltaX = x2 - xCount[0];

	// Java division truncates toward zero, so deltaX = -7 over height 3 gives offsetA -2, offsetB
	// -3 and a starting error of -4; advanceEdge then steps -2, -2, -3, reaching -7 after three
	// scanlines.
	if (deltaX < 0) {
	    offsetA[0] = deltaX/height;
	    offsetB[0] = offsetA[0] - 1;
            
	    addXiA[0] = 2*height*offsetB[0] - (2*deltaX);
	    addXiB[0] = 2*height*offsetA[0] - (2*deltaX);
	    xError[0] = 2*height*offsetA[0] - (2*deltaX) - (2*height);
	}
	else {
	    // For deltaX = 7 over height 3: offsetA 2, offsetB 3, addXiA -4, addXiB 2 and starting
	    // error 2; advanceEdge then steps 3, 2, 2, reaching 7.
	    offsetA[0] = deltaX/height;
	    offsetB[0] = offsetA[0] + 1;
            
	    addXiA[0] = 2*deltaX - 2*height*offsetB[0];
	    addXiB[0] = 2*deltaX - 2*height*offsetA[0];
	    xError[0] = -(2*height*offsetA[0]) + 2*deltaX;
	}
    }

    /**
     * Moves an edge's x by one scanline, taking offsetB when the error is past its threshold and
     * offsetA otherwise, and adjusts the error to match.
     */
    private void advanceEdge(int[] xError, int[] xCount, int offsetA, int offsetB,
			     int addXiA, int addXiB) {
	// offsetB is positive exactly for edges set up with deltaX >= 0; those take the larger step
	// only on a strictly positive error, while edges with negative deltaX take it at zero as well.
	// Arrays never set up hold zeros and give no movement.
	if( offsetB > 0 ) {
	    if( xError[0] > 0 ) {
		xCount[0] += offsetB;
		xError[0] += addXiA;
	    }
	    else {
		xCount[0] += offsetA;
		xError[0] += addXiB;
	    }
	}
	else if( xError[0] >= 0 ) {
	    xCount[0] += offsetB;
	    xError[0] += addXiA;
	}
	else {
	    xCount[0] += offsetA;
	    xError[0] += addXiB;
	}
    }

    /**
     * Scan-converts the polygon by walking two chains from the top vertex, the left chain through
     * increasing indices and the right through decreasing ones, both wrapping around. Each
     * scanline is filled between the two current edge x values through accessFillSpanByMode, so a
     * row gets one span.
     */
    public Rectangle fillPolygon(int[] xPoints, int[] yPoints, int nPoints, int shape)
    {
	// Single-element arrays act as out-parameters for computeEdgeSteps and advanceEdge.
	int[] left = new int[1];            /* Current x of the left edge */
	int[] right = new int[1];           /* Current x of the right edge */
	
	int[] xErrorLeft = new int[1];      /* Bresenham X error count */
	int[] xErrorRight = new int[1];     /* Bresenham X error count */
	
	int[] offsetAlong_x_left = new int[1];   /* X chg. per scan-line */
	int[] offsetAlong_x_right = new int[1];   /* X chg. per scan-line */
	
	int[] offsetAlong_y_left = new int[1];   /* X chg. per scan-line when the error overflows */
	int[] offsetAlong_y_right = new int[1];   /* X chg. per scan-line when the error overflows */
	
	int[] addXiAlong_x_left = new int[1];    /* Error chg. when the error overflows */
	int[] addXiAlong_x_right = new int[1];   /* Error chg. when the error overflows */
	
	int[] addXiAlong_y_left = new int[1];    /* Error chg. otherwise */
	int[] addXiAlong_y_right = new int[1];   /* Error chg. otherwise */
	
	int R, L;
	int height;
	int topIndex_left;
	int nvtx;
	int n;       
	int topIndex_right;
	int x, y;
	int len;

	int stopY = 0;

	// Both chains start at the topmost vertex; findTopVertex also leaves the bounding box in
	// dirtyRect, which every return hands back.
	topIndex_left = topIndex_right = findTopVertex( xPoints, yPoints, nPoints,
							surface.dirtyRect );

	y = surface.dirtyRect.y;
	height = surface.dirtyRect.height;
	nvtx = nPoints;

	// stopY is the bounding box's bottom row; the loop stops once y reaches it, before that row is
	// filled.
	stopY = surface.dirtyRect.y + surface.dirtyRect.height - 1;
	n = nvtx;
        
	// Fewer than three points or a shape other than 2 return the bounding box with nothing drawn.
	if ((n < 3) || (height < 0)) return surface.dirtyRect;
        
	if (shape != 2) return surface.dirtyRect;

	do {
	    // Need a new L? 
	    if (yPoints[topIndex_left] == y) {
		// The left edge has reached its end vertex on this row, so it moves on to the next one; a
		// horizontal edge gives len 0 and keeps the previous x, and the outer loop then takes the
		// following edge on the same row.
		int temp1 = topIndex_left;
            
		topIndex_left++;
            
		if (topIndex_left >= nvtx)
		    topIndex_left = 0;

		x = xPoints[topIndex_left];
		L = yPoints[topIndex_left];

		len = L - yPoints[temp1];
        
		computeEdgeSteps( len, xPoints[temp1], x, left, xErrorLeft,
				  offsetAlong_x_left, offsetAlong_y_left, addXiAlong_x_left, addXiAlong_y_left);
	    }

	    // Need a new R?
	    if (yPoints[topIndex_right] == y) {
		int temp1 = topIndex_right;
                   
		// The right chain walks backwards through the vertex list, wrapping from 0 to nvtx - 1.
		topIndex_right--;
            
		if (topIndex_right < 0)
		    topIndex_right = nvtx - 1;
            
		x = xPoints[topIndex_right];
		R = yPoints[topIndex_right];

		len = R - yPoints[temp1];
        
		computeEdgeSteps( len, xPoints[temp1], x, right, xErrorRight,
				  offsetAlong_x_right, offsetAlong_y_right, addXiAlong_x_right, addXiAlong_y_right);
	    }
            
	    // Scan-lines until the next vertex on either edge
	    len = Math.min(yPoints[topIndex_left], yPoints[topIndex_right]) - y;
	    // len counts rows until either edge reaches its next vertex; a negative value means the
	    // walk has passed a vertex, and the method stops there.
	    if (len < 0) {
		return surface.dirtyRect;
	    }
        
	    while (len-- > 0) {
		R = right[0];
		L = left[0];
            
		// The span runs from the smaller x for |R - L| pixels, so it still fills when the edges
		// have crossed; equal x fills nothing.
		if (R > L) { 
		    PlanarBitmap.accessFillSpanByMode(surface, L, y, R - L);
		}
		else if (R != L) { 
		    PlanarBitmap.accessFillSpanByMode(surface, R, y, L - R);
		}
            
		y++;

		// Both edges move to the next scanline only after the fill, since their current x values
		// belong to the row just drawn.
		advanceEdge(xErrorLeft, left, offsetAlong_x_left[0], offsetAlong_y_left[0], 
			    addXiAlong_x_left[0], addXiAlong_y_left[0]);            
		advanceEdge(xErrorRight, right, offsetAlong_x_right[0], offsetAlong_y_right[0], 
			    addXiAlong_x_right[0], addXiAlong_y_right[0]);            
		
	    }
        
	} while( y != stopY );
        
	return surface.dirtyRect;
    }    
    
    /**
     * This renderer holds no pending output, so flush has nothing to do.
     */
    public void flush(){}
}
