/*
 * Decodes a run-length compressed 8-bit bitmap from a byte array into buffers[0], one byte per
 * pixel. setup stores the width, height, row stride and buffer array, and must run before
 * decompress. decompress reads one op byte at a time, works out a pixel count and handler, checks
 * with fits that the pixels still fit, and dispatches. The handlers write the rest of the current
 * row, then whole rows, then a partial row, sharing outPos, linePos and lineCount through advance.
 * The copy, XOR and mask handlers read the previous row at outPos + rowStride and treat the first
 * row as having zeros above it.
 */
package com.lorranix.tta.client.raster;

class BitmapDecompressor3 {
        
    /**
     * Only buffers[0] is read, and it becomes the output array at the start of each decompress
     * call.
     */
    private byte[][] buffers;
    private byte[] input;
    private byte[] output;
    /**
     * Color that XOR and mask ops combine with the pixel above. It is reset to 0xFF per decompress
     * call and replaced by ops carrying a color byte, and the new value stays in effect for later
     * ops in the same call.
     */
    private byte xorValue;
    private int width;
    private int height;
    /**
     * Distance in bytes between vertically adjacent pixels; the pixel above the one at outPos is
     * read at outPos + rowStride.
     */
    private int rowStride;
    private int inputPos;
    /**
     * Index in output of the next pixel to write.
     */
    private int outPos;
    /**
     * Precomputed in setup and subtracted by advance each time a row is completed.
     */
    private int doubleStride;
    /**
     * Column of the next pixel within the current row, kept between 0 and width - 1.
     */
    private int linePos;
    /**
     * Number of rows completed; 0 means the current row is the first one, which has no row above.
     */
    private int lineCount;
    
    /**
     * Writes length copies of value starting at pos. For four or more it writes four bytes, then
     * repeatedly copies the filled prefix onto the bytes after it, doubling the filled part each
     * pass; a copy never exceeds what is already filled, so source and target never overlap.
     * Example, length 11: four are written, a copy of 4 brings i to 8, then a copy of min(8, 3) =
     * 3 brings i to 11.
     */
    protected final void fillBytes(byte[] buffer, int pos, byte value, int length) {
        int currentPos = pos;
        switch (length) {
                case 0:
                        break;
                case 1:
                        buffer[currentPos++] = value;
                        break;
                case 2:
                        buffer[currentPos++] = value;
                        buffer[currentPos] = value;
                        break;
                case 3:
                        buffer[currentPos++] = value;
                        buffer[currentPos++] = value;
                        buffer[currentPos] = value;
                        break;
                default:
                        buffer[currentPos++] = value;
                        buffer[currentPos++] = value;
                        buffer[currentPos++] = value;
                        buffer[currentPos++] = value;
                        int i = 4;
                        while (i < length) {
                                int copyLength = i < length - i ? i : length - i;
                                System.arraycopy(buffer, pos, buffer, currentPos, copyLength);
                                currentPos += copyLength;
                                i += copyLength;
                        }
                        break;
        }
    }
    
    /**
     * Stores the geometry and buffers and always returns true; decompress reads buffers, rowStride
     * and doubleStride, so this must run first.
     */
    protected final boolean setup(int w, int h, int rowstride, byte[][] _buffers) {
        width = w;
        height = h;
        rowStride = rowstride;
        buffers = _buffers;
        doubleStride = 2 * rowStride;
        return true;
    }
    
    /**
     * Checks that length pixels remain between the current position and the end of the last row.
     * The product is taken as long so large heights and widths cannot overflow int. Example: width
     * 10, height 4, lineCount 3, linePos 7 leaves 1 * 10 - 7 = 3 pixels, so fits(3) passes and
     * fits(4) fails; a negative length always fails.
     */
    private final boolean fits(int length) {
        return length >= 0 && length <= (long) (height - lineCount) * width - linePos;
    }

