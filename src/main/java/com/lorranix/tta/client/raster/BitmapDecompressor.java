/*
 * Decodes a run-length compressed stream of 16-bit pixels into a set of int row buffers, one line
 * of segmentWidth pixels at a time, moving back one row each time a line completes. configure must
 * run first to store the line width, pitch and buffer layout. decompress then sets the start
 * position from targetX and targetY and loops over order codes, passing each run to a helper that
 * writes its pixels. The helpers share the write cursor (buffer, bufferPos, bufferIndex), the read
 * cursor (source, sourcePos), the line counters segmentCount and segmentFill, and the current
 * fillValue, and each keeps those counters in step through advance or by stepping back a row
 * itself. Many runs derive pixels from the line decoded just before, which lies pitch ints past
 * the cursor.
 */
package com.lorranix.tta.client.raster;

class BitmapDecompressor {
    /**
     * Row buffer currently being written; replaced by an earlier entry of rowBuffers when the
     * cursor drops below index 0.
     */
    private int[] buffer;
    /**
     * Compressed input of the current decompress call, read forward through sourcePos.
     */
    private byte[] source;
    /**
     * Row storage split into blocks of rowsPerBuffer rows, each pitch ints wide; decoding moves
     * from higher to lower indices.
     */
    private int[][] rowBuffers;
    /**
     * Per-block row values subtracted from targetY to find the starting row inside the chosen
     * block.
     */
    private int[] rowOffsets;
    private int pitch;              /* pixels */
    private int rowBytes;           /* (pitch * 2) */
    private int width;
    /**
     * Number of lines completed in this call; 0 means the current line has no earlier decoded line
     * to copy or XOR from.
     */
    private int segmentCount;
    /**
     * Pixels per decoded line; every helper splits its run at multiples of this.
     */
    private int segmentWidth;
    /**
     * Pixels already written into the current line, from 0 up to segmentWidth - 1.
     */
    private int segmentFill;
    /**
     * Index in buffer of the next pixel to write; the previous line's pixel in the same column is
     * at bufferPos + pitch.
     */
    private int bufferPos;
    private int sourcePos;
    /**
     * Rows held by each entry of rowBuffers; used to pick the starting block and to wrap the
     * cursor into the preceding block.
     */
    private int rowsPerBuffer;
    private int bufferIndex;
    /**
     * Color XORed with, or written in place of, previous-line pixels by fill runs and masks; reset
     * to 0xFFFF by each decompress call and changed by the set-fill-value orders.
     */
    private int fillValue;

    /**
     * Writes fillCount copies of fillValue starting at fillIndex, doubling the
     * already filled span with arraycopy once the first four are set.
     */

     protected final void fillInts(int[] fillBuffer, int fillIndex, int fillValue, int fillCount) {
        int idx = fillIndex;
        switch (fillCount) {
        // Counts below four are written directly, so the copy loop always starts from a four-int
        // seed.
        case 0:return;
        case 1:fillBuffer[idx++] = fillValue;return;
        case 2:fillBuffer[idx++] = fillValue;fillBuffer[idx] = fillValue;return;
        case 3:fillBuffer[idx++] = fillValue;fillBuffer[idx++] = fillValue;fillBuffer[idx] = fillValue;return;
        default:
            fillBuffer[idx++] = fillValue;
            fillBuffer[idx++] = fillValue;
            fillBuffer[idx++] = fillValue;
            fillBuffer[idx++] = fillValue;
            // Each pass copies min(filled, remaining) ints from the start of the span, e.g.
            // fillCount 10: 4 written, a copy of 4 makes 8, a copy of 2 makes 10.
            for (int i = 4; i < fillCount; i = i + ((i < fillCount - i) ? i : (fillCount - i))) {
                int j = i < fillCount - i ? i : fillCount - i;
                System.arraycopy(fillBuffer, fillIndex, fillBuffer, idx, j);
                idx = idx + j;
            }
        }
    }

