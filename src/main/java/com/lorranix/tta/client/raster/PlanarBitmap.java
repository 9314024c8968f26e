/*
 * Keeps an 8-bit image in one byte plane, with rows laid out one after another, stride bytes each,
 * and fills it from encoded bitmap data or by drawing spans. putBits and putBitsDirty decode
 * several wire formats straight into the plane: raw rows, 16-bit run codes, a 16x16 cell format
 * handled by decodeRows, and one format passed to the plane allocator. putBitsDirty also records
 * which rows it wrote. createRenderer must run before any span drawing: it copies the raster op,
 * plane mask, colors, tile, stipple and origin from a TileInfo into fields, builds AND/XOR pen
 * masks with encodeRop, and returns one of four renderer objects made in the constructor. Those
 * renderers reach the private span, tile and raster-op helpers through the static access methods
 * at the end, so every drawing call uses the pen state set by the last createRenderer call.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;
import java.awt.Rectangle;

/**
 * An 8-bit frame buffer kept in a single byte plane. It decodes incoming
 * bitmap data into the plane and provides the span fill, tile and pattern
 * helpers used by the renderers returned from {@link #createRenderer(TileInfo)}.
 */

public class PlanarBitmap extends BitmapConstants implements FrameSource {

    /**
     * Pixel planes. allocate makes exactly one, planes[0], of width*height bytes, so pixel (x, y)
     * sits at y * stride + x. release sets this to null, after which every decoding and drawing
     * method here fails on its first access to the plane.
     */
    protected byte[][] planes;

    /**
     * Pixel size of the image, and bits per pixel, which allocate fixes at 8.
     */
    protected int width, height, depth;

    /**
     * Starts at 3, but allocate overwrites it with 1, the byte count of one 8-bit pixel.
     */
    protected int pixelSize = 3;

    /**
     * Bytes from the start of one row to the next in planes[0]. allocate sets it equal to width,
     * and every offset here is row * stride plus a column.
     */
    protected int stride;

    /**
     * A single instance reused by putBitsDirty. Each call overwrites and returns it, so a caller
     * that keeps the result sees it change on the next call.
     */
    protected Rectangle dirtyRect = new Rectangle();

    /**
     * Receives the plane from allocate through setup and does the decoding for putBits mode 3.
     */
    protected BitmapDecompressor3 planeAllocator = new BitmapDecompressor3();

    // fill modes: 1 = AND, 3 = set, 6 = XOR, 7 = OR, anything else = AND then XOR
    protected int fillMode = 3;

    /**
     * Fill mode of the background pen, computed by encodeRop from bgColor. fillWithPattern takes
     * its shared-mode path only when this equals fillMode.
     */
    protected int altFillMode = 3;

    /**
     * AND masks of the foreground and background pens. The initial -1 keeps every destination bit
     * until createRenderer replaces it.
     */
    protected byte fillAndMask = -1, altAndMask = -1;

    /**
     * XOR masks of the two pens, applied after the AND masks. In fill mode 3 the AND mask is zero,
     * so the XOR mask is the color that gets written.
     */
    protected byte fillXorMask, altXorMask;

    /**
     * Source for tiled spans (rasterMode 1). Its byte rows are read in bands of tileBands rows
     * each.
     */
    protected FrameSource tile;

    /**
     * Stipple for rasterModes 2 and 3. Its getPixels array is read one bit per pixel.
     */
    protected FrameSource pattern;

    /**
     * Taken from the TileInfo in createRenderer and cleared by release.
     */
    protected AnchoredBitmap font[];

    /**
     * Tile width in pixels, copied from the tile's getDepth in createRenderer. Tile column indexes
     * wrap to 0 at this value.
     */
    int tileWidth;

    /**
     * Tile height, taken from the tile's getStride. The row phase returned by computeTileOffsets
     * always lies below it.
     */
    int tileHeight;

    /**
     * Number of tile rows held in each byte array of the tile's getByteRows: the array length
     * divided by the tile's getHeight.
     */
    int tileBands;

    /**
     * Number of bands needed for tileHeight rows, rounded up.
     */
    int tileBandCount;

    /**
     * Stipple width and height, reread from the pattern on every createRenderer call that has a
     * non-null stipple.
     */
    int patternWidth;

    int patternHeight;

    /**
     * Raster operation 0 to 15 from TileInfo.function. It selects the case in applyRop,
     * applyRopSource and the tile helpers, and it is passed to encodeRop.
     */
    protected int ropCode = 3;

    /**
     * Low bytes of the foreground and background colors. encodeRop turns each one into AND/XOR
     * masks.
     */
    protected byte fgColor, bgColor;

    /**
     * Plane mask: set bits may change and clear bits are kept. The value -1 lets fillSpanByMode
     * use copyTiled, which ignores the mask.
     */
    protected int colorMask = -1;

    /**
     * Origin of the tile and stipple. computeTileOffsets and computePatternOffsets measure pixel
     * phases from it.
     */
    protected int originX;

    protected int originY;

    /**
     * Fill style from TileInfo: 0 is the solid pen, 1 the tile, 2 a stipple that leaves clear bits
     * untouched, and 3 a stipple that paints clear bits with the background pen. It also picks the
     * renderer that createRenderer returns.
     */
    protected int rasterMode;

    /**
     * Renderers built over this bitmap by the no-argument constructor. createRenderer hands out
     * one of them according to rasterMode, and release drops all four.
     */
    SurfaceRenderer copyCodec;

    ScrollBlitter runCodec;

    SourceBlitter packedCodec;

    PatternBlitter tiledCodec;

    /**
     * Out-parameters of encodeRop, shared by both pens. createRenderer copies each result into its
     * own field before the next encodeRop call overwrites them.
     */
    private byte andScratch[] = new byte[1]; // for computing masks
    private byte xorScratch[] = new byte[1];

    protected static final int GROUP_SIZE_4 = 4;
    protected static final int GROUP_SIZE_2 = 2;
    protected static final int GROUP_SIZE_1 = 1;

    protected static final int MAX_SHIFT_4 = 4;

    protected static final int MASK_BIT4 = 1 << (MAX_SHIFT_4);
    protected static final int MASK_BIT5 = 1 << (MAX_SHIFT_4 + 1);

    protected static final int BPP_2 = 2;
    protected static final int BPP_1 = 1;

    protected static final int MASK_D8 = 0xd8;

    protected static final int BITS_PER_BYTE = 8;

    /**
     * Header flags of a cell in decodeRows. Bit 7 (0x80) announces a new color1 byte and bit 6
     * (0x40) a new color2 byte; when both are set, the color2 byte comes first in the stream.
     */
    protected static final int FLAG_COLOR1 = 1 << (BITS_PER_BYTE - 1);
    protected static final int FLAG_COLOR2 = 1 << (BITS_PER_BYTE - 2);

    private static final int INDEX_NONE = 0;
    private static final int INDEX_ONE = 1;

