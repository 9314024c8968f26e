/*
 * Decodes a byte stream of run-length commands into 24-bit pixels stored in a table of int row
 * bands. Rows are written one after another toward lower indexes, so each new row can refer to the
 * row decoded just before it, which sits one stride higher. configure must run first to set the
 * geometry and the band table. decompress then resets the cursor, reads one command byte at a time
 * and passes each run to a helper. Every helper writes at the shared index, reads operand bytes at
 * the shared inputPos, and reports written pixels through advanceColumn, which wraps rows and
 * switches bands.
 */
package com.lorranix.tta.client.raster;

/**
 * Holds the decoding cursor in fields so the run helpers can share it during one decompress call;
 * two decodes running on one instance at once would overwrite each other's cursor.
 */
class RdpBitmapDecompressor {
    private int width;

    private int height;

    /**
     * Distance in ints between a row and the row decoded before it; a run reads the earlier row at
     * index + stride.
     */
    private int stride;

    /**
     * Source bytes shared by all helpers; each helper moves inputPos past exactly the operand
     * bytes it consumes.
     */
    private byte[] input;

    private int inputPos;

    /**
     * Bands of rows, each holding rowsPerBuffer rows; decoding moves to the band before the
     * current one in the table when the index drops below zero.
     */
    private int[][] bufferTable;

    /**
     * First row number of each band, used by decompress to turn the target row y into an offset
     * inside its band.
     */
    private int[] bufferOffsets;

    /**
     * Rows per band; it also sets the shift, rowsPerBuffer * stride, applied to the index when
     * decoding moves to an earlier band.
     */
    private int rowsPerBuffer;

    private int bufferIndex;

    /**
     * The band being written, kept equal to bufferTable[bufferIndex].
     */
    private int[] buffer;

    // current position in current pixel buffer
    private int index;

    // number of rows completed so far
    private int rowCount;

    /**
     * Pixels written so far in the current row; advanceColumn wraps it only on exact equality with
     * width, so every caller clips its spans to width - column.
     */
    private int column;

    /**
     * Foreground as a 24-bit value for XOR and bitmask runs; decompress resets it and the
     * color-carrying commands replace it.
     */
    private int color;

    /**
     * Precomputed 2 * stride, used by advanceColumn to step back from the end of a finished row.
     */
    private int doubleStride;

    // writes value into length entries starting at start, doubling the filled span with arraycopy
    protected final void fillRun(final int[] dest, final int start, final int value, final int length) {
        // Lengths up to three are written directly. Longer runs write four slots and then copy the
        // filled block onto what follows. For length 10 that is four writes, a copy of 4 reaching
        // 8, then a copy of 2 reaching 10.
        int pos = start;
        int total = length;
        switch (total) {
            case 0 : {
                break;
            }
            case 1 : {
                dest[pos++] = value;
                break;
            }
            case 2 : {
                dest[pos++] = value;
                dest[pos] = value;
                break;
            }
            case 3 : {
                dest[pos++] = value;
                dest[pos++] = value;
                dest[pos] = value;
                break;
            }
            default : {
                int filled;
                int chunk;
                dest[pos++] = value;
                dest[pos++] = value;
                dest[pos++] = value;
                dest[pos++] = value;
                for (filled = 4; filled < total; filled += chunk) {
                    // chunk is min(filled, total - filled), so the last copy stops exactly at
                    // start + length.
                    chunk = (filled < total - filled) ? filled : (total - filled);
                    System.arraycopy(dest, start, dest, pos, chunk);
                    pos += chunk;
                }
            }
        }
    }

    /**
     * Stores the geometry for later decode calls and always returns true; decompress reads
     * bufferTable, bufferOffsets and rowsPerBuffer, so this must run first.
     */
    protected final boolean configure(final int width, final int height, final int stride,
        final int[][] bufferTable, final int[] bufferOffsets, final int rowsPerBuffer) {

        this.width = width;
        this.height = height;
        this.stride = stride;
        this.bufferTable = bufferTable;
        this.bufferOffsets = bufferOffsets;
        this.rowsPerBuffer = rowsPerBuffer;
        this.doubleStride = 2 * stride;
        return true;
    }

