package com.lorranix.tta.client.raster;

/**
 * Fills the target's int pixel plane with the 1-bit pattern, tiled from the offsets of
 * computePatternOffsets. Set bits take the foreground values and clear bits the background values.
 */
class PatternDrawer extends BitmapPainter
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
    // Counted in pixels: target.stride is a row length in ints, while ps is the pattern's row
    // length in bytes.
    int index = clipY * target.stride + clipX;
    int [] dst = target.planes[0];
    int stride, sindex;

    if (target.foregroundOp != target.backgroundOp) {
      // Foreground and background use different operations.

      for (int i = 0; i < clipH; i++, index += target.stride) {
        sindex = sy * ps;
        d = index;
        stride = sx >> 3;
        // Pattern bits are read lowest bit first: column sx is bit sx & 7 of byte sx >> 3, e.g. sx
        // 10 gives byte 1, mask 0x04.
        byte bit_mask = (byte)(1 << (sx & 0x07));

        for (int j = 0; j < clipW; j++, d++) {
          // Shifting 0x80 left leaves 0 in a byte, which marks the current byte as used up.
          // Horizontal wrap is only checked here, so the pattern repeats every patternWidth
          // columns only when patternWidth is a multiple of 8.
          if (bit_mask == 0) {
            // Adjust the stride index to the next byte if necessary.
            // Reset the mask to 0x01.

            stride = ((sx + j) % target.patternWidth) >> 3;
            bit_mask = 0x01;
          }

          if ((psrc[sindex + stride] & bit_mask) != 0) {
            // The result is (dst & and) ^ xor; the AND must come first.
            dst[d] &= target.foregroundAnd;
            dst[d] ^= target.foregroundXor;
          } else {
            dst[d] &= target.backgroundAnd;
            dst[d] ^= target.backgroundXor;
          }

          // Shift the mask for the next column.
          bit_mask <<= 1;
        }

        // Use the next source row.
        sy++;
        // Pattern rows wrap, so the fill may be taller than the pattern.
        sy %= target.patternHeight;
      }
    } else {

      // With the same operation for both bit values, one of the loops below applies it.
      switch (target.foregroundOp) {
      // AND with the pattern colors
      case 1: {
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
              dst[d] &= target.foregroundAnd;
            } else {
              dst[d] &= target.backgroundAnd;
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
      // Copy the pattern colors
      case 3: {
        // Draws at most one pattern tile, then copies it right and down instead of reading the
        // pattern again.
        int rows = (clipH < target.patternHeight) ? clipH : target.patternHeight;
        int cols = (clipW < target.patternWidth) ? clipW : target.patternWidth;

        int i = 0;
        int line = index;

        // Draw one tile of the pattern.
        for (; i < rows; i++, line += target.stride) {
          sindex = sy * ps;
          d = line;

          // The stride index.  Move to the first column byte.
          stride = sx >> 3;

          byte bit_mask = (byte)(1 << (sx & 0x07));

          for (int j = 0; j < cols; j++, d++) {
            if (bit_mask == 0) {
              // Adjust the stride index to the next byte if necessary.
              stride = ((sx + j) % target.patternWidth) >> 3;

              // Reset the mask to 0x01.
              bit_mask = 1;
            }

            if ((psrc[sindex + stride] & bit_mask) != 0) {
              dst[d] = target.foregroundColor;
            } else {
              dst[d] = target.backgroundColor;
            }

            // Shift the mask for the next column.  It may have been reset
            // by the test, above, if the row spanned multiple source bytes.
            bit_mask <<= 1;
          }

          // Use the next source row.
          sy++;
          sy %= target.patternHeight;
        }

        // Replicate the tile to the right.
        if (clipW > target.patternWidth) {
          // copytiles counts whole tiles after the first, and the remainder follows them. E.g.
          // clipW 20, patternWidth 8 gives one copy at column 8 and 4 columns at column 16.
          int copytiles = (clipW - target.patternWidth) / target.patternWidth;
          int remainder = clipW % target.patternWidth;

          i = 0;
          line = index;

          for (; i < rows; i++, line += target.stride) {
            if (copytiles > 0) {
              // Replicate the main block horizontally.
              target.copyRepeat(dst, line + target.patternWidth, dst, line,
                target.patternWidth, copytiles);
            }

            if (remainder > 0) {
              // Replicate an odd end piece.
              System.arraycopy(dst, line, dst, line +
                (copytiles + 1) * target.patternWidth,
                  remainder);
            }
          }
        }

        // Replicate the drawn rows downwards.
        if (clipH > target.patternHeight) {
          // i and line carry on from the tile loops, which leave them at the first row below the
          // tile.
          for (; i < clipH; i++, line += target.stride) {
            System.arraycopy(dst,
              index + i % target.patternHeight * target.stride,
              dst, line, clipW);
          }
        }

        break;
      }
      // XOR with the pattern colors
      case 6: {
        // Only the XOR values are used; the AND values play no part.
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
            } else {
              dst[d] ^= target.backgroundXor;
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
      // OR with the pattern colors
      case 7: {
        // ORs in the values held in foregroundXor and backgroundXor.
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
            } else {
              dst[d] |= target.backgroundXor;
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
        // Same AND-then-XOR as the path for unequal operations.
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
              dst[d] &= target.foregroundAnd;
              dst[d] ^= target.foregroundXor;
            } else {
              dst[d] &= target.backgroundAnd;
              dst[d] ^= target.backgroundXor;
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
  }

  PatternDrawer(RasterBitmap target) {
    super(target);
    this.target = target;
  }
}