    /**
     * Callers pass lengths that end at or before the row end, so linePos never passes width and at
     * most one row is completed per call. At a row end outPos has moved forward width bytes from
     * the row start; with width and stride both 64, the net step is +64 - 128 = -64, one stride
     * back from that start.
     */
    private final void advance(int length) {
        linePos += length;
        if (linePos == width) {
            linePos = 0;
            lineCount++;
            outPos -= doubleStride;
        }
    }
    
    /**
     * Copies length pixels from the row above into the rest of the current row, then whole rows,
     * then a partial row. On the first row there is nothing above, so that row's share is
     * zero-filled instead.
     */
    private final void copyFromAbove(int length) {

        if (lineCount == 0) {
            int copyLength = Math.min(width - linePos, length);
            fillBytes(output, outPos, (byte) 0, copyLength);

            outPos += copyLength;
            length -= copyLength;
            advance(copyLength);
        }

        if (length > 0) {
            // Finishing the partial row first leaves linePos at 0, so the whole-row loop below can
            // step outPos by one stride without calling advance.
            if (linePos != 0) {
                int copyLength = Math.min(width - linePos, length);
                System.arraycopy(output, outPos + rowStride, output,
                                 outPos, copyLength);

                outPos += copyLength;
                length -= copyLength;
                advance(copyLength);
            }

            int erows = length / width;

            // Whole rows bypass advance: outPos stays at column 0 and just moves back one stride,
            // and lineCount is bumped by hand.
            for (int i = 0; i < erows; ++i) {
                System.arraycopy(output, outPos + rowStride, output,
                                 outPos, width);
                outPos -= rowStride;
                lineCount++;
            }

            // Example: width 10 and 25 pixels starting at column 0 on a later row; the partial
            // step is skipped, erows is 2, and the remainder of 5 leaves linePos at 5.
            int remainder = length - (erows * width);
            if (remainder > 0) {
                System.arraycopy(output, outPos + rowStride, output,
                                 outPos, remainder);
                advance(remainder);
                outPos += remainder;
            }
        }
    }

    /**
     * Sets length pixels to the pixel above XOR xorValue; on the first row the pixel above counts
     * as zero, so that row is filled with xorValue. Unlike copyFromAbove, each full row here goes
     * through advance, moving outPos forward by width and then back by two strides.
     */
    private final void xorWithAbove(int length) {

        if (lineCount == 0) {
            int copyLength = Math.min(width - linePos, length);
            fillBytes(output, outPos, xorValue, copyLength);

            outPos += copyLength;
            length -= copyLength;
            advance(copyLength);
        }

        if (length > 0) {
            // This step runs even when linePos is 0, where it covers a full row; if length ends
            // inside the row, length becomes 0 and the later steps do nothing.
            int copyLength = Math.min(width - linePos, length);
            for (int i = 0; i < copyLength; ++i) {
                output[outPos] = (byte) (output[outPos + rowStride] ^
                                         xorValue);
                outPos++;
            }

            length -= copyLength;
            advance(copyLength);

            int erows = length / width;
            for (int i = 0; i < erows; ++i) {
                for (int j = 0; j < width; j++) {
                    output[outPos] = (byte) (output[outPos + rowStride] ^ xorValue);
                    outPos++;
                }
                advance(width);
            }
            int remainder = length - (erows * width);
            if (remainder > 0) {
                for (int j = 0; j < remainder; j++) {
                    output[outPos] = (byte) (output[outPos + rowStride] ^ xorValue);
                    outPos++;		        
                }
                advance(remainder);
            }
        }
    }

    /**
     * Writes length pixels within one row, using one mask bit per pixel from the least significant
     * bit up: a set bit gives the pixel above XOR xorValue, a clear bit copies the pixel above.
     * runLength counts pixels already done in the whole op, so a mask byte is read whenever it is
     * a multiple of 8; mask bytes thus run across row ends, and the shifted mask is returned so
     * the next call continues mid-byte.
     */
    private final byte decodeBitmaskXor(int length, byte bitmask,
                                        int runLength) {
        int run = length;
        for (int i = 0; i < run; ++i) {
            if ((runLength & 7) == 0) {
                bitmask = input[inputPos++];
            }
            if ((bitmask & 1) == 1) {
                output[outPos] = (byte) (output[outPos + rowStride] ^
                                         xorValue);
            } else {
                output[outPos] = output[outPos + rowStride];
            }
            // On the k-th shift bit 0 holds the original bit k; any sign bits shifted in never
            // reach bit 0, because a fresh byte replaces the mask after eight pixels.
            bitmask >>>= 1;
            runLength++;
            outPos++;
        }
        advance(length);

        return bitmask;
    }
    