    /**
     * lowBitMasks[n] has the low n bits set: entry 3 is 0x07 and entry 8 is 0xff. Entry 0 stays 0.
     */
    static byte lowBitMasks[];
    static {
        lowBitMasks = new byte[1 + BITS_PER_BYTE];
        lowBitMasks[1] = (byte) 0x1;
        lowBitMasks[2] = (byte) 0x3;
        lowBitMasks[3] = (byte) 0x7;
        lowBitMasks[4] = (byte) 0xf;
        lowBitMasks[5] = (byte) 0x1f;
        lowBitMasks[6] = (byte) 0x3f;
        lowBitMasks[7] = (byte) 0x7f;
        lowBitMasks[8] = (byte) 0xff;
    }

    /**
     * Builds only the four renderers. No plane exists until allocate succeeds.
     */
    PlanarBitmap() {
        copyCodec = new SurfaceRenderer(this);
        runCodec = new ScrollBlitter(this);
        packedCodec = new SourceBlitter(this);
        tiledCodec = new PatternBlitter(this);
    }

    /**
     * The boolean from allocate is dropped here, so a caller that needs to know whether the plane
     * exists has to call allocate itself.
     */
    PlanarBitmap(int w, int h) {
        this();
        allocate(w, h);
    }

    /**
     * Runs release when the object is finalized, dropping the plane and the renderer references.
     */
    public void finalize() {
        release();
    }

    /**
     * Fills a block of width by height bytes whose top-left byte is at index. fillRun writes the
     * first row, and each later row is copied from it one stride further on. A height of 0 or 1
     * writes only the first row.
     */
    private final void fillRepeatedRows(byte[] buffer, int index, int width, int height,
            byte color) {
        int copyCount;
        int rowIndex;

        fillRun(buffer, index, color, width);
        copyCount = 1;
        rowIndex = index + stride;
        // Every copy comes from the first row, which is already complete, so all rows get the same
        // bytes.
        while (copyCount < height) {
            System.arraycopy(buffer, index, buffer, rowIndex, width);
            copyCount++;
            rowIndex += stride;
        }
    }

    /**
     * Writes val into count bytes starting at idx. Counts below 4 are stored directly. Larger
     * counts store 4 bytes and then keep doubling the filled run with System.arraycopy from its
     * start: for count 10 it copies 4 bytes (8 done) and then 2 bytes (10 done). A count of 0
     * writes nothing.
     */
    protected final void fillRun(byte[] dest, int idx, byte val, int count) {
        int destIdx = idx;
        int destLeft;
        switch (count) {
        case 0:
            break;
        case 1:
            dest[destIdx++] = val;
            break;
        case 2:
            dest[destIdx++] = val;
            dest[destIdx] = val;
            break;
        case 3:
            dest[destIdx++] = val;
            dest[destIdx++] = val;
            dest[destIdx] = val;
            break;
        default:
            dest[destIdx++] = val;
            dest[destIdx++] = val;
            dest[destIdx++] = val;
            dest[destIdx++] = val;
            destLeft = 4;
            while (destLeft < count) {
                // Each copy is at most what is already filled and at most what remains, so it
                // never reads bytes that are not yet filled.
                int chunkSize = (destLeft < (count - destLeft)) ? destLeft : (count - destLeft);
                System.arraycopy(dest, idx, dest, destIdx, chunkSize);
                destIdx += chunkSize;
                destLeft += chunkSize;
            }
            break;
        }
    }

    /**
     * Writes count back-to-back copies of the width bytes at src[srcOffset] into dest at dst: one
     * copy from src, then repeated doubling inside dest. For width 3 and count 4, nBytes is 12 and
     * the copies are 3, 3 and 6 bytes. One copy is written even when count is 0, because the first
     * arraycopy always runs.
     */
    protected final void copyRepeated(byte dest[], int dst, byte[] src, int srcOffset, int width,
            int count) {
        int nBytes;
        int offset;
        int copySize;

        System.arraycopy(src, srcOffset, dest, dst, width);
        offset = dst + width;
        nBytes = width * count;
        copySize = width;
        while (copySize < nBytes) {
            int chunkSize = (copySize < (nBytes - copySize)) ? copySize : (nBytes - copySize);
            System.arraycopy(dest, dst, dest, offset, chunkSize);
            offset += chunkSize;
            copySize += chunkSize;
        }
    }

    /**
     * Sets up a single 8-bit plane of w*h bytes and reports whether planeAllocator accepted it.
     * width and height are stored before any check, so they hold the new size even when false is
     * returned.
     */
    public final boolean allocate(int w, int h) {
        boolean allocated = false;

        width = w;
        height = h;

        try { // eat any memory allocation exceptions
            // setup the buffers
            stride = width;
            depth = 8;
            pixelSize = 1;
            int bytesPerPixel = depth / BITS_PER_BYTE;

            // constrain allocation to the max canvas size on this platform
            int imageBytes = w * h * bytesPerPixel;
            int canvasMax = imageBytes;
            // When PlatformInfo reports browser id 2, the byte count is capped at 4190208. For any
            // other id canvasMax equals imageBytes, so the size check cannot fail.
            if (PlatformInfo.getBrowserId() == 2) {
                canvasMax = 4190208;
            }
            // Returning here leaves planes as it was before the call.
            if (imageBytes > canvasMax) {
                return false; // memory error
            }
            // A new one-plane array replaces the old one. If planeAllocator.setup then returns
            // false, planes still holds the new plane.
            planes = new byte[1][];
            // allocate one plane
            planes[0] = new byte[w * h];

            allocated = planeAllocator.setup(width, height, stride, planes);
        }
        catch (Exception e) {
            // Only Exception subclasses arrive here, for example NegativeArraySizeException for a
            // negative size. An OutOfMemoryError is an Error and passes through.
            return false;
        }
        return allocated;
    }

