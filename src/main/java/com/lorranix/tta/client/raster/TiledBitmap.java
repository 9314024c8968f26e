/*
 * Holds an image of 16-bit pixel values, one per int, split into horizontal bands of rows, and
 * draws into it. allocate makes a single band, or several when PlatformInfo reports browser id 2,
 * so that no band passes a byte limit. The pixel writers here find row y in band y / bandHeight at
 * offset (y - rowStart[band]) * stride + x. drawBitmap and drawInterlaced decode pixel streams
 * into the bands, in raw, run, 16x16 block or tileStore form. createRenderer loads drawing state
 * from a TileInfo into fields read by the raster-op, pattern and mask span routines, and returns
 * one of four renderers built in the constructor; allocate must run before drawing, and release
 * ends use of the object.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;
import com.lorranix.tta.client.platform.PlatformInfo;

public class TiledBitmap extends BitmapConstants implements FrameSource {

    /**
     * Pixel storage: one int array per band, each holding that band's rows back to back, stride
     * ints apart. Every band but the last holds bandHeight rows; the last holds only the rows that
     * remain.
     */
    protected int[][] tiles;
    /**
     * First image row held by each band. Subtracting it from y gives the row inside the band,
     * which every offset calculation here relies on.
     */
    protected int[] rowStart;
    /**
     * Last image row held by each band, inclusive. The block decoders compare output rows against
     * it to notice when writing must move on to the next band.
     */
    protected int[] rowEnd;
    /**
     * Number of bands, the ceiling of height / bandHeight.
     */
    protected int bandCount;
    /**
     * Rows in every band except possibly the last; y / bandHeight is the band holding row y.
     */
    protected int bandHeight;
    /**
     * Row count of each band, rowEnd - rowStart + 1, filled in by allocate.
     */
    protected int[] bandRows;
    /**
     * Scratch written by locate: for each band from firstBand to lastBand, how many rows of the
     * current request fall inside it.
     */
    protected int[] spanRows;
    /**
     * Band range of the latest locate call; drawBitmap reads these right after calling it, so
     * another locate in between would change them.
     */
    protected int firstBand;
    protected int lastBand;

    /**
     * Ints from the start of one row to the next; allocate sets it to width, so rows are packed
     * with no padding.
     */
    protected int stride;
    /**
     * Given the band arrays and row starts in allocate; drawBitmap passes encoding 3 to it instead
     * of decoding here.
     */
    protected BitmapDecompressor tileStore;

    /**
     * Colour table for the palette-indexed block types 7 and 8. The 0x20 header flag in the block
     * stream rewrites entries, and the values stay for later blocks and later calls.
     */
    protected int[] palette = new int[256];
    protected int width;
    protected int height;
    protected int depth;
    protected int colorMode = 3;
    /**
     * Returned by drawInterlaced and reused: each call overwrites this same object, so a caller
     * must copy it before drawing again.
     */
    protected Rectangle dirtyRect;
    /**
     * Code picked by computeOpCode for the foreground: 1 AND only, 3 store, 6 XOR only, 7 OR, 15
     * AND then XOR, all with fgAnd and fgXor.
     */
    protected int rasterOp;
    /**
     * Same kind of code computed for the background colour; maskFill takes its shortcuts only when
     * it equals rasterOp.
     */
    protected int maskRasterOp;
    /**
     * Width and height of maskSource; columnPhase, maskBlit and maskFill wrap columns and rows
     * with them.
     */
    int patternWidth;
    int patternHeight;
    /**
     * Width and height of patternSource; rowPhase, fillPattern and blitPattern wrap columns and
     * rows with them.
     */
    int sourceWidth;
    int sourceHeight;
    /**
     * Rows held in the first band of the pattern source, so pattern row r lies in band r /
     * sourceBandsPerRow at row r % sourceBandsPerRow.
     */
    int sourceBandsPerRow;
    /**
     * Number of bands in the pattern source, the ceiling of sourceHeight / sourceBandsPerRow.
     */
    int sourceBandCount;
    /**
     * Source whose int rows fillPattern and blitPattern repeat across a span; createRenderer
     * recomputes its geometry only when a different object is passed.
     */
    protected FrameSource patternSource;
    /**
     * One-bit source whose bytes maskBlit and maskFill test, least significant bit first.
     */
    protected FrameSource maskSource;
    /**
     * Fill style from TileInfo: 0 plain colour, 1 repeating pattern, 2 mask drawing only set bits,
     * 3 mask painting set bits with the foreground and clear bits with the background. It picks
     * both the renderer and the branch in applyMaskOp.
     */
    protected int kind;
    protected AnchoredBitmap[] font;
    /**
     * Bits of each pixel that drawing may change; -1 lets every bit change and lets applyMaskOp
     * use the faster blitPattern.
     */
    protected int planeMask;
    protected int foreground;
    protected int background;
    /**
     * Boolean function number 0..15 from TileInfo. The pattern and combine routines use it
     * directly; computeOpCode turns it into and/xor masks for constant colours.
     */
    protected int combineOp;
    /**
     * Anchor point of the pattern and the mask; rowPhase and columnPhase measure from it.
     */
    protected int originX;
    protected int originY;
    /**
     * Foreground masks: a pixel becomes (pixel & fgAnd) ^ fgXor. Bits outside planeMask are 1 in
     * fgAnd and 0 in fgXor, so they survive.
     */
    protected int fgAnd;
    protected int fgXor;
    /**
     * Background masks, used the same way by maskFill for pixels whose mask bit is clear.
     */
    protected int bgAnd;
    protected int bgXor;
    /**
     * One-element out-parameters for computeOpCode, reused on every createRenderer call so that
     * call allocates nothing.
     */
    private int[] andOut;
    private int[] xorOut;
    /**
     * Renderers built once in the constructor with this bitmap; createRenderer returns the one
     * matching kind 0..3, and release sets them to null.
     */
    BitmapPainter3 copyRenderer;
    TileBlit fillRenderer;
    MonoRopFill maskRenderer;
    PlanarBlitter patternRenderer;
    /**
     * Entry n has its low n bits set, for n from 0 to 8; the last entry, -1 as a byte, is all
     * eight bits.
     */
    static byte[] lowBitMasks;
    /**
     * Unit sizes; UNIT_4 and UNIT_4_ALT hold the same value 4.
     */
    protected static final int UNIT_4 = 4;
    protected static final int UNIT_2 = 2;
    protected static final int UNIT_1 = 1;
    protected static final int UNIT_4_ALT = 4;
    protected static final int UNIT_8 = 8;
    /**
     * 128, 64 and 32 are the bit values that the block decoders test for a new foreground colour,
     * a new background colour and a palette update.
     */
    protected static final int FLAG_SET_PIXEL = 128;
    protected static final int FLAG_SET_CHANNEL = 64;
    protected static final int FLAG_NIBBLE = 16;
    protected static final int FLAG_PALETTE_UPDATE = 32;
    protected static final int MASK_BIT_2 = 2;
    protected static final int MASK_BIT_1 = 1;

    static {
        // Built once per class; index n is the mask for a field n bits wide.
        TiledBitmap.lowBitMasks = new byte[] {
            0,
            1,
            3,
            7,
            15,
            31,
            63,
            127,
            -1
        };
    }
    
    /**
     * Sets neutral drawing state: function 3 and raster code 3, so drawing stores the colour;
     * every plane writable; and-masks keeping the low 16 bits. It also builds the four renderers
     * against this object. No pixel storage exists until allocate runs.
     */
    TiledBitmap() {
        this.tileStore = new BitmapDecompressor();
        this.palette = new int[256];
        this.colorMode = 3;
        this.dirtyRect = new Rectangle();
        this.rasterOp = 3;
        this.maskRasterOp = 3;
        this.planeMask = -1;
        this.combineOp = 3;
        this.fgAnd = 65535;
        this.bgAnd = 65535;
        this.andOut = new int[1];
        this.xorOut = new int[1];
        this.copyRenderer = new BitmapPainter3(this);
        this.fillRenderer = new TileBlit(this);
        this.maskRenderer = new MonoRopFill(this);
        this.patternRenderer = new PlanarBlitter(this);
    }
    
    /**
     * Builds the default state and then allocates; a false result from allocate is not passed on,
     * so tiles may still be null afterwards.
     */
    TiledBitmap(final int width, final int height) {
        this();
        this.allocate(width, height);
    }
    
    /**
     * Drops the arrays and renderers when the collector finalizes the object.
     */
    public void finalize() {
        this.release();
    }
    
    /**
     * Fills count pixels on each of rows rows from offset: fillRun writes the first row, then that
     * row is copied to each following row, stride apart. Every row must lie in the same band
     * array.
     */
    private final void fillRows(final int[] array, final int offset, final int count, final int rows, final int value) {
        this.fillRun(array, offset, value, count);
        int row = 1;
        int target = offset + this.stride;
        while (row < rows) {
            System.arraycopy(array, offset, array, target, count);
            ++row;
            target += this.stride;
        }
    }
    
    /**
     * Writes value into count ints from offset. Counts 0 to 3 are written one by one; longer runs
     * write four entries, then repeatedly copy the filled part onto its end, doubling it until
     * count is reached.
     */
    protected final void fillRun(final int[] array, final int offset, final int value, final int count) {
        int position = offset;
        switch (count) {
            case 0: {
                break;
            }
            case 1: {
                array[position++] = value;
                break;
            }
            case 2: {
                array[position++] = value;
                array[position] = value;
                break;
            }
            case 3: {
                array[position++] = value;
                array[position++] = value;
                array[position] = value;
                break;
            }
            default: {
                array[position++] = value;
                array[position++] = value;
                array[position++] = value;
                array[position++] = value;
                int filled = 4;
                while (filled < count) {
                    // Each copy is the smaller of what is filled and what is left, so it never
                    // passes offset + count. Example count 10: four written, then copies of 4 and
                    // 2.
                    final int chunk = (filled < count - filled) ? filled : (count - filled);
                    System.arraycopy(array, offset, array, position, chunk);
                    position += chunk;
                    filled += chunk;
                }
                break;
            }
        }
    }
    
    /**
     * Writes times copies of source[sourcePosition .. +length) into array from position. The first
     * copy comes from source; later ones double what is already in array. With times 0 or 1 the
     * single first copy is still made.
     */
    protected final void copyRuns(final int[] array, final int position, final int[] source, final int sourcePosition, final int length, final int times) {
        System.arraycopy(source, sourcePosition, array, position, length);
        int target = position + length;
        int copied = length;
        final int total = times * length;
        while (copied < total) {
            // Same doubling as fillRun: each arraycopy is the smaller of what is done and what
            // remains. Example length 3, times 5: copies of 3, 6 and then 3 give 15.
            final int chunk = (copied < total - copied) ? copied : (total - copied);
            System.arraycopy(array, position, array, target, chunk);
            target += chunk;
            copied += chunk;
        }
    }
    
    /**
     * Lays out width x height pixels in bands and passes the layout to tileStore. It returns false
     * when configure fails or any exception is raised; a zero width, for example, divides by zero
     * below.
     */
    public final boolean allocate(final int width, final int height) {
        this.width = width;
        this.height = height;
        try {
            this.stride = this.width;
            // Each pixel is a 16-bit value held in one int, hence the four bytes per pixel used
            // below.
            this.depth = 16;
            this.colorMode = 2;
            final int bytesPerPixel = 4;
            int remaining = width * height * bytesPerPixel;
            int bandBytes = remaining;
            // On browser id 2 a band is capped at 4190208 bytes; on any other browser bandBytes is
            // the whole image, giving one band of height rows.
            if (PlatformInfo.getBrowserId() == 2) {
                bandBytes = 4190208;
            }
            this.bandCount = 1;
            this.bandHeight = height;
            // Example on browser id 2 with width 1024: 4190208 / 4096 = 1023 rows per band, so
            // height 2048 needs (2048 + 1022) / 1023 = 3 bands.
            this.bandHeight = bandBytes / (width * bytesPerPixel);
            // Ceiling division, so a partial last band gets its own slot.
            this.bandCount = (height + this.bandHeight - 1) / this.bandHeight;
            this.tiles = new int[this.bandCount][];
            final int bandSize = this.bandHeight * width;
            this.rowStart = new int[this.bandCount];
            this.rowEnd = new int[this.bandCount];
            this.bandRows = new int[this.bandCount];
            this.spanRows = new int[this.bandCount];
            int nextRow = 0;
            for (int i = 0; i < this.bandCount; ++i) {
                // Bands before the last are full; the last takes only the bytes still left. For
                // 1024 x 2048 this gives rows 0-1022, 1023-2045, then a 2048-int band for rows
                // 2046-2047. With a single band remaining equals bandBytes, so the else branch
                // sizes it to the whole image.
                if (remaining > bandBytes) {
                    this.tiles[i] = new int[bandSize];
                    this.rowStart[i] = nextRow;
                    nextRow += this.bandHeight;
                    this.rowEnd[i] = nextRow - 1;
                }
                else {
                    this.tiles[i] = new int[remaining / bytesPerPixel];
                    this.rowStart[i] = nextRow;
                    nextRow += remaining / (bytesPerPixel * width);
                    this.rowEnd[i] = nextRow - 1;
                }
                this.bandRows[i] = this.rowEnd[i] - this.rowStart[i] + 1;
                // Always a full band is subtracted; after the last band the value is no longer
                // read.
                remaining -= bandSize * bytesPerPixel;
            }
            // tileStore receives the same band arrays and row starts, so encoding 3 addresses the
            // same layout as the decoders here.
            if (!this.tileStore.configure(this.width, this.height, this.stride, this.tiles, this.rowStart, this.bandHeight)) {
                return false;
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /** Records the bands touched by rows y..y+rows and returns the offset of (x, y) in the first band. */
    protected final int locate(final int x, final int y, final int rows) {
        // firstBand holds the top row y, lastBand the row y + rows - 1.
        this.firstBand = y / this.bandHeight;
        this.lastBand = (y + rows - 1) / this.bandHeight;
        for (int i = this.firstBand; i <= this.lastBand; ++i) {
            // Overlap of the request with each band. Example bandHeight 1023, y 1020, rows 10:
            // lastBand is 1029 / 1023 = 1, spanRows[0] = 1023 - 1020 = 3 and spanRows[1] = 1030 -
            // 1023 = 7.
            this.spanRows[i] = Math.min(y + rows, this.rowEnd[i] + 1) - Math.max(y, this.rowStart[i]);
        }
        // The offset is inside tiles[firstBand]; callers continue in later bands at row 0, where
        // only x is left of the offset.
        return (y - this.rowStart[this.firstBand]) * this.stride + x;
    }
    
    /** Decodes 16x16 blocks into an area that spans more than one band. */
    void decodeStrip(int offset, final byte[] data, int pos, final int x, final int y, final int w, final int h) {
        // offset is the start of row y in its band without x, since each block adds its own
        // column. Blocks are 16 x 16, narrower in the last column and shorter in the last row.
        final int right = x + w;
        final int bottom = y + h;
        // Foreground and background carry over from block to block within one call and start at 0.
        int foreColor = 0;
        int backColor = 0;
        // Corner, band and split state of the last block that wrote pixels, which a type-4 block
        // copies. Before any block sets them they point at the start of band 0.
        int prevX = 0;
        int prevY = 0;
        int prevBand = 0;
        int band = this.firstBand;
        // Band after the current one for a straddling block row; only read when split is 1.
        int[] nextTile = null;
        int prevSplit = 0;
        int rowY = y;
        while (rowY < bottom) {
            int blockH;
            if (rowY + 16 > bottom) {
                blockH = bottom - rowY;
            }
            else {
                blockH = 16;
            }
            int rowsInBand;
            int rowsInNext;
            int split;
            // The block row straddles bands when its top row and the row just below it lie in
            // different bands. Rows up to rowEnd stay, the rest go to row 0 of the next band.
            // Example bandHeight 1023, rowY 1015, blockH 16: 8 rows stay and 8 move on. A block
            // ending exactly at the boundary also counts, with rowsInNext 0.
            if (rowY / this.bandHeight != (rowY + blockH) / this.bandHeight) {
                rowsInBand = this.rowEnd[band] - rowY + 1;
                rowsInNext = blockH - rowsInBand;
                nextTile = this.tiles[band + 1];
                split = 1;
            }
            else {
                split = 0;
                rowsInBand = blockH;
                rowsInNext = 0;
            }
            int blockW;
            for (int colX = x; colX < right; colX += blockW) {
                // Re-read for every block because the run-length types move tile on to the next
                // band while decoding.
                int[] tile = this.tiles[band];
                if (colX + 16 > right) {
                    blockW = right - colX;
                }
                else {
                    blockW = 16;
                }
                // Header byte: 0x40 is followed by a two-byte little-endian background, 0x80 by a
                // foreground, 0x20 by a count byte and that many (index, two-byte colour) palette
                // entries. Each flag is cleared once read, so what is left selects the block type.
                byte type = data[pos++];
                if ((type & 0x40) != 0) {
                    backColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                    type &= ~0x40;
                }
                if ((type & 0x80) != 0) {
                    foreColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                    type &= ~0x80;
                }
                if ((type & 0x20) != 0) {
                    // Palette entries written here stay in effect for later blocks and later
                    // calls.
                    final int entries = data[pos++] & 0xff;
                    for (int k = 0; k < entries; ++k) {
                        final int index = data[pos++] & 0xff;
                        final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                        this.palette[index] = color;
                    }
                    type &= ~0x20;
                }
                // Types: 0 background fill; 2 background plus foreground rectangles; 6 background
                // plus a one-bit foreground mask; 1 raw pixels; 3 run-length pixels; 4 copy of the
                // previous block; 5 rectangles with their own colours; 7 and 8 are 3 and 1 with
                // one-byte palette indices. Any other type writes nothing and reads no further
                // bytes.
                switch (type) {
                    case 0:
                    case 2:
                    case 6: {
                        // Fill the first row, copy it down the rows in this band, then copy it
                        // again into the next band's rows, which start at offset colX there.
                        final int start = offset + colX;
                        this.fillRun(tile, start, backColor, blockW);
                        int row = 1;
                        int target = start + this.stride;
                        while (row < rowsInBand) {
                            System.arraycopy(tile, start, tile, target, blockW);
                            ++row;
                            target += this.stride;
                        }
                        int nextTarget = colX;
                        for (int k = 0; k < rowsInNext; ++k) {
                            System.arraycopy(tile, start, nextTile, nextTarget, blockW);
                            nextTarget += this.stride;
                        }
                        // Each rectangle is two bytes: dx and dy in the high and low nibbles of
                        // the first, width - 1 and height - 1 in the second, so sizes run 1..16.
                        // Example bytes 0x23, 0x41: a 5 x 2 rectangle at (2, 3) inside the block.
                        if (type == 2) {
                            prevX = colX;
                            prevY = rowY;
                            prevSplit = split;
                            prevBand = band;
                            final int rects = data[pos++] & 0xff;
                            for (int r = 0; r < rects; ++r) {
                                final int dx = data[pos] >>> 4 & 0xf;
                                final int dy = data[pos++] & 0xf;
                                final int rectW = (data[pos] >>> 4 & 0xf) + 1;
                                final int rectH = (data[pos++] & 0xf) + 1;
                                // A rectangle can begin in the next band or cross into it on its
                                // own, so its band and split come from its own top row rowY + dy.
                                final int rectBand = (rowY + dy) / this.bandHeight;
                                final int[] rectTile = this.tiles[rectBand];
                                int[] rectNext = null;
                                int rectStart;
                                // In another band the start comes from that band's rowStart; in
                                // the current band it is relative to offset.
                                if (rectBand != band) {
                                    rectStart = (rowY + dy - this.rowStart[rectBand]) * this.stride + (colX + dx);
                                }
                                else {
                                    rectStart = offset + dy * this.stride + (colX + dx);
                                }
                                int rowsA;
                                int rowsB;
                                // Same straddle test as for the block, applied to the rectangle's
                                // rows.
                                if ((rowY + dy) / this.bandHeight != (rowY + dy + rectH) / this.bandHeight) {
                                    rowsA = this.rowEnd[rectBand] - (rowY + dy) + 1;
                                    rowsB = rectH - rowsA;
                                    rectNext = this.tiles[rectBand + 1];
                                }
                                else {
                                    rowsA = rectH;
                                    rowsB = 0;
                                }
                                // The rectangle is drawn by filling its first row and copying that
                                // row down, like the background.
                                this.fillRun(rectTile, rectStart, foreColor, rectW);
                                int rectRow = 1;
                                int rectTarget = rectStart + this.stride;
                                while (rectRow < rowsA) {
                                    System.arraycopy(rectTile, rectStart, rectTile, rectTarget, rectW);
                                    ++rectRow;
                                    rectTarget += this.stride;
                                }
                                int nextRectTarget = colX + dx;
                                for (int k = 0; k < rowsB; ++k) {
                                    System.arraycopy(rectTile, rectStart, rectNext, nextRectTarget, rectW);
                                    nextRectTarget += this.stride;
                                }
                            }
                        }
                        else if (type == 6) {
                            prevX = colX;
                            prevY = rowY;
                            prevSplit = split;
                            prevBand = band;
                            int rowPos = start;
                            for (int r = 0; r < rowsInBand; ++r) {
                                int p = rowPos;
                                final byte bits = data[pos++];
                                // A zero byte skips all eight pixels without testing bits.
                                if (bits != 0) {
                                    if ((bits & 0x1) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x2) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x4) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x8) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x10) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x20) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x40) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x80) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                }
                                else {
                                    p += 8;
                                }
                                // The second byte covers columns 8 to 15; blocks 8 wide or less
                                // have only one byte per row.
                                if (blockW > 8) {
                                    final byte moreBits = data[pos++];
                                    if (moreBits != 0) {
                                        if ((moreBits & 0x1) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x2) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x4) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x8) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x10) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x20) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x40) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x80) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                    }
                                }
                                rowPos += this.stride;
                            }
                            // Rows past the band boundary read their mask bytes in the same order
                            // and write into the next band from column colX.
                            int nextRowPos = colX;
                            for (int r = 0; r < rowsInNext; ++r) {
                                int p = nextRowPos;
                                final byte bits = data[pos++];
                                if (bits != 0) {
                                    if ((bits & 0x1) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x2) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x4) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x8) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x10) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x20) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x40) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x80) != 0) {
                                        nextTile[p] = foreColor;
                                    }
                                    ++p;
                                }
                                else {
                                    p += 8;
                                }
                                if (blockW > 8) {
                                    final byte moreBits = data[pos++];
                                    if (moreBits != 0) {
                                        if ((moreBits & 0x1) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x2) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x4) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x8) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x10) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x20) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x40) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x80) != 0) {
                                            nextTile[p] = foreColor;
                                        }
                                        ++p;
                                    }
                                }
                                nextRowPos += this.stride;
                            }
                        }
                        break;
                    }
                    // Raw pixels, two little-endian bytes each, row by row; the last rowsInNext
                    // rows go to the next band.
                    case 1: {
                        int rowPos = offset + colX;
                        prevX = colX;
                        prevY = rowY;
                        prevSplit = split;
                        prevBand = band;
                        for (int r = 0; r < rowsInBand; ++r) {
                            int p = rowPos;
                            for (int c = 0; c < blockW; ++c) {
                                tile[p++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                            }
                            rowPos += this.stride;
                        }
                        int nextRowPos = colX;
                        for (int r = 0; r < rowsInNext; ++r) {
                            int p = nextRowPos;
                            for (int c = 0; c < blockW; ++c) {
                                nextTile[p++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                            }
                            nextRowPos += this.stride;
                        }
                        break;
                    }
                    // Run-length pixels: each control byte has the mode in bit 7 and a length of
                    // 0..127 in bits 0-6. Mode 0 is followed by length literal two-byte pixels,
                    // mode 1 by one colour for length pixels. Runs flow across block rows and
                    // decoding stops once blockW * blockH pixels are done.
                    case 3: {
                        int dst = offset + colX;
                        prevX = colX;
                        prevY = rowY;
                        prevSplit = split;
                        prevBand = band;
                        int done = 0;
                        final int total = blockW * blockH;
                        // curBand and rowBase follow the output into the next band; rowBase +
                        // (done / blockW) * stride always gives the current row inside tile.
                        int curBand = band;
                        int rowBase = offset;
                        while (done < total) {
                            final int control = data[pos++] & 0xff;
                            final int mode = (control & 0x80) >>> 7;
                            final int length = control & 0x7f;
                            switch (mode) {
                                case 0: {
                                    // First part: only up to the end of the current block row.
                                    // Example blockW 16, done 10, length 40: 6 pixels finish the
                                    // row, leaving 34, two whole rows plus 2 pixels.
                                    int run = Math.min(length, blockW - done % blockW);
                                    done += run;
                                    int left = length - run;
                                    while (run-- != 0) {
                                        tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                    }
                                    // When the next row lies past rowEnd, output moves to the next
                                    // band: dst restarts at colX of its row 0 and rowBase goes
                                    // negative so the formula lands there. Example rowY 1020,
                                    // rowEnd 1022, done 48: row 1023 starts band + 1, rowBase = -3
                                    // * stride, and done 50 maps to colX + 2.
                                    if (rowY + done / blockW > this.rowEnd[curBand]) {
                                        ++curBand;
                                        tile = this.tiles[curBand];
                                        dst = colX;
                                        rowBase = -this.stride * (done / blockW);
                                    }
                                    else {
                                        dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    // left is now whole rows plus a remainder; the whole rows are
                                    // written first.
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        int n = blockW;
                                        while (n-- != 0) {
                                            tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                        }
                                        done += blockW;
                                        left -= blockW;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            // dst sits just past the row written, so stride -
                                            // blockW reaches the block's column in the next row.
                                            dst += this.stride - blockW;
                                        }
                                    }
                                    // The remainder is shorter than a row, so it ends within a row
                                    // and dst is recomputed from done.
                                    if (left != 0) {
                                        done += left;
                                        while (left-- != 0) {
                                            tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                        }
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                        }
                                    }
                                    break;
                                }
                                // Mode 1 reads one colour. fillRun does not move dst, so each part
                                // sets dst afterwards; between whole rows a plain stride moves it
                                // down.
                                case 1: {
                                    final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                    final int run = Math.min(length, blockW - done % blockW);
                                    this.fillRun(tile, dst, color, run);
                                    done += run;
                                    int left = length - run;
                                    if (rowY + done / blockW > this.rowEnd[curBand]) {
                                        ++curBand;
                                        tile = this.tiles[curBand];
                                        dst = colX;
                                        rowBase = -this.stride * (done / blockW);
                                    }
                                    else {
                                        dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        this.fillRun(tile, dst, color, blockW);
                                        done += blockW;
                                        left -= blockW;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst += this.stride;
                                        }
                                    }
                                    if (left != 0) {
                                        this.fillRun(tile, dst, color, left);
                                        done += left;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // repeat the previously decoded block
                        int dst = offset + colX;
                        // The source is the block recorded at (prevX, prevY) in prevBand. Type 4
                        // does not record itself, so several type-4 blocks in a row all copy the
                        // same earlier block.
                        int src = (prevY - this.rowStart[prevBand]) * this.stride + prevX;
                        int[] srcTile = this.tiles[prevBand];
                        // When the source block was split, its later rows sit at row 0 of the
                        // following band, so the source pointer changes tile once the row test
                        // reaches that band's rowEnd.
                        if (prevSplit != 0) {
                            int srcBand = prevBand;
                            for (int r = 0; r < rowsInBand; ++r) {
                                System.arraycopy(srcTile, src, tile, dst, blockW);
                                dst += this.stride;
                                if (prevY + r >= this.rowEnd[srcBand]) {
                                    ++srcBand;
                                    srcTile = this.tiles[srcBand];
                                    src = prevX;
                                }
                                else {
                                    src += this.stride;
                                }
                            }
                            int nextDst = colX;
                            for (int r = 0; r < rowsInNext; ++r) {
                                System.arraycopy(srcTile, src, nextTile, nextDst, blockW);
                                nextDst += this.stride;
                                if (prevY + r >= this.rowEnd[srcBand]) {
                                    ++srcBand;
                                    srcTile = this.tiles[srcBand];
                                    src = prevX;
                                }
                                else {
                                    src += this.stride;
                                }
                            }
                            break;
                        }
                        // Unsplit source: its rows are consecutive in one band, stride apart.
                        for (int r = 0; r < rowsInBand; ++r) {
                            System.arraycopy(srcTile, src, tile, dst, blockW);
                            dst += this.stride;
                            src += this.stride;
                        }
                        int nextDst = colX;
                        for (int r = 0; r < rowsInNext; ++r) {
                            System.arraycopy(srcTile, src, nextTile, nextDst, blockW);
                            nextDst += this.stride;
                            src += this.stride;
                        }
                        break;
                    }
                    // Each rectangle carries its own two-byte colour before its two geometry
                    // bytes. There is no background fill, so pixels outside the rectangles keep
                    // their earlier values.
                    case 5: {
                        final int rects = data[pos++] & 0xff;
                        for (int r = 0; r < rects; ++r) {
                            final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                            final int dx = data[pos] >>> 4 & 0xf;
                            final int dy = data[pos++] & 0xf;
                            final int rectW = (data[pos] >>> 4 & 0xf) + 1;
                            final int rectH = (data[pos++] & 0xf) + 1;
                            final int rectBand = (rowY + dy) / this.bandHeight;
                            final int[] rectTile = this.tiles[rectBand];
                            int[] rectNext = null;
                            int rectStart;
                            if (rectBand != band) {
                                rectStart = (rowY + dy - this.rowStart[rectBand]) * this.stride + (colX + dx);
                            }
                            else {
                                rectStart = offset + dy * this.stride + (colX + dx);
                            }
                            int rowsA;
                            int rowsB;
                            if ((rowY + dy) / this.bandHeight != (rowY + dy + rectH) / this.bandHeight) {
                                rowsA = this.rowEnd[rectBand] - (rowY + dy) + 1;
                                rowsB = rectH - rowsA;
                                rectNext = this.tiles[rectBand + 1];
                            }
                            else {
                                rowsA = rectH;
                                rowsB = 0;
                            }
                            this.fillRun(rectTile, rectStart, color, rectW);
                            int rectRow = 1;
                            int rectTarget = rectStart + this.stride;
                            while (rectRow < rowsA) {
                                System.arraycopy(rectTile, rectStart, rectTile, rectTarget, rectW);
                                ++rectRow;
                                rectTarget += this.stride;
                            }
                            int nextRectTarget = colX + dx;
                            for (int k = 0; k < rowsB; ++k) {
                                System.arraycopy(rectTile, rectStart, rectNext, nextRectTarget, rectW);
                                nextRectTarget += this.stride;
                            }
                        }
                        // Recorded after drawing, so a later type 4 copies this block's area.
                        prevX = colX;
                        prevY = rowY;
                        prevSplit = split;
                        prevBand = band;
                        break;
                    }
                    // Same run layout as type 3, but each pixel is one byte looked up in palette.
                    case 7: {
                        int dst = offset + colX;
                        prevX = colX;
                        prevY = rowY;
                        prevSplit = split;
                        prevBand = band;
                        int done = 0;
                        final int total = blockW * blockH;
                        int curBand = band;
                        int rowBase = offset;
                        while (done < total) {
                            final int control = data[pos++] & 0xff;
                            final int mode = (control & 0x80) >>> 7;
                            final int length = control & 0x7f;
                            switch (mode) {
                                case 0: {
                                    int run = Math.min(length, blockW - done % blockW);
                                    done += run;
                                    int left = length - run;
                                    while (run-- != 0) {
                                        tile[dst++] = this.palette[data[pos++] & 0xff];
                                    }
                                    if (rowY + done / blockW > this.rowEnd[curBand]) {
                                        ++curBand;
                                        tile = this.tiles[curBand];
                                        dst = colX;
                                        rowBase = -this.stride * (done / blockW);
                                    }
                                    else {
                                        dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        int n = blockW;
                                        while (n-- != 0) {
                                            tile[dst++] = this.palette[data[pos++] & 0xff];
                                        }
                                        done += blockW;
                                        left -= blockW;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst += this.stride - blockW;
                                        }
                                    }
                                    if (left != 0) {
                                        done += left;
                                        while (left-- != 0) {
                                            tile[dst++] = this.palette[data[pos++] & 0xff];
                                        }
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    final int color = this.palette[data[pos++] & 0xff];
                                    final int run = Math.min(length, blockW - done % blockW);
                                    this.fillRun(tile, dst, color, run);
                                    done += run;
                                    int left = length - run;
                                    if (rowY + done / blockW > this.rowEnd[curBand]) {
                                        ++curBand;
                                        tile = this.tiles[curBand];
                                        dst = colX;
                                        rowBase = -this.stride * (done / blockW);
                                    }
                                    else {
                                        dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        this.fillRun(tile, dst, color, blockW);
                                        done += blockW;
                                        left -= blockW;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst += this.stride;
                                        }
                                    }
                                    if (left != 0) {
                                        this.fillRun(tile, dst, color, left);
                                        done += left;
                                        if (rowY + done / blockW > this.rowEnd[curBand]) {
                                            ++curBand;
                                            tile = this.tiles[curBand];
                                            dst = colX;
                                            rowBase = -this.stride * (done / blockW);
                                        }
                                        else {
                                            dst = rowBase + done / blockW * this.stride + (done % blockW + colX);
                                        }
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Raw pixels as one-byte palette indices, row by row, continuing into the next
                    // band for split blocks.
                    case 8: {
                        int rowPos = offset + colX;
                        prevX = colX;
                        prevY = rowY;
                        prevSplit = split;
                        prevBand = band;
                        for (int r = 0; r < rowsInBand; ++r) {
                            int p = rowPos;
                            for (int c = 0; c < blockW; ++c) {
                                tile[p++] = this.palette[data[pos++] & 0xff];
                            }
                            rowPos += this.stride;
                        }
                        int nextRowPos = colX;
                        for (int r = 0; r < rowsInNext; ++r) {
                            int p = nextRowPos;
                            for (int c = 0; c < blockW; ++c) {
                                nextTile[p++] = this.palette[data[pos++] & 0xff];
                            }
                            nextRowPos += this.stride;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Next block row: if it starts in another band, offset is rebuilt from that band's
            // rowStart; otherwise it moves down blockH rows.
            rowY += blockH;
            final int newBand = rowY / this.bandHeight;
            if (band != newBand) {
                band = newBand;
                offset = (rowY - this.rowStart[band]) * this.stride;
            }
            else {
                offset += blockH * this.stride;
            }
        }
    }
    
    /** Decodes 16x16 blocks into an area that lies within the first band. */
    void decodeBand(int offset, final byte[] data, int pos, final int x, final int y, final int w, final int h) {
        // The whole area lies in tiles[firstBand], so there are no band checks and every position
        // is relative to offset. Block layout and types match decodeStrip.
        final int right = x + w;
        final int bottom = y + h;
        int foreColor = 0;
        int backColor = 0;
        // Start of the last block that wrote pixels, copied by type 4; types 0 and 4 leave it
        // unchanged, and it is 0 until a block sets it.
        int prevStart = 0;
        final int[] tile = this.tiles[this.firstBand];
        int rowY = y;
        while (rowY < bottom) {
            int blockH;
            if (rowY + 16 > bottom) {
                blockH = bottom - rowY;
            }
            else {
                blockH = 16;
            }
            int blockW;
            for (int colX = x; colX < right; colX += blockW) {
                if (colX + 16 > right) {
                    blockW = right - colX;
                }
                else {
                    blockW = 16;
                }
                // Header flags as in decodeStrip: new background, new foreground and palette
                // update, each cleared after it is read.
                byte type = data[pos++];
                if ((type & 0x40) != 0) {
                    backColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                    type &= ~0x40;
                }
                if ((type & 0x80) != 0) {
                    foreColor = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                    type &= ~0x80;
                }
                if ((type & 0x20) != 0) {
                    final int entries = data[pos++] & 0xff;
                    for (int k = 0; k < entries; ++k) {
                        final int index = data[pos++] & 0xff;
                        final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                        this.palette[index] = color;
                    }
                    type &= ~0x20;
                }
                switch (type) {
                    case 0:
                    case 2:
                    case 6: {
                        // Background fill: first row by fillRun, the remaining blockH - 1 rows
                        // copied from it.
                        final int start = offset + colX;
                        this.fillRun(tile, start, backColor, blockW);
                        int row = 1;
                        int target = start + this.stride;
                        while (row < blockH) {
                            System.arraycopy(tile, start, tile, target, blockW);
                            ++row;
                            target += this.stride;
                        }
                        // Foreground rectangles, two bytes each as in decodeStrip; all lie in this
                        // band, so each is filled row by row from its own first row.
                        if (type == 2) {
                            prevStart = start;
                            final int rects = data[pos++] & 0xff;
                            for (int r = 0; r < rects; ++r) {
                                final int dx = data[pos] >>> 4 & 0xf;
                                final int dy = data[pos++] & 0xf;
                                final int rectW = (data[pos] >>> 4 & 0xf) + 1;
                                final int rectH = (data[pos++] & 0xf) + 1;
                                final int rectStart = offset + dy * this.stride + (colX + dx);
                                this.fillRun(tile, rectStart, foreColor, rectW);
                                int rectRow = 1;
                                int rectTarget = rectStart + this.stride;
                                while (rectRow < rectH) {
                                    System.arraycopy(tile, rectStart, tile, rectTarget, rectW);
                                    ++rectRow;
                                    rectTarget += this.stride;
                                }
                            }
                        }
                        else if (type == 6) {
                            // One-bit mask over the background: one byte per row, or two when
                            // blockW > 8, with bit 0 leftmost.
                            prevStart = start;
                            int rowPos = start;
                            for (int r = 0; r < blockH; ++r) {
                                int p = rowPos;
                                final byte bits = data[pos++];
                                if (bits != 0) {
                                    if ((bits & 0x1) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x2) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x4) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x8) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x10) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x20) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x40) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                    if ((bits & 0x80) != 0) {
                                        tile[p] = foreColor;
                                    }
                                    ++p;
                                }
                                else {
                                    p += 8;
                                }
                                if (blockW > 8) {
                                    final byte moreBits = data[pos++];
                                    if (moreBits != 0) {
                                        if ((moreBits & 0x1) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x2) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x4) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x8) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x10) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x20) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x40) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                        if ((moreBits & 0x80) != 0) {
                                            tile[p] = foreColor;
                                        }
                                        ++p;
                                    }
                                }
                                rowPos += this.stride;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // Raw two-byte little-endian pixels, row by row.
                        int rowPos = offset + colX;
                        prevStart = rowPos;
                        for (int r = 0; r < blockH; ++r) {
                            int p = rowPos;
                            for (int c = 0; c < blockW; ++c) {
                                tile[p++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                            }
                            rowPos += this.stride;
                        }
                        break;
                    }
                    case 3: {
                        // Run-length pixels with the control-byte layout described in decodeStrip;
                        // runs cross block rows.
                        int dst = offset + colX;
                        prevStart = dst;
                        int done = 0;
                        final int total = blockW * blockH;
                        while (done < total) {
                            final int control = data[pos++] & 0xff;
                            final int mode = (control & 0x80) >>> 7;
                            final int length = control & 0x7f;
                            switch (mode) {
                                case 0: {
                                    int run = Math.min(length, blockW - done % blockW);
                                    done += run;
                                    int left = length - run;
                                    while (run-- != 0) {
                                        tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                    }
                                    // Recompute dst from done: row done / blockW and column done %
                                    // blockW, both measured from the block's corner.
                                    dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        int n = blockW;
                                        while (n-- != 0) {
                                            tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                        }
                                        done += blockW;
                                        left -= blockW;
                                        // dst is just past the row written; stride - blockW
                                        // reaches the next row's start.
                                        dst += this.stride - blockW;
                                    }
                                    if (left != 0) {
                                        done += left;
                                        while (left-- != 0) {
                                            tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                        }
                                        dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    break;
                                }
                                case 1: {
                                    // One colour for the whole run. fillRun leaves dst unchanged,
                                    // so each part advances it afterwards.
                                    final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                                    final int run = Math.min(length, blockW - done % blockW);
                                    this.fillRun(tile, dst, color, run);
                                    done += run;
                                    int left = length - run;
                                    dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        this.fillRun(tile, dst, color, blockW);
                                        done += blockW;
                                        left -= blockW;
                                        dst += this.stride;
                                    }
                                    if (left != 0) {
                                        this.fillRun(tile, dst, color, left);
                                        done += left;
                                        dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // repeat the previously decoded block
                        int dst = offset + colX;
                        // Copies blockH rows of blockW pixels from prevStart, using this block's
                        // size even if the earlier block had another size.
                        int src = prevStart;
                        for (int r = 0; r < blockH; ++r) {
                            System.arraycopy(tile, src, tile, dst, blockW);
                            dst += this.stride;
                            src += this.stride;
                        }
                        break;
                    }
                    case 5: {
                        // Records its corner before drawing; rectangles carry their own colours
                        // and there is no background fill.
                        prevStart = offset + colX;
                        final int rects = data[pos++] & 0xff;
                        for (int r = 0; r < rects; ++r) {
                            final int color = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                            final int dx = data[pos] >>> 4 & 0xf;
                            final int dy = data[pos++] & 0xf;
                            final int rectW = (data[pos] >>> 4 & 0xf) + 1;
                            final int rectH = (data[pos++] & 0xf) + 1;
                            // Rectangle geometry as in type 2, filled row by row with fillRun.
                            int rectPos = offset + dy * this.stride + (colX + dx);
                            for (int k = 0; k < rectH; ++k) {
                                this.fillRun(tile, rectPos, color, rectW);
                                rectPos += this.stride;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Same runs as type 3, with one-byte palette indices.
                        int dst = offset + colX;
                        prevStart = dst;
                        int done = 0;
                        final int total = blockW * blockH;
                        while (done < total) {
                            final int control = data[pos++] & 0xff;
                            final int mode = (control & 0x80) >>> 7;
                            final int length = control & 0x7f;
                            switch (mode) {
                                case 0: {
                                    int run = Math.min(length, blockW - done % blockW);
                                    done += run;
                                    int left = length - run;
                                    while (run-- != 0) {
                                        tile[dst++] = this.palette[data[pos++] & 0xff];
                                    }
                                    dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        int n = blockW;
                                        while (n-- != 0) {
                                            tile[dst++] = this.palette[data[pos++] & 0xff];
                                        }
                                        done += blockW;
                                        left -= blockW;
                                        dst += this.stride - blockW;
                                    }
                                    if (left != 0) {
                                        done += left;
                                        while (left-- != 0) {
                                            tile[dst++] = this.palette[data[pos++] & 0xff];
                                        }
                                        dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    break;
                                }
                                case 1: {
                                    final int color = this.palette[data[pos++] & 0xff];
                                    final int run = Math.min(length, blockW - done % blockW);
                                    this.fillRun(tile, dst, color, run);
                                    done += run;
                                    int left = length - run;
                                    dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    int rows = left / blockW;
                                    while (rows-- != 0) {
                                        this.fillRun(tile, dst, color, blockW);
                                        done += blockW;
                                        left -= blockW;
                                        dst += this.stride;
                                    }
                                    if (left != 0) {
                                        this.fillRun(tile, dst, color, left);
                                        done += left;
                                        dst = offset + done / blockW * this.stride + (done % blockW + colX);
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 8: {
                        // Raw one-byte palette indices, row by row.
                        int rowPos = offset + colX;
                        prevStart = rowPos;
                        for (int r = 0; r < blockH; ++r) {
                            int p = rowPos;
                            for (int c = 0; c < blockW; ++c) {
                                tile[p++] = this.palette[data[pos++] & 0xff];
                            }
                            rowPos += this.stride;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            rowY += blockH;
            // The whole call stays in one band, so moving down blockH rows always suffices.
            offset += blockH * this.stride;
        }
    }
    
    /**
     * Writes a w x h area at (x, y) from data at pos. Encodings: 0 raw, 1 runs per row, 3 handed
     * to tileStore, 4 16 x 16 blocks; others do nothing. length is read only by encoding 3.
     */
    public void drawBitmap(final byte[] data, int pos, final int encoding, final int x, final int y, final int w, final int h, final int length) {
        // Clip at the right edge. Example width 800, x 790, w 16: 10 pixels kept.
        final int clippedWidth = (x + w < this.width) ? w : (this.width - x);
        switch (encoding) {
            case 0: {
                // Raw two-byte pixels, band by band, with the row counts that locate stored in
                // spanRows.
                int rowPos = this.locate(x, y, h);
                for (int band = this.firstBand; band <= this.lastBand; ++band) {
                    final int[] tile = this.tiles[band];
                    final int rows = this.spanRows[band];
                    for (int r = 0; r < rows; ++r) {
                        int p = rowPos;
                        for (int c = 0; c < clippedWidth; ++c) {
                            tile[p++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                        }
                        // Skips the source bytes of pixels cut off at the right edge, two per
                        // pixel.
                        pos += (w - clippedWidth) * 2;
                        rowPos += this.stride;
                    }
                    // Later bands start at their row 0, so only x is left of the offset.
                    rowPos = x;
                }
                return;
            }
            case 1: {
                int src = pos;
                int rowPos = this.locate(x, y, h);
                for (int band = this.firstBand; band <= this.lastBand; ++band) {
                    final int[] tile = this.tiles[band];
                    final int rows = this.spanRows[band];
                    int linePos = rowPos;
                    for (int r = 0; r < rows; ++r) {
                        int dst = linePos;
                        int runLength;
                        for (int done = 0; done < clippedWidth; done += runLength) {
                            // Each run starts with a 16-bit header read by ByteOps.readUShortLE:
                            // bits 12-15 are the pattern length, bits 0-11 the count. Pattern 0:
                            // count literal pixels; 1: one pixel repeated count times; n >= 2: n
                            // pixels repeated count times.
                            final int header = ByteOps.readUShortLE(data, src);
                            src += 2;
                            final int patternLength = header >> 12;
                            runLength = header & 0xfff;
                            if (patternLength == 0) {
                                for (int k = 0; k < runLength; ++k) {
                                    tile[dst++] = data[src++] & 0xff | (data[src++] & 0xff) << 8;
                                }
                            }
                            else if (patternLength != 1) {
                                // a pattern of several pixels repeated runLength times
                                final int patternStart = dst;
                                for (int k = 0; k < patternLength; ++k) {
                                    tile[dst++] = data[src++] & 0xff | (data[src++] & 0xff) << 8;
                                }
                                // One copy is already written, so copyRuns adds count - 1 more.
                                // runLength then becomes the pixel total that done advances by.
                                // Example header 0x3005: 3 pixels read, 4 more copies, 15 pixels.
                                --runLength;
                                this.copyRuns(tile, dst, tile, patternStart, patternLength, runLength);
                                dst += runLength * patternLength;
                                runLength = (runLength + 1) * patternLength;
                            }
                            else {
                                // Pattern length 1: a single pixel filled runLength times.
                                this.fillRun(tile, dst, data[src++] & 0xff | (data[src++] & 0xff) << 8, runLength);
                                dst += runLength;
                            }
                        }
                        linePos += this.stride;
                    }
                    rowPos = x;
                }
                return;
            }
            case 3: {
                final int header = ByteOps.readUShortLE(data, pos);
                // Two header bytes are read here; the rest, length - 2 bytes, goes to tileStore
                // together with the bottom row y + h - 1.
                this.tileStore.decompress(data, pos + 2, x, y + h - 1, header, length - 2);
                return;
            }
            case 4: {
                // The offset is taken at column 0 because the block decoders add each block's
                // column. An area inside one band goes to the simpler decodeBand.
                final int offset = this.locate(0, y, h);
                if (this.firstBand != this.lastBand) {
                    this.decodeStrip(offset, data, pos, x, y, w, h);
                    return;
                }
                this.decodeBand(offset, data, pos, x, y, w, h);
                return;
            }
            default: {
                return;
            }
        }
    }
    
    /** Writes interlaced rows and returns the area that was touched. */
    public Rectangle drawInterlaced(final byte[] data, int pos, final int encoding, final int x, final int y, final int w, final int h, final int lines, final int startRow, int step) {
        final int left = x;
        final int right = x + w;
        int minY = this.height;
        int maxY = 0;
        final int clippedWidth = (x + w < this.width) ? w : (this.width - x);
        switch (encoding) {
            case 0: {
                // Rows move by step; when a pass runs past the area, step halves and the next pass
                // starts at y + step / 2. Example y 0, h 16, step 8, startRow 0: rows 0 and 8,
                // then 2, 6, 10, 14, then 1, 3, ..., 15.
                int row = startRow;
                for (int line = 0; line < lines; ++line) {
                    if (row < minY) {
                        minY = row;
                    }
                    if (row > maxY) {
                        maxY = row;
                    }
                    // Each row finds its own band, so the rows of one call may land in different
                    // bands.
                    final int band = row / this.bandHeight;
                    final int[] tile = this.tiles[band];
                    int dst = (row - this.rowStart[band]) * this.stride + x;
                    for (int c = 0; c < clippedWidth; ++c) {
                        tile[dst++] = data[pos++] & 0xff | (data[pos++] & 0xff) << 8;
                    }
                    // Skips the source bytes of clipped pixels, two per pixel, as drawBitmap
                    // encoding 0 does.
                    pos += (w - clippedWidth) * 2;
                    row += step;
                    if (row >= y + h) {
                        step /= 2;
                        row = y + step / 2;
                    }
                }
                break;
            }
            case 1: {
                int src = pos;
                int row = startRow;
                for (int line = 0; line < lines; ++line) {
                    int done = 0;
                    if (row < minY) {
                        minY = row;
                    }
                    if (row > maxY) {
                        maxY = row;
                    }
                    final int band = row / this.bandHeight;
                    final int[] tile = this.tiles[band];
                    int dst = (row - this.rowStart[band]) * this.stride + x;
                    int runLength;
                    // Same run headers as drawBitmap encoding 1, decoded until the clipped width
                    // is covered.
                    for (; done < clippedWidth; done += runLength) {
                        final int header = ByteOps.readUShortLE(data, src);
                        src += 2;
                        final int patternLength = header >> 12;
                        runLength = header & 0xfff;
                        if (patternLength == 0) {
                            for (int k = 0; k < runLength; ++k) {
                                tile[dst++] = data[src++] & 0xff | (data[src++] & 0xff) << 8;
                            }
                        }
                        else if (patternLength != 1) {
                            final int patternStart = dst;
                            for (int k = 0; k < patternLength; ++k) {
                                tile[dst++] = data[src++] & 0xff | (data[src++] & 0xff) << 8;
                            }
                            --runLength;
                            this.copyRuns(tile, dst, tile, patternStart, patternLength, runLength);
                            dst += runLength * patternLength;
                            runLength = (runLength + 1) * patternLength;
                        }
                        else {
                            this.fillRun(tile, dst, data[src++] & 0xff | (data[src++] & 0xff) << 8, runLength);
                            dst += runLength;
                        }
                    }
                    row += step;
                    if (row >= y + h) {
                        step /= 2;
                        row = y + step / 2;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // The rectangle spans the full requested width w, even where fewer pixels were written.
        this.dirtyRect.x = left;
        this.dirtyRect.y = minY;
        this.dirtyRect.width = right - left;
        this.dirtyRect.height = maxY - minY + 1;
        return this.dirtyRect;
    }
    
    /**
     * Returns width. This class reads any FrameSource the same way: getDepth gives the width,
     * getStride the height, getHeight the row stride, getWidth the depth.
     */
    public int getDepth() {
        return this.width;
    }
    
    /**
     * Returns height, the value createRenderer reads as a source's height.
     */
    public int getStride() {
        return this.height;
    }
    
    /**
     * Returns the bit depth, 16 once allocate has run.
     */
    public int getWidth() {
        return this.depth;
    }
    
    /**
     * Returns the row stride in ints; createRenderer divides a band's length by this value to get
     * rows per band.
     */
    public int getHeight() {
        return this.stride;
    }
    
    /**
     * There is no byte view of the pixels: they live only in the int bands.
     */
    public byte[] getPixels() {
        return null;
    }
    
    public byte[][] getByteRows() {
        return null;
    }
    
    /**
     * Returns the band arrays themselves, so writes through the result change this bitmap.
     */
    public int[][] getIntRows() {
        return this.tiles;
    }
    
    /**
     * Applies the foreground masks to count pixels of row y from x; the span must stay in one row
     * of one band. Code 3 stores fgXor with fillRun, 1 only ANDs, 6 only XORs, and anything else
     * ANDs then XORs.
     */
    protected void applyRasterOp(final int x, final int y, final int count) {
        final int band = y / this.bandHeight;
        final int start = (y - this.rowStart[band]) * this.stride + x;
        final int[] array = this.tiles[band];
        final int end = start + count;
        int i = start;
        switch (this.rasterOp) {
            case 1: {
                while (i < end) {
                    array[i] &= this.fgAnd;
                    ++i;
                }
                break;
            }
            case 3: {
                this.fillRun(array, start, this.fgXor, count);
                break;
            }
            case 6: {
                while (i < end) {
                    array[i] ^= this.fgXor;
                    ++i;
                }
                break;
            }
            // Code 7 is chosen only when fgAnd is ~fgXor, and then (p & ~fgXor) ^ fgXor equals p |
            // fgXor.
            case 7: {
                while (i < end) {
                    array[i] |= this.fgXor;
                    ++i;
                }
                break;
            }
            default: {
                while (i < end) {
                    array[i] &= this.fgAnd;
                    array[i] ^= this.fgXor;
                    ++i;
                }
                break;
            }
        }
    }
    
    /**
     * Draws one span of count pixels on row y from x according to kind; kinds outside 0..3 draw
     * nothing.
     */
    private void applyMaskOp(final int x, final int y, final int count) {
        final int band = y / this.bandHeight;
        final int start = (y - this.rowStart[band]) * this.stride + x;
        final int[] array = this.tiles[band];
        switch (this.kind) {
            case 0: {
                this.applyRasterOp(x, y, count);
                break;
            }
            case 1: {
                final int[] rowOut = new int[1];
                final int[] colOut = new int[1];
                // Pattern phase uses sourceWidth and sourceHeight. With every plane writable the
                // cheaper blitPattern runs; otherwise fillPattern keeps bits outside planeMask.
                this.rowPhase(x, y, colOut, rowOut);
                if (this.planeMask == -1) {
                    this.blitPattern(array, start, count, colOut[0], rowOut[0], this.combineOp);
                    break;
                }
                this.fillPattern(array, start, count, colOut[0], rowOut[0], this.combineOp);
                break;
            }
            case 2: {
                final int[] rowOut = new int[1];
                final int[] colOut = new int[1];
                // Mask phase uses the mask size patternWidth and patternHeight; kind 2 draws only
                // set bits.
                this.columnPhase(x, y, colOut, rowOut);
                this.maskBlit(array, start, count, this.maskSource, this.patternWidth, colOut[0], rowOut[0]);
                break;
            }
            case 3: {
                final int[] rowOut = new int[1];
                final int[] colOut = new int[1];
                // Kind 3 also paints clear-bit pixels with the background masks.
                this.columnPhase(x, y, colOut, rowOut);
                this.maskFill(array, start, count, this.maskSource, this.patternWidth, colOut[0], rowOut[0]);
                break;
            }
        }
    }
    
    /**
     * Combines count source ints into the destination, both moving by step, with the combineOp
     * function limited to planeMask. ORing keep into the AND term and masking the XOR term keeps
     * bits outside the mask. Op 5 has no case and leaves the destination as it is, like values
     * outside 0..15.
     */
    private final void combineAndXor(final int[] array, final int offset, final int[] source, final int sourceOffset, final int count, final int step) {
        int dst = offset;
        int src = sourceOffset;
        final int keep = ~this.planeMask;
        switch (this.combineOp) {
            case 0: {
                for (int i = 0; i < count; ++i) {
                    // Op 0 clears only the plane bits; ops 0, 10 and 15 never read the source, so
                    // src is not advanced.
                    array[dst] &= keep;
                    dst += step;
                }
                break;
            }
            case 1: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (source[src] | keep);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    // (d & s) ^ s leaves s & ~d in the plane bits.
                    array[dst] &= (source[src] | keep);
                    array[dst] ^= (source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 3: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= keep;
                    array[dst] ^= (source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 4: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (~source[src] | keep);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 6: {
                for (int i = 0; i < count; ++i) {
                    array[dst] ^= (source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 7: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (~source[src] | keep);
                    array[dst] ^= (source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 8: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (~source[src] | keep);
                    array[dst] ^= (~source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 9: {
                for (int i = 0; i < count; ++i) {
                    array[dst] ^= (~source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 10: {
                for (int i = 0; i < count; ++i) {
                    array[dst] ^= this.planeMask;
                    dst += step;
                }
                break;
            }
            case 11: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (~source[src] | keep);
                    array[dst] ^= this.planeMask;
                    src += step;
                    dst += step;
                }
                break;
            }
            case 12: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= keep;
                    array[dst] ^= (~source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 13: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (source[src] | keep);
                    array[dst] ^= (~source[src] & this.planeMask);
                    src += step;
                    dst += step;
                }
                break;
            }
            case 14: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= (source[src] | keep);
                    array[dst] ^= this.planeMask;
                    src += step;
                    dst += step;
                }
                break;
            }
            case 15: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= keep;
                    array[dst] ^= this.planeMask;
                    dst += step;
                }
                break;
            }
        }
    }
    
    /**
     * The same sixteen functions on full words with no plane mask, both pointers moving by step. 0
     * writes zero, 1 AND, 3 copy, 6 XOR, 7 OR, 10 invert, 12 NOT source, 14 NAND; 5 has no case
     * and leaves the destination.
     */
    private final void combineCopy(final int[] array, final int offset, final int[] source, final int sourceOffset, final int count, final int step) {
        int dst = offset;
        int src = sourceOffset;
        switch (this.combineOp) {
            case 0: {
                for (int i = 0; i < count; ++i) {
                    array[dst] = 0;
                    dst += step;
                }
                break;
            }
            case 1: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= source[src];
                    // (d & s) ^ s equals s & ~d.
                    array[dst] ^= source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 3: {
                for (int i = 0; i < count; ++i) {
                    array[dst] = source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 4: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= ~source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 6: {
                for (int i = 0; i < count; ++i) {
                    array[dst] ^= source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 7: {
                for (int i = 0; i < count; ++i) {
                    array[dst] |= source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 8: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= ~source[src];
                    // (d & ~s) ^ ~s equals ~(d | s).
                    array[dst] ^= ~source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 9: {
                for (int i = 0; i < count; ++i) {
                    // d ^ ~s is ~(d ^ s): bits equal in both become 1.
                    array[dst] ^= ~source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 10: {
                for (int i = 0; i < count; ++i) {
                    // Inverts all 32 bits of the int, whereas case 15 writes only the low 16 bits.
                    array[dst] ^= -1;
                    dst += step;
                }
                break;
            }
            case 11: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= ~source[src];
                    // (d & ~s) ^ -1 equals ~d | s.
                    array[dst] ^= -1;
                    src += step;
                    dst += step;
                }
                break;
            }
            case 12: {
                for (int i = 0; i < count; ++i) {
                    array[dst] = ~source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 13: {
                for (int i = 0; i < count; ++i) {
                    array[dst] &= source[src];
                    // (d & s) ^ ~s equals d | ~s.
                    array[dst] ^= ~source[src];
                    src += step;
                    dst += step;
                }
                break;
            }
            case 14: {
                for (int i = 0; i < count; ++i) {
                    // (d & s) ^ -1 is NOT (d AND s).
                    array[dst] &= source[src];
                    array[dst] ^= -1;
                    src += step;
                    dst += step;
                }
                break;
            }
            case 15: {
                for (int i = 0; i < count; ++i) {
                    // Writes 65535, all sixteen low bits set.
                    array[dst] = 65535;
                    dst += step;
                }
                break;
            }
        }
    }
    
    /**
     * Combines count consecutive pixels with pattern row row from column col on, under planeMask,
     * using function op. The row is in pattern band row / sourceBandsPerRow, addressed with
     * sourceWidth as its row length.
     */
    private final void fillPattern(final int[] array, int offset, final int count, int col, final int row, final int op) {
        final int band = row / this.sourceBandsPerRow;
        final int[] source = this.patternSource.getIntRows()[band];
        final int rowBase = (row - band * this.sourceBandsPerRow) * this.sourceWidth;
        int i = 0;
        switch (op) {
            case 0: {
                while (i < count) {
                    array[offset] &= ~this.planeMask;
                    ++col;
                    // col wraps to 0 at the pattern width, so a span longer than the pattern
                    // repeats it.
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 1: {
                while (i < count) {
                    // The source AND term is widened by ~planeMask, so bits outside the mask
                    // survive.
                    array[offset] &= (source[rowBase + col] | ~this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 2: {
                while (i < count) {
                    array[offset] &= (source[rowBase + col] | ~this.planeMask);
                    // The XOR term is masked by planeMask, so only plane bits can flip.
                    array[offset] ^= (source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 3: {
                while (i < count) {
                    array[offset] &= ~this.planeMask;
                    array[offset] ^= (source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 4: {
                while (i < count) {
                    array[offset] &= (~source[rowBase + col] | ~this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 6: {
                while (i < count) {
                    array[offset] ^= (source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 7: {
                while (i < count) {
                    array[offset] &= (~source[rowBase + col] | ~this.planeMask);
                    array[offset] ^= (source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 8: {
                while (i < count) {
                    array[offset] &= (~source[rowBase + col] | ~this.planeMask);
                    array[offset] ^= (~source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 9: {
                while (i < count) {
                    array[offset] ^= (~source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 10: {
                while (i < count) {
                    array[offset] ^= this.planeMask;
                    // Cases that ignore the source still advance col, keeping every loop alike.
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 11: {
                while (i < count) {
                    array[offset] &= (~source[rowBase + col] | ~this.planeMask);
                    array[offset] ^= this.planeMask;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 12: {
                while (i < count) {
                    array[offset] &= ~this.planeMask;
                    array[offset] ^= (~source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 13: {
                while (i < count) {
                    array[offset] &= (source[rowBase + col] | ~this.planeMask);
                    array[offset] ^= (~source[rowBase + col] & this.planeMask);
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 14: {
                while (i < count) {
                    array[offset] &= (source[rowBase + col] | ~this.planeMask);
                    array[offset] ^= this.planeMask;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 15: {
                while (i < count) {
                    array[offset] &= ~this.planeMask;
                    array[offset] ^= this.planeMask;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
        }
    }
    
    /**
     * Same as fillPattern with every plane writable, so each function becomes plain AND, XOR, OR
     * or NOT with the source. Ops 0 and 15 fill directly, op 3 copies whole pieces, and op 5 has
     * no case and leaves the span.
     */
    private final void blitPattern(final int[] array, int offset, final int count, int col, final int row, final int op) {
        final int band = row / this.sourceBandsPerRow;
        final int[] source = this.patternSource.getIntRows()[band];
        final int rowBase = (row - band * this.sourceBandsPerRow) * this.sourceWidth;
        int i = 0;
        switch (op) {
            case 0: {
                this.fillRun(array, offset, 0, count);
                break;
            }
            case 1: {
                while (i < count) {
                    array[offset] &= source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 2: {
                while (i < count) {
                    array[offset] &= source[rowBase + col];
                    array[offset] ^= source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 3: {
                // head up to the pattern boundary, whole pattern rows, then the tail
                int tail = 0;
                int whole = 0;
                // Example sourceWidth 8, col 5, count 20: head 3, tail 17 % 8 = 1, whole 2,
                // covered 19. Three pixels from column 5, two whole periods, then one pixel from
                // column 0 at offset 19.
                int head = this.sourceWidth - col;
                // Starting at column 0 needs no head, and whole periods begin at once.
                if (head == this.sourceWidth) {
                    head = 0;
                }
                // A span shorter than the head is copied in one piece, with no periods and no
                // tail.
                if (head > count) {
                    head = count;
                }
                else {
                    tail = (count - head) % this.sourceWidth;
                    whole = (count - head - tail) / this.sourceWidth;
                }
                final int covered = this.sourceWidth * whole + head;
                if (head > 0) {
                    System.arraycopy(source, rowBase + col, array, offset, head);
                }
                if (whole > 0) {
                    // copyRuns repeats the pattern from its column 0, which is where the head
                    // ended.
                    this.copyRuns(array, offset + head, source, rowBase, this.sourceWidth, whole);
                }
                if (tail > 0) {
                    System.arraycopy(source, rowBase, array, offset + covered, tail);
                }
                break;
            }
            case 4: {
                while (i < count) {
                    array[offset] &= ~source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 6: {
                while (i < count) {
                    array[offset] ^= source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 7: {
                while (i < count) {
                    array[offset] |= source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 8: {
                while (i < count) {
                    array[offset] &= ~source[rowBase + col];
                    array[offset] ^= ~source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 9: {
                while (i < count) {
                    array[offset] ^= ~source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 10: {
                while (i < count) {
                    array[offset] ^= -1;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 11: {
                while (i < count) {
                    array[offset] &= ~source[rowBase + col];
                    array[offset] ^= -1;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 12: {
                while (i < count) {
                    array[offset] = ~source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 13: {
                while (i < count) {
                    array[offset] &= source[rowBase + col];
                    array[offset] ^= ~source[rowBase + col];
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 14: {
                while (i < count) {
                    array[offset] &= source[rowBase + col];
                    array[offset] ^= -1;
                    ++col;
                    if (col == this.sourceWidth) {
                        col = 0;
                    }
                    ++i;
                    ++offset;
                }
                break;
            }
            case 15: {
                // Writes 65535, all sixteen low bits.
                this.fillRun(array, offset, 65535, count);
                break;
            }
        }
    }
    
    /**
     * Opaque mask span: a set mask bit gives (p & fgAnd) ^ fgXor, a clear bit gives the background
     * masks. Column col is bit col % 8 of byte row * rowBytes + col / 8, where rowBytes comes from
     * the mask's getHeight.
     */
    protected final void maskFill(final int[] array, int offset, final int count, final FrameSource mask, final int maskWidth, int col, final int row) {
        final byte[] bits = mask.getPixels();
        final int rowBytes = mask.getHeight();
        final int start = offset;
        // Different codes for foreground and background rule out the shortcuts below, so every
        // pixel is worked out on its own.
        if (this.maskRasterOp != this.rasterOp) {
            int i = 0;
            while (i < count) {
                if ((bits[rowBytes * row + col / 8] & 1 << col % 8) != 0) {
                    array[offset] &= this.fgAnd;
                    array[offset] ^= this.fgXor;
                }
                else {
                    array[offset] &= this.bgAnd;
                    array[offset] ^= this.bgXor;
                }
                ++col;
                col %= maskWidth;
                ++i;
                ++offset;
            }
            return;
        }
        switch (this.rasterOp) {
            case 0: {
                // Writes zero; computeOpCode returns only 1, 3, 6, 7 and 15.
                this.fillRun(array, offset, 0, count);
                return;
            }
            case 3: {
                // write one mask period, then replicate it
                final int first = (maskWidth < count) ? maskWidth : count;
                // Example maskWidth 8, count 20: first 8, repeats 12 / 8 = 1, tail 20 % 8 = 4.
                // That is 8 pixels worked out, 8 copied and 4 copied to start + 16. A count up to
                // maskWidth gives no repeats and no tail.
                int tail = 0;
                final int repeats = (count - first) / maskWidth;
                if (count > maskWidth) {
                    tail = count % maskWidth;
                }
                for (int i = 0; i < first; ++i) {
                    if ((bits[rowBytes * row + col / 8] & 1 << col % 8) != 0) {
                        array[offset] = this.fgXor;
                    }
                    else {
                        array[offset] = this.bgXor;
                    }
                    ++col;
                    col %= maskWidth;
                    ++offset;
                }
                if (repeats > 0) {
                    // Copying whole mask periods keeps the phase right, because the first period
                    // already began at col.
                    this.copyRuns(array, offset, array, start, maskWidth, repeats);
                }
                if (tail > 0) {
                    System.arraycopy(array, start, array, start + (repeats + 1) * maskWidth, tail);
                }
                break;
            }
            default: {
                int i = 0;
                while (i < count) {
                    if ((bits[rowBytes * row + col / 8] & 1 << col % 8) != 0) {
                        array[offset] &= this.fgAnd;
                        array[offset] ^= this.fgXor;
                    }
                    else {
                        array[offset] &= this.bgAnd;
                        array[offset] ^= this.bgXor;
                    }
                    ++col;
                    col %= maskWidth;
                    ++i;
                    ++offset;
                }
                break;
            }
        }
    }
    
    /**
     * Transparent mask span: only pixels whose mask bit is set change, by a plain store of fgXor
     * when rasterOp is 3 or by AND then XOR otherwise. Bits are read as in maskFill.
     */
    protected final void maskBlit(final int[] array, int offset, final int count, final FrameSource mask, final int maskWidth, int col, final int row) {
        final byte[] bits = mask.getPixels();
        final int rowBytes = mask.getHeight();
        switch (this.rasterOp) {
            case 3: {
                for (int i = 0; i < count; ++i) {
                    if ((bits[rowBytes * row + col / 8] & 1 << col % 8) != 0) {
                        array[offset] = this.fgXor;
                    }
                    ++col;
                    col %= maskWidth;
                    ++offset;
                }
                break;
            }
            default: {
                for (int i = 0; i < count; ++i) {
                    if ((bits[rowBytes * row + col / 8] & 1 << col % 8) != 0) {
                        array[offset] &= this.fgAnd;
                        array[offset] ^= this.fgXor;
                    }
                    ++col;
                    col %= maskWidth;
                    ++offset;
                }
                break;
            }
        }
    }
    
    /**
     * Stores in the one-element arrays the pattern column and row of (x, y), measured from the
     * origin and wrapped into 0..sourceWidth-1 and 0..sourceHeight-1, also left of or above the
     * origin. Example originX 10, x 3, width 8: 7 to the left gives (8 - 7) % 8 = 1.
     */
    private final void rowPhase(final int x, final int y, final int[] colOut, final int[] rowOut) {
        if (this.originY <= y) {
            rowOut[0] = (y - this.originY) % this.sourceHeight;
        }
        else {
            // The outer % turns a whole number of periods, where the inner remainder is 0, into 0
            // rather than sourceHeight.
            rowOut[0] = (this.sourceHeight - (this.originY - y) % this.sourceHeight) % this.sourceHeight;
        }
        if (this.originX <= x) {
            colOut[0] = (x - this.originX) % this.sourceWidth;
        }
        else {
            colOut[0] = (this.sourceWidth - (this.originX - x) % this.sourceWidth) % this.sourceWidth;
        }
    }
    
    /**
     * Same as rowPhase, but wraps with the mask size patternWidth and patternHeight, for the mask
     * kinds 2 and 3.
     */
    private final void columnPhase(final int x, final int y, final int[] colOut, final int[] rowOut) {
        if (this.originY <= y) {
            rowOut[0] = (y - this.originY) % this.patternHeight;
        }
        else {
            rowOut[0] = (this.patternHeight - (this.originY - y) % this.patternHeight) % this.patternHeight;
        }
        if (this.originX <= x) {
            colOut[0] = (x - this.originX) % this.patternWidth;
        }
        else {
            colOut[0] = (this.patternWidth - (this.originX - x) % this.patternWidth) % this.patternWidth;
        }
    }
    
    /**
     * Copies a TileInfo's state into the fields and returns the renderer for its fill style. Other
     * styles, or any style after release, give null. Foreground and background get masks and codes
     * from computeOpCode; tile and stipple sources get their sizes cached for the span routines.
     */
    public FrameRenderer createRenderer(final TileInfo tileInfo) {
        this.combineOp = tileInfo.function;
        this.planeMask = tileInfo.planeMask;
        this.foreground = tileInfo.foreground;
        // computeOpCode must see planeMask already updated, since it folds the mask into the
        // results.
        this.rasterOp = this.computeOpCode(this.combineOp, this.foreground, this.andOut, this.xorOut);
        this.fgAnd = this.andOut[0];
        this.fgXor = this.xorOut[0];
        this.background = tileInfo.background;
        // andOut and xorOut are reused by this second call, so the foreground values were copied
        // out first.
        this.maskRasterOp = this.computeOpCode(this.combineOp, this.background, this.andOut, this.xorOut);
        this.bgAnd = this.andOut[0];
        this.bgXor = this.xorOut[0];
        this.font = tileInfo.font;
        this.kind = tileInfo.fillStyle;
        // The identity test skips the geometry work when the same pattern object comes again; a
        // pattern replaced by null leaves the old sizes in the fields.
        if (this.patternSource != tileInfo.tile) {
            this.patternSource = tileInfo.tile;
            if (this.patternSource != null) {
                this.sourceWidth = this.patternSource.getDepth();
                this.sourceHeight = this.patternSource.getStride();
                final int[][] intRows = this.patternSource.getIntRows();
                final int rowStride = this.patternSource.getHeight();
                // Rows in the pattern's first band: band 0's length divided by its row stride.
                // Example: 64 ints with stride 8 give 8 rows, and height 20 then needs 3 bands.
                this.sourceBandsPerRow = intRows[0].length / rowStride;
                this.sourceBandCount = (this.sourceHeight + this.sourceBandsPerRow - 1) / this.sourceBandsPerRow;
            }
        }
        // A null stipple sets maskSource to null but leaves patternWidth and patternHeight as they
        // were.
        if ((this.maskSource = tileInfo.stipple) != null) {
            this.patternWidth = this.maskSource.getDepth();
            this.patternHeight = this.maskSource.getStride();
        }
        this.originX = tileInfo.tileOriginX;
        this.originY = tileInfo.tileOriginY;
        switch (this.kind) {
            case 0: {
                return this.copyRenderer;
            }
            case 1: {
                return this.fillRenderer;
            }
            case 2: {
                return this.maskRenderer;
            }
            case 3: {
                return this.patternRenderer;
            }
            default: {
                return null;
            }
        }
    }
    
    /**
     * Drops all references. Afterwards tiles, palette and the renderers are null, so drawing and
     * createRenderer no longer work. tiles is checked for null, so a second call only sets null
     * fields again.
     */
    public void release() {
        if (this.tiles != null) {
            // Each band slot is cleared before the outer array is dropped, so a caller still
            // holding the array from getIntRows sees null bands.
            for (int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i] = null;
            }
            this.tiles = null;
        }
        this.copyRenderer = null;
        this.fillRenderer = null;
        this.maskRenderer = null;
        this.patternRenderer = null;
        this.font = null;
        this.patternSource = null;
        this.maskSource = null;
        this.rowStart = null;
        this.rowEnd = null;
        this.bandRows = null;
        this.spanRows = null;
        this.palette = null;
    }
    
    /**
     * Turns function op and a constant colour into masks so that a pixel becomes (p & and) ^ xor.
     * It writes them to the one-element arrays and returns a code for the cheapest form. inverse
     * keeps only the low 16 bits; functions 5, 6, 9, 10, 11 and 14 use -1 as a full-word mask.
     */
    protected final int computeOpCode(final int op, final int color, final int[] andResult, final int[] xorResult) {
        final int inverse = ~color & 0xFFFF;
        int andValue = 0;
        int xorValue = 0;
        // Values of op outside 0..15 leave both masks 0, the same as op 0.
        switch (op) {
            case 0: {
                xorValue = (andValue = 0);
                break;
            }
            case 1: {
                andValue = color;
                xorValue = 0;
                break;
            }
            case 2: {
                andValue = color;
                xorValue = color;
                break;
            }
            case 3: {
                andValue = 0;
                xorValue = color;
                break;
            }
            case 4: {
                andValue = inverse;
                xorValue = 0;
                break;
            }
            case 5: {
                andValue = -1;
                xorValue = 0;
                break;
            }
            case 6: {
                andValue = -1;
                xorValue = color;
                break;
            }
            case 7: {
                andValue = inverse;
                xorValue = color;
                break;
            }
            case 8: {
                andValue = inverse;
                xorValue = inverse;
                break;
            }
            case 9: {
                andValue = -1;
                xorValue = inverse;
                break;
            }
            case 10: {
                andValue = -1;
                xorValue = -1;
                break;
            }
            case 11: {
                andValue = inverse;
                xorValue = -1;
                break;
            }
            case 12: {
                andValue = 0;
                xorValue = inverse;
                break;
            }
            case 13: {
                andValue = color;
                xorValue = inverse;
                break;
            }
            case 14: {
                andValue = color;
                xorValue = -1;
                break;
            }
            case 15: {
                andValue = 0;
                xorValue = -1;
                break;
            }
        }
        // Bits outside planeMask must survive: they are forced to 1 in the AND mask and 0 in the
        // XOR mask.
        final int andMask = andValue | ~this.planeMask;
        final int xorMask = xorValue & this.planeMask;
        int opCode;
        // AND mask 0 means the pixel is replaced by xor (3); all ones means XOR only (6); no XOR
        // means AND only (1); and = ~xor means OR with xor (7); anything else needs both (15).
        // Example op 3, colour 0x1234, planeMask -1: and 0, code 3; with planeMask 0x00FF, and
        // 0xFFFFFF00, xor 0x34, code 15.
        if (andMask == 0) {
            opCode = 3;
        }
        else if (andMask == -1) {
            // Op 5 lands here with xor 0, so applyRasterOp XORs with zero and leaves pixels
            // unchanged.
            opCode = 6;
        }
        else if (xorMask == 0) {
            opCode = 1;
        }
        else if ((andMask ^ xorMask) == -1) {
            opCode = 7;
        }
        else {
            opCode = 15;
        }
        andResult[0] = andMask;
        xorResult[0] = xorMask;
        return opCode;
    }
    
    /**
     * Static package-level entry to the private rowPhase.
     */
    static void callRowPhase(final TiledBitmap bitmap, final int x, final int y, final int[] colOut, final int[] rowOut) {
        bitmap.rowPhase(x, y, colOut, rowOut);
    }
    
    /**
     * Static package-level entry to the private fillPattern, with the plane mask and pattern
     * fields of bitmap.
     */
    static void callFillPattern(final TiledBitmap bitmap, final int[] array, final int offset, final int count, final int col, final int row, final int op) {
        bitmap.fillPattern(array, offset, count, col, row, op);
    }
    
    /**
     * Static package-level entry to the private blitPattern.
     */
    static void callBlitPattern(final TiledBitmap bitmap, final int[] array, final int offset, final int count, final int col, final int row, final int op) {
        bitmap.blitPattern(array, offset, count, col, row, op);
    }
    
    /**
     * Static package-level entry to the private columnPhase.
     */
    static void callColumnPhase(final TiledBitmap bitmap, final int x, final int y, final int[] colOut, final int[] rowOut) {
        bitmap.columnPhase(x, y, colOut, rowOut);
    }
    
    /**
     * Static package-level entry to the private fillRows.
     */
    static void callFillRows(final TiledBitmap bitmap, final int[] array, final int offset, final int count, final int rows, final int value) {
        bitmap.fillRows(array, offset, count, rows, value);
    }
    
    /**
     * Static package-level entry to the private combineAndXor, which reads bitmap's combineOp and
     * planeMask.
     */
    static void callCombineAndXor(final TiledBitmap bitmap, final int[] array, final int offset, final int[] source, final int sourceOffset, final int count, final int step) {
        bitmap.combineAndXor(array, offset, source, sourceOffset, count, step);
    }
    
    /**
     * Static package-level entry to the private combineCopy, which reads bitmap's combineOp.
     */
    static void callCombineCopy(final TiledBitmap bitmap, final int[] array, final int offset, final int[] source, final int sourceOffset, final int count, final int step) {
        bitmap.combineCopy(array, offset, source, sourceOffset, count, step);
    }
    
    static int zeroValue() {
        return 0;
    }
    
    static int oneValue() {
        return 1;
    }
    
    /**
     * Static package-level entry to the private applyMaskOp, which draws according to the state
     * createRenderer last loaded.
     */
    static void callApplyMaskOp(final TiledBitmap bitmap, final int x, final int y, final int count) {
        bitmap.applyMaskOp(x, y, count);
    }
}