    /**
     * Stores the line geometry and row buffer layout that decompress and every helper read, so it
     * must run before decompress; rowBytes is derived as twice the pitch, and the method returns
     * true in all cases.
     */
    protected final boolean configure(int segmentWidth, int width,
                                    int pitch, int[][] rowBuffers,
                                    int[] rowOffsets, int rowsPerBuffer) {
        this.segmentWidth = segmentWidth;
        this.width = width;
        this.pitch = pitch;
        this.rowBuffers = rowBuffers;
        this.rowOffsets = rowOffsets;
        this.rowsPerBuffer = rowsPerBuffer;
        this.rowBytes = this.pitch * 2;
        return true;
    }

    /* Counts written pixels; on a completed segment moves to the previous row, switching buffers if needed */
    private final void advance(int i) {
        segmentFill = segmentFill + i;
        if (segmentFill == segmentWidth) {
            segmentFill = 0;
            ++segmentCount;
            // The cursor has moved forward one full line, so going back two pitches lands at the
            // start of the line above when segmentWidth equals pitch, e.g. pitch 64: 640 + 64 -
            // 128 = 576.
            bufferPos = bufferPos - rowBytes;
            // Crossing below index 0 moves to the preceding buffer and adds one buffer's worth of
            // ints, e.g. rowsPerBuffer 16, pitch 64: position -64 becomes 960, the last row of
            // that buffer.
            if (bufferPos < 0 && bufferIndex > 0) {
                --bufferIndex;
                buffer = rowBuffers[bufferIndex];
                bufferPos = bufferPos + rowsPerBuffer * pitch;
            }
        }
    }

    /**
     * Background run: copies n pixels from the previous decoded line, or writes zeros on the first
     * line. A run may start mid-line, cross several whole lines and end mid-line, so it is handled
     * in up to three parts.
     */
    private final void copyFromAbove(int n) {
        int i, l;

        /* First segment has nothing above: fill with zero */
        if (segmentCount == 0) {
            // Only the rest of the first line is zero-filled; the remainder of the run has a line
            // to copy from.
            l = Math.min(segmentWidth - segmentFill, n);
            fillInts(buffer, bufferPos, 0, l);
            bufferPos = bufferPos + l;
            n = n - l;
            advance(l);
        }

        if (n > 0) {

            /* Fill out partial segment, if any */
            if (segmentFill != 0) {
                l = Math.min(segmentWidth - segmentFill, n);
                System.arraycopy(buffer, bufferPos + pitch, buffer, bufferPos, l);
                bufferPos = bufferPos + l;
                n = n - l;
                advance(l);
            }

            /* Fill whole segments */
            i = n / segmentWidth;
            // Whole lines begin at a line start, so copying segmentWidth ints and stepping back
            // one pitch reaches the next line's start directly; segmentFill stays 0 and advance is
            // not needed.
            for (l = 0; l < i; ++l) {
                System.arraycopy(buffer, bufferPos + pitch, buffer, bufferPos, segmentWidth);
                bufferPos = bufferPos - pitch;
                if (bufferPos < 0 && bufferIndex > 0) {
                    --bufferIndex;
                    buffer = rowBuffers[bufferIndex];
                    bufferPos = bufferPos + rowsPerBuffer * pitch;
                }
                ++segmentCount;
            }

            /* Fill remaining partial segment, if any */
            l = n - i * segmentWidth;
            // The leftover is shorter than a line, so advance cannot complete a line here and
            // calling it before moving bufferPos gives the same result.
            if (l > 0) {
                System.arraycopy(buffer, bufferPos + pitch, buffer, bufferPos, l);
                advance(l);
                bufferPos = bufferPos + l;
            }
        }
    }

    /**
     * Fill run: writes n pixels as the previous pixel XOR fillValue; on the first line it writes
     * fillValue itself, the same as XOR with a line of zeros.
     */
    private final void xorFromAbove(int n) {
        int i, l;

        /* First segment has nothing above: fill with fillValue */
        if (segmentCount == 0) {
            l = Math.min(segmentWidth - segmentFill, n);
            fillInts(buffer, bufferPos, fillValue, l);
            bufferPos = bufferPos + l;
            n = n - l;
            advance(l);
        }

        if (n > 0) {

            /* Fill out partial segment, if any */
            l = Math.min(segmentWidth - segmentFill, n);
            for (i = 0; i < l; ++i) {
                buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                ++bufferPos;
            }

            n = n - l;
            advance(l);

            /* Fill whole segments */
            i = n / segmentWidth;
            for (l = 0; l < i; ++l) {
                int r;
                for (r = 0; r < segmentWidth; ++r) {
                    buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                    ++bufferPos;
                }
                // Unlike copyFromAbove, the cursor moves forward per pixel and advance steps it
                // back to the next line's start.
                advance(segmentWidth);
            }

            /* Fill remaining partial segment, if any */
            l = n - i * segmentWidth;
            if (l > 0) {
                int r;
                for (r = 0; r < l; ++r) {
                    buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                    ++bufferPos;
                }
                advance(l);
            }
        }
    }