    /**
     * First-row form of decodeBitmaskXor: with nothing above, a set bit writes xorValue and a
     * clear bit writes 0; mask bytes are read and carried over the same way.
     */
    private final byte decodeBitmask(int length, byte bitmask,
            int runLength) {
        int run = length;
        for (int i = 0; i < run; ++i) {
            if ((runLength & 7) == 0) {
                bitmask = input[inputPos++];
            }
            if ((bitmask & 1) == 1) {
                output[outPos++] = xorValue;
            } else {
                output[outPos++] = (byte) 0;
            }
            bitmask >>>= 1;
            runLength++;
        }
        advance(length);               
        return bitmask;
    }
    
    /**
     * Applies one mask byte passed by the caller to exactly 8 pixels, using the same per-bit rule
     * as the mask ops, split over the row end and any rows after. Example: mask 3 is binary
     * 00000011, so the first two pixels become the pixel above XOR xorValue and the other six copy
     * the pixel above. No input is read.
     */
    private final void writeBitmaskByte(byte bitmask) {
      int runLength = 8;

      if (lineCount == 0) {
              int copyLength = Math.min(width - linePos, runLength);
              for (int i = 0; i < copyLength; ++i) {
                      if ((bitmask & 1) == 1) {
                              output[outPos++] = xorValue;
                      } else {
                              output[outPos++] = 0;
                      }
                      bitmask >>>= 1;
              }
              runLength -= copyLength;
              advance(copyLength);
      }

      if (runLength > 0) {
              int copyLength = Math.min(width - linePos, runLength);
              for (int i = 0; i < copyLength; ++i) {
                      if ((bitmask & 1) == 1) {
                              output[outPos] = (byte) (output[outPos + rowStride] ^
                                                                               xorValue);
                      } else {
                              output[outPos] = output[outPos + rowStride];
                      }
                      bitmask >>>= 1;
                      outPos++;
              }

              runLength -= copyLength;
              advance(copyLength);

              // At most 7 pixels are left after the partial step, so erows is nonzero only when
              // width is below 8.
              int erows = runLength / width;
              for (int i = 0; i < erows; ++i) {
                      for (int j = 0; j < width;j++) {
                              if ((bitmask & 1) == 1) {
                                      output[outPos] = (byte) (output[outPos + rowStride] ^ xorValue);
                              } else {
                                      output[outPos] = output[outPos + rowStride];
                              }
                              bitmask >>>= 1;
                              outPos++;
                      }
                      advance(width);
              }
              int remainder = runLength - (erows * width);
              if (remainder > 0) {
                      for (int j = 0; j < remainder; j++) {
                              if ((bitmask & 1) == 1) {
                                      output[outPos] = (byte) (output[outPos + rowStride] ^ xorValue);
                              } else {
                                      output[outPos] = output[outPos + rowStride];
                              }
                              bitmask >>>= 1;
                              outPos++;		        
                      }
                      advance(remainder);
              }
      }          
  }