    /**
     * Counts n pixels that the caller has already written. On reaching exactly width the row ends:
     * column returns to 0 and rowCount grows. A caller whose span can end a row must move index
     * past the span before calling, because the row-end step works from that position.
     */
    private final void advanceColumn(final int n) {
        column += n;
        if (column == width) {
            column = 0;
            rowCount++;
            // Example: width 64, stride 64, a row starting at 640 leaves index at 704, and 704 -
            // 128 = 576 is the start of the next row one stride lower.
            index -= doubleStride;
            // Below zero, the earlier band becomes current and the index is shifted up by one
            // band's size so it points into that band.
            if (index < 0 && bufferIndex > 0) {
                bufferIndex--;
                buffer = bufferTable[bufferIndex];
                index += rowsPerBuffer * stride;
            }
        }
    }

    /**
     * Copies count pixels from the row one stride above. The run goes through the rest of the
     * current row, then whole rows, then a final partial row. For width 8, column 5 and count 20
     * that is 3 pixels, 2 whole rows and 1 more.
     */
    private final void copyFromAbove(int count) {
        int span;
        int row;
        int csnap;

        // The first row has nothing above it, so its share of the run is written as zeros.
        if (rowCount == 0) {
            span = Math.min(width - column, count);
            fillRun(buffer, index, 0, span);
            index += span;
            count -= span;
            advanceColumn(span);
        }
        if (count > 0) {
            int z = 0;
            // Finishes a row already begun so that the whole-row loop starts at column 0.
            if (column != 0) {
                span = Math.min(width - column, count);
                System.arraycopy(buffer, index + stride, buffer, index, span);
                index += span;
                count -= span;
                advanceColumn(span);
            }
            // Whole rows are copied without moving index forward, so one stride back reaches the
            // next row's start. The band switch here repeats the one in advanceColumn, and column
            // stays 0 throughout.
            for (row = count / width; z < row; z++) {
                System.arraycopy(buffer, index + stride, buffer, index, width);
                index -= stride;
                if (index < 0 && bufferIndex > 0) {
                    bufferIndex--;
                    buffer = bufferTable[bufferIndex];
                    index += rowsPerBuffer * stride;
                }
                rowCount++;
            }
            // The leftover is shorter than width and starts at column 0, so advanceColumn cannot
            // end a row here and calling it before moving index does no harm.
            if ((csnap = count - row * width) > 0) {
                System.arraycopy(buffer, index + stride, buffer, index, csnap);
                advanceColumn(csnap);
                index += csnap;
            }
        }
    }

    /**
     * Writes count pixels, each the pixel one stride above XORed with color. The run is split into
     * the rest of the row, whole rows and a remainder, and each span is ended through
     * advanceColumn.
     */
    private final void xorForegroundRun(int count) {
        int half;
        int span;
        // In the first row the pixel above counts as zero, and 0 ^ color is color, so this part is
        // a plain fill.
        if (rowCount == 0) {
            span = Math.min(width - column, count);
            fillRun(buffer, index, color, span);
            count -= span;
            index += span;
            advanceColumn(span);
        }
        if (count > 0) {
            int x = 0;
            int y = 0;
            // When the first-row part ended that row, this span is a whole row or the rest of
            // count; otherwise it finishes the current row.
            span = Math.min(width - column, count);
            while (x < span) {
                buffer[index] = buffer[stride + index] ^ color;
                x++;
                index++;
            }
            count -= span;
            advanceColumn(span);
            for (half = count / width; y < half; y++) {
                x = 0;
                while (x < width) {
                    buffer[index] = buffer[stride + index] ^ color;
                    x++;
                    index++;
                }
                advanceColumn(width);
            }
            if ((x = count - half * width) > 0) {
                y = 0;
                while (y < x) {
                    buffer[index] = buffer[stride + index] ^ color;
                    y++;
                    index++;
                }
                advanceColumn(x);
            }
        }
    }

