/*
 * Holds an 8-bit-per-pixel frame buffer split into tiles of whole rows, and writes both encoded
 * pixel updates and raster drawing operations into it. setDimensions must run first: it lays out
 * tileData, each tile's row range and the tile store, and methods then find a row's tile as row /
 * tileRows and its offset as (row - tileStartRow) * stride + x. putRows calls locateRange to
 * record the tiles an update touches, then copies or decodes rows or 16x16 blocks into them;
 * putScaledRows writes rows in interlaced order. createRenderer loads drawing state (function,
 * plane mask, colours, tile and stipple bitmaps, origin) into shared fields, reduces the colours
 * to AND/XOR masks with encodeRasterOp and returns one of four renderer objects. The static
 * forward methods expose the private fill and phase helpers to other classes in the package.
 */
package com.lorranix.tta.client.raster;

import com.lorranix.tta.client.platform.PlatformInfo;
import java.awt.Rectangle;

/**
 * Implements FrameSource so it can serve as another buffer's tile bitmap: createRenderer reads
 * such a source's width through getDepth, height through getStride, row bytes through getHeight
 * and arrays through getByteRows, and this class answers those with pixelWidth, pixelHeight,
 * stride and tileData.
 */
public class PixelBuffer
  extends BitmapConstants
  implements FrameSource
{
  /**
   * One byte array per tile, each holding whole rows of stride bytes, so pixel (x, row) of a tile
   * sits at (row - tileStartRow[tile]) * stride + x.
   */
  protected byte[][] tileData;
  /**
   * First and last image row held by each tile, both inclusive; the last tile can hold fewer than
   * tileRows rows.
   */
  protected int[] tileStartRow;
  protected int[] tileEndRow;
  protected int tileCount;
  /**
   * Rows per full tile. Row-to-tile lookups divide by it, which works because each tile except the
   * last holds exactly this many rows.
   */
  protected int tileRows;
  /**
   * Rows actually held by each tile, tileEndRow - tileStartRow + 1.
   */
  protected int[] tileRowCount;
  /**
   * Per-tile count of rows covered by the range most recently passed to locateRange; entries for
   * tiles outside that range keep older values.
   */
  protected int[] tileSpanWidths;
  /**
   * Tile range of the last locateRange call, read by putRows to walk the tiles and to choose
   * between the splitting and the single-tile block decoder.
   */
  protected int firstTile;
  protected int lastTile;
  /**
   * Bytes per row, equal to the pixel width since each pixel is one byte.
   */
  protected int stride;
  /**
   * Decoder configured in setDimensions with the same tile arrays, and used for encoding 3 in
   * putRows.
   */
  protected RleDecoder tileStore = new RleDecoder();
  protected int pixelWidth;
  protected int pixelHeight;
  protected int bitsPerPixel;
  /**
   * Starts at 3 and is set to 1 by setDimensions.
   */
  protected int pixelFormat = 3;
  /**
   * Single instance returned by putScaledRows; each call overwrites it, so a caller that keeps the
   * result must copy it first.
   */
  protected Rectangle dirtyRect = new Rectangle();
  /**
   * Simplified operation codes from encodeRasterOp for the foreground and background colours; the
   * drawing paths switch on them to pick cheaper loops.
   */
  protected int rasterOp = 3;
  protected int maskRasterOp = 3;
  /**
   * Stipple width and height, cached in createRenderer and used as the wrap lengths of the stipple
   * phase.
   */
  int patternWidth;
  int patternHeight;
  /**
   * Geometry of the tile bitmap, cached in createRenderer only when a different tile object is
   * passed; sourceTileRows is the number of rows in each of that bitmap's arrays.
   */
  int sourceWidth;
  int sourceHeight;
  int sourceTileRows;
  int sourceTileCount;
  protected FrameSource sourceBitmap;
  protected FrameSource maskBitmap;
  /**
   * Fill style from createRenderer: 0 solid, 1 tile bitmap, 2 stipple that changes only set bits,
   * 3 stipple that paints set and clear bits.
   */
  protected int renderMode;
  protected AnchoredBitmap[] font;
  /**
   * Plane mask: only its set bits may change in a destination byte. -1 enables all planes and lets
   * applyMaskedOp take the unmasked pattern path.
   */
  protected int colorMask = -1;
  protected byte fgColor;
  protected byte bgColor;
  /**
   * Raw function code 0 to 15; the pattern and row-combining helpers switch on it directly instead
   * of on the simplified codes.
   */
  protected int rasterOpCode = 3;
  /**
   * Origin of the tile and stipple patterns; the phase helpers measure pattern rows and columns
   * from here.
   */
  protected int originX;
  protected int originY;
  /**
   * AND and XOR masks for foreground and background, applied as dest = (dest & and) ^ xor.
   */
  protected byte fgAndMask = -1;
  protected byte fgXorMask;
  protected byte bgAndMask = -1;
  protected byte bgXorMask;
  /**
   * One-element output arrays for encodeRasterOp, reused for both colours, so each result must be
   * read before the next call.
   */
  private byte[] andOutBuf = new byte[1];
  private byte[] xorOutBuf = new byte[1];
  /**
   * Renderers handed out by createRenderer, one per fill style, each built with this buffer.
   */
  PixelPainter rawRenderer = new PixelPainter(this);
  ByteTiledRenderer runRenderer = new ByteTiledRenderer(this);
  MaskOnlyByteRenderer patternRenderer = new MaskOnlyByteRenderer(this);
  PatternByteRenderer invertRenderer = new PatternByteRenderer(this);
  /**
   * Filled in the static block: entry n has its lowest n bits set.
   */
  static byte[] bitMasks;
  protected static final int FLAG_NIBBLE_4 = 4;
  protected static final int FLAG_PAIR_2 = 2;
  protected static final int FLAG_BIT_1 = 1;
  protected static final int FLAG_NIBBLE_4_ALT = 4;
  protected static final int FLAG_BYTE_8 = 8;
  protected static final int FLAG_FIRST_BYTE = 128;
  protected static final int FLAG_SECOND_BYTE = 64;
  protected static final int MASK_16 = 16;
  protected static final int MASK_32 = 32;
  protected static final int OP_PAIR_2 = 2;
  protected static final int OP_BIT_1 = 1;
  private static final int modeNone = 0;
  private static final int modeOne = 1;
  
  /**
   * Leaves the buffer without tiles; setDimensions must be called before any decoding or drawing.
   */
  PixelBuffer() {}
  
  /**
   * Lays out the tiles at once; the boolean result of setDimensions is not kept, so a failed
   * layout is not reported by this constructor.
   */
  PixelBuffer(int width, int height)
  {
    setDimensions(width, height);
  }
  
  /**
   * Releases the tile arrays and helper references when the object is finalized.
   */
  public void finalize()
  {
    release();
  }
  
  /**
   * Fills width bytes of the first row, then copies that row into the next rows - 1 rows, each
   * stride bytes further on.
   */
  private final void fillRepeatedRows(byte[] buffer, int offset, int width, int rows, byte value)
  {
    fillBytes(buffer, offset, value, width);
    int row = 1;
    for (int target = offset + stride; row < rows; target += stride)
    {
      System.arraycopy(buffer, offset, buffer, target, width);
      row++;
    }
  }
  
  /**
   * Writes count copies of value from offset. Counts up to 3 are stored directly; larger counts
   * store 4 bytes and then copy the filled prefix onto the following bytes, doubling each time.
   * For count 10: 4 stored, 4 copied (8 filled), then 2 copied. Count 0 writes nothing.
   */
  protected final void fillBytes(byte[] buffer, int offset, byte value, int count)
  {
    int pos = offset;
    switch (count)
    {
    case 0:
      break;
    case 1:
      buffer[pos++] = value;
      return;
    case 2:
      buffer[pos++] = value;
      buffer[pos] = value;
      return;
    case 3:
      buffer[pos++] = value;
      buffer[pos++] = value;
      buffer[pos] = value;
      return;
    default:
      {
        buffer[pos++] = value;
        buffer[pos++] = value;
        buffer[pos++] = value;
        buffer[pos++] = value;
        // Doubles the already filled prefix until the run is complete
        int chunk;
        for (int filled = 4; filled < count; filled += chunk)
        {
          // The copy is capped at what is still missing, so the last step stops exactly at offset
          // + count.
          chunk = filled < count - filled ? filled : count - filled;
          System.arraycopy(buffer, offset, buffer, pos, chunk);
          pos += chunk;
        }
        break;
      }
    }
  }
  
  /**
   * Copies length bytes from src to destOffset, then doubles the copied block inside dest until
   * count * length bytes are written. For length 3 and count 4: 3 copied, then 3, then 6, for 12
   * bytes. src may be dest itself, as putRows and the pattern helpers use it to repeat bytes just
   * written.
   */
  protected final void copyRepeatedBlock(byte[] dest, int destOffset, byte[] src, int srcOffset, int length, int count)
  {
    System.arraycopy(src, srcOffset, dest, destOffset, length);
    int pos = destOffset + length;
    int total = count * length;
    int chunk;
    for (int copied = length; copied < total; copied += chunk)
    {
      chunk = copied < total - copied ? copied : total - copied;
      System.arraycopy(dest, destOffset, dest, pos, chunk);
      pos += chunk;
    }
  }
  
  /**
   * Records the size and splits the image into tiles of whole rows. On most platforms one tile
   * holds the whole image; when PlatformInfo.getBrowserId() is 2 each tile is capped at 4190208
   * bytes. Returns false if the tile store rejects the layout or any exception is thrown, such as
   * the division by zero when width is 0.
   */
  public final boolean setDimensions(int width, int height)
  {
    pixelWidth = width;
    pixelHeight = height;
    try
    {
      stride = pixelWidth;
      bitsPerPixel = 8;
      pixelFormat = 1;
      int bytesPerPixel = 1;
      int remaining = width * height * bytesPerPixel;
      int maxTileBytes = remaining;
      // Only this platform id caps the tile size; elsewhere maxTileBytes stays the whole image,
      // which gives a single tile.
      if (PlatformInfo.getBrowserId() == 2) {
        maxTileBytes = 4190208;
      }
      tileCount = 1;
      tileRows = height;
      // Whole rows that fit in one tile. Example: width 1024 on the capped platform gives 4190208
      // / 1024 = 4092 rows.
      tileRows = (maxTileBytes / (width * bytesPerPixel));
      // Ceiling division. Continuing the example with height 8192: (8192 + 4091) / 4092 = 3 tiles.
      tileCount = ((height + tileRows - 1) / tileRows);
      tileData = new byte[tileCount][];
      int tileBytes = tileRows * width;
      tileStartRow = new int[tileCount];
      tileEndRow = new int[tileCount];
      tileRowCount = new int[tileCount];
      tileSpanWidths = new int[tileCount];
      int row = 0;
      for (int tile = 0; tile < tileCount; tile++)
      {
        // Full tiles while more than one tile's worth of bytes remains, the remainder for the last
        // tile. In the example tiles 0 and 1 hold rows 0 to 4091 and 4092 to 8183, and tile 2 gets
        // the remaining 8192 bytes, rows 8184 to 8191.
        if (remaining > maxTileBytes)
        {
          tileData[tile] = new byte[tileBytes];
          tileStartRow[tile] = row;
          row += tileRows;
          tileEndRow[tile] = (row - 1);
        }
        else
        {
          tileData[tile] = new byte[remaining / bytesPerPixel];
          tileStartRow[tile] = row;
          row += remaining / (bytesPerPixel * width);
          tileEndRow[tile] = (row - 1);
        }
        tileRowCount[tile] = (tileEndRow[tile] - tileStartRow[tile] + 1);
        remaining -= tileBytes * bytesPerPixel;
      }
      // The store is given these same tile arrays, so what it decodes is written into this
      // buffer's tiles.
      if (!tileStore.configure(pixelWidth, pixelHeight, stride, tileData, tileStartRow, tileRows)) {
        return false;
      }
    }
    catch (Exception e)
    {
      return false;
    }
    return true;
  }
  
  // Records the rows of each tile touched by the range and returns the offset of (x, y) in the first tile
  protected final int locateRange(int x, int y, int height)
  {
    firstTile = (y / tileRows);
    // Example with tileRows 4092: y 4090 and height 5 give firstTile 0 and lastTile 1, with 2 rows
    // in tile 0 and 3 in tile 1, and the result is 4090 * stride + x.
    lastTile = ((y + height - 1) / tileRows);
    for (int tile = firstTile; tile <= lastTile; tile++) {
      // Rows of the range inside this tile: the overlap of rows y to y + height - 1 with the
      // tile's rows.
      tileSpanWidths[tile] = (Math.min(y + height, tileEndRow[tile] + 1) - Math.max(y, tileStartRow[tile]));
    }
    // The offset holds only for the first tile; callers restart at row 0, column x, in each later
    // tile.
    return (y - tileStartRow[firstTile]) * stride + x;
  }
  
  // Decodes 16x16 blocks whose rows may continue in the following tile
  void decodeTileRows(int offset, byte[] data, int pos, int x, int y, int width, int height)
  {
    int right = x + width;
    int bottom = y + height;
    byte foreground = 0;
    byte background = 0;
    int prevBlockX = 0;
    int prevBlockY = 0;
    int prevTile = 0;
    int tile = firstTile;
    byte[] nextTileData = null;
    int prevSplit = 0;
    int blockY = y;
    // offset points at column 0 of row blockY inside tileData[tile]; the bottom of the loop
    // advances or rebases it for the next band.
    while (blockY < bottom)
    {
      // Bands are 16 rows high except the last, which takes what is left of the height.
      int blockHeight = blockY + 16 > bottom ? bottom - blockY : 16;
      int rowsInTile;
      int rowsInNext;
      int split;
      // A band crosses into the next tile when its first row and the row just after it fall in
      // different tiles; a band ending on a tile's last row also takes this branch, with
      // rowsInNext 0. Example tileRows 4092, blockY 4080, height 16: 12 rows stay and 4 go to the
      // next tile.
      if (blockY / tileRows != (blockY + blockHeight) / tileRows)
      {
        rowsInTile = tileEndRow[tile] - blockY + 1;
        rowsInNext = blockHeight - rowsInTile;
        // Rows in the next tile start at its row 0, so writes there go to blockX + k * stride.
        nextTileData = tileData[(tile + 1)];
        split = 1;
      }
      else
      {
        split = 0;
        rowsInTile = blockHeight;
        rowsInNext = 0;
      }
      int blockWidth;
      for (int blockX = x; blockX < right; blockX += blockWidth)
      {
        // Reloaded per block because the run-length case may switch tileBuf to the next tile.
        byte[] tileBuf = tileData[tile];
        blockWidth = blockX + 16 > right ? right - blockX : 16;
        // Subencoding byte: 0x40 means a background byte follows, 0x80 a foreground byte; both
        // colours carry over to later blocks. The rest selects the block type: 0 background fill,
        // 2 fill plus foreground rectangles, 6 fill plus a foreground bitmask, 1 raw bytes, 3
        // run-length packets, 4 copy of the previous block, 5 rectangles with their own colours;
        // any other value reads nothing more and leaves the block's pixels as they were.
        byte subencoding = data[(pos++)];
        if ((subencoding & 0x40) != 0)
        {
          background = data[(pos++)];
          subencoding &= ~0x40;
        }
        if ((subencoding & 0x80) != 0)
        {
          foreground = data[(pos++)];
          subencoding &= ~0x80;
        }
        switch (subencoding)
        {
        case 0: 
        case 2: 
        case 6: 
          {
            // Types 0, 2 and 6 first fill the whole block with the background, in the current tile
            // and then in the next one.
            int start = offset + blockX;
            fillBytes(tileBuf, start, background, blockWidth);
            int row = 1;
            for (int target = start + stride; row < rowsInTile; target += stride)
            {
              System.arraycopy(tileBuf, start, tileBuf, target, blockWidth);
              row++;
            }
            int nextTarget = blockX;
            // Rows in the next tile are copied from the first filled row of the current tile.
            for (int nextRow = 0; nextRow < rowsInNext; nextRow++)
            {
              System.arraycopy(tileBuf, start, nextTileData, nextTarget, blockWidth);
              nextTarget += stride;
            }
            switch (subencoding)
            {
            case 2: 
              {
                // Types that write pixel data record the block's position for type 4 to copy from;
                // a plain type 0 fill does not.
                prevBlockX = blockX;
                prevBlockY = blockY;
                prevSplit = split;
                prevTile = tile;
                // Count byte, then two bytes per rectangle relative to the block: x in the high
                // and y in the low nibble, then width - 1 and height - 1 the same way. Example
                // bytes 0x23, 0x41: x 2, y 3, 5 wide, 2 high.
                int count = data[(pos++)] & 0xFF;
                for (int n = 0; n < count; n++)
                {
                  int subX = data[pos] >>> 4 & 0xF;
                  int subY = data[(pos++)] & 0xF;
                  int subWidth = (data[pos] >>> 4 & 0xF) + 1;
                  int subHeight = (data[(pos++)] & 0xF) + 1;
                  // The rectangle may start in the next tile or straddle the boundary itself, so
                  // its tile and split are worked out again from its own rows.
                  int subTile = (blockY + subY) / tileRows;
                  byte[] subBuf = tileData[subTile];
                  byte[] subNextBuf = null;
                  int subStart;
                  if (subTile != tile) {
                    subStart = (blockY + subY - tileStartRow[subTile]) * stride + (blockX + subX);
                  } else {
                    // Same tile: offset already points at row blockY, so only subY rows are added.
                    subStart = offset + subY * stride + (blockX + subX);
                  }
                  int subRowsInTile;
                  int subRowsInNext;
                  if ((blockY + subY) / tileRows != (blockY + subY + subHeight) / tileRows)
                  {
                    subRowsInTile = tileEndRow[subTile] - (blockY + subY) + 1;
                    subRowsInNext = subHeight - subRowsInTile;
                    subNextBuf = tileData[(subTile + 1)];
                  }
                  else
                  {
                    subRowsInTile = subHeight;
                    subRowsInNext = 0;
                  }
                  fillBytes(subBuf, subStart, foreground, subWidth);
                  int subRow = 1;
                  for (int target = subStart + stride; subRow < subRowsInTile; target += stride)
                  {
                    System.arraycopy(subBuf, subStart, subBuf, target, subWidth);
                    subRow++;
                  }
                  int subNextTarget = blockX + subX;
                  for (int nextRow = 0; nextRow < subRowsInNext; nextRow++)
                  {
                    System.arraycopy(subBuf, subStart, subNextBuf, subNextTarget, subWidth);
                    subNextTarget += stride;
                  }
                }
                break;
              }
            case 6: 
              {
                prevBlockX = blockX;
                prevBlockY = blockY;
                prevSplit = split;
                prevTile = tile;
                int rowStart = start;
                // One bitmask byte per row, plus a second when the block is wider than 8; bit 0 is
                // the leftmost pixel and each set bit writes the foreground. Example 0x05 sets
                // columns 0 and 2.
                for (int bitRow = 0; bitRow < rowsInTile; bitRow++)
                {
                  int pixel = rowStart;
                  byte bits = data[(pos++)];
                  if (bits != 0)
                  {
                    if ((bits & 0x1) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x2) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x4) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x8) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x10) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x20) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x40) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x80) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                  }
                  else
                  {
                    // An all-zero byte skips its 8 pixels without testing each bit.
                    pixel += 8;
                  }
                  if (blockWidth > 8)
                  {
                    byte moreBits = data[(pos++)];
                    if (moreBits != 0)
                    {
                      if ((moreBits & 0x1) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x2) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x4) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x8) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x10) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x20) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x40) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x80) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                    }
                  }
                  rowStart += stride;
                }
                // Bitmask rows that fall in the next tile continue from its row 0, column blockX.
                int nextRowStart = blockX;
                for (int bitRow = 0; bitRow < rowsInNext; bitRow++)
                {
                  int pixel = nextRowStart;
                  byte bits = data[(pos++)];
                  if (bits != 0)
                  {
                    if ((bits & 0x1) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x2) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x4) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x8) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x10) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x20) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x40) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x80) != 0) {
                      nextTileData[pixel] = foreground;
                    }
                    pixel++;
                  }
                  else
                  {
                    pixel += 8;
                  }
                  if (blockWidth > 8)
                  {
                    byte moreBits = data[(pos++)];
                    if (moreBits != 0)
                    {
                      if ((moreBits & 0x1) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x2) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x4) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x8) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x10) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x20) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x40) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x80) != 0) {
                        nextTileData[pixel] = foreground;
                      }
                      pixel++;
                    }
                  }
                  nextRowStart += stride;
                }
                break;
              }
            default: 
              break;
            }
            break;
          }
        case 1: 
          {
            // Raw block: blockWidth bytes per row, the rows in the current tile first, then those
            // in the next tile.
            int target = offset + blockX;
            prevBlockX = blockX;
            prevBlockY = blockY;
            prevSplit = split;
            prevTile = tile;
            for (int row = 0; row < rowsInTile; row++)
            {
              System.arraycopy(data, pos, tileBuf, target, blockWidth);
              pos += blockWidth;
              target += stride;
            }
            int nextTarget = blockX;
            for (int row = 0; row < rowsInNext; row++)
            {
              System.arraycopy(data, pos, nextTileData, nextTarget, blockWidth);
              pos += blockWidth;
              nextTarget += stride;
            }
            break;
          }
        case 3: 
          {
            // Run-length packets: header bit 7 set means one value byte repeated, clear means
            // literal bytes follow; the low 7 bits give the count. A packet may run past a row
            // end, so each is written as the rest of the current row, then whole rows, then a
            // partial row. Example blockWidth 16, done 10, length 40: 6, then two rows of 16, then
            // 2, leaving done at 50.
            int target = offset + blockX;
            prevBlockX = blockX;
            prevBlockY = blockY;
            prevSplit = split;
            prevTile = tile;
            int done = 0;
            int total = blockWidth * blockHeight;
            // rleTile and rowBase follow the packets across a tile boundary: after a switch
            // rowBase becomes -stride times the rows already done, so rowBase + rows * stride
            // counts from row 0 of the new tile.
            int rleTile = tile;
            int rowBase = offset;
            while (done < total)
            {
              int header = data[(pos++)] & 0xFF;
              int isRun = (header & 0x80) >>> 7;
              int length = header & 0x7F;
              switch (isRun)
              {
              case 0: 
                {
                  int chunk = Math.min(length, blockWidth - done % blockWidth);
                  done += chunk;
                  int remaining = length - chunk;
                  while (chunk-- != 0) {
                    tileBuf[(target++)] = data[(pos++)];
                  }
                  // Tests the row about to be written; once it is past the tile's last row,
                  // writing continues at column blockX of the next tile's first row.
                  if (blockY + done / blockWidth > tileEndRow[rleTile])
                  {
                    rleTile++;
                    tileBuf = tileData[rleTile];
                    target = blockX;
                    rowBase = -stride * (done / blockWidth);
                  }
                  else
                  {
                    // Row done / blockWidth and column done % blockWidth of the block, turned into
                    // an offset. Example blockWidth 16, done 20: row 1, column 4.
                    target = rowBase + done / blockWidth * stride + (done % blockWidth + blockX);
                  }
                  int fullRows = remaining / blockWidth;
                  if (fullRows != 0) {
                    while (fullRows-- != 0)
                    {
                      int column = blockWidth;
                      while (column-- != 0) {
                        tileBuf[(target++)] = data[(pos++)];
                      }
                      done += blockWidth;
                      remaining -= blockWidth;
                      if (blockY + done / blockWidth > tileEndRow[rleTile])
                      {
                        rleTile++;
                        tileBuf = tileData[rleTile];
                        target = blockX;
                        rowBase = -stride * (done / blockWidth);
                      }
                      else
                      {
                        // The literal copy already moved target by blockWidth, so only the rest of
                        // the stride is added.
                        target += stride - blockWidth;
                      }
                    }
                  }
                  if (remaining != 0)
                  {
                    int tail = remaining;
                    done += tail;
                    while (tail-- != 0) {
                      tileBuf[(target++)] = data[(pos++)];
                    }
                    if (blockY + done / blockWidth > tileEndRow[rleTile])
                    {
                      rleTile++;
                      tileBuf = tileData[rleTile];
                      target = blockX;
                      rowBase = -stride * (done / blockWidth);
                    }
                    else
                    {
                      target = rowBase + done / blockWidth * stride + (done % blockWidth + blockX);
                    }
                  }
                  continue;
                }
              case 1: 
                {
                  byte value = data[(pos++)];
                  int chunk = Math.min(length, blockWidth - done % blockWidth);
                  fillBytes(tileBuf, target, value, chunk);
                  done += chunk;
                  int remaining = length - chunk;
                  if (blockY + done / blockWidth > tileEndRow[rleTile])
                  {
                    rleTile++;
                    tileBuf = tileData[rleTile];
                    target = blockX;
                    rowBase = -stride * (done / blockWidth);
                  }
                  else
                  {
                    target = rowBase + done / blockWidth * stride + (done % blockWidth + blockX);
                  }
                  int fullRows = remaining / blockWidth;
                  if (fullRows != 0) {
                    while (fullRows-- != 0)
                    {
                      fillBytes(tileBuf, target, value, blockWidth);
                      done += blockWidth;
                      remaining -= blockWidth;
                      if (blockY + done / blockWidth > tileEndRow[rleTile])
                      {
                        rleTile++;
                        tileBuf = tileData[rleTile];
                        target = blockX;
                        rowBase = -stride * (done / blockWidth);
                        continue;
                      }
                      // fillBytes does not move target, so the whole stride is added, unlike the
                      // literal case.
                      target += stride;
                    }
                  }
                  if (remaining != 0)
                  {
                    int tail = remaining;
                    fillBytes(tileBuf, target, value, tail);
                    done += tail;
                    if (blockY + done / blockWidth > tileEndRow[rleTile])
                    {
                      rleTile++;
                      tileBuf = tileData[rleTile];
                      target = blockX;
                      rowBase = -stride * (done / blockWidth);
                      continue;
                    }
                    target = rowBase + done / blockWidth * stride + (done % blockWidth + blockX);
                  }
                  continue;
                }
              default: 
                continue;
              }
            }
            break;
          }
        case 4: 
          {
            // Copies the previous pixel-writing block, taking its position with this block's width
            // and height. Before any such block, that position is (0, 0) in tile 0.
            int target = offset + blockX;
            // Offset of the previous block inside its own tile.
            int source = (prevBlockY - tileStartRow[prevTile]) * stride + prevBlockX;
            byte[] sourceBuf = tileData[prevTile];
            // The previous block crossed a tile boundary, so the source moves to the next tile's
            // row 0 once its tile's last row has been read.
            if (prevSplit != 0)
            {
              int sourceTile = prevTile;
              for (int row = 0; row < rowsInTile; row++)
              {
                System.arraycopy(sourceBuf, source, tileBuf, target, blockWidth);
                target += stride;
                if (prevBlockY + row >= tileEndRow[sourceTile])
                {
                  sourceTile++;
                  sourceBuf = tileData[sourceTile];
                  source = prevBlockX;
                }
                else
                {
                  source += stride;
                }
              }
              int nextTarget = blockX;
              for (int row = 0; row < rowsInNext; row++)
              {
                System.arraycopy(sourceBuf, source, nextTileData, nextTarget, blockWidth);
                nextTarget += stride;
                if (prevBlockY + row >= tileEndRow[sourceTile])
                {
                  sourceTile++;
                  sourceBuf = tileData[sourceTile];
                  source = prevBlockX;
                }
                else
                {
                  source += stride;
                }
              }
              break;
            }
            // Previous block inside one tile: its rows are consecutive in sourceBuf, even when
            // this block is split.
            for (int row = 0; row < rowsInTile; row++)
            {
              System.arraycopy(sourceBuf, source, tileBuf, target, blockWidth);
              target += stride;
              source += stride;
            }
            int nextTarget = blockX;
            for (int row = 0; row < rowsInNext; row++)
            {
              System.arraycopy(sourceBuf, source, nextTileData, nextTarget, blockWidth);
              nextTarget += stride;
              source += stride;
            }
            break;
          }
        case 5: 
          {
            // Each rectangle carries its own colour byte before the position and size bytes; no
            // background fill comes first.
            int count = data[(pos++)] & 0xFF;
            for (int n = 0; n < count; n++)
            {
              byte color = data[(pos++)];
              int subX = data[pos] >>> 4 & 0xF;
              int subY = data[(pos++)] & 0xF;
              int subWidth = (data[pos] >>> 4 & 0xF) + 1;
              int subHeight = (data[(pos++)] & 0xF) + 1;
              int subTile = (blockY + subY) / tileRows;
              byte[] subBuf = tileData[subTile];
              byte[] subNextBuf = null;
              int subStart;
              if (subTile != tile) {
                subStart = (blockY + subY - tileStartRow[subTile]) * stride + (blockX + subX);
              } else {
                subStart = offset + subY * stride + (blockX + subX);
              }
              int subRowsInTile;
              int subRowsInNext;
              if ((blockY + subY) / tileRows != (blockY + subY + subHeight) / tileRows)
              {
                subRowsInTile = tileEndRow[subTile] - (blockY + subY) + 1;
                subRowsInNext = subHeight - subRowsInTile;
                subNextBuf = tileData[(subTile + 1)];
              }
              else
              {
                subRowsInTile = subHeight;
                subRowsInNext = 0;
              }
              fillBytes(subBuf, subStart, color, subWidth);
              int subRow = 1;
              for (int target = subStart + stride; subRow < subRowsInTile; target += stride)
              {
                System.arraycopy(subBuf, subStart, subBuf, target, subWidth);
                subRow++;
              }
              int subNextTarget = blockX + subX;
              for (int nextRow = 0; nextRow < subRowsInNext; nextRow++)
              {
                System.arraycopy(subBuf, subStart, subNextBuf, subNextTarget, subWidth);
                subNextTarget += stride;
              }
            }
            prevBlockX = blockX;
            prevBlockY = blockY;
            prevSplit = split;
            prevTile = tile;
            break;
          }
        default: 
          break;
        }
      }
      // Moves to the next band: if its first row lies in a new tile, the offset is rebased to that
      // tile's start; otherwise it moves down blockHeight rows.
      blockY += blockHeight;
      int newTile = blockY / tileRows;
      if (tile != newTile)
      {
        tile = newTile;
        offset = ((blockY - tileStartRow[tile]) * stride);
      }
      else
      {
        offset += blockHeight * stride;
      }
    }
  }
  
  // Same block encoding for an update that lies within a single tile
  void decodeTileRowsAlt(int offset, byte[] data, int pos, int x, int y, int width, int height)
  {
    int right = x + width;
    int bottom = y + height;
    byte foreground = 0;
    byte background = 0;
    // Offset of the last pixel-writing block inside the single tile, copied by type 4.
    int prevStart = 0;
    // All rows lie in firstTile, so one array serves the whole update and no split handling is
    // needed.
    byte[] tileBuf = tileData[firstTile];
    int blockY = y;
    while (blockY < bottom)
    {
      int blockHeight = blockY + 16 > bottom ? bottom - blockY : 16;
      int blockWidth;
      for (int blockX = x; blockX < right; blockX += blockWidth)
      {
        blockWidth = blockX + 16 > right ? right - blockX : 16;
        byte subencoding = data[(pos++)];
        if ((subencoding & 0x40) != 0)
        {
          background = data[(pos++)];
          subencoding &= ~0x40;
        }
        if ((subencoding & 0x80) != 0)
        {
          foreground = data[(pos++)];
          subencoding &= ~0x80;
        }
        switch (subencoding)
        {
        case 0: 
        case 2: 
        case 6: 
          {
            int start = offset + blockX;
            fillBytes(tileBuf, start, background, blockWidth);
            int row = 1;
            for (int target = start + stride; row < blockHeight; target += stride)
            {
              System.arraycopy(tileBuf, start, tileBuf, target, blockWidth);
              row++;
            }
            switch (subencoding)
            {
            case 2: 
              {
                prevStart = start;
                int count = data[(pos++)] & 0xFF;
                for (int n = 0; n < count; n++)
                {
                  int subX = data[pos] >>> 4 & 0xF;
                  int subY = data[(pos++)] & 0xF;
                  int subWidth = (data[pos] >>> 4 & 0xF) + 1;
                  int subHeight = (data[(pos++)] & 0xF) + 1;
                  int subStart = offset + subY * stride + (blockX + subX);
                  fillBytes(tileBuf, subStart, foreground, subWidth);
                  int subRow = 1;
                  for (int target = subStart + stride; subRow < subHeight; target += stride)
                  {
                    System.arraycopy(tileBuf, subStart, tileBuf, target, subWidth);
                    subRow++;
                  }
                }
                break;
              }
            case 6: 
              {
                prevStart = start;
                int rowStart = start;
                for (int bitRow = 0; bitRow < blockHeight; bitRow++)
                {
                  int pixel = rowStart;
                  byte bits = data[(pos++)];
                  if (bits != 0)
                  {
                    if ((bits & 0x1) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x2) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x4) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x8) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x10) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x20) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x40) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                    if ((bits & 0x80) != 0) {
                      tileBuf[pixel] = foreground;
                    }
                    pixel++;
                  }
                  else
                  {
                    pixel += 8;
                  }
                  if (blockWidth > 8)
                  {
                    byte moreBits = data[(pos++)];
                    if (moreBits != 0)
                    {
                      if ((moreBits & 0x1) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x2) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x4) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x8) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x10) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x20) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x40) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                      if ((moreBits & 0x80) != 0) {
                        tileBuf[pixel] = foreground;
                      }
                      pixel++;
                    }
                  }
                  rowStart += stride;
                }
                break;
              }
            default: 
              break;
            }
            break;
          }
        case 1: 
          {
            int target = offset + blockX;
            prevStart = target;
            for (int row = 0; row < blockHeight; row++)
            {
              System.arraycopy(data, pos, tileBuf, target, blockWidth);
              pos += blockWidth;
              target += stride;
            }
            break;
          }
        case 3: 
          {
            int target = offset + blockX;
            prevStart = target;
            int done = 0;
            int total = blockWidth * blockHeight;
            while (done < total)
            {
              int header = data[(pos++)] & 0xFF;
              int isRun = (header & 0x80) >>> 7;
              int length = header & 0x7F;
              switch (isRun)
              {
              case 0: 
                {
                  int chunk = Math.min(length, blockWidth - done % blockWidth);
                  done += chunk;
                  int remaining = length - chunk;
                  while (chunk-- != 0) {
                    tileBuf[(target++)] = data[(pos++)];
                  }
                  // Recomputes target from done as row done / blockWidth and column done %
                  // blockWidth of the block.
                  target = offset + done / blockWidth * stride + (done % blockWidth + blockX);
                  int fullRows = remaining / blockWidth;
                  if (fullRows != 0) {
                    while (fullRows-- != 0)
                    {
                      int column = blockWidth;
                      while (column-- != 0) {
                        tileBuf[(target++)] = data[(pos++)];
                      }
                      done += blockWidth;
                      remaining -= blockWidth;
                      target += stride - blockWidth;
                    }
                  }
                  if (remaining != 0)
                  {
                    int tail = remaining;
                    done += tail;
                    while (tail-- != 0) {
                      tileBuf[(target++)] = data[(pos++)];
                    }
                    target = offset + done / blockWidth * stride + (done % blockWidth + blockX);
                  }
                  continue;
                }
              case 1: 
                {
                  byte value = data[(pos++)];
                  int chunk = Math.min(length, blockWidth - done % blockWidth);
                  fillBytes(tileBuf, target, value, chunk);
                  done += chunk;
                  int remaining = length - chunk;
                  target = offset + done / blockWidth * stride + (done % blockWidth + blockX);
                  int fullRows = remaining / blockWidth;
                  if (fullRows != 0) {
                    while (fullRows-- != 0)
                    {
                      fillBytes(tileBuf, target, value, blockWidth);
                      done += blockWidth;
                      remaining -= blockWidth;
                      target += stride;
                    }
                  }
                  if (remaining != 0)
                  {
                    int tail = remaining;
                    fillBytes(tileBuf, target, value, tail);
                    done += tail;
                    target = offset + done / blockWidth * stride + (done % blockWidth + blockX);
                  }
                  continue;
                }
              default: 
                continue;
              }
            }
            break;
          }
        case 4: 
          {
            // Copies the previous block row by row within the tile, using this block's size.
            int target = offset + blockX;
            int source = prevStart;
            for (int row = 0; row < blockHeight; row++)
            {
              System.arraycopy(tileBuf, source, tileBuf, target, blockWidth);
              target += stride;
              source += stride;
            }
            break;
          }
        case 5: 
          {
            // Records the block start for type 4 before the rectangles are filled, each row by its
            // own fillBytes.
            prevStart = offset + blockX;
            int count = data[(pos++)] & 0xFF;
            for (int n = 0; n < count; n++)
            {
              byte color = data[(pos++)];
              int subX = data[pos] >>> 4 & 0xF;
              int subY = data[(pos++)] & 0xF;
              int subWidth = (data[pos] >>> 4 & 0xF) + 1;
              int subHeight = (data[(pos++)] & 0xF) + 1;
              int subTarget = offset + subY * stride + (blockX + subX);
              for (int subRow = 0; subRow < subHeight; subRow++)
              {
                fillBytes(tileBuf, subTarget, color, subWidth);
                subTarget += stride;
              }
            }
            break;
          }
        default: 
          break;
        }
      }
      blockY += blockHeight;
      // Bands step down blockHeight rows inside the one tile.
      offset += blockHeight * stride;
    }
  }
  
  /**
   * Writes a rectangle of encoded rows at (x, y): encoding 0 raw rows, 1 per-row packed codes, 3
   * passed to the tile store, 4 the 16x16 block format; 2 and any other value change nothing.
   * length is read only by encoding 3.
   */
  public void putRows(byte[] data, int pos, int encoding, int x, int y, int width, int height, int length)
  {
    // Columns past the right edge are dropped: x 1000, width 100 and pixelWidth 1024 store 24
    // bytes per row, while encoding 0 still advances the source by the full width.
    int copyWidth = x + width < pixelWidth ? width : pixelWidth - x;
    switch (encoding)
    {
    case 2: 
    default: 
      break;
    case 0: 
      {
        int target = locateRange(x, y, height);
        for (int tile = firstTile; tile <= lastTile; tile++)
        {
          byte[] tileBuf = tileData[tile];
          int rows = tileSpanWidths[tile];
          for (int row = 0; row < rows; row++)
          {
            System.arraycopy(data, pos, tileBuf, target, copyWidth);
            pos += width;
            target += stride;
          }
          // Rows in each later tile start at row 0, column x.
          target = x;
        }
        break;
      }
    case 1: 
      {
        int source = pos;
        int target = locateRange(x, y, height);
        for (int tile = firstTile; tile <= lastTile; tile++)
        {
          byte[] tileBuf = tileData[tile];
          int rows = tileSpanWidths[tile];
          int rowStart = target;
          for (int row = 0; row < rows; row++)
          {
            int pixel = rowStart;
            int count;
            for (int column = 0; column < copyWidth; column += count)
            {
              // High nibble: 0 = literal bytes, 1 = run of one byte, else length of a repeated pattern
              int code = ByteOps.readUShortLE(data, source);
              source += 2;
              int patternLength = code >> 12;
              // A row ends once its codes cover copyWidth columns.
              count = code & 0xFFF;
              if (patternLength == 0)
              {
                System.arraycopy(data, source, tileBuf, pixel, count);
                source += count;
                pixel += count;
              }
              else if (patternLength != 1)
              {
                int patternStart = pixel;
                for (int n = 0; n < patternLength; n++) {
                  tileBuf[(pixel++)] = data[(source++)];
                }
                // Example code 0x3004: 3 pattern bytes written, count becomes 3 and 9 more bytes
                // are copied from them, so pixel and column both move 12.
                count--;
                // Source and destination are the same tile array: the pattern just written is
                // repeated after itself.
                copyRepeatedBlock(tileBuf, pixel, tileBuf, patternStart, patternLength, count);
                pixel += count * patternLength;
                count = (count + 1) * patternLength;
              }
              else
              {
                fillBytes(tileBuf, pixel, data[(source++)], count);
                pixel += count;
              }
            }
            rowStart += stride;
          }
          target = x;
        }
        break;
      }
    case 3: 
      {
        // The first two bytes are a header for the tile store and the compressed data follows
        // them; the store is given the bottom row, y + height - 1.
        int header = ByteOps.readUShortLE(data, pos);
        tileStore.decompress(data, pos + 2, x, y + height - 1, header, length - 2);
        break;
      }
    case 4: 
      {
        // Column 0 is passed because the block decoders add blockX themselves; a range in one tile
        // takes the simpler decoder, a range over several tiles the splitting one.
        int target = locateRange(0, y, height);
        if (firstTile != lastTile) {
          decodeTileRows(target, data, pos, x, y, width, height);
        } else {
          decodeTileRowsAlt(target, data, pos, x, y, width, height);
        }
        break;
      }
    }
  }
  
  /**
   * Writes rowCount rows in interlaced order from startRow, rowStep rows apart; each time the row
   * reaches y + height the step is halved and the row restarts at y + step / 2. Returns the shared
   * dirtyRect spanning x to x + width and the lowest to highest row written.
   */
  public Rectangle putScaledRows(byte[] data, int pos, int encoding, int x, int y, int width, int height, int rowCount, int startRow, int rowStep)
  {
    int left = x;
    int right = x + width;
    // Start inverted so the first row written sets both bounds; with rowCount 0 the returned
    // height is 1 - pixelHeight.
    int minRow = pixelHeight;
    int maxRow = 0;
    int copyWidth = x + width < pixelWidth ? width : pixelWidth - x;
    switch (encoding)
    {
    case 2: 
    default: 
      break;
    case 0: 
      {
        int row = startRow;
        for (int n = 0; n < rowCount; n++)
        {
          if (row < minRow) {
            minRow = row;
          }
          if (row > maxRow) {
            maxRow = row;
          }
          // Each row looks up its own tile, as interlaced rows jump between tiles.
          int tile = row / tileRows;
          System.arraycopy(data, pos, tileData[tile], (row - tileStartRow[tile]) * stride + x, copyWidth);
          pos += width;
          row += rowStep;
          // Example y 0, height 16, startRow 4, rowStep 8: rows 4 and 12, then step 4 from row 2
          // (2, 6, 10, 14), then step 2 from row 1 (1, 3, ... 15).
          if (row >= y + height)
          {
            rowStep /= 2;
            row = y + rowStep / 2;
          }
        }
        break;
      }
    case 1: 
      {
        int source = pos;
        int row = startRow;
        for (int n = 0; n < rowCount; n++)
        {
          int column = 0;
          if (row < minRow) {
            minRow = row;
          }
          if (row > maxRow) {
            maxRow = row;
          }
          int tile = row / tileRows;
          byte[] tileBuf = tileData[tile];
          int pixel = (row - tileStartRow[tile]) * stride + x;
          int count;
          for (; column < copyWidth; column += count)
          {
            // Same packed-code format as encoding 1 of putRows, for one row at a time.
            int code = ByteOps.readUShortLE(data, source);
            source += 2;
            int patternLength = code >> 12;
            count = code & 0xFFF;
            if (patternLength == 0)
            {
              System.arraycopy(data, source, tileBuf, pixel, count);
              pixel += count;
              source += count;
            }
            else if (patternLength != 1)
            {
              int patternStart = pixel;
              for (int k = 0; k < patternLength; k++) {
                tileBuf[(pixel++)] = data[(source++)];
              }
              count--;
              copyRepeatedBlock(tileBuf, pixel, tileBuf, patternStart, patternLength, count);
              pixel += count * patternLength;
              count = (count + 1) * patternLength;
            }
            else
            {
              fillBytes(tileBuf, pixel, data[(source++)], count);
              pixel += count;
            }
          }
          row += rowStep;
          if (row >= y + height)
          {
            rowStep /= 2;
            row = y + rowStep / 2;
          }
        }
        break;
      }
    }
    dirtyRect.x = left;
    dirtyRect.y = minRow;
    dirtyRect.width = (right - left);
    dirtyRect.height = (maxRow - minRow + 1);
    return dirtyRect;
  }
  
  /**
   * Returns the pixel width; createRenderer reads a tile bitmap's width through this method.
   */
  public int getDepth()
  {
    return pixelWidth;
  }
  
  /**
   * Returns the pixel height, read as a tile bitmap's height by createRenderer.
   */
  public int getStride()
  {
    return pixelHeight;
  }
  
  /**
   * Returns bits per pixel, 8 once setDimensions has run.
   */
  public int getWidth()
  {
    return bitsPerPixel;
  }
  
  /**
   * Returns the row stride in bytes; createRenderer and the stipple helpers read a source's row
   * length through this method.
   */
  public int getHeight()
  {
    return stride;
  }
  
  /**
   * No flat pixel array exists here; pixels live only in the tile arrays from getByteRows.
   */
  public byte[] getPixels()
  {
    return null;
  }
  
  public byte[][] getByteRows()
  {
    return tileData;
  }
  
  public int[][] getIntRows()
  {
    return null;
  }
  
  /**
   * Applies the foreground masks to count bytes of row y from x, picking a loop by the simplified
   * code from encodeRasterOp: 1 AND only, 3 plain store of the XOR mask, 6 XOR only, 7 OR with the
   * XOR mask, anything else both masks. Tiles hold whole rows, so one array covers the span.
   */
  protected void applyRasterOp(int x, int y, int count)
  {
    int tile = y / tileRows;
    int start = (y - tileStartRow[tile]) * stride + x;
    byte[] tileBuf = tileData[tile];
    int end = start + count;
    switch (rasterOp)
    {
    case 1: 
      for (int p = start; p < end; p++) {
        tileBuf[p] &= fgAndMask;
      }
      return;
    case 3: 
      // With an AND mask of 0 the result is just the XOR mask, so a fill does it.
      fillBytes(tileBuf, start, fgXorMask, count);
      return;
    case 6: 
      for (int p = start; p < end; p++) {
        tileBuf[p] ^= fgXorMask;
      }
      return;
    case 7: 
      // Code 7 means the AND mask is the complement of the XOR mask m, and (d & ~m) ^ m equals d |
      // m.
      for (int p = start; p < end; p++) {
        tileBuf[p] |= fgXorMask;
      }
      return;
    default: 
      for (int p = start; p < end; p++)
      {
        tileBuf[p] &= fgAndMask;
        tileBuf[p] ^= fgXorMask;
      }
      return;
    }
  }
  
  /**
   * Draws count pixels of row y from x in the current fill style; the tile and stipple styles
   * first work out where (x, y) falls in the pattern relative to the origin.
   */
  private void applyMaskedOp(int x, int y, int count)
  {
    int tile = y / tileRows;
    int start = (y - tileStartRow[tile]) * stride + x;
    byte[] tileBuf = tileData[tile];
    switch (renderMode)
    {
    case 0: 
      applyRasterOp(x, y, count);
      return;
    case 1: 
      {
        int[] rowPhase = new int[1];
        int[] columnPhase = new int[1];
        computePatternPhase(x, y, columnPhase, rowPhase);
        // With all planes enabled the unmasked tile helper applies; otherwise the plane mask
        // limits which bits change.
        if (colorMask == -1)
        {
          fillPatternRows(tileBuf, start, count, columnPhase[0], rowPhase[0], rasterOpCode);
          return;
        }
        fillMaskedRows(tileBuf, start, count, columnPhase[0], rowPhase[0], rasterOpCode);
        return;
      }
    case 2: 
      {
        int[] rowPhase = new int[1];
        int[] columnPhase = new int[1];
        computeBitPhase(x, y, columnPhase, rowPhase);
        drawBitPattern(tileBuf, start, count, maskBitmap, patternWidth, columnPhase[0], rowPhase[0]);
        return;
      }
    case 3: 
      {
        int[] rowPhase = new int[1];
        int[] columnPhase = new int[1];
        computeBitPhase(x, y, columnPhase, rowPhase);
        drawMaskedPattern(tileBuf, start, count, maskBitmap, patternWidth, columnPhase[0], rowPhase[0]);
        return;
      }
    default: 
      return;
    }
  }
  
  // Combines src into dest under the plane mask, stepping both by the given amount
  private final void blendRows(byte[] dest, int destPos, byte[] src, int srcPos, int count, int step)
  {
    // Bits outside colorMask keep their value in each case: every AND includes keepMask and every
    // XOR value is ANDed with colorMask.
    int keepMask = ~colorMask;
    // Inside the mask, with s the source and d the destination: 0 clear, 1 d & s, 2 s & ~d, 3 s, 4
    // d & ~s, 6 d ^ s, 7 d | s, 8 ~(d | s), 9 ~(d ^ s), 10 ~d, 11 s | ~d, 12 ~s, 13 d | ~s, 14 ~(d
    // & s), 15 set. Code 5 and unknown codes leave dest unchanged.
    switch (rasterOpCode)
    {
    case 0: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= keepMask;
        destPos += step;
      }
      return;
    case 1: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos] | keepMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 2: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos] | keepMask;
        dest[destPos] ^= src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 3: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= keepMask;
        dest[destPos] ^= src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 4: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos] | keepMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 6: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 7: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos] | keepMask;
        dest[destPos] ^= src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 8: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos] | keepMask;
        dest[destPos] ^= ~src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 9: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= ~src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 10: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= colorMask;
        destPos += step;
      }
      return;
    case 11: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos] | keepMask;
        dest[destPos] ^= colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 12: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= keepMask;
        dest[destPos] ^= ~src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 13: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos] | keepMask;
        dest[destPos] ^= ~src[srcPos] & colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 14: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos] | keepMask;
        dest[destPos] ^= colorMask;
        srcPos += step;
        destPos += step;
      }
      return;
    case 15: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= keepMask;
        dest[destPos] ^= colorMask;
        destPos += step;
      }
      return;
    default: 
      return;
    }
  }
  
  // Combines src into dest on all planes, stepping both by the given amount
  private final void copyRowsWithOp(byte[] dest, int destPos, byte[] src, int srcPos, int count, int step)
  {
    // Same function table as blendRows with every bit enabled, so codes 0, 3, 12 and 15 become
    // plain stores.
    switch (rasterOpCode)
    {
    case 0: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] = 0;
        destPos += step;
      }
      return;
    case 1: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 2: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos];
        dest[destPos] ^= src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 3: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] = src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 4: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 6: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 7: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] |= src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 8: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos];
        dest[destPos] ^= ~src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 9: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= ~src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 10: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] ^= 0xFFFFFFFF;
        destPos += step;
      }
      return;
    case 11: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= ~src[srcPos];
        dest[destPos] ^= 0xFFFFFFFF;
        srcPos += step;
        destPos += step;
      }
      return;
    case 12: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] = ((byte)(~src[srcPos] & 0xFF));
        srcPos += step;
        destPos += step;
      }
      return;
    case 13: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos];
        dest[destPos] ^= ~src[srcPos];
        srcPos += step;
        destPos += step;
      }
      return;
    case 14: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] &= src[srcPos];
        dest[destPos] ^= 0xFFFFFFFF;
        srcPos += step;
        destPos += step;
      }
      return;
    case 15: 
      for (int n = 0; n < count; n++)
      {
        dest[destPos] = -1;
        destPos += step;
      }
      return;
    default: 
      return;
    }
  }
  
  /**
   * Applies row `row` of the tile bitmap to count destination bytes under the plane mask, starting
   * at pattern column `column` and wrapping at sourceWidth, with the function table of blendRows.
   */
  private final void fillMaskedRows(byte[] dest, int pos, int count, int column, int row, int op)
  {
    // The bitmap's arrays hold sourceTileRows rows each, so the pattern row lies in array row /
    // sourceTileRows at row offset row - tile * sourceTileRows, with sourceWidth bytes per row.
    int tile = row / sourceTileRows;
    byte[] source = sourceBitmap.getByteRows()[tile];
    int base = (row - tile * sourceTileRows) * sourceWidth;
    switch (op)
    {
    case 0: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 1: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)] | ~colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 2: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)] | ~colorMask;
        dest[pos] ^= source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 3: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~colorMask;
        dest[pos] ^= source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 4: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)] | ~colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 6: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 7: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)] | ~colorMask;
        dest[pos] ^= source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 8: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)] | ~colorMask;
        dest[pos] ^= ~source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 9: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= ~source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 10: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 11: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)] | ~colorMask;
        dest[pos] ^= colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 12: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~colorMask;
        dest[pos] ^= ~source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 13: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)] | ~colorMask;
        dest[pos] ^= ~source[(base + column)] & colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 14: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)] | ~colorMask;
        dest[pos] ^= colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 15: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~colorMask;
        dest[pos] ^= colorMask;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    default: 
      return;
    }
  }
  
  /**
   * Unmasked form of fillMaskedRows: clear, set and copy use bulk fills and copies, the other
   * functions go byte by byte with the same wrapping column.
   */
  private final void fillPatternRows(byte[] dest, int pos, int count, int column, int row, int op)
  {
    int tile = row / sourceTileRows;
    byte[] source = sourceBitmap.getByteRows()[tile];
    int base = (row - tile * sourceTileRows) * sourceWidth;
    switch (op)
    {
    case 0: 
      fillBytes(dest, pos, (byte)0, count);
      return;
    case 1: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 2: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)];
        dest[pos] ^= source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 3: 
      {
        // Copies the rest of the current pattern row, then whole rows, then the leftover start
        int tail = 0;
        int repeats = 0;
        int head = sourceWidth - column;
        if (head == sourceWidth) {
          head = 0;
        }
        // Example sourceWidth 8, column 5, count 20: head 3, tail 1, repeats 2, so 3 bytes from
        // column 5, 16 bytes of two whole rows, then 1 byte from column 0 at pos + 19. At column 0
        // the head is empty and whole rows start at once.
        if (head > count)
        {
          head = count;
        }
        else
        {
          tail = (count - head) % sourceWidth;
          repeats = (count - head - tail) / sourceWidth;
        }
        int tailOffset = sourceWidth * repeats + head;
        if (head > 0) {
          System.arraycopy(source, base + column, dest, pos, head);
        }
        if (repeats > 0) {
          copyRepeatedBlock(dest, pos + head, source, base, sourceWidth, repeats);
        }
        if (tail > 0)
        {
          System.arraycopy(source, base, dest, pos + tailOffset, tail);
          return;
        }
        break;
      }
    case 4: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 6: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 7: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] |= source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 8: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)];
        dest[pos] ^= ~source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 9: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= ~source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 10: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] ^= 0xFFFFFFFF;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 11: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= ~source[(base + column)];
        dest[pos] ^= 0xFFFFFFFF;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 12: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] = ((byte)(~source[(base + column)] & 0xFF));
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 13: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)];
        dest[pos] ^= ~source[(base + column)];
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 14: 
      for (int n = 0; n < count; n++)
      {
        dest[pos] &= source[(base + column)];
        dest[pos] ^= 0xFFFFFFFF;
        column++;
        if (column == sourceWidth) {
          column = 0;
        }
        pos++;
      }
      return;
    case 15: 
      fillBytes(dest, pos, (byte)-1, count);
      return;
    default: 
      break;
    }
  }
  
  /**
   * Opaque stipple: for each of count pixels a set stipple bit applies the foreground masks and a
   * clear bit the background masks. The bit for column of row `row` is bit column % 8 of byte
   * rowBytes * row + column / 8, lowest bit first; column wraps at stippleWidth.
   */
  protected final void drawMaskedPattern(byte[] dest, int pos, int count, FrameSource stipple, int stippleWidth, int column, int row)
  {
    byte[] bits = stipple.getPixels();
    int rowBytes = stipple.getHeight();
    int start = pos;
    // Foreground and background reduced to different codes, so no shared shortcut fits and each
    // pixel takes the general AND/XOR step.
    if (maskRasterOp != rasterOp)
    {
      for (int n = 0; n < count; n++)
      {
        if ((bits[(rowBytes * row + column / 8)] & 1 << column % 8) != 0)
        {
          dest[pos] &= fgAndMask;
          dest[pos] ^= fgXorMask;
        }
        else
        {
          dest[pos] &= bgAndMask;
          dest[pos] ^= bgXorMask;
        }
        column++;
        column %= stippleWidth;
        pos++;
      }
      return;
    }
    switch (rasterOp)
    {
    case 0: 
      fillBytes(dest, pos, (byte)0, count);
      return;
    case 3: 
      {
        // Renders one stipple period, then replicates it
        int first = stippleWidth < count ? stippleWidth : count;
        int tail = 0;
        // Example stippleWidth 8, count 20: first 8, repeats 1, tail 4; the period is copied once
        // to pos + 8 and its first 4 bytes to start + 16. Repeating it is valid because the column
        // phase recurs every stippleWidth pixels.
        int repeats = (count - first) / stippleWidth;
        if (count > stippleWidth) {
          tail = count % stippleWidth;
        }
        for (int n = 0; n < first; n++)
        {
          if ((bits[(rowBytes * row + column / 8)] & 1 << column % 8) != 0) {
            dest[pos] = fgXorMask;
          } else {
            dest[pos] = bgXorMask;
          }
          column++;
          column %= stippleWidth;
          pos++;
        }
        if (repeats > 0) {
          copyRepeatedBlock(dest, pos, dest, start, stippleWidth, repeats);
        }
        if (tail > 0)
        {
          System.arraycopy(dest, start, dest, start + (repeats + 1) * stippleWidth, tail);
          return;
        }
        break;
      }
    default: 
      for (int n = 0; n < count; n++)
      {
        if ((bits[(rowBytes * row + column / 8)] & 1 << column % 8) != 0)
        {
          dest[pos] &= fgAndMask;
          dest[pos] ^= fgXorMask;
        }
        else
        {
          dest[pos] &= bgAndMask;
          dest[pos] ^= bgXorMask;
        }
        column++;
        column %= stippleWidth;
        pos++;
      }
      break;
    }
  }
  
  /**
   * Transparent stipple: only pixels whose stipple bit is set change, using the foreground masks;
   * clear bits leave the destination as it is. Code 3 stores the XOR mask directly since its AND
   * mask is 0.
   */
  protected final void drawBitPattern(byte[] dest, int pos, int count, FrameSource stipple, int stippleWidth, int column, int row)
  {
    byte[] bits = stipple.getPixels();
    int rowBytes = stipple.getHeight();
    switch (rasterOp)
    {
    case 3: 
      for (int n = 0; n < count; n++)
      {
        if ((bits[(rowBytes * row + column / 8)] & 1 << column % 8) != 0) {
          dest[pos] = fgXorMask;
        }
        column++;
        column %= stippleWidth;
        pos++;
      }
      return;
    default: 
      for (int n = 0; n < count; n++)
      {
        if ((bits[(rowBytes * row + column / 8)] & 1 << column % 8) != 0)
        {
          dest[pos] &= fgAndMask;
          dest[pos] ^= fgXorMask;
        }
        column++;
        column %= stippleWidth;
        pos++;
      }
      return;
    }
  }
  
  /**
   * Finds the tile pattern's row and column at (x, y), measured from the origin and kept within 0
   * to size - 1 even left of or above the origin. Example sourceWidth 8, originX 10, x 3: (8 - 7 %
   * 8) % 8 = 1.
   */
  private final void computePatternPhase(int x, int y, int[] columnPhase, int[] rowPhase)
  {
    if (originY <= y) {
      rowPhase[0] = ((y - originY) % sourceHeight);
    } else {
      // The outer modulo maps an exact multiple to 0: originY - y of 16 with height 8 gives (8 -
      // 0) % 8 = 0.
      rowPhase[0] = ((sourceHeight - (originY - y) % sourceHeight) % sourceHeight);
    }
    if (originX <= x) {
      columnPhase[0] = ((x - originX) % sourceWidth);
    } else {
      columnPhase[0] = ((sourceWidth - (originX - x) % sourceWidth) % sourceWidth);
    }
  }
  
  /**
   * Same phase calculation against the stipple's size instead of the tile bitmap's.
   */
  private final void computeBitPhase(int x, int y, int[] columnPhase, int[] rowPhase)
  {
    if (originY <= y) {
      rowPhase[0] = ((y - originY) % patternHeight);
    } else {
      rowPhase[0] = ((patternHeight - (originY - y) % patternHeight) % patternHeight);
    }
    if (originX <= x) {
      columnPhase[0] = ((x - originX) % patternWidth);
    } else {
      columnPhase[0] = ((patternWidth - (originX - x) % patternWidth) % patternWidth);
    }
  }
  
  /**
   * Loads drawing state from info into this buffer's fields and returns the renderer for its fill
   * style, or null for any other style. Until release, the same renderer object comes back for a
   * given style, so each call overwrites the state the previous one set.
   */
  public FrameRenderer createRenderer(TileInfo info)
  {
    rasterOpCode = info.function;
    // colorMask must be set before encodeRasterOp runs, since that method folds it into the masks.
    colorMask = info.planeMask;
    fgColor = ((byte)(info.foreground & 0xFF));
    rasterOp = encodeRasterOp(rasterOpCode, fgColor, andOutBuf, xorOutBuf);
    // The output arrays are shared, so the foreground masks are read out before the background
    // call overwrites them.
    fgAndMask = andOutBuf[0];
    fgXorMask = xorOutBuf[0];
    bgColor = ((byte)(info.background & 0xFF));
    maskRasterOp = encodeRasterOp(rasterOpCode, bgColor, andOutBuf, xorOutBuf);
    bgAndMask = andOutBuf[0];
    bgXorMask = xorOutBuf[0];
    font = info.font;
    renderMode = info.fillStyle;
    // Compared by reference: a new object has its geometry recomputed, while the same object keeps
    // the cached values.
    if (sourceBitmap != info.tile)
    {
      sourceBitmap = info.tile;
      if (sourceBitmap != null)
      {
        sourceWidth = sourceBitmap.getDepth();
        sourceHeight = sourceBitmap.getStride();
        byte[][] rows = sourceBitmap.getByteRows();
        int rowBytes = sourceBitmap.getHeight();
        // Rows in each of the bitmap's arrays, from the first array's length over its row bytes;
        // arrays of 4190208 bytes with row bytes 1024 give 4092.
        sourceTileRows = (rows[0].length / rowBytes);
        sourceTileCount = ((sourceHeight + sourceTileRows - 1) / sourceTileRows);
      }
    }
    maskBitmap = info.stipple;
    // Without a stipple the previous patternWidth and patternHeight stay in place.
    if (maskBitmap != null)
    {
      patternWidth = maskBitmap.getDepth();
      patternHeight = maskBitmap.getStride();
    }
    originX = info.tileOriginX;
    originY = info.tileOriginY;
    switch (renderMode)
    {
    case 0: 
      return rawRenderer;
    case 1: 
      return runRenderer;
    case 2: 
      return patternRenderer;
    case 3: 
      return invertRenderer;
    }
    return null;
  }
  
  /**
   * Drops the tiles, the row tables, the renderers and the bitmap references. setDimensions
   * rebuilds the tiles but not the renderers, so createRenderer returns null from then on.
   */
  public void release()
  {
    if (tileData != null)
    {
      // Clearing the entries also empties the outer array for any holder of it, as getByteRows
      // hands that array out.
      for (int i = 0; i < tileData.length; i++) {
        tileData[i] = null;
      }
      tileData = null;
    }
    rawRenderer = null;
    runRenderer = null;
    patternRenderer = null;
    invertRenderer = null;
    font = null;
    sourceBitmap = null;
    maskBitmap = null;
    tileStartRow = null;
    tileEndRow = null;
    tileRowCount = null;
    tileSpanWidths = null;
  }
  
  // Reduces a raster function applied with a colour to AND/XOR masks and returns the simplified operation
  protected final int encodeRasterOp(int op, int color, byte[] andOut, byte[] xorOut)
  {
    // Complement of the colour's low 8 bits.
    int inverted = ~color & 0xFF;
    int and;
    int xor;
    // Each case picks and/xor so that (dest & and) ^ xor yields the function with the colour as
    // source; for code 2, (d & c) ^ c equals c & ~d.
    switch (op)
    {
    case 0: 
      and = 0;
      xor = 0;
      break;
    case 1: 
      and = color;
      xor = 0;
      break;
    case 2: 
      and = color;
      xor = color;
      break;
    case 3: 
      and = 0;
      xor = color;
      break;
    case 4: 
      and = inverted;
      xor = 0;
      break;
    case 5: 
      and = -1;
      xor = 0;
      break;
    case 6: 
      and = -1;
      xor = color;
      break;
    case 7: 
      and = inverted;
      xor = color;
      break;
    case 8: 
      and = inverted;
      xor = inverted;
      break;
    case 9: 
      and = -1;
      xor = inverted;
      break;
    case 10: 
      and = -1;
      xor = -1;
      break;
    case 11: 
      and = inverted;
      xor = -1;
      break;
    case 12: 
      and = 0;
      xor = inverted;
      break;
    case 13: 
      and = color;
      xor = inverted;
      break;
    case 14: 
      and = color;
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
    // Bits outside the plane mask get AND 1 and XOR 0, so they keep their value.
    int andMask = and | ~colorMask;
    int xorMask = xor & colorMask;
    int result;
    // Classification: AND 0 is a plain store (3), AND all ones is XOR only (6), XOR 0 is AND only
    // (1), AND equal to the complement of XOR is an OR (7), else the general form (15). Example
    // code 3, colour 0x2A, mask -1 gives AND 0, so 3 with XOR 0x2A; code 6, colour 5, mask 0x0F
    // gives AND all ones, so 6 with XOR 5.
    if (andMask == 0) {
      result = 3;
    } else if (andMask == -1) {
      result = 6;
    } else if (xorMask == 0) {
      result = 1;
    } else if ((andMask ^ xorMask) == -1) {
      result = 7;
    } else {
      result = 15;
    }
    // Only the low byte of each mask is kept, as pixels are one byte.
    andOut[0] = ((byte)(andMask & 0xFF));
    xorOut[0] = ((byte)(xorMask & 0xFF));
    return result;
  }
  
  /**
   * Static package-level entry points that run private helpers on the given buffer, so other
   * classes in the package can reach them.
   */
  static void forwardPatternPhase(PixelBuffer buffer, int x, int y, int[] columnPhase, int[] rowPhase)
  {
    buffer.computePatternPhase(x, y, columnPhase, rowPhase);
  }
  
  /**
   * Routes to the plane-masked tile pattern helper.
   */
  static void forwardDrawPattern(PixelBuffer buffer, byte[] dest, int pos, int count, int column, int row, int op)
  {
    buffer.fillMaskedRows(dest, pos, count, column, row, op);
  }
  
  /**
   * Routes to the unmasked tile pattern helper.
   */
  static void forwardFillPattern(PixelBuffer buffer, byte[] dest, int pos, int count, int column, int row, int op)
  {
    buffer.fillPatternRows(dest, pos, count, column, row, op);
  }
  
  static void forwardBitPhase(PixelBuffer buffer, int x, int y, int[] columnPhase, int[] rowPhase)
  {
    buffer.computeBitPhase(x, y, columnPhase, rowPhase);
  }
  
  static void forwardFillRows(PixelBuffer buffer, byte[] dest, int offset, int width, int rows, byte value)
  {
    buffer.fillRepeatedRows(dest, offset, width, rows, value);
  }
  
  static void forwardBlendRows(PixelBuffer buffer, byte[] dest, int destPos, byte[] src, int srcPos, int count, int step)
  {
    buffer.blendRows(dest, destPos, src, srcPos, count, step);
  }
  
  static void forwardCopyRows(PixelBuffer buffer, byte[] dest, int destPos, byte[] src, int srcPos, int count, int step)
  {
    buffer.copyRowsWithOp(dest, destPos, src, srcPos, count, step);
  }
  
  static int getModeNone()
  {
    return modeNone;
  }
  
  static int getModeOne()
  {
    return modeOne;
  }
  
  /**
   * Runs applyMaskedOp, which draws one row span in the current fill style.
   */
  static void forwardMaskedOp(PixelBuffer buffer, int x, int y, int count)
  {
    buffer.applyMaskedOp(x, y, count);
  }
  
  /**
   * Builds bitMasks so entry n has its lowest n bits set: 0, 1, 3, 7 and so on up to 127, then -1
   * for all eight bits.
   */
  static
  {
    byte[] masks = new byte[9];
    masks[1] = 1;
    masks[2] = 3;
    masks[3] = 7;
    masks[4] = 15;
    masks[5] = 31;
    masks[6] = 63;
    masks[7] = Byte.MAX_VALUE;
    masks[8] = -1;
    bitMasks = masks;
  }
}
