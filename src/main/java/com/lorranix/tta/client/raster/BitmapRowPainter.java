/*
 * Fills a rectangle of one int pixel plane from a 1-bit tiled pattern, painting both states: set
 * bits get the foreground treatment and clear bits the background one. fillRect aligns the pattern
 * with PixelBitmap.callComputeTileOffset, then picks a loop by comparing rasterOp with
 * maskRasterOp and by rasterOp's value, reading every colour and mask from the shared PixelBitmap.
 * For the plain-colour case it paints at most one pattern tile from bits and fills the rest by
 * copying pixels already written, so that tile must be finished before the copies run.
 */
package com.lorranix.tta.client.raster;

class BitmapRowPainter extends BitmapPainter2 {
	/**
	 * Shared with the superclass; holds the pattern, the destination plane, its stride, both
	 * colours and the four masks.
	 */
	private PixelBitmap source;

	BitmapRowPainter(PixelBitmap source) {
		super(source);
		this.source = source;
	}


	public void fillRect(int xpos, int ypos, int rectWidth, int rectHeight) {
		int i, j, k;
		int byteIndex;
		byte bitMask;
		byte[] patternBuf;
		int patternRow, patternStride;

		int xOff[] = new int[1];
		int yOff[] = new int[1];

		PixelBitmap.callComputeTileOffset(source, xpos, ypos, xOff, yOff);

		int patSrcX = xOff[0];
		int patSrcY = yOff[0];
     	
		// Only one byte array used if monochrome
		patternBuf = source.patternImage.getPixels();
		patternStride = source.patternImage.getHeight();

		// Only 1 plane used in monchrome
		int[] srcBuf;
		int lineStart = ypos*source.rowStride + xpos;
		srcBuf = source.pixelRows[0];

    	// When the two operations differ, every pixel uses the general AND-then-XOR form with the
    	// foreground or background masks, whatever rasterOp is; the switch below is reached only
    	// when they match.
    	if (source.rasterOp != source.maskRasterOp) {
    		// raster operation differs from the mask operation
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			// Bits are tested lowest first, starting at bit patSrcX mod 8 of byte patSrcX/8;
    			// when the byte mask shifts out to 0, the byte is recomputed from the pattern
    			// column wrapped by patternWidth.
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				//copy the appropriate colour from the mask
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
    					srcBuf[k] = (srcBuf[k] & source.foregroundAndMask)
    						^ source.foregroundXorMask;
    				else
    					srcBuf[k] = (srcBuf[k] & source.backgroundAndMask)
							^ source.backgroundXorMask;
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     			lineStart += source.rowStride;
    		}
    		return;
    	}
    	// test raster-ops
    	switch (source.rasterOp) {
    	// Set bits AND the old pixel with foregroundAndMask, clear bits with backgroundAndMask.
    	case 1:
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				//copy the appropriate colour from the mask
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
    					srcBuf[k] = (srcBuf[k] & source.foregroundAndMask);
    				else
    					srcBuf[k] = (srcBuf[k] & source.backgroundAndMask);
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
    	case 3:
    	{
    		// Only one tile is painted from bits, min(rectHeight, patternHeight) rows by
    		// min(rectWidth, patternWidth) columns; since clear bits also get a colour, the tile
    		// is fully written and can be copied below.
    		int lines = (rectHeight < source.patternHeight)? rectHeight: source.patternHeight;
    		int width = (rectWidth < source.patternWidth)? rectWidth: source.patternWidth;
     		for (i = 0; i  < lines; i++) {
     			patternRow = patSrcY*patternStride;
     			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
     					k = lineStart;
     					j  < width;
         				j++, bitMask <<= 1, k++) {
     				if (bitMask == 0) {
     			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
     			        bitMask = 1;
     				}
         				//copy the appropriate colour from the mask
         				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
         					srcBuf[k] = source.foregroundColor;
         				else
         					srcBuf[k] = source.backgroundColor;
         			}
         			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
         				lineStart += source.rowStride;
         		}
     		
     		// now check for complete width replication
     		if (rectWidth > source.patternWidth) {
     	    	// For rectWidth 40 and patternWidth 16, repeat is (40-16)/16 = 1 and lastWidth is
     	    	// 8, so copyPattern fills columns 16 to 31 and the arraycopy fills 32 to 39 from
     	    	// the first 8 columns.
     	    	int repeat = (rectWidth - source.patternWidth)/source.patternWidth;
     	    	int lastWidth = rectWidth%source.patternWidth;
     			// lineStart is reset to the top-left because the painting loop left it below the
     			// painted rows.
     			for (i = 0, lineStart = ypos*source.rowStride + xpos; i < lines; i++, lineStart += source.rowStride) {
     				if (repeat > 0)
     	    	    	source.copyPattern(srcBuf, lineStart + source.patternWidth, srcBuf, lineStart, source.patternWidth, repeat);
    				// copy the last wedge
     				if (lastWidth > 0)
    				   	System.arraycopy(srcBuf, lineStart, srcBuf, lineStart + (repeat + 1)*source.patternWidth,
    				   		lastWidth);
     			}
     		}

     		// now check for complete height replication
     		if (rectHeight > source.patternHeight) {
     			// Rows past the first tile copy rectangle row i mod patternHeight, which is
     			// already full width; with patternHeight 8, row 16 copies row 0, which holds the
     			// same pattern row because both lie whole pattern heights from the start phase.
     			for (i = lines, lineStart = ypos*source.rowStride + xpos + lines*source.rowStride;
     				i < rectHeight; i++, lineStart += source.rowStride) {
         	    	System.arraycopy(srcBuf, ypos*source.rowStride + xpos + (i%source.patternHeight)*source.rowStride, srcBuf,
         	    			lineStart, rectWidth);
    			}
     		}
     		return;
    	}
    	// Set bits XOR the old pixel with foregroundXorMask, clear bits with backgroundXorMask.
    	case 6:
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) {
    					srcBuf[k] = (srcBuf[k] ^ source.foregroundXorMask);
    				} else
    					srcBuf[k] = (srcBuf[k] ^ source.backgroundXorMask);
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;

    	// Set bits OR in foregroundXorMask, clear bits OR in backgroundXorMask.
    	case 7:
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) {
    					srcBuf[k] = (srcBuf[k] | source.foregroundXorMask);
    				} else
    					srcBuf[k] = (srcBuf[k] | source.backgroundXorMask);
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
    	// Other operations use the general form for both states: AND with the matching AND mask,
    	// then XOR with the matching XOR mask.
    	default:
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) {
    					srcBuf[k] = (srcBuf[k] & source.foregroundAndMask)
    				    	^ source.foregroundXorMask;
    				} else
    					srcBuf[k] = (srcBuf[k] & source.backgroundAndMask)
					    	^ source.backgroundXorMask;
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
    	}
    }
}