    /**
     * Writes n pixels from mask bits, least significant first: bit 1 gives previous pixel XOR
     * fillValue, bit 0 copies it. p counts bits used so far in the whole run, and a new source
     * byte is loaded whenever p is a multiple of 8, so one mask byte can span two calls. The
     * shifted byte is returned so the next call resumes with its remaining bits. n must not exceed
     * the pixels left in the line, since advance handles at most one line end.
     */
    private final byte unpackMaskXor(int n, byte fillByte, int p) {
        for (int j = 0; j < n; ++j) {
            if ((p & 7) == 0) {
                fillByte = source[sourcePos++];
            }

            if ((fillByte & 1) == 1)
                buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
            else
                buffer[bufferPos] = buffer[bufferPos + pitch];

            fillByte = (byte)(fillByte >>> 1);
            ++p;
            ++bufferPos;
        }

        advance(n);
        return fillByte;
    }

    /**
     * First-line form of unpackMaskXor: bit 1 writes fillValue and bit 0 writes 0, as if the
     * previous line were zeros; bit order and byte loading are the same.
     */
    private final byte unpackMaskFill(int n, byte fillByte, int p) {
        for (int j = 0; j < n; ++j) {
            if ((p & 7) == 0) {
                fillByte = source[sourcePos++];
            }

            if ((fillByte & 1) == 1) {
                buffer[bufferPos++] = fillValue;
            } else {
                buffer[bufferPos++] = 0;
            }

            fillByte = (byte)(fillByte >>> 1);
            ++p;
        }

        advance(n);
        return fillByte;
    }

    /**
     * Applies an 8-bit mask supplied by the caller, not read from source, to the next 8 pixels,
     * split across lines like the other runs. First-line bits use the fill-or-zero rule and later
     * bits the XOR-or-copy rule; e.g. 0x03 marks the first two of the eight pixels.
     */
    private final void unpackByteMask(byte fillByte) {
        int n = 8, i, j;

        /* Fill out first segment */
        if (segmentCount == 0) {
            j = Math.min(segmentWidth - segmentFill, n);
            for (i = 0; i < j; ++i) {
                if ((fillByte & 1) == 1) {
                    buffer[bufferPos++] = fillValue;
                } else {
                    buffer[bufferPos++] = 0;
                }
                fillByte = (byte)(fillByte >>> 1);
            }
            n = n - j;
            advance(j);
        }

        if (n > 0) {

            /* Fill out partial segment, if any */
            j = Math.min(segmentWidth - segmentFill, n);
            for (i = 0; i < j; ++i) {
                if ((fillByte & 1) == 1) {
                    buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                } else {
                    buffer[bufferPos] = buffer[bufferPos + pitch];
                }
                fillByte = (byte)(fillByte >>> 1);
                ++bufferPos;
            }

            n = n - j;
            advance(j);

            /* Fill whole segments */
            int k = n / segmentWidth;
            for (j = 0; j < k; ++j) {
                int s;
                for (s = 0; s < segmentWidth; ++s) {
                    if ((fillByte & 1) == 1) {
                        buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                    } else {
                        buffer[bufferPos] = buffer[bufferPos + pitch];
                    }
                    fillByte = (byte)(fillByte >>> 1);
                    ++bufferPos;
                }
                advance(segmentWidth);
            }

            /* Fill remaining partial segment, if any */
            j = n - k * segmentWidth;
            if (j > 0) {
                for (i = 0; i < j; ++i) {
                    if ((fillByte & 1) == 1) {
                        buffer[bufferPos] = buffer[pitch + bufferPos] ^ fillValue;
                    } else {
                        buffer[bufferPos] = buffer[bufferPos + pitch];
                    }
                    fillByte = (byte)(fillByte >>> 1);
                    ++bufferPos;
                }
                advance(j);
            }
        }
    }