    /**
     * Uses one mask bit per pixel, least significant bit first: a set bit stores the pixel above
     * XOR color, a clear bit copies the pixel above. x is the bit position across the whole run,
     * so a new mask byte is read only when x reaches a multiple of 8. The partly used byte is
     * returned for the next call. count must not exceed width - column, since advanceColumn is
     * called once at the end.
     */
    private final byte xorBitmaskRun(int count, byte masked, int x) {
        int current = 0;
        while (current < count) {
            if ((x & 7) == 0) {
                masked = input[inputPos++];
            }
            if ((masked & 1) == 1) {
                buffer[this.index] = buffer[stride + this.index] ^ color;
            } else {
                buffer[this.index] = buffer[this.index + stride];
            }
            masked = (byte) (masked >>> 1);
            x++;
            current++;
            this.index++;
        }
        advanceColumn(count);
        return masked;
    }

    /**
     * First-row form of xorBitmaskRun: with no row above, a set bit writes color and a clear bit
     * writes 0; byte reading and the returned byte follow the same rules.
     */
    private final byte writeBitmaskRun(int count, byte b, int x) {
        int current = 0;
        while (current < count) {
            if ((x & 7) == 0) {
                b = input[inputPos++];
            }
            if ((b & 1) == 1) {
                buffer[index++] = color;
            } else {
                buffer[index++] = 0;
            }
            b = (byte) (b >>> 1);
            x++;
            current++;
        }
        advanceColumn(count);
        return b;
    }

    /**
     * Applies one fixed mask byte, passed in rather than read from input, to the next eight
     * pixels. Pixels in row 0 use first-row rules and the rest use above-row rules. Bits are used
     * least significant first, so for 0x03 the first two pixels get the foreground and the other
     * six copy the row above.
     */
    private final void writeBitmaskByte(byte b) {
        int current = 8;
        if (rowCount == 0) {
            int span = Math.min(width - column, current);
            int count = 0;
            while (count < span) {
                if ((b & 1) == 1) {
                    buffer[index++] = color;
                } else {
                    buffer[index++] = 0;
                }
                b = (byte) (b >>> 1);
                count++;
            }
            current -= span;
            advanceColumn(span);
        }
        if (current > 0) {
            int span = Math.min(width - column, current);
            int count = 0;
            while (count < span) {
                if ((b & 1) == 1) {
                    buffer[index] = buffer[stride + index] ^ color;
                } else {
                    buffer[index] = buffer[index + stride];
                }
                b = (byte) (b >>> 1);
                count++;
                index++;
            }
            current -= span;
            advanceColumn(span);
            // Whole rows fit inside the eight bits only when width is eight or less; otherwise
            // count is 0 and only the remainder step runs.
            count = current / width;
            int spanResult = 0;
            while (spanResult < count) {
                int tempResult = 0;
                while (tempResult < width) {
                    if ((b & 1) == 1) {
                        buffer[index] = buffer[stride + index] ^ color;
                    } else {
                        buffer[index] = buffer[index + stride];
                    }
                    b = (byte) (b >>> 1);
                    tempResult++;
                    index++;
                }
                advanceColumn(width);
                spanResult++;
            }
            int byte_n = 0;
            if ((spanResult = current - count * width) > 0) {
                while (byte_n < spanResult) {
                    if ((b & 1) == 1) {
                        buffer[index] = buffer[stride + index] ^ color;
                    } else {
                        buffer[index] = buffer[index + stride];
                    }
                    b = (byte) (b >>> 1);
                    byte_n++;
                    index++;
                }
                advanceColumn(spanResult);
            }
        }
    }

