package com.lorranix.tta.client.raster;

/**
 * Tiled blt: the rows of a tile bitmap are repeated across the
 * first plane of the target.
 */
class ScrollBlitter extends SurfaceRenderer {
	private PlanarBitmap target;
	/**
	 * @param target the bitmap we draw into
	 */
	ScrollBlitter(PlanarBitmap target) {
		super(target);
		this.target = target;
	}
/*
 * (non-Javadoc)
 * @see com.lorranix.tta.client.raster.SurfaceRenderer#fillRect(int, int, int, int)
 */
public void fillRect(int x, int y, int w, int h)  {
		// determine tile orientation within the clip rectangle
		int[] columns = new int[1];
		int[] rows = new int[1];
		PlanarBitmap.accessTileOffsets(target, x, y, columns, rows);
		int i;
		int currentColumn = columns[0];
		int currentRow = rows[0];
		// target locations
		int destOffset = 0;
		int destRow = y * target.stride + x;
		int nextRow = destRow;
		byte[] dest = target.planes[0];
        if (target.colorMask != -1){ // not all planes on
        	// When some planes are masked off, each row goes through fillTiled with the rop code
        	// instead of the direct copies below.
        	for (int p = 0; p< h; p++){
		        PlanarBitmap.accessFillTiled( target, dest, destRow, w, 
					        currentColumn, currentRow,
					        target.ropCode);
				// advance to the next tile row
				currentRow++;
				// This wraps by equality, so the starting row must already be below tileHeight.
				if (currentRow == target.tileHeight)
					currentRow = 0;
        		destRow+=target.stride;
        	}
        	return;
        }
		switch(target.ropCode){
		case 3: // copy
		{
			// split each row into a leading partial tile, whole tiles
			// and a trailing last pass
			int lastPass = 0;
			int tiles = 0;
			// For tileWidth 16, column 5 and w 40: seqCount 11, lastPass (40 - 11) % 16 = 13,
			// tiles 1, overallWidth 27, and 27 + 13 = 40. At column 0 the leading part folds into
			// tiles.
			int seqCount = target.tileWidth - currentColumn;
			if (seqCount == target.tileWidth)
				seqCount = 0;
			// When the rectangle ends inside the leading part, there are no whole tiles and no
			// last pass.
			if (seqCount > w){
				seqCount = w;
			}
			else{
				lastPass = (w - seqCount) % target.tileWidth;
				tiles = (w - seqCount - lastPass) / target.tileWidth;
			}
			// After the seqCount leading bytes the phase is back at tile column 0, so the whole
			// tiles and the last pass read from the start of the tile row.
			int overallWidth = target.tileWidth * tiles + seqCount;
			byte[][] tileRows = target.tile.getByteRows();
			if (target.tileBandCount == 1){
				destOffset = destRow;
				for (i = 0; i < h; i++) {
					// Rows past the first tileHeight copy the drawn row i % tileHeight, which
					// shows the same tile row; with tileHeight 8, row 10 copies row 2.
					if (i < target.tileHeight) {
						nextRow = currentRow * target.tileWidth;
						// place a copy of the first part first
						if (seqCount > 0)
							System.arraycopy(tileRows[0], nextRow + currentColumn,
										 dest, destOffset,
										 seqCount);
						// if there is a copyable pattern in the middle, place it 
						if (tiles > 0)
							target.copyRepeated(dest, destOffset + seqCount, 
										tileRows[0], nextRow,
										target.tileWidth, tiles);
						// if a last pass is greater than zero, place it
						if (lastPass > 0)
							System.arraycopy(tileRows[0], nextRow,
										 dest, destOffset + overallWidth,
										 lastPass);
					}
					else {
						// repeat a row that was already drawn
						System.arraycopy(
								dest, destRow + i % target.tileHeight * target.stride,
								dest, destOffset,
								w);
					}
					currentRow++;
					if (currentRow == target.tileHeight)
						currentRow = 0;
					destOffset += target.stride;
				}
				return;
			}
			// the tile rows are kept in bands of tileBands rows each
			int tileRow = currentRow / target.tileBands;
			destOffset = destRow;
			for (i = 0; i < h; i++) {
				if (i < target.tileHeight ) {
					nextRow = (currentRow-tileRow*target.tileBands)*target.tileWidth;
					// place a copy of the first part first
					if (seqCount > 0)
						System.arraycopy(tileRows[tileRow], nextRow + currentColumn,
									 dest, destOffset,
									 seqCount);
					// if there is a copyable pattern in the middle, place it 
					if (tiles > 0)
						target.copyRepeated(dest, destOffset + seqCount, 
									tileRows[tileRow], nextRow,
									target.tileWidth, tiles);
					// if a last pass is greater than zero, place it
					if (lastPass > 0)
						System.arraycopy(tileRows[tileRow], nextRow,
									 dest, destOffset + overallWidth,
									 lastPass);
				}
				else {
					// repeat a row that was already drawn
					System.arraycopy( 
							dest,       destRow + i % target.tileHeight * target.stride,
							dest,       destOffset,
							w);
				}
				currentRow++;
				if ( currentRow == target.tileHeight ) {
					// tileRow is reset together with currentRow so both stay in step across the
					// wrap.
					tileRow = 0;
					currentRow = 0;
				}
				else {
					tileRow = currentRow / target.tileBands;
				}
				destOffset += target.stride;
			}
			return;
		}
		default:
			// blt the source surfaces into dest, 
			// masking bits and applying rop 
			for (i = 0; i < h; i++) { // source info
				PlanarBitmap.accessCopyTiled(target, dest, destRow, w, 
							currentColumn, currentRow ,
							target.ropCode);
				// advance to the next tile row
				currentRow++;
				if (currentRow == target.tileHeight)
					currentRow = 0;
				destRow+=target.stride;
			}
			return;
		}
	}
}