    /**
     * Decodes a cell stream for columns x to x+width and rows y to y+height, reading buf from
     * start. offset must be the plane index of the start of row y (putBits passes y * stride);
     * cell columns are added to it, and x is not. The area is walked in bands of up to 16 rows
     * and, inside each band, in cells of up to 16 columns. Each cell starts with a header byte:
     * its low bits choose the coding, and its top two bits can announce new colors.
     */
    void decodeRows(int offset, byte buf[], int start, int x, int y, int width, int height) {
        int toX = x + width;
        int toY = y + height;

        // Colors carry over from cell to cell. A cell whose header does not set a flag reuses the
        // color from an earlier cell, and both colors start at 0.
        byte color1 = 0, color2 = 0;

        // origin of the last decoded cell, used as source for cell copies
        int lowScanOrigin = 0;
        byte[] scan0 = planes[0];
        int idx = start;
        int row = y;

        int count;
        byte data;
        int y0, yn, row_start;

        // the area is decoded in cells of at most 16x16 pixels
        while (row < toY) {
            // The last band may be shorter. With y 0 and height 40, the bands have 16, 16 and 8
            // rows.
            if (row + 16 > toY) {
                y0 = toY - row;
            }
            else {
                y0 = 16;
            }
            for (int col = x; col < toX; col += count) {
                // Likewise, the last cell in a band may be narrower than 16 columns.
                if (col + 16 > toX) {
                    count = toX - col;
                }
                else {
                    count = 16;
                }
                data = buf[idx++];
                // The color2 byte is read before the color1 byte. Both flag bits are then cleared,
                // so the switch sees only the cell type.
                if ((data & FLAG_COLOR2) != 0) {
                    color2 = buf[idx++];
                    data &= ~FLAG_COLOR2;
                }

                if ((data & FLAG_COLOR1) != 0) {
                    color1 = buf[idx++];
                    data &= ~FLAG_COLOR1;
                }

                // Types 0, 2 and 6 first paint the whole cell in color2. Type 1 carries raw
                // pixels, type 3 run codes, type 4 copies a previous cell, and type 5 draws
                // colored rectangles. Any other value reads nothing more and leaves the cell as it
                // was.
                switch (data) {
                case 0:
                case 2:
                case 6: {
                    // background in color 2
                    row_start = offset + col;
                    fillRepeatedRows(scan0, row_start, count, y0, color2);
                    if (data == 2) {
                        // rectangles in color 1
                        lowScanOrigin = row_start;
                        // A count byte is followed by rectangle records of two bytes each. In the
                        // first byte the high nibble is x and the low nibble is y inside the cell;
                        // in the second the high nibble is width-1 and the low nibble height-1.
                        // The bytes 0x23 0x41 give a 5x2 block at cell column 2, row 3.
                        int rects = buf[idx++] & 0xff;
                        for (int rect = 0; rect < rects; rect++) {
                            // The byte is sign-extended before >>>, so the 0xf mask is what
                            // isolates the high nibble.
                            int x_rep = buf[idx] >>> 4 & 0xf;
                            int yRep = buf[idx++] & 0xf;
                            int rep_count = (buf[idx] >>> 4 & 0xf) + 1;
                            int h_rep_count = (buf[idx++] & 0xf) + 1;
                            // offset is the first row of the band, so yRep counts from the top of
                            // the cell.
                            int rep_base = offset + yRep * stride + (col + x_rep);
                            fillRepeatedRows(scan0, rep_base, rep_count, h_rep_count, color1);
                        }
                    }
                    else if (data == 6) {
                        // pixel mask in color 1, one or two bytes per row
                        lowScanOrigin = row_start;
                        // Each row reads one mask byte, plus a second one when the cell is wider
                        // than 8 columns. Bit 0 is the leftmost pixel, so 0x05 paints columns 0
                        // and 2. Clear bits keep the color2 background.
                        int maskRow = row_start;
                        for (int row1 = 0; row1 < y0; row1++) {
                            int pos = maskRow;
                            byte bits = buf[idx++];
                            if (bits != 0) {
                                for (int bit = 0; bit < 8; bit++) {
                                    if ((bits & (1 << bit)) != 0) {
                                        scan0[pos] = color1;
                                    }
                                    pos++;
                                }
                            }
                            else {
                                // A zero byte only moves the position past 8 pixels.
                                pos += 8;
                            }
                            if (count > 8) {
                                bits = buf[idx++];
                                if (bits != 0) {
                                    for (int bit = 0; bit < 8; bit++) {
                                        if ((bits & (1 << bit)) != 0) {
                                            scan0[pos] = color1;
                                        }
                                        pos++;
                                    }
                                }
                            }
                            maskRow += stride;
                        }
                    }
                    break;
                }

                case 1: {
                    // raw pixels
                    yn = offset + col;
                    lowScanOrigin = yn;
                    // count bytes per row for y0 rows, copied one row at a time because rows in
                    // the plane are stride apart.
                    for (int row1 = 0; row1 < y0; row1++) {
                        System.arraycopy(buf, idx, scan0, yn, count);
                        idx += count;
                        yn += stride;
                    }
                    break;
                }

                case 3: {
                    // run-length coded pixels, filled row by row
                    row_start = offset + col;
                    lowScanOrigin = row_start;
                    // counter is the pixel index inside the cell in row-major order, from 0 to
                    // count*y0, and the cell ends when every pixel is covered. In each code byte,
                    // bit 7 set means the next byte is repeated and bit 7 clear means literal
                    // bytes follow. The low 7 bits give the length, which may span several rows.
                    int counter = 0;
                    int total = count * y0;
                    while (counter < total) {
                        int run_data = buf[idx++] & 0xff;
                        int isRun = (run_data & 0x80) >>> 7;
                        int run_len = run_data & 0x7f;
                        switch (isRun) {
                        case 0: {
                            // literal bytes
                            int nBytes = Math.min(run_len, count - counter % count);
                            counter += nBytes;
                            run_len -= nBytes;
                            while (nBytes-- != 0) {
                                scan0[row_start++] = buf[idx++];
                            }
                            // row_start is rebuilt from counter. With count 16 and counter 20 it
                            // points to row 1, column 4, which is offset + stride + col + 4.
                            row_start = offset + counter / count * stride + (counter % count + col);
                            int fullRows = run_len / count;
                            while (fullRows-- != 0) {
                                nBytes = count;
                                while (nBytes-- != 0) {
                                    scan0[row_start++] = buf[idx++];
                                }
                                counter += count;
                                run_len -= count;
                                // Writing moved row_start forward by count, so adding stride -
                                // count lands on the first column of the next row.
                                row_start += stride - count;
                            }
                            if (run_len != 0) {
                                int runLen = run_len;
                                counter += runLen;
                                while (runLen-- != 0) {
                                    scan0[row_start++] = buf[idx++];
                                }
                                row_start = offset + counter / count * stride + (counter % count + col);
                            }
                            break;
                        }
                        case 1: {
                            // repeated byte
                            byte fill_value = buf[idx++];
                            int n_bytes = Math.min(run_len, count - counter % count);
                            // fillRun does not move row_start, so this branch either rebuilds it
                            // from counter or adds a whole stride.
                            fillRun(scan0, row_start, fill_value, n_bytes);
                            counter += n_bytes;
                            run_len -= n_bytes;
                            row_start = offset + counter / count * stride + (counter % count + col);
                            int fullRows = run_len / count;
                            while (fullRows-- != 0) {
                                fillRun(scan0, row_start, fill_value, count);
                                counter += count;
                                run_len -= count;
                                row_start += stride;
                            }
                            if (run_len != 0) {
                                fillRun(scan0, row_start, fill_value, run_len);
                                counter += run_len;
                                row_start = offset + counter / count * stride + (counter % count + col);
                            }
                            break;
                        }
                        }
                    }
                    break;
                }

                case 4: {
                    // copy of the last decoded cell
                    byte[] rawDest = scan0;
                    byte[] rawSrc = scan0;
                    int destOffset = offset + col;
                    int srcOffset = lowScanOrigin;
                    for (int idx1 = 0; idx1 < y0; idx1++) {
                        System.arraycopy(rawSrc, srcOffset, rawDest, destOffset, count);
                        destOffset += stride;
                        srcOffset += stride;
                    }
                    break;
                }

                case 5: {
                    // rectangles, each with its own color
                    lowScanOrigin = offset + col;
                    int rects = buf[idx++] & 0xff;
                    for (int rect = 0; rect < rects; rect++) {
                        byte rectColor = buf[idx++];
                        int x_rep = buf[idx] >>> 4 & 0xf;
                        int yRep = buf[idx++] & 0xf;
                        int rep_count = (buf[idx] >>> 4 & 0xf) + 1;
                        int h_rep_count = (buf[idx++] & 0xf) + 1;
                        int rep_base = offset + yRep * stride + (col + x_rep);
                        for (int row1 = 0; row1 < h_rep_count; row1++) {
                            fillRun(scan0, rep_base, rectColor, rep_count);
                            rep_base += stride;
                        }
                    }
                    break;
                }

                default:
                    break;
                }
            }
            // Moves to the next band; offset stays at column 0 of the band's first row.
            row += y0;
            offset += y0 * stride;
        }
    }

