/*
 * Paints a transparent stipple into the bands of a TiledBitmap. Pixels whose bit is set in the
 * 1-bit mask pattern are combined with fgAnd and fgXor, and pixels under clear bits are left as
 * they are. callColumnPhase gives the pattern column and row that match (x, y), and locate gives
 * the start offset. Then each band from firstBand to lastBand is walked row by row while the
 * pattern row wraps at patternHeight. maskRasterOp picks the combination once per call.
 */
package com.lorranix.tta.client.raster;

class MonoRopFill extends BitmapPainter3 {
  /**
   * The same object handed to the superclass; fillRect reads the mask, pen values, band arrays and
   * stride from it.
   */
  private TiledBitmap target;

  /**
   * Covers width pixels on every row of the prepared bands. Each band after the first starts at
   * offset x, because destOffset is reset to x once a band is done. A width of 0 writes nothing
   * but still advances the pattern row.
   */
  public void fillRect(int x, int y, int width, int layer) {
    int maskStride;
    int maskByteIndex;
    byte maskBitMask;
    boolean togglePixel;
    int i;
    int j;
    int k;
    int destIndex;
    int currentSourceRow;
    int currentSourceColumn;
    int currentTileHeight;
    // One-element arrays serve as out-parameters: callColumnPhase writes the pattern phase into
    // sourceColumn and sourceRow.
    int[] destOffset = new int[1];
    int[] sourceColumn = new int[1];
    int[] sourceRow = new int[1];
    int[] bandPixels;
    byte[] maskBits;

    // Find corresponding pixel in clipped rectangle.
    TiledBitmap.callColumnPhase(target, x, y, sourceColumn, sourceRow);
    currentSourceColumn = sourceColumn[0];
    currentSourceRow = sourceRow[0];

    maskBits = target.maskSource.getPixels();
    // A mask row starts at row * maskStride in maskBits, with the stride taken from
    // maskSource.getHeight().
    maskStride = target.maskSource.getHeight();
    destOffset[0] = target.locate(x, y, layer);

    switch (target.maskRasterOp) {
      // Set bits AND the pixel with fgAnd.
      case 1:
        for (i = target.firstBand; i <= target.lastBand; i++) {
          currentTileHeight = target.spanRows[i];
          bandPixels = target.tiles[i];

          for (j = 0; j < currentTileHeight; j++) {
            k = currentSourceRow * maskStride;
            destIndex = destOffset[0];
            // Start at the byte and bit of the phase column: column 13 gives byte 1 and mask 1 <<
            // 5 = 0x20.
            maskByteIndex = currentSourceColumn >> 3;
            maskBitMask = (byte) (1 << (currentSourceColumn & 7));

            for (int c = 0; c < width; c++, destIndex++) {
              // After 0x40 the mask becomes (byte) 0x80, and one more shift truncates it to 0,
              // which marks a used-up byte. The next byte comes from the absolute column modulo
              // patternWidth. With phase 13 and patternWidth 16, c = 3 gives (16 % 16) >> 3 = 0,
              // so the pattern repeats.
              if (maskBitMask == 0) {
                maskByteIndex =
                    ((c + currentSourceColumn) % target.patternWidth) >> 3;
                maskBitMask = 1;
              }
              if ((maskBits[k + maskByteIndex] & maskBitMask) != 0) {
                bandPixels[destIndex] &= target.fgAnd;
              }
              maskBitMask <<= 1;
            }
            // Advance and wrap the pattern row, so the next row keeps the vertical phase even
            // across bands.
            currentSourceRow++;
            currentSourceRow %= target.patternHeight;
            destOffset[0] += target.stride;
          }
          destOffset[0] = x;
        }
        return;

      // Set bits store fgXor outright.
      case 3:
        for (i = target.firstBand; i <= target.lastBand; i++) {
          currentTileHeight = target.spanRows[i];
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
              if ((maskBits[k + maskByteIndex] & maskBitMask) != 0) {
                bandPixels[destIndex] = target.fgXor;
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

      // Set bits XOR fgXor in, so painting the same span twice restores it.
      case 6:
        for (i = target.firstBand; i <= target.lastBand; i++) {
          currentTileHeight = target.spanRows[i];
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
              togglePixel = (maskBits[k + maskByteIndex] & maskBitMask) != 0;
              if (togglePixel) {
                bandPixels[destIndex] ^= target.fgXor;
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

      // Set bits OR fgXor into the pixel.
      case 7:
        for (i = target.firstBand; i <= target.lastBand; i++) {
          currentTileHeight = target.spanRows[i];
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
              if ((maskBits[k + maskByteIndex] & maskBitMask) != 0) {
                bandPixels[destIndex] |= target.fgXor;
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

      // Any other mode ANDs with fgAnd first and then XORs with fgXor. For example, fgAnd 0 with
      // fgXor 5 leaves 5 in every covered pixel.
      default:
        for (i = target.firstBand; i <= target.lastBand; i++) {
          currentTileHeight = target.spanRows[i];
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
              if ((maskBits[k + maskByteIndex] & maskBitMask) != 0) {
                bandPixels[destIndex] &= target.fgAnd;
                bandPixels[destIndex] ^= target.fgXor;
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
  MonoRopFill(TiledBitmap target) {
    super(target);
    this.target = target;
  }
}
