package com.lorranix.tta.client.raster;

/**
 * Transparent pattern blt: only the set bits of a one-bit pattern
 * bitmap are drawn into the first plane of the target.
 */
class SourceBlitter extends SurfaceRenderer 
{
	private PlanarBitmap target;
	

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lorranix.tta.client.raster.SurfaceRenderer#fillRect(int,
	 * int, int, int)
	 */
	public void fillRect(int x, int y, int w, int h) 
	{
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
		// There is no alternate mode here: clear pattern bits are skipped in every case, and only
		// fillMode selects the operation.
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
				// Bits are read least significant first: column 11 starts at byte 1 with tracker
				// 0x08.
				currentTracker = (byte)( 1 << (currentColumn & 0x07));
				for (j = 0; j < w; j++) 
				{                                                              
					// The tracker shifted past 0x80 narrows to 0. The next byte is (currentColumn
					// + j) % patternWidth >> 3, so the pattern wraps only where a source byte
					// ends.
					if (currentTracker == 0) 
					{
						// wrap around the pattern width
						sourceByte = (currentColumn + j) % target.patternWidth >> 3;
						currentTracker = 1;
					}
					sourceData = sourcePixels[nextRow + sourceByte];
				// operation on and planes
					tmp = (sourceData) & currentTracker;
					if (tmp != 0)
						dest[destOffset] &= target.fillAndMask;
                    // destOffset advances for every pixel, set or not, so skipped pixels keep
                    // their column.
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
			case 3: // copy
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
						dest[destOffset] = target.fillXorMask;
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
					// Or mode ORs in only the XOR mask.
					if (tmp != 0)
						dest[destOffset] |= target.fillXorMask;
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
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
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
                        // AND before XOR; the order matters where the AND mask clears bits the XOR
                        // mask sets.
                        dest[destOffset] &= target.fillAndMask;
                        dest[destOffset] ^= target.fillXorMask;
                    }
                    destOffset++;
					currentTracker <<= 1;
				}
				currentRow++;
				currentRow %= target.patternHeight;
				destRow += target.stride;
			}
				break;
		}// switch
	}

	/**
	 * @param target the intended target
	 */
	SourceBlitter(PlanarBitmap target) 
	{
		super(target);
		this.target = target;
	}
}