    /**
     * Runs a mask op of length pixels: a first-row part through decodeBitmask, then the rest row
     * by row through decodeBitmaskXor. The returned mask and the running pixel count are passed on
     * so the mask bits continue unbroken. One mask byte is read per 8 pixels, so 20 pixels consume
     * 3 bytes, read at counts 0, 8 and 16.
     */
    private final void decodeMaskRuns(int length) {
        byte bitmask = 0;
        int runLength = 0;

        if (lineCount == 0) {
            int copyLength = Math.min(width - linePos, length);
            bitmask = decodeBitmask(copyLength, bitmask, runLength);
            runLength += copyLength;
            length -= copyLength;
        }
        if (length > 0) {
            int copyLength = Math.min(width - linePos, length);
            byte lastmask = decodeBitmaskXor(copyLength, bitmask,
                                                    runLength);
            runLength += copyLength;
            length -= copyLength;

            int erows = length / width;
            for (int i = 0; i < erows; ++i) {
                lastmask = decodeBitmaskXor(width, lastmask,
                                                   runLength);
                runLength += width;
            }

            int remainder = length - (erows * width);
            if (remainder > 0) {
                lastmask = decodeBitmaskXor(remainder, lastmask,
                                                   runLength);
            }
        }
    }

    /**
     * Reads one color byte and writes it to length pixels: the rest of the current row, whole
     * rows, then a remainder. As in copyFromAbove, whole rows move outPos back one stride and bump
     * lineCount directly.
     */
    private final void fillSolid(int length) {
        byte code = input[inputPos++];
        int fillLength = Math.min(width - linePos, length);

        fillBytes(output, outPos, code, fillLength);
        outPos += fillLength;
        int remaining = length - fillLength;
        advance(fillLength);

        int erows = remaining / width;

        for (int i = 0; i < erows; ++i) {
            fillBytes(output, outPos, code, width);
            outPos -= rowStride;
            lineCount++;
        }

        remaining -= (erows * width);
        if (remaining > 0) {
            fillBytes(output, outPos, code, remaining);
            advance(remaining);
            outPos += remaining;
        }
    }

    /**
     * Reads two colors and writes length pairs, that is length * 2 pixels, alternating code1 and
     * code2 without breaking the pattern at row ends. Example: width 5, column 0, length 4: the
     * first row gets code1 code2 code1 code2 code1, the colors swap, and the next row gets code2
     * code1 code2.
     */
    private final void fillDualPattern(int length) {
        byte code1 = input[inputPos++];
        byte code2 = input[inputPos++];

        int fillLength = Math.min(width - linePos, length * 2);
        int pairCount = fillLength / 2;
        for (int i = 0; i < pairCount; ++i) {
                output[outPos++] = code1;
                output[outPos++] = code2;
        }

        if ((fillLength & 1) == 1) {
                output[outPos++] = code1;
                byte swap = code1; code1 = code2; code2 = swap;
        }
        int remaining = length * 2 - fillLength;

        advance(fillLength);

        int erows = remaining / width;
        int fillCount = width / 2;
        for (int i = 0; i < erows; ++i) {
                // A separate cursor writes the row so outPos stays at column 0 and only moves back
                // one stride; lineCount is updated once after the loop.
                int outPos2 = outPos;
                for (int j = 0; j < fillCount; j++) {
                        output[outPos2++] = code1;
                        output[outPos2++] = code2;
                }
                if ((width & 1) == 1) {
                        output[outPos2++] = code1;
                        byte swap = code1; code1 = code2; code2 = swap;
                }
                outPos -= rowStride;
        }

        lineCount += erows;

        remaining -= (erows * width);
        if (remaining > 0) {
                fillCount = remaining / 2;
                for (int j = 0; j < fillCount; j++) {
                        output[outPos++] = code1;
                        output[outPos++] = code2;
                }
                // No swap is needed here, since the op ends inside this row.
                if ((remaining & 1) == 1) {
                        output[outPos++] = code1;
                }
                advance(remaining);
        }

    }

    /**
     * Copies length raw pixel bytes from input, split over the current row, whole rows and a
     * remainder in the same way as fillSolid, and moves inputPos forward by length.
     */
    private final void copyLiteral(int length) {

        int copyLength = Math.min(width - linePos, length);

        System.arraycopy(input, inputPos, output, outPos, copyLength);
        inputPos += copyLength;
        outPos += copyLength;

        int remaining = length - copyLength;

        advance(copyLength);

        int erows = remaining / width;

        for (int i = 0; i < erows; ++i) {
                System.arraycopy(input, inputPos, output, outPos, width);
                inputPos += width;
                outPos -= rowStride;
                lineCount++;
        }

        remaining -= (erows * width);
        if (remaining > 0) {
                System.arraycopy(input, inputPos, output, outPos,
                                                 remaining);
                inputPos += remaining;
                outPos += remaining;
                advance(remaining);
        }
    }