    /**
     * Decodes count pixels whose mask bytes follow in input, one byte per eight pixels rounded up.
     * n and bitmaskCount carry the bit position, and b the byte, from span to span, so a row end
     * in the middle of a mask byte keeps using that byte. For count 20 at column 0 of the first
     * row with width 8, bits 0-7 come from byte one, 8-15 from byte two, and the last four from
     * byte three.
     */
    private final void decodeMixedRun(int count) {
        int count2;
        byte b = 0;
        int n = 0;
        if (rowCount == 0) {
            count2 = Math.min(width - column, count);
            b = writeBitmaskRun(count2, b, n);
            n += count2;
            count -= count2;
        }
        if (count > 0) {
            count2 = Math.min(width - column, count);
            b = xorBitmaskRun(count2, b, n);
            int bitmaskCount = n + count2;
            count -= count2;
            for (int i = count / width; i > 0; --i) {
                b = xorBitmaskRun(width, b, bitmaskCount);
                bitmaskCount += width;
            }
            // The remainder's returned byte is dropped, since the run ends with it.
            count2 = count - (count / width) * width;
            if (count2 > 0) {
                xorBitmaskRun(count2, b, bitmaskCount);
            }
        }
    }

    /**
     * Reads one pixel of three bytes, lowest first, so bytes 0x10 0x20 0x30 give 0x302010, and
     * fills count pixels with it. The three bytes are consumed even when count is 0.
     */
    private final void repeatInputPixel(int count) {
        int val = ((input[inputPos++] & 0xff))
            | (input[inputPos++] & 0xff) << 8 |
            ((input[inputPos++] & 0xff)) << 16;
        int now = Math.min(width - column, count);

        fillRun(buffer, index, val, now);
        index += now;
        count -= now;
        advanceColumn(now);
        int rows = count / width;
        // Whole rows are filled without advancing index, so one stride back reaches the next row.
        for (int i = 0; i < rows; i++) {
            fillRun(buffer, index, val, width);
            index -= stride;
            if (index < 0 && bufferIndex > 0) {
                bufferIndex--;
                buffer = bufferTable[bufferIndex];
                index += rowsPerBuffer * stride;
            }
            rowCount++;
        }

        now = count - (rows * width);
        // The leftover starts at column 0 and is shorter than width, so advanceColumn cannot end a
        // row before index moves.
        if (now > 0) {
            fillRun(buffer, index, val, now);
            advanceColumn(now);
            index += now;
        }
    }

    /**
     * Reads two pixels and writes count pairs of them in turn, 2 * count pixels in all. Whenever a
     * span ends on an odd pixel the two are swapped, so the next span starts with the pixel that
     * is due. For count 5 and width 3 from column 0, the rows are A B A, B A B, A B A and then B:
     * ten pixels that keep alternating across row ends.
     */
    private final void fillAlternatingPixels(int count) {

        int pixel1 =
            (input[inputPos++] & 0xff)
                | (input[inputPos++] & 0xff) << 8
                    | ((input[inputPos++] & 0xff)) << 16,
        pixel2 =
            (input[inputPos++] & 0xff)
                | (input[inputPos++] & 0xff) << 8
                    | ((input[inputPos++] & 0xff)) << 16,
        now = count * 2;
        int offset = Math.min(width - column, now);

        for (int i = 0; i < offset / 2; i++) {
            buffer[index++] = pixel1;
            buffer[index++] = pixel2;
        }
        if ((offset & 1) == 1) {
            buffer[index++] = pixel1;
            int temp = pixel1;

            pixel1 = pixel2;
            pixel2 = temp;
        }
        now -= offset;
        advanceColumn(offset);
        int command = now / width;
        int halfWidth = width / 2, temp;

        // Whole rows are written through temp, so index stays at the row start and one stride back
        // reaches the next row; rowCount is raised once after the loop.
        for (int i = 0; i < command; i++) {
            temp = index;
            for (int k = 0; k < halfWidth; k++) {
                buffer[temp++] = pixel1;
                buffer[temp++] = pixel2;
            }
            if ((width & 1) == 1) {
                buffer[temp++] = pixel1;
                int temp2 = pixel1;

                pixel1 = pixel2;
                pixel2 = temp2;
            }
            index -= stride;
            if (index < 0 && bufferIndex > 0) {
                bufferIndex--;
                buffer = bufferTable[bufferIndex];
                index += rowsPerBuffer * stride;
            }
        }
        rowCount += command;
        offset = now - (command * width);
        if (offset > 0) {
            for (int i = 0; i < offset / 2; i++) {
                buffer[index++] = pixel1;
                buffer[index++] = pixel2;
            }
            // No swap is needed here because the run ends with this span.
            if ((offset & 1) == 1) {
                buffer[index++] = pixel1;
            }
            advanceColumn(offset);
        }
    }

