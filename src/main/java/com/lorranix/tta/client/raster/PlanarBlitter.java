package com.lorranix.tta.client.raster;

/**
 * provides the filling logic for patterns cached otherwise in tightly
 * packed ON/OFF data
 */
class PlanarBlitter extends BitmapPainter3 {

	private TiledBitmap target;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lorranix.tta.client.raster.BitmapPainter3#fillRect(int,
	 *      int, int, int)
	 */
	public void fillRect(int x, int y, int w, int h) {
		// determine tile orientation within the clip rectangle
		int[] columns = new int[1];
		int[] rows = new int[1];
		TiledBitmap.callColumnPhase(target, x, y, columns, rows);
		int cell;
		int column;
		int currentColumn = columns[0];
		int currentRow = rows[0];
		// raster op data
		byte currentTracker = 0x01;
		int sourceByte = 0;
		int tmp = 0;
		// target locations
		int destOffset = 0;
		int nextRow = 0;
		byte[] maskPixels = target.maskSource.getPixels();
		int maskStride = target.maskSource.getHeight();
		// offset of the rectangle within the first band
		int bandStart = target.locate(x, y, h);
		int tile;
		int affectedRows = 0;
		int[] cells = null;
		// Differing rasterOp and maskRasterOp take the general path: AND then XOR, with the fg
		// masks for set bits and the bg masks for clear ones.
		if (target.rasterOp != target.maskRasterOp) {
			// Bands run from firstBand to lastBand in order. rowCounts gives how many rectangle
			// rows fall in each band, and tiles holds that band's int cells.
			for (tile = target.firstBand; tile <= target.lastBand; tile++) {
				affectedRows = target.spanRows[tile];
				cells = target.tiles[tile];
				destOffset = bandStart;
				for (int row = 0; row < affectedRows; row++) {
					// source data
					nextRow = currentRow * maskStride;
					column = destOffset;
					// loop through bitmap pattern
					sourceByte = currentColumn >> 3;
					// Bits are read least significant first: column 11 is byte 1 with tracker
					// 0x08.
					currentTracker = (byte) (1 << (currentColumn & 0x07));
					for (cell = 0; cell < w; cell++) {
						// The tracker shifted past 0x80 narrows to 0. The next byte is
						// (currentColumn + cell) % patternWidth >> 3, e.g. (18 % 16) >> 3 = 0 for
						// width 16, so the pattern wraps only where a source byte ends.
						if (currentTracker == 0) {
							// wrap around the pattern width
							sourceByte = (currentColumn + cell)
									% target.patternWidth >> 3;
							currentTracker = 1;
						}
						tmp = (maskPixels[nextRow + sourceByte])
								& currentTracker;
						if (tmp != 0) {
							// AND before XOR; swapping them differs wherever the AND mask clears
							// bits the XOR mask sets.
							cells[column] &= target.fgAnd;
							cells[column] ^= target.fgXor;
						} else {
							cells[column] &= target.bgAnd;
							cells[column] ^= target.bgXor;
						}
						currentTracker <<= 1;
						column++;
					}
					// currentRow is not reset between bands, so the pattern rows carry on across
					// band boundaries.
					currentRow++;
					currentRow %= target.patternHeight;
					destOffset += target.stride;
				}
				// later bands start at the left edge of the rectangle
				bandStart = x;
			}
		} else { // rop and maskrop are the same
			switch (target.rasterOp) {
			case 1: // and
				// blt the source surfaces into dest,
				// masking bits and applying rop
				for (tile = target.firstBand; tile <= target.lastBand; tile++) {
					affectedRows = target.spanRows[tile];
					cells = target.tiles[tile];
					destOffset = bandStart;
					for (int row = 0; row < affectedRows; row++) {
						// source data
						nextRow = currentRow * maskStride;
						column = destOffset;
						// loop through bitmap pattern
						sourceByte = currentColumn >> 3;
						currentTracker = (byte) (1 << (currentColumn & 0x07));
						for (cell = 0; cell < w; cell++) {
							if (currentTracker == 0) {
								sourceByte = (currentColumn + cell)
										% target.patternWidth >> 3;
								currentTracker = 1;
							}
							tmp = (maskPixels[nextRow + sourceByte])
									& currentTracker;
							if (tmp != 0)
								cells[column] &= target.fgAnd;
							else
								cells[column] &= target.bgAnd;
							currentTracker <<= 1;
							column++;
						}
						currentRow++;
						currentRow %= target.patternHeight;
						destOffset += target.stride;
					}
					bandStart = x;
				}
				break;
			case 7: // or
				// blt the source surfaces into dest,
				// masking bits and applying rop
				for (tile = target.firstBand; tile <= target.lastBand; tile++) {
					affectedRows = target.spanRows[tile];
					cells = target.tiles[tile];
					destOffset = bandStart;
					for (int row = 0; row < affectedRows; row++) {
						// source data
						nextRow = currentRow * maskStride;
						column = destOffset;
						// loop through bitmap pattern
						sourceByte = currentColumn >> 3;
						currentTracker = (byte) (1 << (currentColumn & 0x07));
						for (cell = 0; cell < w; cell++) {
							if (currentTracker == 0) {
								sourceByte = (currentColumn + cell)
										% target.patternWidth >> 3;
								currentTracker = 1;
							}
							tmp = (maskPixels[nextRow + sourceByte])
									& currentTracker;
							// Or mode ORs in only the XOR values.
							if (tmp != 0)
								cells[column] |= target.fgXor;
							else
								cells[column] |= target.bgXor;
							currentTracker <<= 1;
							column++;
						}
						currentRow++;
						currentRow %= target.patternHeight;
						destOffset += target.stride;
					}
					bandStart = x;
				}
				break;
			case 6: // xor
				// blt the source surfaces into dest,
				// masking bits and applying rop
				for (tile = target.firstBand; tile <= target.lastBand; tile++) {
					affectedRows = target.spanRows[tile];
					cells = target.tiles[tile];
					destOffset = bandStart;
					for (int row = 0; row < affectedRows; row++) {
						// source data
						nextRow = currentRow * maskStride;
						column = destOffset;
						// loop through bitmap pattern
						sourceByte = currentColumn >> 3;
						currentTracker = (byte) (1 << (currentColumn & 0x07));
						for (cell = 0; cell < w; cell++) {
							if (currentTracker == 0) {
								sourceByte = (currentColumn + cell)
										% target.patternWidth >> 3;
								currentTracker = 1;
							}
							tmp = (maskPixels[nextRow + sourceByte])
									& currentTracker;
							if (tmp != 0)
								cells[column] ^= target.fgXor;
							else
								cells[column] ^= target.bgXor;
							currentTracker <<= 1;
							column++;
						}
						currentRow++;
						currentRow %= target.patternHeight;
						destOffset += target.stride;
					}
					bandStart = x;
				}
				break;
			case 3: // copy
				for (tile = target.firstBand; tile <= target.lastBand; tile++) {
					affectedRows = target.spanRows[tile];
					cells = target.tiles[tile];
					// draw at most one pattern tile, then replicate it
					int rowsToDraw = affectedRows;
					if (rowsToDraw > target.patternHeight)
						rowsToDraw = target.patternHeight;
					int colsToDraw = w;
					if (colsToDraw > target.patternWidth)
						colsToDraw = target.patternWidth;
					int row = 0;
					destOffset = bandStart;
					for (; row < rowsToDraw; row++) {
						// source data
						nextRow = currentRow * maskStride;
						column = destOffset;
						// loop through bitmap pattern
						sourceByte = currentColumn >> 3;
						currentTracker = (byte) (1 << (currentColumn & 0x07));
						for (cell = 0; cell < colsToDraw; cell++) {
							if (currentTracker == 0) {
								sourceByte = (currentColumn + cell)
										% target.patternWidth >> 3;
								currentTracker = 1;
							}
							tmp = (maskPixels[nextRow + sourceByte])
									& currentTracker;
							if (tmp != 0)
								cells[column] = target.fgXor;
							else
								cells[column] = target.bgXor;
							currentTracker <<= 1;
							column++;
						}
						currentRow++;
						currentRow %= target.patternHeight;
						destOffset += target.stride;
					}
					// Horizontal copies run first, because the vertical copies below take whole
					// w-cell rows.
					if (w > target.patternWidth) {
						// repeat the drawn tile across the rest of each row
						int tiles = (w - target.patternWidth)
								/ target.patternWidth;
						int lastPass = w % target.patternWidth;
						destOffset = bandStart;
						for (row = 0; row < rowsToDraw; row++) {
							if (tiles > 0)
								target.copyRuns(cells, destOffset
										+ target.patternWidth, cells,
										destOffset, target.patternWidth, tiles);
							if (lastPass > 0)
								System.arraycopy(cells, destOffset, cells,
										destOffset + (tiles + 1)
												* target.patternWidth,
										lastPass);
							destOffset += target.stride;
						}
					}
					// Both paths above leave destOffset just below the drawn rows and row equal to
					// rowsToDraw. Band row r copies row r % patternHeight, e.g. row 10 from row 2
					// when patternHeight is 8.
					if (affectedRows > target.patternHeight) {
						// repeat the drawn rows down the rest of the band
						for (; row < affectedRows; row++) {
							System.arraycopy(cells, bandStart
									+ row % target.patternHeight
									* target.stride, cells,
									destOffset, w);
							destOffset += target.stride;
						}
					}
					// account for the replicated rows so the next band continues the pattern
					currentRow = (currentRow + affectedRows - rowsToDraw)
							% target.patternHeight;
					bandStart = x;
				}
				break;
			default:
				// blt the source surfaces into dest,
				// masking bits and applying rop 
				for (tile = target.firstBand; tile <= target.lastBand; tile++) {
					affectedRows = target.spanRows[tile];
					cells = target.tiles[tile];
					destOffset = bandStart;
					for (int row = 0; row < affectedRows; row++) {
						// source data
						nextRow = currentRow * maskStride;
						column = destOffset;
						// loop through bitmap pattern
						sourceByte = currentColumn >> 3;
						currentTracker = (byte) (1 << (currentColumn & 0x07));
						for (cell = 0; cell < w; cell++) {
							if (currentTracker == 0) {
								sourceByte = (currentColumn + cell)
										% target.patternWidth >> 3;
								currentTracker = 1;
							}
							tmp = (maskPixels[nextRow + sourceByte])
									& currentTracker;
							if (tmp != 0) {
								cells[column] &= target.fgAnd;
								cells[column] ^= target.fgXor;
							} else {
								cells[column] &= target.bgAnd;
								cells[column] ^= target.bgXor;
							}
							currentTracker <<= 1;
							column++;
						}
						currentRow++;
						currentRow %= target.patternHeight;
						destOffset += target.stride;
					}
					bandStart = x;
				}
				break;
			}// switch
		}// else
	}

	/**
	 * @param target
	 *            the intended target
	 */
	PlanarBlitter(TiledBitmap target) {
		super(target);
		this.target = target;
	}
}