    /**
     * Decodes an area of width by height at (x, y) from buf, starting at start. mode chooses the
     * format: 0 raw rows, 1 run-coded rows, 3 data handed to planeAllocator, 4 the cell format of
     * decodeRows. Any other mode writes nothing. Only mode 3 uses expectedBytes.
     */
    public void putBits(byte[] buf, int start, int mode, int x, int y, int width, int height,
            int expectedBytes) {

        // width clipped to the bitmap
        int toX = x + width < this.width ? width : this.width - x;

        int index = start;
        int offset;
        // toX is the number of columns written per row: width when the area ends left of the right
        // edge, otherwise this.width - x.
        switch (mode) {
        case 0: {
            // uncompressed rows
            offset = y * stride + x;
            byte raw_dest[] = planes[0];
            for (int i = 0; i < height; i++) {
                System.arraycopy(buf, index, raw_dest, offset, toX);
                // The source moves on by the full width even when fewer columns were written, so
                // clipped columns are skipped in buf.
                index += width;
                offset += stride;
            }
            break;
        }
        case 1: {
            // run-length coded rows
            byte run_dest[] = planes[0];
            offset = y * stride + x;
            // Each row is a series of 16-bit codes read with ByteOps.readUShortLE. The top four
            // bits give a group size and the low 12 bits a length. A row ends once at least toX
            // pixels have been decoded.
            for (int j = 0; j < height; j++) {
                int pos = offset;
                int run_len;
                for (int k = 0; k < toX; k += run_len) {
                    int runByte = ByteOps.readUShortLE(buf, index);
                    index += 2;
                    int bits = runByte >> 12;
                    run_len = runByte & 0xfff;
                    if (bits == 0) {
                        // raw bytes
                        System.arraycopy(buf, index, run_dest, pos, run_len);
                        index += run_len;
                        pos += run_len;
                    }
                    else if (bits != 1) {
                        // a group of 'bits' bytes, repeated
                        int base = pos;
                        for (int z = 0; z < bits; z++) {
                            run_dest[pos++] = buf[index++];
                        }
                        // The first group counts as one repeat, so one fewer copy is made. Code
                        // 0x3005 writes 3 bytes and then 4 more copies of them, 15 bytes in all,
                        // and k moves on by 15.
                        run_len--;
                        copyRepeated(run_dest, pos, run_dest, base, bits, run_len);
                        pos += run_len * bits;
                        run_len = (run_len + 1) * bits;
                    }
                    else {
                        // single repeated byte
                        fillRun(run_dest, pos, buf[index++], run_len);
                        pos += run_len;
                    }
                }
                offset += stride;
            }
            break;
        }
        case 3: {
            // The first two bytes hold a value passed to planeAllocator.decompress along with the
            // rest of the data. The bottom row y + height - 1 and the remaining length
            // expectedBytes - 2 are passed as well.
            int tmp = ByteOps.readUShortLE(buf, start);
            planeAllocator.decompress(buf, start + 2, x, y + height - 1, tmp, expectedBytes - 2);
            break;
        }
        case 4:
            // decodeRows takes the row-start offset without x and adds the cell columns itself.
            decodeRows(y * stride, buf, start, x, y, width, height);
            break;
        default:
            break;
        }
    }

    /**
     * Uses the same raw (mode 0) and run-coded (mode 1) row formats as putBits, but visits rows in
     * the order given by firstRow and rowStep, rows of them in total. It returns a rectangle
     * spanning the rows it wrote. Other modes write nothing but still rewrite dirtyRect. The
     * returned Rectangle is the shared dirtyRect field.
     */
    public Rectangle putBitsDirty(byte[] buf, int start, int mode, int x, int y, int width,
            int height, int rows, int firstRow, int rowStep) {
        int x0 = x, x1 = x + width;
        // min_y and max_y start inverted so that the first row visited sets both.
        int min_y = this.height, max_y = 0;
        int toX = x + width < this.width ? width : this.width - x;
        int index = start;
        int dirty_offset;

        // the dirty rectangle only covers the region of interest.
        byte dest[] = planes[0];

        switch (mode) {
        case 0:
            dirty_offset = firstRow;

            // dirty_offset is the row number itself; its plane offset is row * stride + x.
            for (int i = 0; i < rows; i++) {

                if (dirty_offset < min_y) {
                    min_y = dirty_offset;
                }
                if (dirty_offset > max_y) {
                    max_y = dirty_offset;
                }

                // Source rows are width bytes apart in buf, but only toX bytes are written per
                // row.
                System.arraycopy(buf, index, dest, dirty_offset * stride + x, toX);
                index += width;
                dirty_offset += rowStep;
                // interlaced rows: begin the next pass once past the bottom
                if (dirty_offset >= y + height) {
                    // Each new pass halves the step and starts half a new step below y. With y 10
                    // and height 8, a step of 4 that reaches row 18 switches to step 2 starting at
                    // row 11.
                    rowStep /= 2;
                    dirty_offset = y + rowStep / 2;
                }
            }

            break;

        case 1:
            dirty_offset = firstRow;

            for (int i = 0; i < rows; i++) {
                int len = 0;

                if (dirty_offset < min_y) {
                    min_y = dirty_offset;
                }
                if (dirty_offset > max_y) {
                    max_y = dirty_offset;
                }

                int index1 = dirty_offset * stride + x;
                int run_len;
                // Run decoding works as in putBits mode 1, with index1 as the write position and
                // index as the read position.
                for (; len < toX; len += run_len) {
                    int runByte = ByteOps.readUShortLE(buf, index);
                    index += 2;
                    int runByteBits = runByte >> 12;
                    run_len = runByte & 0xfff;
                    if (runByteBits == 0) {
                        // raw bytes
                        System.arraycopy(buf, index, dest, index1, run_len);
                        index1 += run_len;
                        index += run_len;
                    }
                    else if (runByteBits != 1) {
                        // a group of bytes, repeated
                        int base = index1;
                        for (int z = 0; z < runByteBits; z++) {
                            dest[index1++] = buf[index++];
                        }
                        run_len--;
                        copyRepeated(dest, index1, dest, base, runByteBits, run_len);
                        index1 += run_len * runByteBits;
                        run_len = (run_len + 1) * runByteBits;
                    }
                    else {
                        // single repeated byte
                        fillRun(dest, index1, buf[index++], run_len);
                        index1 += run_len;
                    }
                }
                dirty_offset += rowStep;
                if (dirty_offset >= y + height) {
                    rowStep /= 2;
                    dirty_offset = y + rowStep / 2;
                }
            }
            break;

        default:
            break;
        }
        // The rectangle spans the full requested width, even where toX was clipped, and every row
        // from the lowest to the highest written row, inclusive.
        dirtyRect.x = x0;
        dirtyRect.y = min_y;
        dirtyRect.width = x1 - x0;
        dirtyRect.height = max_y - min_y + 1;

        return dirtyRect;
    }

