package com.lorranix.tta.client.raster;

/**
 * Tiles the source image over a rectangle of the first pixel plane, one scan line per step,
 * wrapping the source row at sourceHeight.
 */
class PatternRowRenderer extends BitmapPainter2 {
	private PixelBitmap source;

	PatternRowRenderer(PixelBitmap source) {
		super(source);
		this.source = source;
	}


	public void fillRect(int xpos, int ypos, int rectWidth, int rectHeight) {
		int xOff[] = new int[1];
		int yOff[] = new int[1];
		int tileDst;
		int source_yPos, dst_scanOffset;
		int[] singleDest;

		PixelBitmap.callComputeSourceOffset(source, xpos, ypos, xOff, yOff);

		source_yPos = yOff[0];
		dst_scanOffset = ypos*source.rowStride + xpos;
		singleDest = source.pixelRows[0];

		// Any transparency mask other than -1 goes through invokeFillTiled per line; only -1 may
		// copy tiles directly.
		if ((source.planeMask != -1)) {
			// slow case
			for (int line = 0; line < rectHeight; line++) {
				PixelBitmap.callFillTiled(source, singleDest, dst_scanOffset,
						rectWidth, xOff[0], source_yPos, source.blendOp);
				// update the source y-offset
				if (++source_yPos == source.sourceHeight)
					source_yPos = 0; // wraps modulo
				dst_scanOffset += source.rowStride;
			}
		} else {
			// copy mode - process tile copies directly
			switch (source.blendOp) {
			case 3:
				int blockCount = 0;
				int repeatPixels;
				int startBlock, endBlock = 0;
				int[][] tileRows;
				int tileOff;

				// Example: sourceWidth 16, xOff 10, rectWidth 40 gives startBlock 6, endBlock 2,
				// blockCount 2, repeatPixels 38.
				startBlock = (source.sourceWidth - xOff[0]);
				if (startBlock == source.sourceWidth) startBlock = 0;
				// A rectangle narrower than the leading part leaves endBlock and blockCount at 0.
				if (startBlock > rectWidth) startBlock = rectWidth;
				else {
					endBlock = (rectWidth - startBlock)%source.sourceWidth;
					blockCount = (rectWidth - startBlock - endBlock)/source.sourceWidth;
				}
				// offset of the trailing partial tile within the line
				repeatPixels = source.sourceWidth*blockCount + startBlock;
				tileRows = source.sourceImage.getIntRows();
				if (source.sourceTileRows == 1) {
					//just one row of tiles
					for (int line = 0; line < rectHeight; line++) {
						// Lines past sourceHeight reuse a finished line sourceHeight rows higher
						// instead of reading the tile again.
						if (line < source.sourceHeight) {
							tileOff = source_yPos*source.sourceWidth;
							if (startBlock > 0) {
								//copy the start pixels first
								System.arraycopy(tileRows[0], tileOff + xOff[0],
										singleDest, dst_scanOffset, startBlock);
							}
							if (blockCount > 0) {
								// fill in between, by stepping along in tile widths
								source.copyPattern(singleDest, dst_scanOffset + startBlock,
										tileRows[0], tileOff, source.sourceWidth, blockCount);
							}
							if (endBlock > 0) {
								//copy the end pixels
								System.arraycopy(tileRows[0], tileOff,
										singleDest, dst_scanOffset + repeatPixels, endBlock);
							}
						} else {
							// repeat an already filled row
							tileOff = (ypos*source.rowStride + xpos +
									((line%source.sourceHeight)*source.rowStride));
							System.arraycopy(singleDest, tileOff, singleDest,
									dst_scanOffset, rectWidth);
						}

						if (++source_yPos == source.sourceHeight)
							source_yPos = 0; // wraps modulo

						dst_scanOffset += source.rowStride;
					}
					return;
				} else {
					//more than one row of tiles
					tileDst = source_yPos / source.sourceTilesAcross; //tile row

					for (int line = 0; line < rectHeight; line++) {
						if (line < source.sourceHeight) {
							tileOff = (source_yPos - (source.sourceTilesAcross*tileDst))*source.sourceWidth;
							if (startBlock > 0) {
								//copy the start pixels first
								System.arraycopy(tileRows[tileDst], tileOff + xOff[0],
										singleDest, dst_scanOffset, startBlock);
							}
							if (blockCount > 0) {
								// fill in between, by stepping along in tile widths
								source.copyPattern(singleDest, dst_scanOffset + startBlock,
										tileRows[tileDst], tileOff, source.sourceWidth, blockCount);
							}
							if (endBlock > 0) {
								//copy the end pixels
								System.arraycopy(tileRows[tileDst], tileOff,
										singleDest, dst_scanOffset + repeatPixels, endBlock);
							}
						} else {
							tileOff = (ypos*source.rowStride + xpos +
									((line%source.sourceHeight)*source.rowStride));
							System.arraycopy(singleDest, tileOff, singleDest,
									dst_scanOffset, rectWidth);
						}
						// update the source y-offset
						if (++source_yPos == source.sourceHeight) {
							source_yPos = 0; // wraps modulo
							// Wrapping to source row 0 also returns to the first tile row.
							tileDst = 0;
						} else {
							tileDst = source_yPos / source.sourceTilesAcross;
						}
						dst_scanOffset += source.rowStride;
					}
					return;
				}
			// Other blend ops copy through invokeCopyTiled line by line.
			default:
				for (int line = 0; line < rectHeight; line++) {
					PixelBitmap.callCopyTiled(source, singleDest, dst_scanOffset,
							rectWidth, xOff[0], source_yPos, source.blendOp);
					// update the source y-offset
					if (++source_yPos == source.sourceHeight)
						source_yPos = 0; // wraps modulo
					dst_scanOffset += source.rowStride;
				}
				break;
			}
		}
	}
}