    /**
     * Decodes an n-pixel fill mask read from source, using unpackMaskFill for first-line pixels
     * and unpackMaskXor afterwards. p and fillByte carry over between calls, so a mask byte is
     * read every 8 pixels of the run, not of the line; e.g. n 20 with segmentWidth 8 on the first
     * line reads 3 bytes.
     */
    private final void unpackMaskSegments(int n) {
        int l, p = 0, i, j;
        // Because p starts at 0, the first pixel always loads a mask byte, so this initial value
        // is never applied.
        byte fillByte = 0;
        /* Fill out first segment, if any */
        if (segmentCount == 0) {
            l = Math.min(segmentWidth - segmentFill, n);
            fillByte = unpackMaskFill(l, fillByte, p);
            p = p + l;
            n = n - l;
        }

        if (n > 0) {

            /* Fill out partial segment, if any */
            l = Math.min(segmentWidth - segmentFill, n);
            fillByte = unpackMaskXor(l, fillByte, p);
            p = p + l;
            n = n - l;

            /* Fill whole segments */
            i = n / segmentWidth;
            for (j = 0; j < i; ++j) {
                fillByte = unpackMaskXor(segmentWidth, fillByte, p);
                p = p + segmentWidth;
            }

            /* Fill remaining partial segment, if any */
            l = n - i * segmentWidth;
            if (l > 0)
                unpackMaskXor(l, fillByte, p);
        }
    }

    /**
     * Reads one 16-bit color and writes it to n pixels; the first part has no first-line check
     * because the result does not depend on the previous line.
     */
    private final void fillSolid16(int n) {
        int pixel, i, l, j;

        // Java evaluates operands left to right, so the first byte is the low half: bytes 0x34,
        // 0x12 give 0x1234.
        pixel = (source[sourcePos++] & 0xFF) | (((source[sourcePos++] & 0xFF) << 8));

        /* Fill out first segment */
        i = Math.min(segmentWidth - segmentFill, n);
        fillInts(buffer, bufferPos, pixel, i);
        bufferPos = bufferPos + i;
        n = n - i;
        advance(i);

        /* Fill whole segments */
        l = n / segmentWidth;
        // Same stepping as copyFromAbove: fill a full line from its start, then step back one
        // pitch.
        for (i = 0; i < l; ++i) {
            fillInts(buffer, bufferPos, pixel, segmentWidth);
            bufferPos = bufferPos - pitch;
            if (bufferPos < 0 && bufferIndex > 0) {
                --bufferIndex;
                buffer = rowBuffers[bufferIndex];
                bufferPos = bufferPos + rowsPerBuffer * pitch;
            }
            ++segmentCount;
        }

        /* Fill remaining partial segment, if any */
        j = n - l * segmentWidth;
        if (j > 0) {
            fillInts(buffer, bufferPos, pixel, j);
            advance(j);
            bufferPos = bufferPos + j;
        }
    }

