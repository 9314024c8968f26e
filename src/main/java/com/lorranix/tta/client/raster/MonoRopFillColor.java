/*
 * Paints an opaque two-colour stipple into the bands of a TiledBitmap2, so every pixel in the span
 * is changed. Where its mask bit is set a pixel takes the foreground operation, and where it is
 * clear the background one. computePatternPhase gives the pattern column and row for (x, y), and
 * prepareRegion gives the start offset. Each band from firstTile to lastTile is then walked row by
 * row with the pattern row wrapping at patternHeight. Unequal modes share one AND-then-XOR loop.
 * Equal modes pick a specialised loop, and mode 3 draws one pattern block per band and fills the
 * rest by copying it.
 */
package com.lorranix.tta.client.raster;

class MonoRopFillColor extends Painter {
  private TiledBitmap2 target;

  /**
   * Covers width pixels on each row of the prepared bands, and each band after the first starts at
   * offset x. Unlike the plain stipple, no pixel in the span is skipped.
   */
  public void fillRect(int x, int y, int width, int layer) {
    int patternWidth;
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

    // Foreground and background use different operations.
    if (target.foregroundMode != target.backgroundMode) {
      // Each pixel is ANDed and then XORed with the background or the foreground pair, as its mask
      // bit chooses.
      for (i = target.firstTile; i <= target.lastTile; i++) {
        currentTileHeight = target.rowCounts[i];
        bandPixels = target.tiles[i];

        for (j = 0; j < currentTileHeight; j++) {
          k = currentSourceRow * maskStride;
          destIndex = destOffset[0];
          // Start at the byte and bit of the phase column: column 10 gives byte 1 and mask 1 << 2.
          maskByteIndex = currentSourceColumn >> 3;
          maskBitMask = (byte) (1 << (currentSourceColumn & 7));

          for (int c = 0; c < width; c++, destIndex++) {
            // A mask shifted past (byte) 0x80 truncates to 0, so the next byte is found from the
            // absolute column modulo patternWidth, starting again at bit 0.
            if (maskBitMask == 0) {
              maskByteIndex =
                  ((c + currentSourceColumn) % target.patternWidth) >> 3;
              maskBitMask = 1;
            }
            // The AND is 0 for a clear bit and non-zero for a set one (negative for bit 7), so
            // default catches every set bit.
            switch (maskBits[k + maskByteIndex] & maskBitMask) {
              case 0:
                bandPixels[destIndex] &= target.bgAndMask;
                bandPixels[destIndex] ^= target.bgXorMask;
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
        // Later bands start from offset x in their own array.
        destOffset[0] = x;
      }
      return;
    }

    // With equal modes the mode alone picks the loop, and only the mask pair still depends on the
    // bit.
    switch (target.foregroundMode) {
      // Both sides AND, with bgAndMask or fgAndMask.
      case 1:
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
                  bandPixels[destIndex] &= target.bgAndMask;
                  break;

                default:
                  bandPixels[destIndex] &= target.fgAndMask;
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

      // Both sides store a colour outright. The result does not depend on the old pixels, so one
      // drawn block can be copied across the band.
      case 3: {
        int rowCount;
        int replications;
        int remainder;
        int destStart;

        for (i = target.firstTile; i <= target.lastTile; i++) {
          currentTileHeight = target.rowCounts[i];
          bandPixels = target.tiles[i];

          // Blit source block.
          rowCount = (currentTileHeight < target.patternHeight) ?
              currentTileHeight : target.patternHeight;

          patternWidth = (width < target.patternWidth) ? width : target.patternWidth;

          // destStart steps through the block rows and leaves destOffset at the band start, which
          // the copy steps below need.
          for (j = 0, destStart = destOffset[0]; j < rowCount;
              j++, destStart += target.stride) {
            k = currentSourceRow * maskStride;
            destIndex = destStart;
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < patternWidth; c++, destIndex++) {
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              switch (maskBits[k + maskByteIndex] & maskBitMask) {
                case 0:
                  bandPixels[destIndex] = target.backgroundColour;
                  break;

                default:
                  bandPixels[destIndex] = target.foregroundColour;
                  break;
              }
              maskBitMask <<= 1;
            }
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
          }

          // Copy source block several times.
          if (width > target.patternWidth) {
            replications = (width - target.patternWidth) / target.patternWidth;
            remainder = width % target.patternWidth;

            for (j = 0, destStart = destOffset[0]; j < rowCount;
                j++, destStart += target.stride) {
              if (replications > 0) {
                target.copyRows(bandPixels, destStart + target.patternWidth, bandPixels, destStart,
                    target.patternWidth, replications);
              }

              if (remainder > 0) {
                System.arraycopy(bandPixels, destStart,
                    bandPixels, destStart + ((replications + 1) * target.patternWidth), remainder);
              }
            }
          }

          // Copy scanlines for current band.
          if (currentTileHeight > target.patternHeight) {
            for (j = rowCount, destStart = destOffset[0] + rowCount * target.stride;
                j < currentTileHeight; j++, destStart += target.stride) {
              System.arraycopy(
                  bandPixels,
                  destOffset[0] + j % target.patternHeight * target.stride,
                  bandPixels,
                  destStart,
                  width);
            }
            // Move the pattern row past the copied rows. Starting at row 1 with patternHeight 4
            // and band height 10, the block leaves it at (1 + 4) % 4 = 1, and this gives (1 + 10 -
            // 4) % 4 = 3, the same as stepping 10 rows. Bands no taller than the pattern were
            // already advanced fully by the block loop.
            currentSourceRow = (currentSourceRow + currentTileHeight - rowCount) % target.patternHeight;
          }
          destOffset[0] = x;
        }
      }
        return;

      // Both sides XOR, with bgXorMask or fgXorMask.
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
                  bandPixels[destIndex] ^= target.bgXorMask;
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

      // Both sides OR in their XOR mask.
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
                  bandPixels[destIndex] |= target.bgXorMask;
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

      // Other modes AND and then XOR with the pair for the bit's side, as the unequal-modes path
      // does.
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
                  bandPixels[destIndex] &= target.bgAndMask;
                  bandPixels[destIndex] ^= target.bgXorMask;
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
  MonoRopFillColor(TiledBitmap2 target) {
    super(target);
    this.target = target;
  }
}
