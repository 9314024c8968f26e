/*
 * Fills a rectangle of one int pixel plane through a 1-bit tiled pattern, changing only pixels
 * whose pattern bit is set and leaving the others as they were. fillRect takes the pattern phase
 * for the rectangle's corner from PixelBitmap.callComputeTileOffset, then steps destination
 * pixels, pattern bits and pattern rows together, wrapping the pattern at its width and height.
 * The raster operation and masks are read from the shared PixelBitmap, so they must be set there
 * before the call.
 */
package com.lorranix.tta.client.raster;

class BitmapMaskPainter extends BitmapPainter2 {
/**
 * Shared with the superclass; supplies the pattern, the destination plane, the row stride and the
 * masks.
 */
private PixelBitmap source;

	BitmapMaskPainter(PixelBitmap source) {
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

		// Results come back through one-element arrays: the pattern column and row that line up
		// with (xpos, ypos).
		PixelBitmap.callComputeTileOffset(source, xpos, ypos, xOff, yOff);

		int patSrcX = xOff[0];
		int patSrcY = yOff[0];
     	
		// Only one byte array used if monochrome
		patternBuf = source.patternImage.getPixels();
		patternStride = source.patternImage.getHeight();

		// Only 1 plane used in monchrome
		int[] srcBuf;
		// One int per pixel, so pixel (x, y) sits at y*rowStride + x in plane 0.
		int lineStart = ypos*source.rowStride + xpos;
		srcBuf = source.pixelRows[0];

    	// test raster-ops
    	switch (source.rasterOp) {
    	// Set bits store foregroundXorMask outright, ignoring the old pixel.
    	case 3:
    		for (i = 0; i  < rectHeight; i++) {
    			patternRow = patSrcY*patternStride;
    			// Bits are read lowest first: for patSrcX = 5 the first test uses 0x20 of byte 0,
    			// and the next two pixels use 0x40 and 0x80.
    			for (j = 0, byteIndex = patSrcX >> 3, bitMask = (byte) (1 << (patSrcX&0x07)),
    					k = lineStart;
    					j  < rectWidth;
    					j++, bitMask <<= 1, k++) {
    				// Shifting 0x80 left inside a byte gives 0, which ends the byte; the next byte
    				// comes from the absolute pattern column wrapped by patternWidth, and testing
    				// restarts at bit 0. With patSrcX = 5 and patternWidth 16, j = 3 gives column
    				// 8, which is byte 1.
    				if (bitMask == 0) {
    			        byteIndex = ((patSrcX + j)%source.patternWidth) >> 3;
    			        bitMask = 1;
    				}
    				//if set copy the appropriate colour from the mask
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
    					srcBuf[k] = source.foregroundXorMask;
    			}
    			// Advancing and wrapping the pattern row repeats the pattern down rectangles
    			// taller than it.
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
    	// Set bits keep only those old pixel bits that are also in foregroundAndMask.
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
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
    	// Set bits flip the old pixel's bits by foregroundXorMask.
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
    				//copy the appropriate colour from the mask
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
    					srcBuf[k] = (srcBuf[k] ^ source.foregroundXorMask);
     			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
    	// Set bits OR foregroundXorMask into the old pixel.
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
    				//copy the appropriate colour from the mask
    				if ((patternBuf[patternRow + byteIndex] & bitMask) != 0) 
    					srcBuf[k] = (srcBuf[k] | source.foregroundXorMask);
     			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
     		return;
       	// Other operations AND the old pixel with foregroundAndMask, then XOR it with
       	// foregroundXorMask.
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
    				}
    			}
    			patSrcY = (patSrcY + 1) % source.patternHeight; // wraps modulo
     				lineStart += source.rowStride;
     		}
    	}
    }
}
