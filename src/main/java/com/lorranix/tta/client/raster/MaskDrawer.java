package com.lorranix.tta.client.raster;

/**
 * Like PatternDrawer, but pixels under clear pattern bits are left untouched, and only the
 * foreground values are used.
 */
class MaskDrawer extends BitmapPainter
{
  private RasterBitmap target;

  public void fillRect(int clipX, int clipY, int clipW, int clipH) {
    int [] patternX = new int[1];
    int [] patternY = new int[1];

    RasterBitmap.computePatternOffsets(target,
      clipX, clipY, patternX, patternY);

    int sx = patternX[0];
    int sy = patternY[0];

    byte [] psrc = target.patternSource.getPixels();
    int ps = target.patternSource.getStride();

    int d;
    // Counted in pixels of the int plane; ps counts bytes of the pattern.
    int index = clipY * target.stride + clipX;
    int [] dst = target.planes[0];
    int stride, sindex;

    // Only the pixels set in the pattern are drawn.
    switch (target.foregroundOp) {
      // AND with the foreground
    case 1: {
        for (int i = 0; i < clipH; i++, index += target.stride) {
          sindex = sy * ps;
          d = index;

          // The stride index.  Move to the first column byte.
          stride = sx >> 3;

          // Same bit order as PatternDrawer: column sx is bit sx & 7 of byte sx >> 3.
          byte bit_mask = (byte)(1 << (sx & 0x07));

          for (int j = 0; j < clipW; j++, d++) {
            // The mask reaching 0 means the byte is used up. Wrap is only checked here, so
            // patternWidth is expected to be a multiple of 8.
            if (bit_mask == 0) {
              // Adjust the stride index to the next byte if necessary.
              stride = ((sx + j) % target.patternWidth) >> 3;

              // Reset the mask to 0x01.
              bit_mask = 0x01;
            }

            if ((psrc[sindex + stride] & bit_mask) != 0) {
              dst[d] &= target.foregroundAnd;
            }

            // Shift the mask for the next column.
            bit_mask <<= 1;
          }

          // Use the next source row.
          sy++;
          // Pattern rows wrap, so the fill may be taller than the pattern.
          sy %= target.patternHeight;
      }
      break;
    }
    // Set to the foreground
    case 3: {
      for (int i = 0; i < clipH; i++, index += target.stride) {
        sindex = sy * ps;
        d = index;

        // The stride index.  Move to the first column byte.
        stride = sx >> 3;

        byte bit_mask = (byte)(1 << (sx&0x07));

        for (int j = 0; j < clipW; j++, d++) {
          if (bit_mask == 0) {
            // Adjust the stride index to the next byte if necessary.
            stride = ((sx + j) % target.patternWidth) >> 3;

            // Reset the mask to 0x01.
            bit_mask = 1;
          }

          // Stores foregroundXor, not foregroundColor.
          if ((psrc[sindex + stride] & bit_mask) != 0) {
            dst[d] = target.foregroundXor;
          }

          // Shift the mask for the next column.
          bit_mask <<= 1;
        }

        // Use the next source row.
        sy++;
        sy %= target.patternHeight;
      }

      break;
    }
    // XOR with the foreground
    case 6: {
      for (int i = 0; i < clipH; i++, index += target.stride) {
        sindex = sy * ps;
        d = index;

        // The stride index.  Move to the first column byte.
        stride = sx >> 3;

        byte bit_mask = (byte)(1 << (sx&0x07));

        for (int j = 0; j < clipW; j++, d++) {
          if (bit_mask == 0) {
            // Adjust the stride index to the next byte if necessary.
            stride = ((sx + j) % target.patternWidth) >> 3;

            // Reset the mask to 0x01.
            bit_mask = 1;
          }

          if ((psrc[sindex + stride] & bit_mask) != 0) {
            dst[d] ^= target.foregroundXor;
          }

          // Shift the mask for the next column.  It may have been reset
          // by the test, above, if the row spanned multiple source bytes.
          bit_mask <<= 1;
        }

        // Use the next source row.
        sy++;
        sy %= target.patternHeight;
      }

      break;
    }
    // OR with the foreground
    case 7: {
      for (int i = 0; i < clipH; i++, index += target.stride) {
        sindex = sy * ps;
        d = index;

        // The stride index.  Move to the first column byte.
        stride = sx >> 3;

        byte bit_mask = (byte)(1 << (sx&0x07));

        for (int j = 0; j < clipW; j++, d++) {
          if (bit_mask == 0) {
            // Adjust the stride index to the next byte if necessary.
            stride = ((sx + j) % target.patternWidth) >> 3;

            // Reset the mask to 0x01.
            bit_mask = 1;
          }

          if ((psrc[sindex + stride] & bit_mask) != 0) {
            dst[d] |= target.foregroundXor;
          }

          // Shift the mask for the next column.  It may have been reset
          // by the test, above, if the row spanned multiple source bytes.
          bit_mask <<= 1;
        }

        // Use the next source row.
        sy++;
        sy %= target.patternHeight;
      }

      break;
    }
    default: {
        for (int i = 0; i < clipH; i++, index += target.stride) {
          sindex = sy * ps;
          d = index;

          // The stride index.  Move to the first column byte.
          stride = sx >> 3;

          byte bit_mask = (byte)(1 << (sx & 0x07));

          for (int j = 0; j < clipW; j++, d++) {
            if (bit_mask == 0) {
              // Adjust the stride index to the next byte if necessary.
              stride = ((sx + j) % target.patternWidth) >> 3;

              // Reset the mask to 0x01.
              bit_mask = 0x01;
            }

            if ((psrc[sindex + stride] & bit_mask) != 0) {
              // The result is (dst & foregroundAnd) ^ foregroundXor; the AND must come first.
              dst[d] &= target.foregroundAnd;
              dst[d] ^= target.foregroundXor;
            }

            // Shift the mask for the next column.
            bit_mask <<= 1;
          }

          // Use the next source row.
          sy++;
          sy %= target.patternHeight;
        }

        break;
      }
    }
  }

  MaskDrawer(RasterBitmap target) {
    super(target);
    this.target = target;
  }
}