    /**
     * Reads two 16-bit colors and writes n pairs of alternating pixels, starting with the first
     * color read. When a line ends after an odd number of pixels the two colors are swapped, so
     * alternation carries into the next line: segmentWidth 5 gives BABAB, then ABABA.
     */
    private final void fillDualPattern(int n) {
        int y, k, p, l, i, j;
        int pixelB = (source[sourcePos++] & 0xFF) | (((source[sourcePos++] & 0xFF) << 8));
        int pixelA = (source[sourcePos++] & 0xFF) | (((source[sourcePos++] & 0xFF) << 8));

        // n counts pairs until here and pixels from here on, e.g. 3 pairs become 6 pixels.
        n = n * 2;
        /* Fill out first segment */
        j = Math.min(segmentWidth - segmentFill, n);

        i = j / 2;
        for (k = 0; k < i; ++k) {
            buffer[bufferPos++] = pixelB;
            buffer[bufferPos++] = pixelA;
        }
        if ((j & 1) == 1) {
            buffer[bufferPos++] = pixelB;
            y = pixelB;
            pixelB = pixelA;
            pixelA = y;
        }

        n = n - j;
        advance(j);

        /* Fill whole segments */
        i = n / segmentWidth;
        p = segmentWidth / 2;
        for (k = 0; k < i; ++k) {
            // A separate index writes the line so bufferPos can step back exactly one pitch from
            // the line start afterwards.
            l = bufferPos;
            for (y = 0; y < p; ++y) {
                buffer[l++] = pixelB;
                buffer[l++] = pixelA;
            }

            if ((segmentWidth & 1) == 1) {
                buffer[l++] = pixelB;
                y = pixelB;
                pixelB = pixelA;
                pixelA = y;
            }

            bufferPos = bufferPos - pitch;
            if (bufferPos < 0 && bufferIndex > 0) {
                --bufferIndex;
                buffer = rowBuffers[bufferIndex];
                bufferPos = bufferPos + rowsPerBuffer * pitch;
            }
        }
        // Whole lines were stepped past by hand, so the counter is raised once for all of them.
        segmentCount = segmentCount + i;

        /* Fill remaining partial segment, if any */
        k = n - i * segmentWidth;
        if (k > 0) {
            i = k / 2;
            for (j = 0; j < i; ++j) {
                buffer[bufferPos++] = pixelB;
                buffer[bufferPos++] = pixelA;
            }
            // No swap here: the run ends before the line does, and the colors are local to this
            // call.
            if ((k & 1) == 1) {
                buffer[bufferPos++] = pixelB;
            }
            advance(k);
        }
    }

    /**
     * Copies n raw pixels from source, two little-endian bytes each, so 2n bytes are consumed;
     * lines are split the same way as in fillSolid16.
     */
    private final void copyLiteral16(int n) {
        int i, j, k;

        /* Fill out first segment */
        j = Math.min(segmentWidth - segmentFill, n);
        for (k = 0; k < j; ++k) {
            buffer[bufferPos + k] = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
        }
        bufferPos = bufferPos + j;
        n = n - j;
        advance(j);

        /* Fill whole segments */
        i = n / segmentWidth;
        for (k = 0; k < i; ++k) {
            for (int l = 0; l < segmentWidth; ++l) {
                buffer[bufferPos + l] = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
            }
            bufferPos = bufferPos - pitch;
            if (bufferPos < 0 && bufferIndex > 0) {
                --bufferIndex;
                buffer = rowBuffers[bufferIndex];
                bufferPos = bufferPos + rowsPerBuffer * pitch;
            }
            ++segmentCount;
        }

        /* Fill remaining partial segment, if any */
        k = n - i * segmentWidth;
        if (k > 0) {
            for (int l = 0; l < k; ++l) {
                buffer[bufferPos + l] = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
            }
            bufferPos = bufferPos + k;
            advance(k);
        }
    }

