/*
 * Holds a 24-bit image as int pixels spread over tiles, each an int array of whole rows. It
 * decodes several incoming bitmap formats into those tiles, and fills spans with solid colours,
 * brushes and monochrome patterns under sixteen boolean raster operations. allocate must run
 * first: it fixes stride, rowsPerTile and the tile arrays, and the routines below map a bitmap row
 * y to tile y / rowsPerTile at in-tile offset (y - tileFirstRow) * stride + x. putPixels and
 * drawBitmap pass a format code to the decoders and stop quietly on index errors from malformed
 * data. createRenderer loads the shared drawing state (masks, mode codes, brush, pattern, origin)
 * that renderSpan and the fill routines read, and returns one of four renderer objects built
 * around this bitmap.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

/**
  * An in-memory 24-bit bitmap held as a set of tiles of whole pixel rows.
  * Provides the decoders for the protocol's bitmap formats and the raster operation
  * routines used to fill spans with colours, brushes and patterns.
  */
public class TiledBitmap2 extends BitmapConstants implements FrameSource {
    /** Pixel rows, split into tiles. */
    protected int[][] tiles;
    /** First and last bitmap row held by each tile. */
    protected int[] tileFirstRow;
    protected int[] tileLastRow;
    /**
     * Number of tiles: the bitmap height divided by rowsPerTile, rounded up to whole tiles.
     */
    protected int tileCount;
    /**
     * Rows per tile as allocate computes it. Tile lookups divide a row by this, so it must be
     * nonzero before any drawing. For example, with 480 rows per tile, row 1000 falls in tile 2 at
     * in-tile row 40 when the earlier tiles are full.
     */
    protected int rowsPerTile;
    /**
     * Rows each tile actually holds: tileLastRow minus tileFirstRow plus one, filled in by
     * allocate.
     */
    protected int[] tileRowCount;
    /** Rows of the current region that fall into each tile. */
    protected int[] rowCounts;
    /** First and last tile of the current region. */
    protected int firstTile;
    protected int lastTile;
    /**
     * Ints per bitmap row inside a tile. allocate sets it to width, so the pixel one row down from
     * offset is at offset + stride.
     */
    protected int stride;
    /**
     * Receives the tile arrays and their row layout from allocate, and is given format 3 data by
     * decodePixels. A false result from its configure call makes allocate return false.
     */
    protected RdpBitmapDecompressor tileStore = new RdpBitmapDecompressor();
    /** The bitmap's local color palette. */
    protected int[] palette = new int[256];
    /** The size of the bitmap in pixels. */
    protected int width;
    protected int height;
    /**
     * Set to 24 by allocate; getWidth reports it.
     */
    protected int bitDepth;
    protected int defaultMode = 3;
    /** The last drawn rectangle. */
    protected Rectangle dirtyRect = new Rectangle();
    /** Raster mode codes for the foreground and background colours. */
    protected int foregroundMode = 3;
    protected int backgroundMode = 3;
    /**
     * Size of the monochrome pattern, taken from the pattern's getDepth and getStride in
     * createRenderer. computePatternPhase wraps coordinates by these values.
     */
    int patternWidth;
    int patternHeight;
    /**
     * Size of the brush in pixels, taken from the brush's getDepth and getStride. fillPattern and
     * fillPatternRop wrap phaseX back to 0 when it reaches brushWidth.
     */
    int brushWidth;
    int brushHeight;
    /**
     * Rows held by each tile of the brush. Brush row phaseY lies in brush tile phaseY /
     * brushRowsPerTile, at phaseY minus that tile's first row.
     */
    int brushRowsPerTile;
    /**
     * Number of brush tiles: brushHeight rounded up to whole groups of brushRowsPerTile rows.
     */
    int brushTileCount;
    /** The active brush and pattern bitmaps. */
    protected FrameSource brush, pattern;
    /** The type of fill drawn. */
    protected int fillType;
    /**
     * Glyph bitmaps copied from the operation parameters by createRenderer and dropped by release.
     */
    protected AnchoredBitmap[] font;
    /** Color and positioning parameters for the current operation. */
    protected int planeMask = -1;
    /**
     * rasterOp is the raw operation code that blendWithMask, copyWithRop and the brush fills
     * switch on. The mode codes are derived from it per colour. originX and originY anchor the
     * brush and pattern phases.
     */
    protected int foregroundColour, backgroundColour, rasterOp = 3, originX, originY;
    /** AND and XOR components of the raster operation for both colours. */
    protected int fgAndMask = 0xffffff, fgXorMask, bgAndMask = 0xffffff, bgXorMask;
    /**
     * One-element output arrays that computeRopCode writes its AND and XOR masks into.
     * createRenderer copies them out after each call, before the next call overwrites them.
     */
    private int[] ropAndOut = new int[1], ropXorOut = new int[1];
    /** The set of rendering routine objects used to draw with this bitmap. */
    Painter plainSurface = new Painter(this);
    IntTiledRenderer alphaSurface = new IntTiledRenderer(this);
    MonoRopPlain shadowSurface = new MonoRopPlain(this);
    MonoRopFillColor tiledSurface = new MonoRopFillColor(this);
    /** Masks of the lowest n bits, indexed by n. */
    static byte[] bitMasks = new byte[] {0, 1, 3, 7, 15, 31, 63, 127, (byte)0xff};
    protected static final int CODE_RUN = 0x04;
    protected static final int CODE_PAIR = 0x02;
    protected static final int CODE_SINGLE = 0x01;
    protected static final int CODE_ROW = 0x04;
    protected static final int CODE_BLOCK = 0x08;
    /**
     * FLAG_FOREGROUND, FLAG_BACKGROUND and FLAG_PALETTE are bits of a block code byte in the 16 by
     * 16 block format. Each set flag is followed by its colour or palette data, and is cleared
     * from the code before the block type is chosen.
     */
    protected static final int FLAG_FOREGROUND = 0x80;
    protected static final int FLAG_BACKGROUND = 0x40;
    protected static final int FLAG_SEQUENCE = 0x10;
    protected static final int FLAG_PALETTE = 0x20;
    protected static final int MODE_PAIR = 2;
    protected static final int MODE_SINGLE = 1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    /** Creates a deferred initialization bitmap. */
    TiledBitmap2() {}
    /** Creates a tile-based bitmap buffer of the given size. */
    TiledBitmap2(int w, int h) {
        // The boolean result of allocate is discarded here.
        allocate(w, h);
    }
    /** Disposal method. Releases the buffers. */
    public void finalize() {
        release();
    }
    /** Fills a block of rows with a solid color. */
    private final void fillRows(int[] tile, int offset, int mark, int length, int data) {
        // Writes the first row with fillRun, then copies that finished row down length - 1 times
        // at stride steps. For example, mark 16 and length 4 fill a 16 by 4 block. A length of 0
        // or 1 still writes the first row.
        fillRun(tile, offset, data, mark);
        for (int temp = offset + stride, i = 1; i < length; i++, temp += stride) System.arraycopy(tile, offset, tile, temp, mark);
    }
    /** Sets a horizontal run of integers to the same value, in an optimized fashion. */
    protected final void fillRun(int[] tile, int offset, int data, int length) {
        int start = offset;
        int temp;
        // For lengths above 3, four values are written directly and the filled prefix is then
        // copied onto the space after it, doubling each pass. For example, length 10 writes 4,
        // copies 4 to reach 8, then copies the last 2.
        switch(length) {
        default:
            tile[offset++] = data;
            tile[offset++] = data;
            tile[offset++] = data;
            tile[offset++] = data;
            // temp is the smaller of what is already filled and what remains. This way no copy
            // reads past the filled prefix or writes past the span.
            for (int i = 4; i < length; i += temp) {
                temp = (i<(length-i))?i:(length-i);
                System.arraycopy(tile, start, tile, offset, temp);
                offset += temp;
            }
            return;
        // Lengths 3, 2 and 1 fall through the cases, writing one value per case; length 0 writes
        // nothing.
        case 3:
            tile[offset++] = data;
        case 2:
            tile[offset++] = data;
        case 1:
            tile[offset] = data;
        case 0:
            return;
        }
    }
    /** Copies a run from the source and repeats it the given number of times after it. */
    protected final void copyRows(int[] dest, int destPos, int[] src, int pos, int length, int count) {
        int chunk;
        // The first run comes from src. Every later copy reads the runs already written in dest,
        // doubling the amount copied each pass.
        System.arraycopy(src, pos, dest, destPos, length);
        pos = destPos += length;
        // The loop stops once length * count ints have been written from destPos, so the run
        // appears count times in all. For example, length 3 and count 4 copy 3, then 3, then 6 to
        // reach 12. A count of 0 or 1 still leaves the single first copy.
        for (int i = length, total = length * count; i < total; i += chunk) {
            chunk = (i<(total-i))?i:(total-i);
            System.arraycopy(dest, destPos-length, dest, pos, chunk);
            pos += chunk;
        }
    }
    /**
      * @param width bitmap width.
      * @param height bitmap height.
      * @return true by default, or false if buffers were not allocated.
      */
    public final boolean allocate(final int width, final int height) {
        int rowCap, temp;
        // assign simple properties
        this.width = width;
        this.height = height;
        // allocate pixel buffers
        try {
            // Rows are packed with no padding, so stride equals the width.
            stride = this.width;
            bitDepth = 24;
            defaultMode = 3;
            // Four bytes per int pixel. size is the byte count of the whole image, and bufSize is
            // the largest tile in bytes: the whole image unless the platform check below caps it.
            int size = this.width * this.height * 4;
            int bufSize = size;
            // the size of a single tile is limited on this platform type
            if (com.lorranix.tta.client.platform.PlatformInfo.getBrowserId() == 2) bufSize = 4190208;
            tileCount = 1;
            rowsPerTile = this.height;
            // rowsPerTile is the number of whole rows that fit in bufSize, and tileCount rounds
            // the height up. For example, 2000 rows at 1047 rows per tile need 2 tiles. Without
            // the cap rowsPerTile equals the height and there is one tile. A width of 0 divides by
            // zero here, and the catch turns that into a false result.
            rowsPerTile = bufSize / (this.width * 4);
            tileCount = (this.height + rowsPerTile - 1) / rowsPerTile;
            tiles = new int[tileCount][];
            rowCap = rowsPerTile * this.width;
            temp = 0;
            tileFirstRow = new int[tileCount];
            tileLastRow = new int[tileCount];
            tileRowCount = new int[tileCount];
            rowCounts = new int[tileCount];
            // Each pass takes a full tile of rowCap ints while more than a cap's worth of bytes
            // remains, and otherwise a last tile sized to the remaining bytes. tileFirstRow and
            // tileLastRow advance by the rows that tile holds, and size drops by a full tile's
            // bytes every pass.
            for (int i = 0; i < tileCount; i++) {
                if (size > bufSize) {
                    tiles[i] = new int[rowCap];
                    tileFirstRow[i] = temp;
                    temp += rowsPerTile;
                    tileLastRow[i] = temp - 1;
                }
                else {
                    tiles[i] = new int[size / 4];
                    tileFirstRow[i] = temp;
                    temp += size / (4 * this.width);
                    tileLastRow[i] = temp - 1;
                }
                tileRowCount[i] = tileLastRow[i] - tileFirstRow[i] + 1;
                size -= rowCap * 4;
            }
            // configure receives the same tile arrays and row layout, so its failure fails the
            // whole allocation.
            if (!tileStore.configure(this.width, this.height, this.stride, tiles, tileFirstRow, rowsPerTile)) {
                return false;
            }
            return true;
        }
        catch(Exception e) {
            return false;
        }
    }
    /** Finds the tiles covered by the given rows and returns the offset of the first row in its tile. */
    protected final int prepareRegion(final int offset, final int top, final int height) {
        // firstTile and lastTile bracket the rows top to top + height - 1. Each covered tile's
        // rowCounts entry is the overlap of that range with the tile: with 100 rows per tile, top
        // 90 and height 30 give tile 0 ten rows and tile 1 twenty. The return value is the top
        // row's offset inside firstTile plus offset, which callers pass as the left column or 0.
        firstTile = top / rowsPerTile;
        lastTile = (top + height - 1) / rowsPerTile;
        for (int i = firstTile; i <= lastTile; i++) rowCounts[i] = Math.min(top + height, tileLastRow[i] + 1) - Math.max(top, tileFirstRow[i]);
        return (top - tileFirstRow[firstTile]) * stride + offset;
    }
    /** Decodes 16x16 block-compressed data into a region that spans more than one tile. */
    void decodeSpans(int offset, byte[] data, int pos, int left, int top, int width, int height) {
        // Decoder state that lasts across blocks: the current foreground and background colours,
        // and the column, row, tile and split flag of the last block recorded for code 4 to copy.
        int right = left + width;
        int bottom = top + height;
        int fColor = 0;
        int bColor = 0;
        int lastX = 0;
        int lastY = 0;
        int lastTileIndex = 0;
        // tileIndex and offset follow the current block row. offset is the in-tile offset of
        // column 0 of that row, because decodePixels called prepareRegion with column 0.
        int tileIndex = firstTile;
        int[] nextTile = null;
        int lastCrossed = 0;
        int y = top;
        // Blocks are 16 by 16 pixels, read left to right across the region, then downwards. Blocks
        // on the right and bottom edges shrink to the pixels left.
        while (y < bottom) {
            int rows;
            if (y + 16 > bottom) rows = bottom - y;
            else rows = 16;
            // rows of this block row in the current tile and in the next one
            int rowsHere;
            int rowsNext;
            int crossed;
            // Splits a block row that runs past its tile's last row. rowsHere rows stay in the
            // current tile and rowsNext continue from row 0 of the next tile; with 100 rows per
            // tile, y 96 and 16 rows give 4 and 12.
            if (y / rowsPerTile != (y + rows) / rowsPerTile) {
                rowsHere = tileLastRow[tileIndex] - y + 1;
                rowsNext = rows - rowsHere;
                nextTile = tiles[tileIndex + 1];
                crossed = 1;
            }
            else {
                crossed = 0;
                rowsHere = rows;
                rowsNext = 0;
            }
            int cols;
            for (int x = left; x < right; x += cols) {
                int[] tile = tiles[tileIndex];
                if (x + 16 > right) cols = right - x;
                else cols = 16;
                // The code byte's flag bits put data in front of the block: a background colour
                // for 0x40, then a foreground colour for 0x80, then palette entries for 0x20, in
                // that order.
                byte code = data[pos++];
                if ((code & FLAG_BACKGROUND) != 0) {
                    // Java evaluates operands left to right, so the three increments read
                    // consecutive bytes, the first landing in the low 8 bits. For example, bytes
                    // 0x10, 0x20, 0x30 give 0x302010.
                    bColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    code &= ~FLAG_BACKGROUND;
                }
                if ((code & FLAG_FOREGROUND) != 0) {
                    fColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    code &= ~FLAG_FOREGROUND;
                }
                if ((code & FLAG_PALETTE) != 0) {
                    // A count byte is followed by that many entries of one index byte and three
                    // colour bytes. Codes 7 and 8 of this and later blocks look these entries up.
                    int count = data[pos++] & 0xff;
                    for (int n = 0; n < count; n++) {
                        int index = data[pos++] & 0xff;
                        int colour = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                        palette[index] = colour;
                    }
                    code &= ~FLAG_PALETTE;
                }
                // With the flags cleared, the remaining value picks the block type. Values without
                // a case read no more data and leave the block untouched.
                switch (code) {
                    case 0:
                    case 2:
                    case 6: {
                        // background fill, optionally followed by foreground rectangles or a bitmask
                        int start = offset + x;
                        // The background is filled in the current tile, then the block's first
                        // row, already filled, is copied into each of its rows in the next tile,
                        // starting at column x.
                        fillRows(tile, start, cols, rowsHere, bColor);
                        for (int r = 0, d = x; r < rowsNext; r++, d += stride) System.arraycopy(tile, start, nextTile, d, cols);
                        switch (code) {
                            case 2: {
                                // Codes 2 and 6 record this block as the source for a later code
                                // 4; code 0 alone does not.
                                lastX = x;
                                lastY = y;
                                lastCrossed = crossed;
                                lastTileIndex = tileIndex;
                                int count = data[pos++] & 0xff;
                                for (int n = 0; n < count; n++) {
                                    // Each rectangle takes two bytes. The first holds its column
                                    // and row within the block in the high and low nibbles, the
                                    // second its width and height minus one. For example, 0x23
                                    // then 0x41 give a 5 by 2 rectangle at column 2, row 3.
                                    int sx = data[pos] >>> 4 & 0xf;
                                    int sy = data[pos++] & 0xf;
                                    int sw = (data[pos] >>> 4 & 0xf) + 1;
                                    int sh = (data[pos++] & 0xf) + 1;
                                    int subY = y + sy;
                                    // The rectangle's top row may lie in the next tile even when
                                    // the block started in this one. Its tile and in-tile offset
                                    // are therefore found from its own row.
                                    int subIndex = subY / rowsPerTile;
                                    int[] subTile = tiles[subIndex];
                                    int[] subNext = null;
                                    int sub;
                                    if (subIndex != tileIndex) sub = (subY - tileFirstRow[subIndex]) * stride + (x + sx);
                                    else sub = offset + sy * stride + (x + sx);
                                    int subRowsHere;
                                    int subRowsNext;
                                    // Like the block, a rectangle that runs past its tile is
                                    // split. Its first filled row is then copied into the next
                                    // tile's rows at column x + sx.
                                    if (subY / rowsPerTile != (subY + sh) / rowsPerTile) {
                                        subRowsHere = tileLastRow[subIndex] - subY + 1;
                                        subRowsNext = sh - subRowsHere;
                                        subNext = tiles[subIndex + 1];
                                    }
                                    else {
                                        subRowsHere = sh;
                                        subRowsNext = 0;
                                    }
                                    fillRows(subTile, sub, sw, subRowsHere, fColor);
                                    for (int r = 0, d = x + sx; r < subRowsNext; r++, d += stride) System.arraycopy(subTile, sub, subNext, d, sw);
                                }
                                break;
                            }
                            case 6: {
                                lastX = x;
                                lastY = y;
                                lastCrossed = crossed;
                                lastTileIndex = tileIndex;
                                // Each block row takes one mask byte for the first 8 columns, plus
                                // a second for the later columns when the block is wider than 8.
                                // Bit b set paints column b with the foreground colour, so 0x05
                                // paints columns 0 and 2. A zero first byte skips 8 columns at
                                // once.
                                for (int r = 0, rowStart = start; r < rowsHere; r++, rowStart += stride) {
                                    int p = rowStart;
                                    byte bits = data[pos++];
                                    if (bits != 0) {
                                        for (int b = 0; b < 8; b++, p++) {
                                            if ((bits & (1 << b)) != 0) tile[p] = fColor;
                                        }
                                    }
                                    else p += 8;
                                    if (cols > 8) {
                                        bits = data[pos++];
                                        if (bits != 0) {
                                            for (int b = 0; b < 8; b++, p++) {
                                                if ((bits & (1 << b)) != 0) tile[p] = fColor;
                                            }
                                        }
                                    }
                                }
                                // Rows that fall into the next tile are read the same way,
                                // starting at row 0, column x of that tile, after all rows of the
                                // current tile.
                                for (int r = 0, rowStart = x; r < rowsNext; r++, rowStart += stride) {
                                    int p = rowStart;
                                    byte bits = data[pos++];
                                    if (bits != 0) {
                                        for (int b = 0; b < 8; b++, p++) {
                                            if ((bits & (1 << b)) != 0) nextTile[p] = fColor;
                                        }
                                    }
                                    else p += 8;
                                    if (cols > 8) {
                                        bits = data[pos++];
                                        if (bits != 0) {
                                            for (int b = 0; b < 8; b++, p++) {
                                                if ((bits & (1 << b)) != 0) nextTile[p] = fColor;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1:
                    case 8: {
                        // raw pixels, as colours (1) or palette indices (8)
                        int p = offset + x;
                        lastX = x;
                        lastY = y;
                        lastCrossed = crossed;
                        lastTileIndex = tileIndex;
                        for (int r = 0; r < rowsHere; r++, p += stride) {
                            for (int c = 0, d = p; c < cols; c++, d++) {
                                tile[d] = code == 1 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                            }
                        }
                        for (int r = 0, rowStart = x; r < rowsNext; r++, rowStart += stride) {
                            for (int c = 0, d = rowStart; c < cols; c++, d++) {
                                nextTile[d] = code == 1 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                            }
                        }
                        break;
                    }
                    case 3:
                    case 7: {
                        // run-length coded pixels, as colours (3) or palette indices (7)
                        int p = offset + x;
                        lastX = x;
                        lastY = y;
                        lastCrossed = crossed;
                        lastTileIndex = tileIndex;
                        // done counts the pixels written in the block in row order, up to cols *
                        // rows. runTile and base let writing move into the next tile once a
                        // completed row was that tile's last.
                        int done = 0;
                        int total = cols * rows;
                        int runTile = tileIndex;
                        int base = offset;
                        while (done < total) {
                            // A control byte with the high bit set is followed by one colour
                            // repeated count times; otherwise count literal pixels follow. count
                            // is the low 7 bits, and a count of 0 uses up the byte without
                            // progress.
                            int control = data[pos++] & 0xff;
                            int count = control & 0x7f;
                            if ((control & 0x80) == 0) {
                                // Each run is written in up to three parts: the rest of the
                                // current block row, whole rows, then a leftover partial row. With
                                // 16 columns, done 10 and a run of 40, that is 6 pixels, 2 full
                                // rows, then 2 more.
                                int first = Math.min(count, cols - done % cols);
                                done += first;
                                int rest = count - first;
                                while (first-- != 0) {
                                    tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                }
                                // When the next block row is below the last row of runTile,
                                // writing moves to column x of row 0 in the following tile. base
                                // becomes minus the completed rows times stride, so that base +
                                // done / cols * stride stays row-relative in that tile.
                                if (y + done / cols > tileLastRow[runTile]) {
                                    runTile++;
                                    tile = tiles[runTile];
                                    p = x;
                                    base = -stride * (done / cols);
                                }
                                else p = base + done / cols * stride + (done % cols + x);
                                // Whole rows follow. A literal row has already moved p by cols, so
                                // the step adds stride - cols; the fill branch adds the full
                                // stride because fillRun leaves p unchanged.
                                for (int full = rest / cols; full-- != 0;) {
                                    for (int c = cols; c-- != 0;) {
                                        tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                    }
                                    done += cols;
                                    rest -= cols;
                                    if (y + done / cols > tileLastRow[runTile]) {
                                        runTile++;
                                        tile = tiles[runTile];
                                        p = x;
                                        base = -stride * (done / cols);
                                    }
                                    else p += stride - cols;
                                }
                                if (rest != 0) {
                                    done += rest;
                                    while (rest-- != 0) {
                                        tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                    }
                                    if (y + done / cols > tileLastRow[runTile]) {
                                        runTile++;
                                        tile = tiles[runTile];
                                        p = x;
                                        base = -stride * (done / cols);
                                    }
                                    else p = base + done / cols * stride + (done % cols + x);
                                }
                            }
                            else {
                                // A fill run reads its single colour once, then spreads it with
                                // fillRun over the same three parts as a literal run, checking for
                                // a tile change after each part.
                                int colour = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                int first = Math.min(count, cols - done % cols);
                                fillRun(tile, p, colour, first);
                                done += first;
                                int rest = count - first;
                                if (y + done / cols > tileLastRow[runTile]) {
                                    runTile++;
                                    tile = tiles[runTile];
                                    p = x;
                                    base = -stride * (done / cols);
                                }
                                else p = base + done / cols * stride + (done % cols + x);
                                for (int full = rest / cols; full-- != 0;) {
                                    fillRun(tile, p, colour, cols);
                                    done += cols;
                                    rest -= cols;
                                    if (y + done / cols > tileLastRow[runTile]) {
                                        runTile++;
                                        tile = tiles[runTile];
                                        p = x;
                                        base = -stride * (done / cols);
                                    }
                                    else p += stride;
                                }
                                if (rest != 0) {
                                    fillRun(tile, p, colour, rest);
                                    done += rest;
                                    if (y + done / cols > tileLastRow[runTile]) {
                                        runTile++;
                                        tile = tiles[runTile];
                                        p = x;
                                        base = -stride * (done / cols);
                                    }
                                    else p = base + done / cols * stride + (done % cols + x);
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // repeat the last decoded block
                        int dst = offset + x;
                        // Code 4 copies the last recorded block, found by lastY and lastX in
                        // lastTileIndex, into this block's rows in this tile and then the next.
                        // Width and height come from the current block.
                        int src = (lastY - tileFirstRow[lastTileIndex]) * stride + lastX;
                        int[] srcTile = tiles[lastTileIndex];
                        // If that source block was split across tiles, the source moves to column
                        // lastX of row 0 of the next tile once its tile's last row has been
                        // copied.
                        if (lastCrossed != 0) {
                            int srcIndex = lastTileIndex;
                            for (int r = 0; r < rowsHere; r++) {
                                System.arraycopy(srcTile, src, tile, dst, cols);
                                dst += stride;
                                if (lastY + r >= tileLastRow[srcIndex]) {
                                    srcIndex++;
                                    srcTile = tiles[srcIndex];
                                    src = lastX;
                                }
                                else src += stride;
                            }
                            dst = x;
                            for (int r = 0; r < rowsNext; r++) {
                                System.arraycopy(srcTile, src, nextTile, dst, cols);
                                dst += stride;
                                if (lastY + r >= tileLastRow[srcIndex]) {
                                    srcIndex++;
                                    srcTile = tiles[srcIndex];
                                    src = lastX;
                                }
                                else src += stride;
                            }
                            break;
                        }
                        // A source that was not split is read at plain stride steps for all rows,
                        // including those written into the next tile.
                        for (int r = 0; r < rowsHere; r++) {
                            System.arraycopy(srcTile, src, tile, dst, cols);
                            dst += stride;
                            src += stride;
                        }
                        dst = x;
                        for (int r = 0; r < rowsNext; r++) {
                            System.arraycopy(srcTile, src, nextTile, dst, cols);
                            dst += stride;
                            src += stride;
                        }
                        break;
                    }
                    case 5: {
                        // rectangles, each with its own colour
                        int count = data[pos++] & 0xff;
                        for (int n = 0; n < count; n++) {
                            int colour = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                            int sx = data[pos] >>> 4 & 0xf;
                            int sy = data[pos++] & 0xf;
                            int sw = (data[pos] >>> 4 & 0xf) + 1;
                            int sh = (data[pos++] & 0xf) + 1;
                            int subY = y + sy;
                            int subIndex = subY / rowsPerTile;
                            int[] subTile = tiles[subIndex];
                            int[] subNext = null;
                            int sub;
                            if (subIndex != tileIndex) sub = (subY - tileFirstRow[subIndex]) * stride + (x + sx);
                            else sub = offset + sy * stride + (x + sx);
                            int subRowsHere;
                            int subRowsNext;
                            if (subY / rowsPerTile != (subY + sh) / rowsPerTile) {
                                subRowsHere = tileLastRow[subIndex] - subY + 1;
                                subRowsNext = sh - subRowsHere;
                                subNext = tiles[subIndex + 1];
                            }
                            else {
                                subRowsHere = sh;
                                subRowsNext = 0;
                            }
                            fillRows(subTile, sub, sw, subRowsHere, colour);
                            for (int r = 0, d = x + sx; r < subRowsNext; r++, d += stride) System.arraycopy(subTile, sub, subNext, d, sw);
                        }
                        // Code 5 is recorded as the source for code 4 only after all its
                        // rectangles are drawn.
                        lastX = x;
                        lastY = y;
                        lastCrossed = crossed;
                        lastTileIndex = tileIndex;
                        break;
                    }
                    default:
                        break;
                }
            }
            // Moving to the next block row either enters a new tile, whose offset is recomputed
            // from its first row (y 112 in a tile starting at 100 gives 12 * stride), or adds the
            // rows just decoded to offset.
            y += rows;
            int newTile = y / rowsPerTile;
            if (tileIndex != newTile) {
                tileIndex = newTile;
                offset = (y - tileFirstRow[tileIndex]) * stride;
            }
            else offset += rows * stride;
        }
    }
    /** Decodes 16x16 block-compressed data into a region that lies within a single tile. */
    void decodeSingleTile(int offset, byte[] data, int pos, int left, int top, int width, int height) {
        // Same block format as decodeSpans, but every row lies in tile firstTile. Positions are
        // therefore plain offset + row * stride + column, with no splitting.
        int right = left + width;
        int bottom = top + height;
        int fColor = 0;
        int bColor = 0;
        // Tile offset of the top left of the last block recorded for code 4. It starts at 0, the
        // tile's first pixel, until a block records itself.
        int lastBlock = 0;
        int[] tile = tiles[firstTile];
        int y = top;
        while (y < bottom) {
            int rows;
            if (y + 16 > bottom) rows = bottom - y;
            else rows = 16;
            int cols;
            for (int x = left; x < right; x += cols) {
                if (x + 16 > right) cols = right - x;
                else cols = 16;
                // Flag handling matches decodeSpans: background colour first, then foreground
                // colour, then palette entries.
                byte code = data[pos++];
                if ((code & FLAG_BACKGROUND) != 0) {
                    bColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    code &= ~FLAG_BACKGROUND;
                }
                if ((code & FLAG_FOREGROUND) != 0) {
                    fColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    code &= ~FLAG_FOREGROUND;
                }
                if ((code & FLAG_PALETTE) != 0) {
                    int count = data[pos++] & 0xff;
                    for (int n = 0; n < count; n++) {
                        int index = data[pos++] & 0xff;
                        int colour = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                        palette[index] = colour;
                    }
                    code &= ~FLAG_PALETTE;
                }
                switch (code) {
                    case 0:
                    case 2:
                    case 6: {
                        // background fill, optionally followed by foreground rectangles or a bitmask
                        int start = offset + x;
                        // Codes 2 and 6 draw over this background fill; code 0 alone leaves
                        // lastBlock unchanged.
                        fillRows(tile, start, cols, rows, bColor);
                        switch (code) {
                            case 2: {
                                lastBlock = start;
                                int count = data[pos++] & 0xff;
                                for (int n = 0; n < count; n++) {
                                    int sx = data[pos] >>> 4 & 0xf;
                                    int sy = data[pos++] & 0xf;
                                    int sw = (data[pos] >>> 4 & 0xf) + 1;
                                    int sh = (data[pos++] & 0xf) + 1;
                                    // Rectangle offsets are taken from the block row's offset,
                                    // adding sy rows and x + sx columns, as described for the two
                                    // rectangle bytes in decodeSpans.
                                    fillRows(tile, offset + sy * stride + (x + sx), sw, sh, fColor);
                                }
                                break;
                            }
                            case 6: {
                                lastBlock = start;
                                // Mask bytes as in decodeSpans: one per row, plus a second when
                                // the block is wider than 8 columns.
                                for (int r = 0, rowStart = start; r < rows; r++, rowStart += stride) {
                                    int p = rowStart;
                                    byte bits = data[pos++];
                                    if (bits != 0) {
                                        for (int b = 0; b < 8; b++, p++) {
                                            if ((bits & (1 << b)) != 0) tile[p] = fColor;
                                        }
                                    }
                                    else p += 8;
                                    if (cols > 8) {
                                        bits = data[pos++];
                                        if (bits != 0) {
                                            for (int b = 0; b < 8; b++, p++) {
                                                if ((bits & (1 << b)) != 0) tile[p] = fColor;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                        break;
                    }
                    case 1:
                    case 8: {
                        // raw pixels, as colours (1) or palette indices (8)
                        int p = offset + x;
                        // The block records itself as the code 4 source before its pixels are
                        // read.
                        lastBlock = p;
                        for (int r = 0; r < rows; r++, p += stride) {
                            for (int c = 0, d = p; c < cols; c++, d++) {
                                tile[d] = code == 1 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                            }
                        }
                        break;
                    }
                    case 3:
                    case 7: {
                        // run-length coded pixels, as colours (3) or palette indices (7)
                        int p = offset + x;
                        lastBlock = p;
                        int done = 0;
                        int total = cols * rows;
                        // Runs fill the block row by row: the tail of the current row, then whole
                        // rows, then a partial row. p is recomputed from done after each part, so
                        // done 30 with 16 columns puts p at row 1, column x + 14.
                        while (done < total) {
                            int control = data[pos++] & 0xff;
                            int count = control & 0x7f;
                            if ((control & 0x80) == 0) {
                                int first = Math.min(count, cols - done % cols);
                                done += first;
                                int rest = count - first;
                                while (first-- != 0) {
                                    tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                }
                                p = offset + done / cols * stride + (done % cols + x);
                                for (int full = rest / cols; full-- != 0;) {
                                    for (int c = cols; c-- != 0;) {
                                        tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                    }
                                    done += cols;
                                    rest -= cols;
                                    // The literal writes already moved p by cols, so adding stride
                                    // - cols lands on column x of the next row.
                                    p += stride - cols;
                                }
                                if (rest != 0) {
                                    done += rest;
                                    while (rest-- != 0) {
                                        tile[p++] = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                    }
                                    p = offset + done / cols * stride + (done % cols + x);
                                }
                            }
                            else {
                                int colour = code == 3 ? (data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16) : palette[data[pos++] & 0xff];
                                int first = Math.min(count, cols - done % cols);
                                fillRun(tile, p, colour, first);
                                done += first;
                                int rest = count - first;
                                p = offset + done / cols * stride + (done % cols + x);
                                for (int full = rest / cols; full-- != 0;) {
                                    fillRun(tile, p, colour, cols);
                                    done += cols;
                                    rest -= cols;
                                    // fillRun does not move p, so a whole stride is added for the
                                    // next row.
                                    p += stride;
                                }
                                if (rest != 0) {
                                    fillRun(tile, p, colour, rest);
                                    done += rest;
                                    p = offset + done / cols * stride + (done % cols + x);
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // repeat the last decoded block
                        int dst = offset + x;
                        // The copied width and height are the current block's, so an edge block
                        // copies only its own size from the source position.
                        int src = lastBlock;
                        for (int r = 0; r < rows; r++) {
                            System.arraycopy(tile, src, tile, dst, cols);
                            dst += stride;
                            src += stride;
                        }
                        break;
                    }
                    case 5: {
                        // rectangles, each with its own colour
                        lastBlock = offset + x;
                        int count = data[pos++] & 0xff;
                        for (int n = 0; n < count; n++) {
                            int colour = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                            int sx = data[pos] >>> 4 & 0xf;
                            int sy = data[pos++] & 0xf;
                            int sw = (data[pos] >>> 4 & 0xf) + 1;
                            int sh = (data[pos++] & 0xf) + 1;
                            // Unlike code 2, each rectangle here is filled row by row with fillRun
                            // in its own colour.
                            int p = offset + sy * stride + (x + sx);
                            for (int r = 0; r < sh; r++) {
                                fillRun(tile, p, colour, sw);
                                p += stride;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            // The next block row starts rows * stride further into the same tile.
            y += rows;
            offset += rows * stride;
        }
    }
    /**
      * Decodes protocol bitmap data into the tiles.
      * @param data data array written with protocol-defined format.
      * @param pos bitstream offset.
      * @param flags format of the data.
      * @param left left bitmap column.
      * @param top top bitmap row.
      * @param width width of the region in pixels.
      * @param height height of the region in pixels.
      * @param size length of the data.
      */
    public void putPixels(byte[] data, int pos, int flags, int left, int top, int width, int height, int size) {
        try {
            // An IndexOutOfBoundsException from short data or an out-of-range region ends
            // decoding; pixels written before it remain.
            decodePixels(data, pos, flags, left, top, width, height, size);
        }
        catch (IndexOutOfBoundsException e) {
            // data that does not fit the bitmap or the region is not drawn any further
        }
    }
    private void decodePixels(byte[] data, int pos, int flags, int left, int top, int width, int height, int size) {
        // numDup is how many pixels of each row fit before the bitmap's right edge. For example,
        // left 950 and width 100 on a 1000-pixel bitmap give 50.
        int numDup = left + width < this.width ? width : this.width - left;
        switch(flags) {
        // Format 0 is three bytes per pixel, row after row. Bytes for the clipped columns are
        // skipped, 150 per row in the example above.
        case 0: {
            int offset = prepareRegion(left, top, height);
            for (int i = firstTile; i <= lastTile; i++) {
                int[] tile = tiles[i];
                int lines = rowCounts[i];
                for (int ll = 0; ll < lines; ll++) {
                    int d = offset;
                    for (int x = 0; x < numDup; x++) {
                        tile[d++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    }
                    pos += (width - numDup) * 3;
                    offset += stride;
                }
                // Each following tile starts at its row 0, so the offset goes back to column left.
                offset = left;
            }
            return;
        }
        // Format 1 codes each row as segments with a 16-bit header: the bits above 12 are numRuns
        // and the low 12 bits are run. numRuns 0 means run literal pixels and 1 means one colour
        // repeated run times. A larger value means a group of numRuns literal pixels repeated run
        // times in all.
        case 1: {
            int src = pos;
            int offset = prepareRegion(left, top, height);
            for (int i = firstTile; i <= lastTile; i++) {
                int[] tile = tiles[i];
                int lines = rowCounts[i];
                int rowStart = offset;
                for (int ll = 0; ll < lines; ll++) {
                    int d = rowStart;
                    int run;
                    // A row ends once the pixels covered reach or pass numDup.
                    for (int x = 0; x < numDup; x += run) {
                        int header = ByteOps.readUShortLE(data, src);
                        src += 2;
                        int numRuns = header >> 12;
                        run = header & 0xfff;
                        if (numRuns == 0) {
                            for (int o = 0; o < run; o++) {
                                tile[d++] = data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16;
                            }
                        }
                        else if (numRuns != 1) {
                            // a group of pixels repeated
                            int first = d;
                            for (int o = 0; o < numRuns; o++) {
                                tile[d++] = data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16;
                            }
                            // copyRows writes its count of copies after the literal group, so run
                            // is first lowered by one. For example, header 0x3005 writes 3 pixels
                            // and then 4 more copies, and run becomes 15, the pixels the segment
                            // covered.
                            run--;
                            copyRows(tile, d, tile, first, numRuns, run);
                            d += run * numRuns;
                            run = (run + 1) * numRuns;
                        }
                        else {
                            fillRun(tile, d, data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16, run);
                            d += run;
                        }
                    }
                    rowStart += stride;
                }
                offset = left;
            }
            return;
        }
        // Format 3 starts with a 16-bit value. It goes to tileStore.decompress with the rest of
        // the data, that data's length size - 2 and the region's bottom row.
        case 3: {
            int temp = ByteOps.readUShortLE(data, pos);
            tileStore.decompress(data, pos + 2, left, top + height - 1, temp, size - 2);
            return;
        }
        case 4: {
            // Format 4 is the 16 by 16 block format. prepareRegion gets column 0 because the block
            // decoders add each block's column themselves, and a region over more than one tile
            // needs the splitting decoder.
            int offset = prepareRegion(0, top, height);
            if (firstTile != lastTile) {
                decodeSpans(offset, data, pos, left, top, width, height);
                return;
            }
            decodeSingleTile(offset, data, pos, left, top, width, height);
            return;
        }
        // Other format codes draw nothing.
        default:
            return;
        }
    }
    /**
      * Draws rows of a bitmap that arrive in interlaced order.
      * @param data data array written with protocol-defined format.
      * @param pos bitstream offset.
      * @param flags format of the data.
      * @param left left bitmap column.
      * @param top top bitmap row.
      * @param width bitmap width in pixels.
      * @param height bitmap height in pixels.
      * @param length number of rows to draw.
      * @param start first row drawn.
      * @param delta distance between rows of the current pass.
      * @return the rectangle covered by the drawn rows.
      */
    public Rectangle drawBitmap(final byte[] data, int pos, final int flags, final int left, final int top, final int width, final int height, int length, int start, int delta) {
        try {
            return drawRows(data, pos, flags, left, top, width, height, length, start, delta);
        }
        catch (IndexOutOfBoundsException e) {
            // data that does not fit the bitmap or the region is not drawn any further
            dirtyRect.x = left;
            dirtyRect.y = top;
            dirtyRect.width = width;
            dirtyRect.height = height;
            return dirtyRect;
        }
    }
    private Rectangle drawRows(final byte[] data, int pos, final int flags, final int left, final int top, final int width, final int height, int length, int start, int delta) {
        int right = left + width;
        // minY starts at the bitmap height and maxY at 0, so the first row drawn sets both.
        int minY = this.height;
        int maxY = 0;
        int numDup = left + width < this.width ? width : this.width - left;
        switch(flags) {
            case 0: {
                // Rows are visited from start at delta steps. Once y reaches the region's bottom,
                // delta is halved and y restarts at top + delta / 2. For example, top 0, height 8,
                // start 0 and delta 8 draw row 0, then set delta 4 and y 2.
                int y = start;
                for (int i = 0; i < length; i++) {
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    // Each row is placed on its own in the tile holding it, so one pass may move
                    // between tiles.
                    int tileIndex = y / rowsPerTile;
                    int[] tile = tiles[tileIndex];
                    int d = (y - tileFirstRow[tileIndex]) * stride + left;
                    for (int l = 0; l < numDup; l++) {
                        // Three bytes per pixel as in putPixels format 0, skipping the clipped
                        // bytes after each row.
                        tile[d++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8 | (data[pos++] & 0xff) << 16;
                    }
                    pos += (width - numDup) * 3;
                    y += delta;
                    if (y >= top + height) {
                        delta /= 2;
                        y = top + delta / 2;
                    }
                }
                break;
            }
            case 1: {
                int src = pos;
                int y = start;
                for (int i = 0; i < length; i++) {
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                    int tileIndex = y / rowsPerTile;
                    int[] tile = tiles[tileIndex];
                    int d = (y - tileFirstRow[tileIndex]) * stride + left;
                    int run;
                    // Format 1 rows use the same segment headers as putPixels format 1.
                    for (int x = 0; x < numDup; x += run) {
                        int header = ByteOps.readUShortLE(data, src);
                        src += 2;
                        int numRuns = header >> 12;
                        run = header & 0xfff;
                        if (numRuns == 0) {
                            for (int o = 0; o < run; o++) {
                                tile[d++] = data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16;
                            }
                        }
                        else if (numRuns != 1) {
                            // a group of pixels repeated
                            int first = d;
                            for (int o = 0; o < numRuns; o++) {
                                tile[d++] = data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16;
                            }
                            run--;
                            copyRows(tile, d, tile, first, numRuns, run);
                            d += run * numRuns;
                            run = (run + 1) * numRuns;
                        }
                        else {
                            fillRun(tile, d, data[src++] & 0xff | (data[src++] & 0xff) << 8 | (data[src++] & 0xff) << 16, run);
                            d += run;
                        }
                    }
                    y += delta;
                    if (y >= top + height) {
                        delta /= 2;
                        y = top + delta / 2;
                    }
                }
                break;
            }
            default:
                break;
        }
        // The reported rectangle spans the full requested width and the rows from the lowest to
        // the highest drawn.
        dirtyRect.x = left;
        dirtyRect.y = minY;
        dirtyRect.width = right - left;
        dirtyRect.height = maxY - minY + 1;
        return dirtyRect;
    }
    /**
     * createRenderer reads a brush's getDepth as its width, getStride as its height and getHeight
     * as ints per row. For this class those three return width, height and stride in that way,
     * while getWidth returns bitDepth.
     */
    public int getWidth() {
        return bitDepth;
    }
    public int getHeight() {
        return stride;
    }
    public int getDepth() {
        return width;
    }
    public int getStride() {
        return height;
    }
    /**
     * Pixels exist here only as int tiles; both byte views return null.
     */
    public byte[] getPixels() {
        return null;
    }
    public byte[][] getByteRows() {
        return null;
    }
    /**
     * Returns the live tile arrays, so writes through the result change this bitmap.
     */
    public int[][] getIntRows() {
        return tiles;
    }
    /**
      * Applies the foreground raster operation to a single span.
      * Mode 1 only ANDs, 3 copies, 6 only XORs, 7 ORs, any other both ANDs and XORs.
      */
    protected void applyRop(final int left, final int top, final int width) {
        // The span must lie within one row, and so within one tile, whose in-tile offset is found
        // from the row.
        int temp = top / rowsPerTile;
        int offset = (top - tileFirstRow[temp]) * stride + left;
        int[] tile = tiles[temp];
        int end = offset + width;
        // Mode 3 stores fgXorMask outright because its AND mask is 0. Mode 7 is an OR because its
        // AND mask is the inverse of the XOR mask, so (t & ~x) ^ x equals t | x.
        switch (foregroundMode) {
        case 1:
            for (int i = offset; i < end; i++) tile[i] &= fgAndMask;
            return;
        case 3:
            fillRun(tile, offset, fgXorMask, width);
            return;
        case 6:
            for (int i = offset; i < end; i++) tile[i] ^= fgXorMask;
            return;
        case 7:
            for (int i = offset; i < end; i++) tile[i] |= fgXorMask;
            return;
        default:
            for (int i = offset; i < end; i++) {
                tile[i] &= fgAndMask;
                tile[i] ^= fgXorMask;
            }
            return;
        }
    }
    /** Paints a span with the current fill type. */
    private void renderSpan(int x, int y, int w) {
        // fillType 0 applies the foreground operation, 1 the brush, 2 the pattern painting only
        // its set bits, and 3 the pattern with both colours. Other values draw nothing.
        int tileIndex = y / rowsPerTile;
        int offset = (y - tileFirstRow[tileIndex]) * stride + x;
        int[] targetPage = tiles[tileIndex];
        switch (fillType) {
        case 0:
            applyRop(x, y, w);
            return;
        case 1: {
            // The phases come back through one-element arrays, allocated afresh on each call.
            int[] phaseY = new int[1];
            int[] phaseX = new int[1];
            computeBrushPhase(x, y, phaseX, phaseY);
            // A plane mask of -1 takes fillPatternRop, which changes whole pixels. Any other mask
            // takes fillPattern, which leaves the bits outside planeMask alone.
            if (planeMask == -1) {
                fillPatternRop(targetPage, offset, w, phaseX[0], phaseY[0], rasterOp);
                return;
            }
            fillPattern(targetPage, offset, w, phaseX[0], phaseY[0], rasterOp);
            return;
        }
        case 2: {
            int[] phaseY = new int[1];
            int[] phaseX = new int[1];
            computePatternPhase(x, y, phaseX, phaseY);
            maskFillForeground(targetPage, offset, w, pattern, patternWidth, phaseX[0], phaseY[0]);
            return;
        }
        case 3: {
            int[] phaseY = new int[1];
            int[] phaseX = new int[1];
            computePatternPhase(x, y, phaseX, phaseY);
            maskFill(targetPage, offset, w, pattern, patternWidth, phaseX[0], phaseY[0]);
            return;
        }
        default:
            return;
        }
    }
    /** Combines source pixels with the target, changing only the bits selected by the mask. */
    private final void blendWithMask(int[] targetTile, int targetPos, int[] image, int srcPos, int runLength, int rowStroke) {
        // Each case is the raster operation limited to planeMask. ANDing with image | keep can
        // clear only bits inside the mask, and XORing with a value ANDed with planeMask flips only
        // bits inside it. For example, planeMask 0xff, target 0x123456 and source 0xabcdef under
        // operation 3 give 0x1234ef.
        int keep = ~planeMask;
        // Source and target both advance by rowStroke per pixel. Operation 5 has no case and
        // leaves the target unchanged.
        switch (rasterOp) {
            // Operations 0, 10 and 15 ignore the source, so only targetPos moves.
            case 0:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= keep;
                    targetPos += rowStroke;
                }
                return;
            case 1:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos] | keep;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 2:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos] | keep;
                    targetTile[targetPos] ^= image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 3:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= keep;
                    targetTile[targetPos] ^= image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 4:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos] | keep;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 6:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 7:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos] | keep;
                    targetTile[targetPos] ^= image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 8:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos] | keep;
                    targetTile[targetPos] ^= ~image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 9:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= ~image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 10:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= planeMask;
                    targetPos += rowStroke;
                }
                return;
            case 11:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos] | keep;
                    targetTile[targetPos] ^= planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 12:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= keep;
                    targetTile[targetPos] ^= ~image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 13:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos] | keep;
                    targetTile[targetPos] ^= ~image[srcPos] & planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 14:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos] | keep;
                    targetTile[targetPos] ^= planeMask;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 15:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= keep;
                    targetTile[targetPos] ^= planeMask;
                    targetPos += rowStroke;
                }
                return;
            default:
                return;
        }
    }
    /** Combines source pixels with the target using the current raster operation. */
    private final void copyWithRop(int[] targetTile, int targetPos, int[] image, int srcPos, int runLength, int rowStroke) {
        // The operation codes map to the sixteen functions of the form (target AND a) XOR x that
        // computeRopCode also builds. For example, 3 copies the source, 6 XORs it, 7 ORs it and 12
        // stores its inverse; 5 has no case and leaves the target unchanged.
        switch (rasterOp) {
            case 0:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] = 0;
                    targetPos += rowStroke;
                }
                return;
            case 1:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 2:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos];
                    targetTile[targetPos] ^= image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 3:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] = image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 4:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 6:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 7:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] |= image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 8:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos];
                    targetTile[targetPos] ^= ~image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 9:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= ~image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 10:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] ^= 0xffffffff;
                    targetPos += rowStroke;
                }
                return;
            case 11:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= ~image[srcPos];
                    targetTile[targetPos] ^= 0xffffffff;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 12:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] = ~image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 13:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos];
                    targetTile[targetPos] ^= ~image[srcPos];
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 14:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] &= image[srcPos];
                    targetTile[targetPos] ^= 0xffffffff;
                    srcPos += rowStroke;
                    targetPos += rowStroke;
                }
                return;
            case 15:
                for (int i = 0; i < runLength; i++) {
                    targetTile[targetPos] = 16777215;
                    targetPos += rowStroke;
                }
                return;
            default:
                return;
        }
    }
    /** Paints a span with the brush, changing only the bits selected by the mask. */
    private final void fillPattern(int[] tile, int offset, int count, int phaseX, int phaseY, int rop) {
        // The brush row for phaseY is found in its brush tile, and base is that row's start.
        // phaseX steps along the row and wraps to 0 at brushWidth. Plane mask handling matches
        // blendWithMask.
        int brushTile = phaseY / brushRowsPerTile;
        int[] image = brush.getIntRows()[brushTile];
        int base = (phaseY - brushTile * brushRowsPerTile) * brushWidth;
        // Operation 5 has no case here and changes nothing.
        switch (rop) {
        case 0:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 1:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX] | ~planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 2:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX] | ~planeMask;
                tile[offset] ^= image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 3:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~planeMask;
                tile[offset] ^= image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 4:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX] | ~planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 6:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 7:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX] | ~planeMask;
                tile[offset] ^= image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 8:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX] | ~planeMask;
                tile[offset] ^= ~image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 9:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= ~image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 10:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 11:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX] | ~planeMask;
                tile[offset] ^= planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 12:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~planeMask;
                tile[offset] ^= ~image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 13:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX] | ~planeMask;
                tile[offset] ^= ~image[base + phaseX] & planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 14:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX] | ~planeMask;
                tile[offset] ^= planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 15:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~planeMask;
                tile[offset] ^= planeMask;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        default:
            return;
        }
    }
    /** Paints a span with the brush using the given raster operation. */
    private final void fillPatternRop(int[] tile, int offset, int count, int phaseX, int phaseY, int rop) {
        // Same brush row lookup as fillPattern, but whole pixels are changed because the plane
        // mask covers every bit.
        int brushTile = phaseY / brushRowsPerTile;
        int[] image = brush.getIntRows()[brushTile];
        int base = (phaseY - brushTile * brushRowsPerTile) * brushWidth;
        switch (rop) {
        case 0:
            // Operations 0 and 15 do not depend on the brush and fill the span with 0 or 0xffffff
            // directly.
            fillRun(tile, offset, 0, count);
            return;
        case 1:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 2:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX];
                tile[offset] ^= image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 3: {
            // copy the rest of the brush row, then whole brush rows, then the remainder
            int rem = 0;
            int repeats = 0;
            int j = brushWidth - phaseX;
            if (j == brushWidth) j = 0;
            // A span no longer than the rest of the brush row is copied by the first arraycopy
            // alone.
            if (j > count) j = count;
            else {
                rem = (count - j) % brushWidth;
                repeats = (count - j - rem) / brushWidth;
            }
            int tail = brushWidth * repeats + j;
            if (j > 0) System.arraycopy(image, base + phaseX, tile, offset, j);
            // copyRows lays the full brush row down repeats times straight after the first j
            // pixels.
            if (repeats > 0) copyRows(tile, offset + j, image, base, brushWidth, repeats);
            if (rem > 0) System.arraycopy(image, base, tile, offset + tail, rem);
            return;
        }
        case 4:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 6:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 7:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] |= image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 8:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX];
                tile[offset] ^= ~image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 9:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= ~image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 10:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] ^= 0xffffffff;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 11:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= ~image[base + phaseX];
                tile[offset] ^= 0xffffffff;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 12:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] = ~image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 13:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX];
                tile[offset] ^= ~image[base + phaseX];
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 14:
            for (int i = 0; i < count; i++, offset++) {
                tile[offset] &= image[base + phaseX];
                tile[offset] ^= 0xffffffff;
                if (++phaseX == brushWidth) phaseX = 0;
            }
            return;
        case 15:
            fillRun(tile, offset, 16777215, count);
            return;
        default:
            break;
        }
    }
    /**
      * Paints a span with a monochrome pattern, using the foreground operation where a bit
      * is set and the background operation where it is clear.
      */
    protected final void maskFill(final int[] tile, int offset, int count, final FrameSource blend, int monoWidth, int phaseX, int phaseY) {
        // Pattern bits are read at rowBytes bytes per row, with rowBytes taken from the pattern's
        // getHeight. Pixel phaseX is bit phaseX % 8, lowest first, of byte phaseX / 8 in row
        // phaseY, so phaseX 10 reads bit 2 of byte 1.
        byte[] bits = blend.getPixels();
        int rowBytes = blend.getHeight();
        int start = offset;
        // When the two colours need different routines, each pixel applies the AND and XOR masks
        // of the colour its bit selects. phaseX wraps at monoWidth, while phaseY stays fixed for
        // the whole span.
        if (backgroundMode != foregroundMode) {
            for (int l = 0; l < count; l++, offset++) {
                if ((bits[rowBytes * phaseY + phaseX / 8] & (1 << (phaseX % 8))) != 0) {
                    tile[offset] &= fgAndMask;
                    tile[offset] ^= fgXorMask;
                }
                else {
                    tile[offset] &= bgAndMask;
                    tile[offset] ^= bgXorMask;
                }
                phaseX++;
                phaseX %= monoWidth;
            }
            return;
        }
        // With equal modes, mode 3 stores colours outright and takes a faster path through
        // copying.
        switch (foregroundMode) {
        case 0:
            fillRun(tile, offset, 0, count);
            return;
        case 3: {
            // paint one pattern width, then repeat it over the rest of the span
            int first = monoWidth < count ? monoWidth : count;
            int rest = 0;
            int repeats = (count - first) / monoWidth;
            if (count > monoWidth) rest = count % monoWidth;
            for (int l = 0; l < first; l++, offset++) {
                // Both colours use mode 3, whose AND masks are 0, so the XOR mask alone is the
                // resulting pixel.
                if ((bits[rowBytes * phaseY + phaseX / 8] & (1 << (phaseX % 8))) != 0) tile[offset] = fgXorMask;
                else tile[offset] = bgXorMask;
                phaseX++;
                phaseX %= monoWidth;
            }
            if (repeats > 0) copyRows(tile, offset, tile, start, monoWidth, repeats);
            // The leftover pixels come from the start of the span, which holds the same pattern
            // phase as the position after the last full repeat.
            if (rest > 0) System.arraycopy(tile, start, tile, start + (repeats + 1) * monoWidth, rest);
            break;
        }
        default:
            for (int l = 0; l < count; l++, offset++) {
                if ((bits[rowBytes * phaseY + phaseX / 8] & (1 << (phaseX % 8))) != 0) {
                    tile[offset] &= fgAndMask;
                    tile[offset] ^= fgXorMask;
                }
                else {
                    tile[offset] &= bgAndMask;
                    tile[offset] ^= bgXorMask;
                }
                phaseX++;
                phaseX %= monoWidth;
            }
            break;
        }
    }
    /** Paints a span with a monochrome pattern, changing only the pixels whose bit is set. */
    protected final void maskFillForeground(int[] tile, int offset, int count, final FrameSource blend, int monoWidth, int phaseX, int phaseY) {
        byte[] bits = blend.getPixels();
        int rowBytes = blend.getHeight();
        // Clear bits leave the target as it is, so only the foreground masks are used. Mode 3
        // stores fgXorMask outright.
        switch (foregroundMode) {
            case 3:
                for (int l = 0; l < count; l++, offset++) {
                    if ((bits[rowBytes * phaseY + phaseX / 8] & (1 << (phaseX % 8))) != 0) tile[offset] = fgXorMask;
                    phaseX++;
                    phaseX %= monoWidth;
                }
                return;
            default:
                for (int l = 0; l < count; l++, offset++) {
                    if ((bits[rowBytes * phaseY + phaseX / 8] & (1 << (phaseX % 8))) != 0) {
                        tile[offset] &= fgAndMask;
                        tile[offset] ^= fgXorMask;
                    }
                    phaseX++;
                    phaseX %= monoWidth;
                }
                return;
        }
    }
    /** Computes the position within the brush for the given pixel. */
    private final void computeBrushPhase(int left, int top, int[] x, int[] y) {
        // Gives the non-negative remainder of the coordinate minus the origin, so the brush stays
        // anchored at the origin on either side of it. For example, origin 10, row 3 and
        // brushHeight 8 give (8 - 7) % 8 = 1. The outer % turns an exact multiple into 0 instead
        // of brushHeight.
        if(originY <= top) y[0] = (top - originY) % brushHeight;
        else y[0] = (brushHeight - (originY - top) % brushHeight) % brushHeight;
        if(originX <= left) x[0] = (left - originX) % brushWidth;
        else x[0] = (brushWidth - (originX - left) % brushWidth) % brushWidth;
    }
    /** Computes the position within the pattern for the given pixel. */
    private final void computePatternPhase(int left, int top, int[] x, int[] y) {
        // Same arithmetic as computeBrushPhase, using the pattern size.
        if(originY <= top) y[0] = (top - originY) % patternHeight;
        else y[0] = (patternHeight - (originY - top) % patternHeight) % patternHeight;
        if(originX <= left) x[0] = (left - originX) % patternWidth;
        else x[0] = (patternWidth - (originX - left) % patternWidth) % patternWidth;
    }
    /**
      * Sets up the parameters of a drawing operation.
      * @param type parameters of the operation.
      * @return the renderer for the operation's fill type, or null if it is unknown.
      */
    public FrameRenderer createRenderer(final TileInfo info) {
        rasterOp = info.function;
        // planeMask is stored before computeRopCode runs, because that method folds planeMask into
        // both masks it returns.
        planeMask = info.planeMask;
        foregroundColour = info.foreground;
        foregroundMode = computeRopCode(rasterOp, foregroundColour, ropAndOut, ropXorOut);
        // The foreground masks are copied out of the shared arrays before the background call
        // overwrites them.
        fgAndMask = ropAndOut[0];
        fgXorMask = ropXorOut[0];
        backgroundColour = info.background;
        backgroundMode = computeRopCode(rasterOp, backgroundColour, ropAndOut, ropXorOut);
        bgAndMask = ropAndOut[0];
        bgXorMask = ropXorOut[0];
        font = info.font;
        fillType = info.fillStyle;
        // Brush dimensions are recomputed only when a different brush object arrives, compared by
        // reference.
        if(brush != info.tile) {
            brush = info.tile;
            if(brush != null) {
                brushWidth = brush.getDepth();
                brushHeight = brush.getStride();
                int[][] rows = brush.getIntRows();
                int brushStride = brush.getHeight();
                // Rows per brush tile come from the first tile's length divided by the ints per
                // brush row, and the tile count rounds the brush height up.
                brushRowsPerTile = rows[0].length / brushStride;
                brushTileCount = (brushHeight + brushRowsPerTile - 1) / brushRowsPerTile;
            }
        }
        // The pattern size is refreshed on every call while the pattern is not null; a null
        // pattern keeps the previous size.
        pattern = info.stipple;
        if(pattern != null) {
            patternWidth = pattern.getDepth();
            patternHeight = pattern.getStride();
        }
        originX = info.tileOriginX;
        originY = info.tileOriginY;
        // return a renderer adapted to the fill type
        switch(fillType) {
            case 0: return plainSurface;
            case 1: return alphaSurface;
            case 2: return shadowSurface;
            case 3: return tiledSurface;
            default: return null;
        }
    }
    public void release() {
        // allocate rebuilds tiles and the row tables, but not palette or the four surfaces, which
        // stay null after this.
        if(tiles != null) {
            for(int i = 0; i < tiles.length; i++) tiles[i] = null;
            tiles = null;
        }
        plainSurface = null;
        alphaSurface = null;
        shadowSurface = null;
        tiledSurface = null;
        font = null;
        brush = null;
        pattern = null;
        tileFirstRow = null;
        tileLastRow = null;
        tileRowCount = null;
        rowCounts = null;
        palette = null;
    }
    /**
      * Converts a raster operation and a colour into AND and XOR masks and returns
      * the mode code of the cheapest routine that applies them.
      */
    protected final int computeRopCode(int rawRop, int colour, int[] a, int[] x) {
        // negColour keeps only the 24 colour bits of the inverse, while -1 sets all 32 bits.
        int negColour = ~colour & 0xffffff;
        int and, xor;
        // Each operation becomes masks for (target AND and) XOR xor. For example, 3 is and 0 with
        // xor colour, a plain store; 6 keeps the target and XORs the colour; 8 uses negColour in
        // both, the inverse of target OR colour. Unknown codes act like 0 and clear.
        switch(rawRop) {
        case 0:
            and = 0;
            xor = 0;
            break;
        case 1:
            and = colour;
            xor = 0;
            break;
        case 2:
            and = colour;
            xor = colour;
            break;
        case 3:
            and = 0;
            xor = colour;
            break;
        case 4:
            and = negColour;
            xor = 0;
            break;
        case 5:
            and = -1;
            xor = 0;
            break;
        case 6:
            and = -1;
            xor = colour;
            break;
        case 7:
            and = negColour;
            xor = colour;
            break;
        case 8:
            and = negColour;
            xor = negColour;
            break;
        case 9:
            and = -1;
            xor = negColour;
            break;
        case 10:
            and = -1;
            xor = -1;
            break;
        case 11:
            and = negColour;
            xor = -1;
            break;
        case 12:
            and = 0;
            xor = negColour;
            break;
        case 13:
            and = colour;
            xor = negColour;
            break;
        case 14:
            and = colour;
            xor = -1;
            break;
        case 15:
            and = 0;
            xor = -1;
            break;
        default:
            and = 0;
            xor = 0;
            break;
        }
        // bits outside the mask are left unchanged
        and = and | ~planeMask;
        xor = xor & planeMask;
        // The mode names the cheapest routine. It is 3 when and is 0 (store xor), 6 when and is -1
        // (XOR only), 1 when xor is 0 (AND only), 7 when and is the inverse of xor (OR with xor),
        // and otherwise 15 for both. For example, operation 3 with colour 0x00ff00 and planeMask
        // 0xff gives and 0xffffff00, xor 0 and mode 1.
        int mode;
        if (and == 0) mode = 3;
        else if (and == -1) mode = 6;
        else if (xor == 0) mode = 1;
        else if ((and ^ xor) == -1) mode = 7;
        else mode = 15;
        a[0] = and;
        x[0] = xor;
        return mode;
    }
    // package-level access to the private drawing routines
    static void computeBrushPhase(TiledBitmap2 that, int left, int top, int[] x, int[] y) {
        that.computeBrushPhase(left, top, x, y);
    }
    static void fillPattern(TiledBitmap2 that, int[] tile, int offset, int count, int phaseX, int phaseY, int rop) {
        that.fillPattern(tile, offset, count, phaseX, phaseY, rop);
    }
    static void fillPatternRop(TiledBitmap2 that, int[] tile, int offset, int count, int phaseX, int phaseY, int rop) {
        that.fillPatternRop(tile, offset, count, phaseX, phaseY, rop);
    }
    static void computePatternPhase(TiledBitmap2 that, int left, int top, int[] x, int[] y) {
        that.computePatternPhase(left, top, x, y);
    }
    static void fillRows(TiledBitmap2 that, int[] tile, int offset, int mark, int length, int data) {
        that.fillRows(tile, offset, mark, length, data);
    }
    static void blendWithMask(TiledBitmap2 that, int[] targetTile, int targetPos, int[] image, int srcPos, int runLength, int rowStroke) {
        that.blendWithMask(targetTile, targetPos, image, srcPos, runLength, rowStroke);
    }
    static void copyWithRop(TiledBitmap2 that, int[] targetTile, int targetPos, int[] image, int srcPos, int runLength, int rowStroke) {
        that.copyWithRop(targetTile, targetPos, image, srcPos, runLength, rowStroke);
    }
    static int zero() { return 0; }
    static int one() { return 1; }
    static void renderSpan(TiledBitmap2 that, int x, int y, int w) { that.renderSpan(x, y, w); }
}
