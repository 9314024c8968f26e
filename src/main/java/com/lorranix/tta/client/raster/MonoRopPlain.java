/*
 * Paints a transparent stipple into the bands of a TiledBitmap2: only pixels under set mask bits
 * change, and the foreground masks alone are used. computePatternPhase gives the pattern column
 * and row for (x, y), and prepareRegion gives the start offset. Each band from firstTile to
 * lastTile is then walked row by row, with the mask byte and bit stepping per column and the
 * pattern row wrapping at patternHeight. foregroundMode picks the combination once per call, and
 * each case repeats the same loop.
 */
package com.lorranix.tta.client.raster;

class MonoRopPlain extends Painter {
  private TiledBitmap2 target;

  /**
   * Covers width pixels on each row of the prepared bands, and bands after the first start at
   * offset x. Background fields play no part.
   */
  public void fillRect(int x, int y, int width, int layer) {
    int maskStride;
    int maskByteIndex;
    byte maskBitMask;
    int i;
    int j;
    int k;
    int destIndex;
    int currentSourceRow;
    int currentSourceColumn;
    int currentTileHeight;
    int[] destOffset = new int[1];
    int[] sourceColumn = new int[1];
    int[] sourceRow = new int[1];
    int[] bandPixels;
    byte[] maskBits;

    // Find corresponding pixel in clipped rectangle.
    TiledBitmap2.computePatternPhase(target, x, y, sourceColumn, sourceRow);
    currentSourceColumn = sourceColumn[0];
    currentSourceRow = sourceRow[0];

    maskBits = target.pattern.getPixels();
    // A mask row starts at row * maskStride, with the stride taken from pattern.getHeight().
    maskStride = target.pattern.getHeight();
    destOffset[0] = target.prepareRegion(x, y, layer);

    switch (target.foregroundMode) {
      // Set bits AND the pixel with fgAndMask.
      case 1:
        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            maskByteIndex = currentSourceColumn >> 3;
            // The byte index is column >> 3 and the bit is column & 7, so column 13 reads bit 5 of
            // byte 1.
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              // A mask shifted past (byte) 0x80 truncates to 0. The next byte is then found from
              // the absolute column modulo patternWidth, so the pattern repeats across the span.
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              // Case 0 is a clear bit and leaves the pixel untouched. Any non-zero result,
              // negative for bit 7, is a set bit.
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  break;

                default:
                  bandPixels[destIndex] &= target.fgAndMask;
                  break;
              }
              maskBitMask <<= 1;
            }
            // Wrap the pattern row at patternHeight, so the next row and the next band keep the
            // vertical phase.
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          // The next band starts at offset x in its own array.
          destOffset[0] = x;
        }
        return;

      // Set bits store fgXorMask outright.
      case 3:
        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  break;

                default:
                  bandPixels[destIndex] = target.fgXorMask;
                  break;
              }
              maskBitMask <<= 1;
            }
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          destOffset[0] = x;
        }
        return;

      // Set bits XOR with fgXorMask, so repeating the fill restores the pixels.
      case 6:
        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  break;

                default:
                  bandPixels[destIndex] ^= target.fgXorMask;
                  break;
              }
              maskBitMask <<= 1;
            }
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          destOffset[0] = x;
        }
        return;

      // Set bits OR with fgXorMask.
      case 7:
        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  break;

                default:
                  bandPixels[destIndex] |= target.fgXorMask;
                  break;
              }
              maskBitMask <<= 1;
            }
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          destOffset[0] = x;
        }
        return;

      // Other modes AND with fgAndMask and then XOR with fgXorMask. With fgAndMask 0 this stores
      // fgXorMask.
      default:
        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  break;

                default:
                  bandPixels[destIndex] &= target.fgAndMask;
                  bandPixels[destIndex] ^= target.fgXorMask;
                  break;
              }
              maskBitMask <<= 1;
            }
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          destOffset[0] = x;
        }
        return;
    }

  }

  /**
   * Passes the bitmap to the superclass and keeps it for fillRect.
   */
  MonoRopPlain(TiledBitmap2 target) {
    super(target);
    this.target = target;
  }
}