    // ###### FrameSource interface

    public int getDepth() {
        // Returns the pixel width. createRenderer reads the getDepth of a tile and of a stipple as
        // their widths, so the mapping of these getters decides those sizes.
        return width;
    }

    public int getStride() {
        // Returns the pixel height, which createRenderer reads as the tile or stipple height.
        return height;
    }

    public int getWidth() {
        // Returns the bit depth, 8 after allocate.
        return depth;
    }

    public int getHeight() {
        // Returns the row pitch in bytes. createRenderer divides a tile's row-array length by it,
        // and the pattern helpers use it as the byte count of one stipple row.
        return stride;
    }

    public byte[] getPixels() {
        // no packed pixel array
        return null;
    }

    public byte[][] getByteRows() {
        // Returns the plane array itself, so writes through it change this bitmap.
        return planes;
    }

    public int[][] getIntRows() {
        // only byte rows are held
        return null;
    }

    // ###### Fillscan methods

    protected void fillSpan(int x, int y, int width) {
        // Applies the foreground pen to width pixels of row y, starting at column x, using the
        // shortcut chosen by encodeRop. Mode 3 writes fillXorMask, because an AND mask of 0 clears
        // the byte first. Mode 7 is an OR: when the AND mask is ~xor, (d & ~xor) ^ xor equals d |
        // xor. Modes 1 and 6 leave out the XOR with 0 and the AND with -1.
        byte[] dest = planes[0];
        int offs = y * stride + x;
        int end = offs + width;

        switch (fillMode) {
        case 1:
            for (int idx = offs; idx < end; idx++) {
                dest[idx] = (byte) (dest[idx] & fillAndMask);
            }
            break;
        case 3:
            fillRun(dest, offs, fillXorMask, width);
            break;
        case 6:
            for (int idx = offs; idx < end; idx++) {
                dest[idx] = (byte) (dest[idx] ^ fillXorMask);
            }
            break;
        case 7:
            for (int idx = offs; idx < end; idx++) {
                dest[idx] = (byte) (dest[idx] | fillXorMask);
            }
            break;
        default:
            // Mode 15, and any other value, takes the general AND followed by XOR.
            for (int idx = offs; idx < end; idx++) {
                dest[idx] = (byte) (dest[idx] & fillAndMask);
                dest[idx] = (byte) (dest[idx] ^ fillXorMask);
            }
            break;
        }
    }

    /**
     * Draws one span in the current rasterMode: solid pen, tile, transparent stipple or opaque
     * stipple. An unknown mode draws nothing. Each call allocates one-element arrays to receive
     * the tile or pattern phase of (x, y).
     */
    private void fillSpanByMode(int x, int y, int width) {
        byte[] dest = planes[0];
        int offset = y * stride + x;

        switch (rasterMode) {
        case 0:
            fillSpan(x, y, width);
            break;
        case 1: {
            int[] tileY = new int[1];
            int[] tileX = new int[1];
            computeTileOffsets(x, y, tileX, tileY);
            // With every plane enabled, the tile is combined by ropCode directly. Otherwise
            // fillTiled keeps the bits outside colorMask.
            if (colorMask == -1) {
                copyTiled(dest, offset, width, tileX[0], tileY[0], ropCode);
            }
            else {
                fillTiled(dest, offset, width, tileX[0], tileY[0], ropCode);
            }
        }
            break;
        case 2: {
            int[] patY = new int[1];
            int[] patX = new int[1];
            computePatternOffsets(x, y, patX, patY);
            maskWithPattern(dest, offset, width, pattern, patternWidth, patX[0], patY[0]);
        }
            break;
        case 3: {
            int[] patY = new int[1];
            int[] patX = new int[1];
            computePatternOffsets(x, y, patX, patY);
            fillWithPattern(dest, offset, width, pattern, patternWidth, patX[0], patY[0]);
        }
            break;
        default:
            break;
        }
    }