    /**
     * Decodes rleLength bytes of compressedData, starting at inputOffset, into buffers[0], with
     * the first decoded row starting at srcDy * rowStride + srcDx. Each op byte either matches an
     * exact code in the first switch, whose count comes from the following byte or bytes, or falls
     * through to the second switch on its high nibble, where the count sits in the op byte's low
     * bits. A count that would run past the last row makes decoding return, leaving the pixels
     * written so far.
     */
    protected final void decompress(byte[] compressedData, int inputOffset, int srcDx,
            int srcDy, int dstDx, int rleLength) {
              
        output = buffers[0];
        outPos = srcDy * rowStride + srcDx;
        inputPos = inputOffset;
        input = compressedData;
        lineCount = 0;
        linePos = 0;

        // True only right after a copy-from-above (background) run.
        boolean lastOpDifferent = false;
        xorValue = (byte) (-1);

        int endPos = inputPos + rleLength;
        int num;

        while (inputPos < endPos) {
            int opColor = input[inputPos] & 255;

            switch (opColor) {
                case 0:
                    inputPos++;
                    // Zero-count form of the background run: the next byte plus 32 gives the
                    // count, so 32 to 287 extend the short form's 1 to 31.
                    num = (input[inputPos++] & 255) + 32;
                    // a background run right after another one starts with one XORed pixel
                    if (lastOpDifferent &&
                        (linePos != 0 || lineCount > 1)) {
                        if (!fits(1)) return;
                        xorWithAbove(1);
                        --num;
                    }
                    if (!fits(num)) return;
                    copyFromAbove(num);
                    lastOpDifferent = true;
                    continue;

                case 32:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 32;
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 64:
                    inputPos++;
                    // This one-byte mask count is biased by 1, not 32, and counts single pixels,
                    // unlike the short form, which counts groups of 8.
                    num = (input[inputPos++] & 255) + 1;
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 96:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 32;
                    if (!fits(num)) return;
                    fillSolid(num);
                    lastOpDifferent = false;
                    continue;

                case 128:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 32;
                    if (!fits(num)) return;
                    copyLiteral(num);
                    lastOpDifferent = false;
                    continue;

                case 160:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 32;
                    lastOpDifferent = false;
                    continue;

                case 192:
                    inputPos++;
                    // Ops that carry a color read the count byte, biased by 16, and then the new
                    // xorValue.
                    num = (input[inputPos++] & 255) + 16;
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 208:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 1;
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 224:
                    inputPos++;
                    num = (input[inputPos++] & 255) + 16;
                    // Dual-pattern counts are pairs, so the space check uses twice the count.
                    if (!fits(num * 2)) return;
                    fillDualPattern(num);
                    lastOpDifferent = false;
                    continue;

                case 240:
                    // Two-byte little-endian count: bytes 0x2C 0x01 give 0x2C + (0x01 << 8) = 300.
                    // inputPos then skips the op byte and both count bytes.
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    // A count of 0 becomes -1 after the inserted pixel, and fits rejects it, which
                    // ends decoding.
                    if (lastOpDifferent &&
                        (linePos != 0 || lineCount > 1)) {
                        if (!fits(1)) return;
                        xorWithAbove(1);
                        --num;
                    }
                    if (!fits(num)) return;
                    copyFromAbove(num);
                    lastOpDifferent = true;
                    continue;

                case 241:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 242:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 243:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    if (!fits(num)) return;
                    fillSolid(num);
                    lastOpDifferent = false;
                    continue;

                case 244:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    if (!fits(num)) return;
                    copyLiteral(num);
                    lastOpDifferent = false;
                    continue;

                case 245:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    lastOpDifferent = false;
                    continue;

                case 246:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    // The color byte follows the two count bytes.
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 247:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 248:
                    num = ((input[inputPos + 1] & 255) +
                           ((input[inputPos + 2] & 255) << 8));
                    inputPos += 3;
                    if (!fits(num * 2)) return;
                    fillDualPattern(num);
                    lastOpDifferent = false;
                    continue;

                case 249:
                    inputPos++;
                    if (!fits(8)) return;
                    // Fixed 8-pixel mask ops: 249 uses mask 3 and 250 uses mask 5; no count or
                    // mask byte is read from input.
                    writeBitmaskByte((byte) 3);
                    lastOpDifferent = false;
                    continue;

                case 250:
                    inputPos++;
                    if (!fits(8)) return;
                    writeBitmaskByte((byte) 5);
                    lastOpDifferent = false;
                    continue;

                case 253:
                    inputPos++;
                    if (!fits(1)) return;
                    // Single-pixel ops write 255 or 0 directly and ignore the row above.
                    output[outPos++] = (byte) 255;
                    advance(1);
                    lastOpDifferent = false;
                    continue;

                case 254:
                    inputPos++;
                    if (!fits(1)) return;
                    output[outPos++] = (byte) 0;
                    advance(1);
                    lastOpDifferent = false;
                    continue;
            }

            // The high nibble picks the op. 0x00 to 0xBF use the top 3 bits for the op and the low
            // 5 bits for the count; 0xC0 to 0xEF use the top 4 bits and the low 4 bits.
            switch ((opColor & 255) >>> 4) {
                case 0:		// 0
                case 1:		// 1
                    // The count here is 1 to 31, since the op byte with a zero count was matched
                    // as an exact code above.
                    num = (input[inputPos++] & 31);
                    if (lastOpDifferent &&
                        (linePos != 0 || lineCount > 1)) {
                        if (!fits(1)) return;
                        xorWithAbove(1);
                        --num;
                    }
                    if (!fits(num)) return;
                    copyFromAbove(num);
                    lastOpDifferent = true;
                    continue;

                case 2:		// 2
                case 3:		// 3
                    num = (input[inputPos++] & 31);
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 4:		// 4
                case 5:		// 5
                    // The count is in groups of 8 pixels: 0x43 has low bits 3 and covers 24
                    // pixels.
                    num = ((input[inputPos++] & 31) << 3);
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 6:		// 6
                case 7:		// 7
                    num = (input[inputPos++] & 31);
                    if (!fits(num)) return;
                    fillSolid(num);
                    lastOpDifferent = false;
                    continue;

                case 8:		// 8
                case 9:		// 9
                    num = (input[inputPos++] & 31);
                    if (!fits(num)) return;
                    copyLiteral(num);
                    lastOpDifferent = false;
                    continue;

                case 10:		// a
                case 11:		// b
                    num = (input[inputPos++] & 31);
                    lastOpDifferent = false;
                    continue;

                case 12:		// c
                    // Only the low 4 bits hold the count here, and the color byte comes right
                    // after the op byte.
                    num = (input[inputPos++] & 15);
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    xorWithAbove(num);
                    lastOpDifferent = false;
                    continue;

                case 13:		// d
                    // The low 4 bits count groups of 8 pixels, so 0xD2 covers 16 pixels.
                    num = ((input[inputPos++] & 15) << 3) ;
                    xorValue = input[inputPos++];
                    if (!fits(num)) return;
                    decodeMaskRuns(num);
                    lastOpDifferent = false;
                    continue;

                case 14:		// e
                    num = (input[inputPos++] & 15);
                    // The count is in pairs, so 0xE3 writes 6 pixels.
                    if (!fits(num * 2)) return;
                    fillDualPattern(num);
                    lastOpDifferent = false;
                    continue;

                // Codes 0xF0 to 0xFF not handled above, such as 251, 252 and 255, end decoding
                // after a message is printed.
                default:	// not legal code
                    System.out.println("Bad rdp decompression code ");
                    return;
            }
        }
    }
        
}