    /**
     * Copies count raw pixels from input, three bytes each with the lowest first, in the same
     * partial-row, whole-row and remainder order as the other runs; it consumes 3 * count bytes.
     */
    private final void copyLiteralPixels(int count) {
        int now = Math.min(width - column, count);

        for (int i = 0; i < now; i++) {
            buffer[index + i] = ((input[inputPos++] & 0xff))
                | (((input[inputPos++] & 0xff)) << 8)
                    | ((input[inputPos++] & 0xff) << 16);
        }
        index += now;
        count -= now;
        advanceColumn(now);
        now = count / width;

        for (int i = 0; i < now; i++) {
            for (int k = 0; k < width; k++) {
                buffer[index + k] = ((input[inputPos++] & 0xff))
                    | (((input[inputPos++] & 0xff)) << 8)
                        | ((input[inputPos++] & 0xff) << 16);
            }
            index -= stride;
            if (index < 0 && bufferIndex > 0) {
                bufferIndex--;
                buffer = bufferTable[bufferIndex];
                index += rowsPerBuffer * stride;
            }
            rowCount += 1;
        }
        now = count - (now * width);
        if (now > 0) {
            for (int i = 0; i < now; i++) {
                buffer[index + i] = ((input[inputPos++] & 0xff))
                    | (((input[inputPos++] & 0xff)) << 8)
                        | ((input[inputPos++] & 0xff) << 16);
            }
            index += now;
            advanceColumn(now);
        }
    }