    /**
     * Combines width source bytes into dest by ropCode, leaving bits outside colorMask unchanged.
     * Each case ANDs with (value | ~colorMask) and then XORs with (value & colorMask). value is
     * the source byte, its inverse, 0 or all ones, following the table in encodeRop. Both
     * positions advance by srcSkip, so source and destination use the same step. Cases 0, 10 and
     * 15 never read src.
     */
    private final void applyRop(byte dest[], int offset, byte src[], int srcOffset, int width,
            int srcSkip) {
        int destOffset = offset;
        int srcPos = srcOffset;
        int notMask = ~colorMask;

        switch (ropCode) {
        case 0:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= notMask;
                destOffset += srcSkip;
            }
            break;
        case 1:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos] | notMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 2:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos] | notMask;
                dest[destOffset] ^= src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 3:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= notMask;
                dest[destOffset] ^= src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 4:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos] | notMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 6:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 7:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos] | notMask;
                dest[destOffset] ^= src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 8:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos] | notMask;
                dest[destOffset] ^= ~src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 9:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= ~src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 10:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= colorMask;
                destOffset += srcSkip;
            }
            break;
        case 11:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos] | notMask;
                dest[destOffset] ^= colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 12:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= notMask;
                dest[destOffset] ^= ~src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 13:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos] | notMask;
                dest[destOffset] ^= ~src[srcPos] & colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 14:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos] | notMask;
                dest[destOffset] ^= colorMask;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 15:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= notMask;
                dest[destOffset] ^= colorMask;
                destOffset += srcSkip;
            }
            break;
        // Rop 5 has no case of its own and lands here, which matches encodeRop's AND -1, XOR 0 for
        // rop 5.
        default:
            // keep everything as it was
            break;
        }
    }

    /** Raster operation without a plane mask. */
    private final void applyRopSource(byte dest[], int offset, byte src[], int srcOffset,
            int width, int srcSkip) {
        // Uses the same table as applyRop with every plane enabled, so the AND/XOR pairs collapse.
        // Rop 3 is a plain copy, rop 12 an inverted copy, and rops 0 and 15 constant fills. Rop 7
        // is an OR, since (d & ~s) ^ s equals d | s.
        int destOffset = offset;
        int srcPos = srcOffset;

        switch (ropCode) {
        case 0:
            for (int i = 0; i < width; i++) {
                dest[destOffset] = 0;
                destOffset += srcSkip;
            }
            break;
        case 1:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 2:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos];
                dest[destOffset] ^= src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 3:
            for (int i = 0; i < width; i++) {
                dest[destOffset] = src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 4:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 6:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 7:
            for (int i = 0; i < width; i++) {
                dest[destOffset] |= src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 8:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos];
                dest[destOffset] ^= ~src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 9:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= ~src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 10:
            for (int i = 0; i < width; i++) {
                dest[destOffset] ^= ~0;
                destOffset += srcSkip;
            }
            break;
        case 11:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= ~src[srcPos];
                dest[destOffset] ^= ~0;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 12:
            for (int i = 0; i < width; i++) {
                dest[destOffset] = (byte) (~src[srcPos] & 0xff);
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 13:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos];
                dest[destOffset] ^= ~src[srcPos];
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 14:
            for (int i = 0; i < width; i++) {
                dest[destOffset] &= src[srcPos];
                dest[destOffset] ^= ~0;
                srcPos += srcSkip;
                destOffset += srcSkip;
            }
            break;
        case 15:
            for (int i = 0; i < width; i++) {
                dest[destOffset] = -1;
                destOffset += srcSkip;
            }
            break;
        // Rop 5, and any value outside 0 to 15, leaves dest unchanged.
        default:
            break;
        }
    }

    /**
     * Combines a run of tile row tileY into dest by op, keeping the bits outside colorMask, with
     * the same AND/XOR table as applyRop. tileX advances with each pixel and wraps to 0 at
     * tileWidth, so a span longer than the tile repeats it.
     */
    private final void fillTiled(byte[] dest, int offs, int width, int tileX, int tileY, int op) {
        // Tile rows are stored tileBands to a byte array. With tileBands 4 and tileY 6, the row is
        // in array 1, starting at byte (6 - 4) * tileWidth.
        int tileBandY = tileY / tileBands;
        byte[] src = tile.getByteRows()[tileBandY];
        int srcOffs = (tileY - tileBandY * tileBands) * tileWidth;

        switch (op) {
        case 0:
            for (int i = 0; i < width; i++) {
                // Rop 0 clears only the bits inside colorMask and never reads the tile.
                dest[offs] &= ~colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 1:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]) | (~colorMask);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 2:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= (src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 3:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~colorMask;
                dest[offs] ^= (src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 4:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]) | (~colorMask);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 6:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= (src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 7:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= (src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 8:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= (~src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 9:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= (~src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 10:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 11:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 12:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~colorMask;
                dest[offs] ^= (~src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 13:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= (~src[srcOffs + tileX]) & colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 14:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]) | (~colorMask);
                dest[offs] ^= colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 15:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~colorMask;
                dest[offs] ^= colorMask;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        // Rop 5 and unknown codes leave the span unchanged.
        default:
            break;
        }
    }

    /**
     * Combines a tile row into dest by op with every plane enabled. The constant rops 0 and 15
     * become fillRun calls. Rop 3, a straight copy, is done with block copies instead of pixel by
     * pixel.
     */
    private final void copyTiled(byte[] dest, int offs, int width, int tileX, int tileY, int op) {
        int tileBandY = tileY / tileBands;
        byte[] src = tile.getByteRows()[tileBandY];
        int srcOffs = (tileY - tileBandY * tileBands) * tileWidth;

        switch (op) {
        case 0:
            // Rop 0 sets every pixel to zero, so the tile is not read.
            fillRun(dest, offs, (byte) 0x00, width);
            break;
        case 1:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 2:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]);
                dest[offs] ^= (src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 3:
            int partial = 0, bulk = 0;

            // Rop 3 splits the span into the rest of the tile row from tileX, then whole tile
            // rows, then a leading part of the tile row. For tile width 8, tileX 3 and width 20: 5
            // bytes from tile column 3, one whole row at offset 5, then 7 bytes from column 0 at
            // offset 13.
            int amount_right_of_vtile = tileWidth - tileX;
            // At tileX 0 there is no partial start, and the span begins with whole tile rows.
            if (amount_right_of_vtile == tileWidth) {
                amount_right_of_vtile = 0;
            }
            // A span that ends inside the first tile row needs only the first copy.
            if (amount_right_of_vtile > width) {
                amount_right_of_vtile = width;
            }
            else {
                // partial is what remains after the whole tile rows, and bulk counts those whole
                // rows.
                partial = (width - amount_right_of_vtile) % tileWidth;
                bulk = (width - amount_right_of_vtile - partial) / tileWidth;
            }
            int quarter_width = tileWidth * bulk + amount_right_of_vtile;

            // First: fill from tileX to the right edge of the tile
            if (amount_right_of_vtile > 0) {
                System.arraycopy(src, srcOffs + tileX, dest, offs,
                        amount_right_of_vtile);
            }

            // Second: bulk copy
            if (bulk > 0) {
                // copyRepeated reads the tile row once and then doubles it inside dest.
                copyRepeated(dest, offs + amount_right_of_vtile, src, srcOffs, tileWidth, bulk);
            }
            // Third: copy left part
            if (partial > 0) {
                // quarter_width is where the leading part goes: after the start piece and all
                // whole rows.
                System.arraycopy(src, srcOffs, dest, offs + quarter_width, partial);
            }
            break;

        case 4:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 6:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= (src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 7:
            for (int i = 0; i < width; i++) {
                dest[offs] |= (src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 8:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]);
                dest[offs] ^= ~(src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 9:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= ~(src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 10:
            for (int i = 0; i < width; i++) {
                dest[offs] ^= ~0;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 11:
            for (int i = 0; i < width; i++) {
                dest[offs] &= ~(src[srcOffs + tileX]);
                dest[offs] ^= ~0;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 12:
            for (int i = 0; i < width; i++) {
                dest[offs] = (byte) (~(src[srcOffs + tileX]) & 0xff);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 13:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]);
                dest[offs] ^= ~(src[srcOffs + tileX]);
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 14:
            for (int i = 0; i < width; i++) {
                dest[offs] &= (src[srcOffs + tileX]);
                dest[offs] ^= ~0;
                if (++tileX == tileWidth) {
                    tileX = 0;
                }
                offs++;
            }
            break;
        case 15:
            fillRun(dest, offs, (byte) 0xff, width);
            break;
        default:
            break;
        }
    }

    /**
     * Paints width pixels through stipple row patY, starting at phase patX. A set bit applies the
     * foreground pen and a clear bit the background pen. Each bit is read from pat.getPixels at
     * byte patY * pat.getHeight() + patX / 8, bit patX % 8, so bit 0 is the leftmost pixel of each
     * byte. The phase wraps at pat_width.
     */
    protected final void fillWithPattern(byte dest[], int offs, int width, FrameSource pat,
            int pat_width, int patX, int patY) {
        byte[] src = pat.getPixels();
        int srcHeight = pat.getHeight();
        int bytesFilled;

        int current_patX = patX;
        int current_offs = offs;

        // Use standard fill method
        if (altFillMode == fillMode) {
            // When both pens share a mode, the switch can take a shortcut. Otherwise the per-pixel
            // loop at the end applies each pen's own masks.
            switch (fillMode) {
            case 0:
                fillRun(dest, offs, (byte) 0x00, width);
                break;
            case 3:
                // write the first pattern period, then repeat it
                bytesFilled = pat_width < (width) ? pat_width : width;
                int remainder_bytes = 0;
                int rows_to_fill = (width - bytesFilled) / pat_width;
                // A span no wider than the pattern needs neither repeats nor a remainder.
                if (width > pat_width) {
                    remainder_bytes = width % pat_width;
                }

                int idx = 0;
                while (idx < bytesFilled) {
                    // Scan the pattern in row-major order
                    if ((src[srcHeight * patY + (current_patX / 8)] & (1 << (current_patX % 8))) != 0) {
                        // Set bits take the foreground color and clear bits the background color.
                        // Both AND masks are 0 in this mode, so dest is never read.
                        dest[current_offs] = fillXorMask;
                    }
                    else {
                        dest[current_offs] = altXorMask;
                    }
                    current_patX++;
                    current_patX %= pat_width;
                    idx++;
                    current_offs++;
                }
                if (rows_to_fill > 0) {
                    copyRepeated(dest, current_offs, dest, offs, pat_width, rows_to_fill);
                }

                if (remainder_bytes > 0) {
                    // The source is offs because the phase repeats every pat_width bytes, so the
                    // span's first bytes equal the ones needed at this position.
                    System.arraycopy(dest, offs, dest, offs + (rows_to_fill + 1) * pat_width,
                            remainder_bytes);
                }
                break;
            default:
                // Other shared modes apply the chosen pen's AND mask and then its XOR mask to each
                // pixel.
                for (idx = 0; idx < width; idx++) {
                    // Scan the pattern in row-major order
                    if ((src[srcHeight * patY + (current_patX / 8)] & (1 << (current_patX % 8))) != 0) {
                        dest[current_offs] = (byte) (dest[current_offs] & fillAndMask);
                        dest[current_offs] = (byte) (dest[current_offs] ^ fillXorMask);
                    }
                    else {
                        dest[current_offs] = (byte) (dest[current_offs] & altAndMask);
                        dest[current_offs] = (byte) (dest[current_offs] ^ altXorMask);
                    }
                    current_patX++;
                    current_patX %= pat_width;
                    current_offs++;
                }
                break;
            }
            return;
        }

        // Foreground and background modes differ: apply both masks per pixel
        for (int idx = 0; idx < width; idx++) {
            // Scan the pattern in row-major order
            if ((src[srcHeight * patY + (current_patX / 8)] & (1 << (current_patX % 8))) != 0) {
                dest[current_offs] = (byte) (dest[current_offs] & fillAndMask);
                dest[current_offs] = (byte) (dest[current_offs] ^ fillXorMask);
            }
            else {
                dest[current_offs] = (byte) (dest[current_offs] & altAndMask);
                dest[current_offs] = (byte) (dest[current_offs] ^ altXorMask);
            }
            current_patX++;
            current_patX %= pat_width;
            current_offs++;
        }
    }

    /**
     * Draws a transparent stipple: only pixels whose pattern bit is set change, using the
     * foreground pen, and clear bits leave dest as it was. Mode 3 writes fillXorMask directly;
     * every other mode applies fillAndMask and then fillXorMask. Bits are addressed as in
     * fillWithPattern.
     */
    protected final void maskWithPattern(byte dest[], int offs, int width, FrameSource pat,
            int pat_width, int patX, int patY) {
        byte[] src = pat.getPixels();
        int srcHeight = pat.getHeight();
        int current_patX = patX;
        int current_offs = offs;

        switch (fillMode) {
        case 3:
            for (int idx = 0; idx < width; idx++) {
                // Scan the pattern in row-major order
                if ((src[srcHeight * patY + (current_patX / 8)] & (1 << (current_patX % 8))) != 0) {
                    dest[current_offs] = fillXorMask;
                }
                current_patX++;
                current_patX %= pat_width;
                current_offs++;
            }
            break;
        default:
            for (int idx = 0; idx < width; idx++) {
                // Scan the pattern in row-major order
                if ((src[srcHeight * patY + (current_patX / 8)] & (1 << (current_patX % 8))) != 0) {
                    dest[current_offs] = (byte) (dest[current_offs] & fillAndMask);
                    dest[current_offs] = (byte) (dest[current_offs] ^ fillXorMask);
                }
                current_patX++;
                current_patX %= pat_width;
                current_offs++;
            }
            break;
        }
    }

    /**
     * Stores in xOffsets[0] and yOffsets[0] the tile column and row under pixel (x, y), measured
     * from the origin and kept in 0 to size-1 even left of or above it. For origin x 10, pixel x 3
     * and tile width 8: 10 - 3 = 7 and 8 - 7 = 1, so column 1. The outer % turns a distance that
     * is a multiple of the size into 0 rather than the size. A tile size of 0 throws
     * ArithmeticException.
     */
    private final void computeTileOffsets(int x, int y, int xOffsets[], int yOffsets[]) {
        if (originY <= y) {
            yOffsets[0] = (y - originY) % tileHeight;
        }
        else {
            yOffsets[0] = (tileHeight - (originY - y) % tileHeight) % tileHeight;
        }
        if (originX <= x) {
            xOffsets[0] = (x - originX) % tileWidth;
        }
        else {
            xOffsets[0] = (tileWidth - (originX - x) % tileWidth) % tileWidth;
        }
    }

    /**
     * Does the same phase computation for the stipple, using patternWidth and patternHeight.
     */
    private final void computePatternOffsets(int x, int y, int xOffsets[], int yOffsets[]) {
        if (originY <= y) {
            yOffsets[0] = (y - originY) % patternHeight;
        }
        else {
            yOffsets[0] = (patternHeight - (originY - y) % patternHeight) % patternHeight;
        }
        if (originX <= x) {
            xOffsets[0] = (x - originX) % patternWidth;
        }
        else {
            xOffsets[0] = (patternWidth - (originX - x) % patternWidth) % patternWidth;
        }
    }

    // ###### public interface

    public FrameRenderer createRenderer(TileInfo info) {
        // program settings
        ropCode = info.function;
        // Loads drawing state from info into fields that every renderer of this bitmap uses, and
        // returns the renderer for info.fillStyle, or null for a style outside 0 to 3. colorMask
        // must be set before encodeRop runs, because encodeRop folds it into both pens' masks.
        colorMask = info.planeMask;
        // Only the low 8 bits of each color are kept.
        fgColor = (byte) (info.foreground & 0xff);

        // set up the pens
        fillMode = encodeRop(ropCode, fgColor, andScratch, xorScratch);
        // The results are copied out now, because the second encodeRop call reuses the scratch
        // arrays.
        fillAndMask = andScratch[0];
        fillXorMask = xorScratch[0];
        bgColor = (byte) (info.background & 0xff);
        altFillMode = encodeRop(ropCode, bgColor, andScratch, xorScratch);
        altAndMask = andScratch[0];
        altXorMask = xorScratch[0];

        // attach stuff
        font = info.font;
        rasterMode = info.fillStyle;
        // Tile metrics are recomputed only when a different tile object arrives. A null tile
        // leaves the old metrics in place.
        if (this.tile != info.tile) {
            this.tile = info.tile;
            if (this.tile != null) {
                // Width and height come from getDepth and getStride, the same getter mapping this
                // class uses for itself.
                tileWidth = this.tile.getDepth();
                tileHeight = this.tile.getStride();
                byte[][] data = this.tile.getByteRows();
                int hTile = this.tile.getHeight();
                int bpr = data[0].length;
                // Rows per band is the row-array length divided by the tile's getHeight, its byte
                // pitch. A 64-byte array with pitch 8 holds 8 rows, and a tile of height 20 then
                // needs 3 bands.
                tileBands = bpr / hTile;
                tileBandCount = (tileHeight + tileBands - 1) / tileBands;
            }
        }
        pattern = info.stipple;
        // Unlike the tile sizes, the stipple sizes are reread on every call that has a non-null
        // stipple.
        if (pattern != null) {
            patternWidth = pattern.getDepth();
            patternHeight = pattern.getStride();
        }
        originX = info.tileOriginX;
        originY = info.tileOriginY;

        // Each style returns the same instance built in the constructor. After release these are
        // null.
        switch (rasterMode) {
        case 0:
            return copyCodec;
        case 1:
            return runCodec;
        case 2:
            return packedCodec;
        case 3:
            return tiledCodec;
        default:
            return null;
        }
    }

    /**
     * Drops the plane, all four renderers, the font, the tile and the stipple. A second call finds
     * planes null and only clears the other fields again. The tile and pattern sizes are left as
     * they were.
     */
    public void release() {
        if (planes != null) {
            for (int i = 0; i < planes.length; i++) {
                planes[i] = null;
            }
            planes = null;
        }
        copyCodec = null;
        runCodec = null;
        packedCodec = null;
        tiledCodec = null;
        font = null;
        tile = null;
        pattern = null;
    }

    /**
     * Convenience method for translating raster operations.
     * 
     * @param rop
     *            the raster operation (0-15)
     * @param color
     *            the pen color
     * @param andOut
     *            receives the destination AND mask
     * @param xorOut
     *            receives the destination XOR mask
     * @return the matching fill mode
     */
    protected final int encodeRop(int rop, int color, byte andOut[], byte xorOut[]) {
        // Turns rop and a pen color into AND/XOR masks so that dest = (dest & and) ^ xor gives the
        // rop result for that color. not is the color's inverse within 8 bits. For rop 6, color
        // 0x2a and colorMask 0x0f, the AND mask becomes -1 and the XOR mask 0x0a, so the mode is
        // 6.
        int not = ~color & 0xff;
        int and;
        int xor;
        switch (rop) {
        case 0:
            and = 0x00;
            xor = 0x00;
            break;
        case 1:
            and = color;
            xor = 0x00;
            break;
        case 2:
            and = color;
            xor = color;
            break;
        case 3:
            and = 0x00;
            xor = color;
            break;
        case 4:
            and = not;
            xor = 0x00;
            break;
        case 5:
            and = -1;
            xor = 0x00;
            break;
        case 6:
            and = -1;
            xor = color;
            break;
        case 7:
            and = not;
            xor = color;
            break;
        case 8:
            and = not;
            xor = not;
            break;
        case 9:
            and = -1;
            xor = not;
            break;
        case 10:
            and = -1;
            xor = -1;
            break;
        case 11:
            and = not;
            xor = -1;
            break;
        case 12:
            and = 0x00;
            xor = not;
            break;
        case 13:
            and = color;
            xor = not;
            break;
        case 14:
            and = color;
            xor = -1;
            break;
        case 15:
            and = 0x00;
            xor = -1;
            break;
        default:
            and = 0x00;
            xor = 0x00;
            break;
        }

        // validate the mask by OR'ing w/ inactive planes
        and |= ~colorMask;
        // Inactive planes are forced into the AND mask and kept out of the XOR mask, so the pen
        // never changes them.
        xor &= colorMask;

        // return a convenient mode code as well
        int mode;
        // The mode is chosen on the full 32-bit values, so bits above the low byte matter. With
        // colorMask -1 and rop 3 the AND mask is 0 and the mode is 3; with colorMask 0xff it
        // becomes 0xffffff00 and mode 3 is not chosen. Rop 7 with color 0x2a and colorMask 0xff
        // gives AND 0xffffffd5 and XOR 0x2a, whose XOR is -1, so the mode is 7. With colorMask -1
        // the same rop gives AND 0xd5 and mode 15.
        if (and == 0) {
            mode = 3;
        }
        else if (and == -1) {
            mode = 6;
        }
        else if (xor == 0) {
            mode = 1;
        }
        else if ((and ^ xor) == -1) {
            mode = 7;
        }
        else {
            mode = 15;
        }

        // Only the low bytes are kept, which is all the 8-bit plane uses.
        andOut[0] = (byte) (and & 0xFF);
        xorOut[0] = (byte) (xor & 0xFF);

        return mode;
    }

    // Accessors used by the renderer classes

    static void accessTileOffsets(PlanarBitmap bitmap, int x, int y, int[] xOffsets,
            int[] yOffsets) {
        // These static bridges let the renderer classes in this package call the private helpers
        // on a given bitmap. Each one passes its arguments through unchanged.
        bitmap.computeTileOffsets(x, y, xOffsets, yOffsets);
    }

    static void accessFillTiled(PlanarBitmap bitmap, byte[] dest, int offs, int width, int tileX,
            int tileY, int op) {
        bitmap.fillTiled(dest, offs, width, tileX, tileY, op);
    }

    static void accessCopyTiled(PlanarBitmap bitmap, byte[] dest, int offs, int width, int tileX,
            int tileY, int op) {
        bitmap.copyTiled(dest, offs, width, tileX, tileY, op);
    }

    static void accessPatternOffsets(PlanarBitmap bitmap, int x, int y, int[] xOffsets,
            int[] yOffsets) {
        bitmap.computePatternOffsets(x, y, xOffsets, yOffsets);
    }

    static void accessFillRepeatedRows(PlanarBitmap bitmap, byte[] buffer, int index, int width,
            int height, byte color) {
        bitmap.fillRepeatedRows(buffer, index, width, height, color);
    }

    static void accessApplyRop(PlanarBitmap bitmap, byte[] dest, int offset, byte[] src,
            int srcOffset, int width, int srcSkip) {
        bitmap.applyRop(dest, offset, src, srcOffset, width, srcSkip);
    }

    static void accessApplyRopSource(PlanarBitmap bitmap, byte[] dest, int offset, byte[] src,
            int srcOffset, int width, int srcSkip) {
        bitmap.applyRopSource(dest, offset, src, srcOffset, width, srcSkip);
    }

    static int constantZero() {
        return 0;
    }

    static int constantOne() {
        return 1;
    }

    static void accessFillSpanByMode(PlanarBitmap bitmap, int x, int y, int width) {
        bitmap.fillSpanByMode(x, y, width);
    }
}