    /* Decodes compressed 16-bit RDP bitmap data into the row buffers, starting at (targetX, targetY) */
    protected final void decompress(byte[] aData, int aOff,
                                    int targetX, int targetY, int targetW,
                                    int aLen) {
        
        // targetY / rowsPerBuffer picks the block holding the start row, and subtracting that
        // block's rowOffsets entry gives the row inside it, e.g. rowsPerBuffer 16, targetY 40,
        // rowOffsets[2] 32, pitch 64, targetX 5: block 2, position 8 * 64 + 5 = 517.
        bufferIndex = targetY / rowsPerBuffer;
        buffer = rowBuffers[bufferIndex];
        bufferPos = (targetY - rowOffsets[bufferIndex]) * pitch + targetX;
        sourcePos = aOff;
        source = aData;
        // Line counters restart per call, so the first line of each bitmap uses the first-line
        // rules.
        segmentCount = 0;
        segmentFill = 0;
        // Set-fill-value orders change this only for the rest of the current call.
        fillValue = 0xFFFF;
        int end = aOff + aLen;

        // True only right after a background run; if the next order is also a background run, its
        // first pixel becomes previous pixel XOR fillValue and counts toward its length. This is
        // skipped when a line has just begun and at most one line is complete.
        boolean insertMix = false;
        int runLength = 0;

        // Each pass decodes one order and consumes its header and data; the loop ends once
        // sourcePos reaches aOff + aLen.
        while (sourcePos < end) {
            // The code byte is only peeked here; each case advances sourcePos by its own header
            // size.
            int code = source[sourcePos] & 0xFF;
            /*
            * Extended and special orders
            */
            switch (code) {
                /* Background Run, length byte */
                case 0x00:
                    sourcePos++;
                    // A full-byte code with zero low bits takes its length from the next byte,
                    // biased past the short form's maximum of 31, so 32 is added, e.g. byte 0x10
                    // gives 48.
                    runLength = (source[sourcePos++] & 0xFF) + 32;
                    if (insertMix && (segmentFill != 0 || segmentCount > 1)) {
                        xorFromAbove(1);
                        --runLength;
                    }
                    copyFromAbove(runLength);
                    insertMix = true;
                    continue;

                /* Fill Run, length byte */
                case 0x20:
                    sourcePos++;
                    xorFromAbove((source[sourcePos++] & 0xFF) + 32);
                    insertMix = false;
                    continue;

                /* Fill Mask, length byte */
                case 0x40:
                    sourcePos++;
                    // Mask length bytes count pixels with a bias of 1, e.g. 0x07 gives 8 pixels
                    // and one mask byte.
                    unpackMaskSegments((source[sourcePos++] & 0xFF) + 1);
                    insertMix = false;
                    continue;

                /* Solid Color, length byte */
                case 0x60:
                    sourcePos++;
                    fillSolid16((source[sourcePos++] & 0xFF) + 32);
                    insertMix = false;
                    continue;

                /* Literal, length byte */
                case 0x80:
                    sourcePos++;
                    copyLiteral16((source[sourcePos++] & 0xFF) + 32);
                    insertMix = false;
                    continue;

                /* Unsupported order: length is read and skipped */
                case 0xA0:
                    // Only the two header bytes are consumed; no pixels are written and the line
                    // counters do not move.
                    sourcePos++;
                    runLength = (source[sourcePos++] & 0xFF) + 32;
                    insertMix = false;
                    continue;

                /* Set Fill Value & Fill Run, length byte */
                case 0xC0:
                    sourcePos++;
                    // Codes with a 4-bit short length use a bias of 16; the 16-bit fill value
                    // follows the length byte.
                    runLength = (source[sourcePos++] & 0xFF) + 16;
                    fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                    xorFromAbove(runLength);
                    insertMix = false;
                    continue;

                /* Set Fill Value & Fill Mask, length byte */
                case 0xD0:
                    sourcePos++;
                    runLength = (source[sourcePos++] & 0xFF) + 1;
                    fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                    unpackMaskSegments(runLength);
                    insertMix = false;
                    continue;

                /* Dual Pixel Pattern, length byte */
                case 0xE0:
                    sourcePos++;
                    fillDualPattern((source[sourcePos++] & 0xFF) + 16);
                    insertMix = false;
                    continue;

                /* Background Run */
                case 0xF0:
                    // Codes 0xF0 to 0xF8 carry an unbiased 16-bit little-endian length in the next
                    // two bytes, e.g. F0 2C 01 gives 300; sourcePos then skips code and length
                    // together.
                    runLength = ((source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8));
                    sourcePos = sourcePos + 3;
                    if (insertMix && (segmentFill != 0 || segmentCount > 1)) {
                        xorFromAbove(1);
                        --runLength;
                    }
                    copyFromAbove(runLength);
                    insertMix = true;
                    continue;

                /* Fill Run */
                case 0xF1:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    xorFromAbove(runLength);
                    insertMix = false;
                    continue;

                /* Fill Mask */
                case 0xF2:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    unpackMaskSegments(runLength);
                    insertMix = false;
                    continue;

                /* Solid Color */
                case 0xF3:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    fillSolid16(runLength);
                    insertMix = false;
                    continue;

                /* Literal */
                case 0xF4:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    copyLiteral16(runLength);
                    insertMix = false;
                    continue;

                /* Unsupported order: length is read and skipped */
                case 0xF5:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    insertMix = false;
                    continue;

                /* Set Fill Value & Fill Run */
                case 0xF6:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    // The fill value follows the two length bytes.
                    fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                    xorFromAbove(runLength);
                    insertMix = false;
                    continue;

                /* Set Fill Value & Fill Mask */
                case 0xF7:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                    unpackMaskSegments(runLength);
                    insertMix = false;
                    continue;

                /* Dual Pixel Pattern */
                case 0xF8:
                    runLength = (source[sourcePos + 1] & 0xFF) + ((source[sourcePos + 2] & 0xFF) << 8);
                    sourcePos = sourcePos + 3;
                    fillDualPattern(runLength);
                    insertMix = false;
                    continue;

                /* Fixed Byte Mask 0x03 */
                case 0xF9:
                    sourcePos++;
                    // Consumes only the code byte; the fixed mask covers 8 pixels.
                    unpackByteMask((byte)0x03);
                    insertMix = false;
                    continue;

                /* Fixed Byte Mask 0x05 */
                case 0xFA:
                    sourcePos++;
                    unpackByteMask((byte)0x05);
                    insertMix = false;
                    continue;

                /* White Pixel */
                case 0xFD:
                    sourcePos++;
                    // Writes one pixel directly, with no reference to the previous line.
                    buffer[bufferPos++] = 0xFFFF;
                    advance(1);
                    insertMix = false;
                    continue;

                /* Black Pixel */
                case 0xFE:
                    sourcePos++;
                    buffer[bufferPos++] = 0x0000;
                    advance(1);
                    insertMix = false;
                    continue;

                // Codes not matched above are dispatched by their high nibble, with the run length
                // in the low 5 bits for 0x00 to 0xBF or the low 4 bits for 0xC0 to 0xEF. Codes
                // 0xFB, 0xFC and 0xFF have high nibble 0xF and end in the inner default.
                default:
                    /*
                    * Regular orders: length in the low bits of the code
                    */
                    switch (code >>> 4) {
                        /* Background Run */
                        case 0x00:
                        case 0x01:
                            // The low 5 bits are 1 to 31 here, since code 0x00 is handled by the
                            // length-byte form.
                            runLength = source[sourcePos++] & 0x1F;
                            if (insertMix && (segmentFill != 0 || segmentCount > 1)) {
                                xorFromAbove(1);
                                --runLength;
                            }
                            copyFromAbove(runLength);
                            insertMix = true;
                            continue;

                        /* Fill Run */
                        case 0x02:
                        case 0x03:
                            xorFromAbove(source[sourcePos++] & 0x1F);
                            insertMix = false;
                            continue;

                        /* Fill Mask */
                        case 0x04:
                        case 0x05:
                            // Short mask lengths count groups of 8 pixels, e.g. 0x43 gives 24
                            // pixels, read as 3 mask bytes.
                            unpackMaskSegments((source[sourcePos++] & 0x1F) << 3);
                            insertMix = false;
                            continue;

                        /* Solid Color */
                        case 0x06:
                        case 0x07:
                            fillSolid16(source[sourcePos++] & 0x1F);
                            insertMix = false;
                            continue;

                        /* Literal */
                        case 0x08:
                        case 0x09:
                            copyLiteral16(source[sourcePos++] & 0x1F);
                            insertMix = false;
                            continue;

                        /* Unsupported order: length is read and skipped */
                        case 0x0A:
                        case 0x0B:
                            runLength = source[sourcePos++] & 0x1F;
                            insertMix = false;
                            continue;

                        /* Set Fill Value & Fill Run */
                        case 0x0C:
                            // Length is 1 to 15, since 0xC0 itself is the length-byte form; the
                            // fill value follows the code byte.
                            runLength = source[sourcePos++] & 0xF;
                            fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                            xorFromAbove(runLength);
                            insertMix = false;
                            continue;

                        /* Set Fill Value & Fill Mask */
                        case 0x0D:
                            runLength = (source[sourcePos++] & 0xF) << 3;
                            fillValue = (source[sourcePos++] & 0xFF) | ((source[sourcePos++] & 0xFF) << 8);
                            unpackMaskSegments(runLength);
                            insertMix = false;
                            continue;

                        /* Dual Pixel Pattern */
                        case 0x0E:
                            // The low 4 bits give the pair count, so 0xE3 writes 6 pixels.
                            fillDualPattern(source[sourcePos++] & 0xF);
                            insertMix = false;
                            continue;

                        default:
                            // Unknown codes skip one byte and leave insertMix unchanged.
                            sourcePos++;
                            System.out.println("Bad rdp decompression code ");
                            continue;
                    }
            }
        }
    }
}