    /**
     * Decodes commands from src[srcOff] until pitch bytes have been passed, writing from row y at
     * offset destOff. The band is y / rowsPerBuffer, and the row inside it is y minus that band's
     * first row from bufferOffsets. Cursor, row count, column and foreground are reset here, so
     * only the configured geometry carries over between calls.
     */
    protected final void decompress(byte[] src, int srcOff, int destOff, int y, int destPitch,
        int pitch) {
        // lastOpcode is 1 only right after a copy-from-above run; it decides whether the next such
        // run begins with one foreground pixel.
        int count, lastOpcode = 0;

        bufferIndex = y / rowsPerBuffer;
        buffer = bufferTable[bufferIndex];

        this.index = (y - bufferOffsets[bufferIndex]) * stride + destOff;
        this.inputPos = srcOff;
        this.input = src;
        this.rowCount = 0;
        this.column = 0;
        // The foreground starts as white, 0xffffff, on every call.
        this.color = 0xffffff;

        int endPos = srcOff + pitch;

        // Each pass reads one command byte. Exact codes with a zero count field and the 0xf0 range
        // are matched first; all other codes are matched by their high nibble in the default
        // branch.
        while (this.inputPos < endPos) {
            int code = input[inputPos] & 0xff;

            switch (code) {
                case 0x00 :
                    inputPos++;
                    // With the count field zero, the count comes from the next byte plus 32, so a
                    // byte of 0 gives 32.
                    count = (input[inputPos++] & 0xff) + 32;
                    // A copy run right after another copy run gets one foreground XOR pixel first,
                    // taken out of its count, except at the start of the first two rows.
                    if (lastOpcode != 0
                        && (column != 0 || rowCount > 1)) {
                        xorForegroundRun(1);
                        count--;
                    }
                    copyFromAbove(count);
                    lastOpcode = 1;
                    break;
                case 0x20 :
                    inputPos++;
                    xorForegroundRun((input[inputPos++] & 0xff) + 32);
                    lastOpcode = 0;
                    break;
                case 0x40 :
                    inputPos++;
                    // Bitmask runs add 1 rather than 32 to the extended count, so 0x40 followed by
                    // 0x00 is a run of one pixel.
                    decodeMixedRun((input[inputPos++] & 0xff) + 1);
                    lastOpcode = 0;
                    break;
                case 0x60 :
                    inputPos++;
                    repeatInputPixel((input[inputPos++] & 0xff) + 32);
                    lastOpcode = 0;
                    break;
                case 0x80 :
                    inputPos++;
                    copyLiteralPixels((input[inputPos++] & 0xff) + 32);
                    lastOpcode = 0;
                    break;
                case 0xa0 :
                    inputPos++;
                    // the count is consumed but the run is not drawn
                    count = (input[inputPos++] & 0xff) + 32;
                    lastOpcode = 0;
                    break;
                case 0xc0 :
                    inputPos++;
                    // The short 0xC form holds four count bits, and this extended form adds 16;
                    // the new foreground follows in three bytes, lowest first.
                    count = (input[inputPos++] & 0xff) + 16;
                    color = ((input[inputPos++] & 0xff))
                        | (((input[inputPos++] & 0xff)) << 8)
                            | ((input[inputPos++] & 0xff) << 16);
                    xorForegroundRun(count);
                    lastOpcode = 0;
                    break;
                case 0xd0 :
                    inputPos++;
                    count = (input[inputPos++] & 0xff) + 1;
                    color = ((input[inputPos++] & 0xff))
                        | (((input[inputPos++] & 0xff)) << 8)
                            | ((input[inputPos++] & 0xff) << 16);
                    decodeMixedRun(count);
                    lastOpcode = 0;
                    break;
                case 0xe0 :
                    inputPos++;
                    // Alternating runs count pairs, so 0xe0 followed by 0x00 writes 16 pairs, 32
                    // pixels.
                    fillAlternatingPixels((input[inputPos++] & 0xff) + 16);
                    lastOpcode = 0;
                    break;
                case 0xf0 :
                    // Codes 0xf0 to 0xf8 carry a 16-bit count in the next two bytes, low byte
                    // first, and inputPos skips the code and both bytes at once; bytes 0x2c 0x01
                    // give 300.
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    if (lastOpcode != 0
                        && (column != 0 || rowCount > 1)) {
                        xorForegroundRun(1);
                        count--;
                    }
                    copyFromAbove(count);
                    lastOpcode = 1;
                    break;
                case 0xf1 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    xorForegroundRun(count);
                    lastOpcode = 0;
                    break;
                case 0xf2 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    decodeMixedRun(count);
                    lastOpcode = 0;
                    break;
                case 0xf3 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    repeatInputPixel(count);
                    lastOpcode = 0;
                    break;
                case 0xf4 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    copyLiteralPixels(count);
                    lastOpcode = 0;
                    break;
                case 0xf5 :
                    // the count is consumed but the run is not drawn
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    lastOpcode = 0;
                    break;
                case 0xf6 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    color = ((input[inputPos++] & 0xff))
                        | (((input[inputPos++] & 0xff)) << 8)
                            | ((input[inputPos++] & 0xff) << 16);
                    xorForegroundRun(count);
                    lastOpcode = 0;
                    break;
                case 0xf7 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    color = ((input[inputPos++] & 0xff))
                        | (((input[inputPos++] & 0xff)) << 8)
                            | ((input[inputPos++] & 0xff) << 16);
                    decodeMixedRun(count);
                    lastOpcode = 0;
                    break;
                case 0xf8 :
                    count = (input[inputPos + 1] & 0xff)
                        + ((input[inputPos + 2] & 0xff) << 8);
                    inputPos += 3;
                    fillAlternatingPixels(count);
                    lastOpcode = 0;
                    break;
                case 0xf9 :
                    inputPos++;
                    // The fixed mask goes straight to writeBitmaskByte, so no mask byte is read
                    // from input.
                    writeBitmaskByte((byte) 0x03);
                    lastOpcode = 0;
                    break;
                case 0xfa :
                    inputPos++;
                    writeBitmaskByte((byte) 0x05);
                    lastOpcode = 0;
                    break;
                case 0xfd :
                    inputPos++;
                    // Single white and black pixels carry no count and take only the code byte.
                    buffer[index++] = 0xffffff;
                    advanceColumn(1);
                    lastOpcode = 0;
                    break;
                case 0xfe :
                    inputPos++;
                    buffer[index++] = 0x000000;
                    advanceColumn(1);
                    lastOpcode = 0;
                    break;
                default :
                    // The high nibble picks the command, with two nibbles per kind for 0x0 to 0xB,
                    // and the count sits in the low bits of the code byte itself.
                    switch (code >>> 4) {
                        case 0x0 :
                        case 0x1 :
                            count = input[inputPos++] & 0x1f;
                            if (lastOpcode != 0
                                && (column != 0 || rowCount > 1)) {
                                xorForegroundRun(1);
                                count--;
                            }
                            copyFromAbove(count);
                            lastOpcode = 1;
                            break;
                        case 0x2 :
                        case 0x3 :
                            xorForegroundRun(input[inputPos++] & 0x1f);
                            lastOpcode = 0;
                            break;
                        case 0x4 :
                        case 0x5 :
                            // Short bitmask counts are in units of eight pixels, so 0x43 means 24
                            // pixels and three mask bytes.
                            decodeMixedRun((input[inputPos++] & 0x1f) << 3);
                            lastOpcode = 0;
                            break;
                        case 0x6 :
                        case 0x7 :
                            repeatInputPixel(input[inputPos++] & 0x1f);
                            lastOpcode = 0;
                            break;
                        case 0x8 :
                        case 0x9 :
                            copyLiteralPixels(input[inputPos++] & 0x1f);
                            lastOpcode = 0;
                            break;
                        case 0xA :
                        case 0xB :
                            // the count is consumed but the run is not drawn
                            count = input[inputPos++] & 0x1f;
                            lastOpcode = 0;
                            break;
                        case 0xC :
                            // The low four bits give the count, and the new foreground follows in
                            // three bytes.
                            count = input[inputPos++] & 0x0f;
                            color = ((input[inputPos++] & 0xff))
                                | (((input[inputPos++] & 0xff)) << 8)
                                    | ((input[inputPos++] & 0xff) << 16);
                            xorForegroundRun(count);
                            lastOpcode = 0;
                            break;
                        case 0xD :
                            count = ((input[inputPos++] & 0x0f)) << 3;
                            color = ((input[inputPos++] & 0xff))
                                | (((input[inputPos++] & 0xff)) << 8)
                                    | ((input[inputPos++] & 0xff) << 16);
                            decodeMixedRun(count);
                            lastOpcode = 0;
                            break;
                        case 0xE :
                            fillAlternatingPixels(input[inputPos++] & 0x0f);
                            lastOpcode = 0;
                            break;
                        // Codes 0xfb, 0xfc and 0xff end up here; the byte is skipped and decoding
                        // continues with the next one.
                        default :
                            inputPos++;
                            System.out.println("Bad rdp decompression code ");
                            break;
                    }
                    break;
            }
        }
    }
}
