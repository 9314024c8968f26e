package com.lorranix.tta.client.raster;

/**
 * Fills a rectangle of the first destination plane by tiling the source pattern one scan line at a
 * time; every path advances the source row by one per line and wraps at sourceHeight.
 */
class PatternRowCopy extends BitmapPainter {
private RasterBitmap source;

	PatternRowCopy(RasterBitmap source) {
		super(source);
		this.source = source;
	}


	public void fillRect(int xpos, int ypos, int rectWidth, int rectHeight) {
		int xOff[] = new int[1];
		int yOff[] = new int[1];
		int tileDst;
		int source_yPos, dst_scanOffset;
		int[] singleDest;

    	// The one-element arrays act as output parameters for the tile offsets matching (xpos,
    	// ypos).
    	RasterBitmap.computeOffsets(source, xpos, ypos, xOff, yOff);

    	source_yPos = yOff[0];
    	dst_scanOffset = ypos*source.stride + xpos;
    	singleDest = this.source.planes[0];
	// Any plane mask other than -1 (all bits set) goes through fillTiled line by line; only a full
	// mask may use the direct copy paths below.
	if ((source.planeMask != -1)) {
		// slow case
		for (int line = 0; line < rectHeight; line++) {
		    RasterBitmap.fillTiled(source, singleDest, dst_scanOffset,
		    		rectWidth, xOff[0], source_yPos, source.rasterOp);
		    	// update the source y-offset
		    if (++source_yPos == source.sourceHeight)
		    	source_yPos = 0; // wraps modulo
		    dst_scanOffset += source.stride;
		}
	} else {
		// copy mode - process tile copies directly
		switch (source.rasterOp) {
		case 3:
			 int blockCount = 0;
			 int repeatPixels;
			 int startBlock, endBlock = 0;
			 int[][] tileRows;
			 int tileOff;
    		
    		// Split a line into a leading partial tile, whole tiles and a trailing partial tile.
    		// Example: sourceWidth 8, xOff 3, rectWidth 20 gives startBlock 5, blockCount 1,
    		// endBlock 7, repeatPixels 13.
    		startBlock = (source.sourceWidth - xOff[0]);
    		// xOff 0 means the line starts on a tile boundary, so there is no leading part.
    		if (startBlock == source.sourceWidth) startBlock = 0;
    		// A rectangle narrower than the leading part is filled by startBlock alone, with
    		// endBlock and blockCount left at 0.
    		if (startBlock > rectWidth) startBlock = rectWidth;
    		else {
    			endBlock = (rectWidth - startBlock)%source.sourceWidth;
    			blockCount = (rectWidth - startBlock - endBlock)/source.sourceWidth;
    		}
    		// offset of the trailing partial tile within the line
    		repeatPixels = source.sourceWidth*blockCount + startBlock;
    		tileRows = source.tileSource.getIntRows();
    		if (source.tileRows == 1) {
    			//just one row of tiles
    			for (int line = 0; line < rectHeight; line++) {
    				// Only the first sourceHeight lines are built from the tile; later lines copy
    				// the line sourceHeight rows higher in the rectangle, which holds the same
    				// pattern row.
    				if (line < source.sourceHeight) {
    					tileOff = source_yPos*source.sourceWidth;
    					if (startBlock > 0) {
    						//copy the start pixels first
    						System.arraycopy(tileRows[0], tileOff + xOff[0],
    								singleDest, dst_scanOffset, startBlock);
    					}
		    			if (blockCount > 0) {
    						// fill in between, by stepping along in tile widths
    						source.copyRepeat(singleDest, dst_scanOffset + startBlock,
    							tileRows[0], tileOff, source.sourceWidth, blockCount);
		    			}
    					if (endBlock > 0) {
    						//copy the end pixels
    						System.arraycopy(tileRows[0], tileOff,
    								singleDest, dst_scanOffset + repeatPixels, endBlock);
    					}
    				} else {
    					// repeat an already filled row
    					tileOff = (ypos*source.stride + xpos +
    							((line%source.sourceHeight)*source.stride));
    					System.arraycopy(singleDest, tileOff, singleDest,
    								dst_scanOffset, rectWidth);
    				}
                     	
    				if (++source_yPos == source.sourceHeight)
    					source_yPos = 0; // wraps modulo

    				dst_scanOffset += source.stride;
    			}
    			return;
     		}
     		else {
     			//more than one row of tiles
     			tileDst = source_yPos / source.tilesPerRow; //tile row
     			
     			for (int line = 0; line < rectHeight; line++) {
     				if (line < source.sourceHeight) {
	    				tileOff = (source_yPos - (source.tilesPerRow*tileDst))*source.sourceWidth;
	    				if (startBlock > 0) {
	    					//copy the start pixels first
	    					System.arraycopy(tileRows[tileDst], tileOff + xOff[0],
	    							singleDest, dst_scanOffset, startBlock);
	    				}
	    				if (blockCount > 0) {
	    					// fill in between, by stepping along in tile widths
	    					source.copyRepeat(singleDest, dst_scanOffset + startBlock,
	    						tileRows[tileDst], tileOff, source.sourceWidth, blockCount);
	    				}
	    				if (endBlock > 0) {
	    					//copy the end pixels
	    					System.arraycopy(tileRows[tileDst], tileOff,
	    							singleDest, dst_scanOffset + repeatPixels, endBlock);
	    				}
	    			} else {
	    				tileOff = (ypos*source.stride + xpos +
	    						((line%source.sourceHeight)*source.stride));
	    				System.arraycopy(singleDest, tileOff, singleDest,
	    							dst_scanOffset, rectWidth);
	    			}
     		    	// update the source y-offset
     		    	if (++source_yPos == source.sourceHeight) {
     		    		source_yPos = 0; // wraps modulo
     		    		// Wrapping to source row 0 also returns to the first tile row.
     		    		tileDst = 0;
     		    	} else {
     		    		tileDst = source_yPos / source.tilesPerRow;
     		    	}
     		    	dst_scanOffset += source.stride;
     			}
				return;
     		}
		// Other raster ops copy through copyTiled line by line.
		default:
    		for (int line = 0; line < rectHeight; line++) {
		    	RasterBitmap.copyTiled(source, singleDest, dst_scanOffset,
     		    		rectWidth, xOff[0], source_yPos, source.rasterOp);
		    	// update the source y-offset
     		    if (++source_yPos == source.sourceHeight)
     		    	source_yPos = 0; // wraps modulo
	     		dst_scanOffset += source.stride;
    		}
    		break;
    	}
    }
}
}
