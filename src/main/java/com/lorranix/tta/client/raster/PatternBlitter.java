package com.lorranix.tta.client.raster;

/**
 * Pattern (fill) blt: a one-bit pattern bitmap is tiled into the
 * first plane of the target. Set pattern bits use the fill masks,
 * clear bits use the alternate masks.
 */
class PatternBlitter extends SurfaceRenderer {		
	private PlanarBitmap target;

	public void fillRect(int x, int y, int w, int h) {
		// determine tile orientation within the clip rectangle
		int[] columns = new int[1];
		int[] rows = new int[1];
		PlanarBitmap.accessPatternOffsets(target, x, y, columns, rows);
		int i,j;
		int currentColumn = columns[0];
		int currentRow = rows[0];
		// raster op data
    	byte currentTracker = 0x01;
    	int sourceByte = 0;
    	int tmp=0;
		// target locations
		int destOffset = 0;
		int destRow = y * target.stride + x;
		int nextRow = destRow;
		byte[] dest = target.planes[0];
        byte[] sourcePixels = target.pattern.getPixels();
        int sourceStride = target.pattern.getHeight();
		byte sourceData = 0;
		// Differing fill and alternate modes take this general path, AND mask before XOR mask on
		// every pixel; the specialised cases below run only when both modes are equal.
		if (target.fillMode != target.altFillMode)
		{
			for (i = 0; i < h; i++) 
			{
				// source data
				nextRow = currentRow*sourceStride;
				destOffset = destRow;
				// loop through bitmap pattern
				sourceByte = currentColumn >> 3;
				// Pattern bits are read least significant first: column 11 starts at byte 1 with
				// tracker 1 << 3 = 0x08.
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					// Shifting 0x80 (-128 as a byte) left and narrowing back gives 0, which marks
					// the end of the current source byte.
					if (currentTracker == 0) 
					{
						// wrap around the pattern width
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
                    sourceData = sourcePixels[nextRow + sourceByte];
					tmp = (sourceData) & currentTracker;
					if (tmp != 0){
                        // AND comes before XOR; swapping them changes the result wherever the AND
                        // mask clears a bit that the XOR mask sets.
                        dest[destOffset] &= target.fillAndMask;
                        dest[destOffset] ^= target.fillXorMask;
                        destOffset++;                        
                    }
					else{
                        dest[destOffset] &= target.altAndMask;
                        dest[destOffset] ^= target.altXorMask;
                        destOffset++;                        
                    }

					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
		}
		else
		{
			switch(target.fillMode)
			{
			case 1: // and
				// blt the source surfaces into dest, 
				// masking bits and applying rop 
				for (i = 0; i < h; i++) 
				{
				// source data
				nextRow = currentRow*sourceStride;
				destOffset = destRow;
				// loop through bitmap pattern
				sourceByte = currentColumn >> 3;
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					if (currentTracker == 0) 
					{
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
					sourceData = sourcePixels[nextRow + sourceByte];
				// operation on and planes
					tmp = (sourceData) & currentTracker;
					if (tmp != 0)
						dest[destOffset] &= target.fillAndMask;
					else
						dest[destOffset] &= target.altAndMask;
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
			case 7: // or
				// blt the source surfaces into dest, 
				// masking bits and applying rop 
				for (i = 0; i < h; i++) 
				{
				// source data
				nextRow = currentRow*sourceStride;
				destOffset = destRow;
				// loop through bitmap pattern
				sourceByte = currentColumn >> 3;
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					if (currentTracker == 0) 
					{
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
					sourceData = sourcePixels[nextRow + sourceByte];
					// operation on or planes
					tmp = (sourceData) & currentTracker;
					if (tmp != 0)
						dest[destOffset] |= target.fillXorMask;
					else
						dest[destOffset] |= target.altXorMask;
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
			case 6: // xor
				// blt the source surfaces into dest, 
				// masking bits and applying rop 
				for (i = 0; i < h; i++) 
				{
				// source data
				nextRow = currentRow*sourceStride;
				destOffset = destRow;
				// loop through bitmap pattern
				sourceByte = currentColumn >> 3;
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					if (currentTracker == 0) 
					{
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
					sourceData = sourcePixels[nextRow + sourceByte];
					// operation on xor planes
					tmp = (sourceData) & currentTracker;
					if (tmp != 0)
						dest[destOffset] ^= target.fillXorMask;
					else
						dest[destOffset] ^= target.altXorMask;
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
			case 3: // copy
			{
				// draw at most one pattern tile, then replicate it
				int rowsToDraw = h;
				// Only min(h, patternHeight) rows by min(w, patternWidth) columns are drawn from
				// the pattern; the rest is copied from that block at a period equal to the pattern
				// size, so the phase is kept.
				if (rowsToDraw > target.patternHeight)
					rowsToDraw = target.patternHeight;
				int colsToDraw = w;
				if (colsToDraw > target.patternWidth)
					colsToDraw = target.patternWidth;
				int lineStart = destRow;
				for (i = 0; i < rowsToDraw; i++) 
				{
					// source data
					nextRow = currentRow*sourceStride;
					destOffset = lineStart;
					// loop through bitmap pattern
					sourceByte = currentColumn >> 3;
					currentTracker = (byte)( 1 << (currentColumn & 0x07));
					for (j = 0; j < colsToDraw; j++) 
					{
						if (currentTracker == 0) 
						{
							sourceByte = (currentColumn + j) % target.patternWidth >> 3;
							currentTracker = 1;
						}
						sourceData = sourcePixels[nextRow + sourceByte];
						tmp = (sourceData) & currentTracker;
						if (tmp != 0)
							dest[destOffset] = target.fillXorMask;
						else
							dest[destOffset] = target.altXorMask;
						destOffset++;
						currentTracker <<= 1;
					}
					currentRow++;
					currentRow %= target.patternHeight;
					lineStart += target.stride;
				}
				// The horizontal copies must finish before the vertical ones, which take whole
				// w-byte rows.
				if (w > target.patternWidth)
				{
					// repeat the drawn tile across the rest of each row
					int tiles = (w - target.patternWidth) / target.patternWidth;
					int lastPass = w % target.patternWidth;
					lineStart = destRow;
					for (i = 0; i < rowsToDraw; i++)
					{
						if (tiles > 0)
							target.copyRepeated(dest, lineStart + target.patternWidth,
											dest, lineStart,
											target.patternWidth, tiles);
						if (lastPass > 0)
							System.arraycopy(dest, lineStart,
										 dest, lineStart + (tiles + 1) * target.patternWidth,
										 lastPass);
						lineStart += target.stride;
					}
				}
				// Both paths above leave lineStart just below the drawn rows and i equal to
				// rowsToDraw. Row i copies row i % patternHeight, so with patternHeight 8, row 10
				// copies row 2.
				if (h > target.patternHeight)
				{
					// repeat the drawn rows down the rest of the rectangle
					for (; i < h; i++)
					{
						System.arraycopy(
							dest, destRow + i % target.patternHeight * target.stride,
							dest, lineStart,
							w);
						lineStart += target.stride;
					}
					return;
				}
				break;
			}
			default:
				// blt the source surfaces into dest, 
				// masking bits and applying rop 
				for (i = 0; i < h; i++) 
				{
				// source data
				nextRow = currentRow*sourceStride;
				destOffset = destRow;
				// loop through bitmap pattern
				sourceByte = currentColumn >> 3;
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					if (currentTracker == 0) 
					{
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
					sourceData = sourcePixels[nextRow + sourceByte];
					tmp = (sourceData) & currentTracker;
					if (tmp != 0)
					{
                        dest[destOffset] &= target.fillAndMask;
                        dest[destOffset] ^= target.fillXorMask;
                        destOffset++;                        
                    }
					else
					{
                        dest[destOffset] &= target.altAndMask;
                        dest[destOffset] ^= target.altXorMask;
                        destOffset++;                        
                    }
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
			}// switch
		}// else
	}
	
 /**
  * @param target the intended target
  */
	PatternBlitter (PlanarBitmap target) 
	{
		super(target);
		this.target = target;
	}}
