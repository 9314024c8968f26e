/*
 * Keeps a 24-bit image as one row-major int array, with pixel (x, y) at index y * rowStride + x.
 * It fills that array from several encoded byte formats: raw and run-length rows in drawEncoded,
 * interlaced rows in decodeRectangle, a 16x16 block codec in decodeTile, and a format handed to
 * pixelAllocator. It also implements sixteen mix codes as and/xor masks limited by planeMask, for
 * solid runs, tiled source images and one-bit stipple patterns. allocate must run before any
 * decode or draw, since those paths index pixelRows[0]. createRenderer stores the mix, colors,
 * masks, tile, stipple and origin in fields that applyMaskedOp and the fill helpers read later,
 * and it picks a renderer object by fill style.
 */
package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

import com.lorranix.tta.client.platform.PlatformInfo;

/**
 * Pixels are ints whose low 24 bits carry the color; in every encoded format here the three color
 * bytes arrive with the first byte stored lowest.
 */
public class PixelBitmap extends BitmapConstants implements FrameSource {
 
  /**
   * width and height are set by allocate; getDepth and getStride return them to code that reads
   * this bitmap as a FrameSource.
   */
  protected int width;
  protected int height;
  /**
   * bitsPerPixel is fixed at 24 by allocate; getWidth returns it.
   */
  protected int bitsPerPixel;
  protected int colorDepthCode = 3;
  /**
   * rowStride is the count of ints between vertically adjacent pixels. allocate sets it equal to
   * width, and every index in this class is computed as row * rowStride + column.
   */
  protected int rowStride; 
  /**
   * One shared Rectangle that decodeRectangle overwrites and returns, so a caller that keeps it
   * sees it change on the next call.
   */
  protected Rectangle dirtyRect = new Rectangle();
  
  /**
   * rasterOp and maskRasterOp hold the reduced codes that computeRasterOp returns (1, 3, 6, 7 or
   * 15) for the foreground and background colors; they select the shorter paths in applyRasterOp,
   * drawPattern and drawMaskedPattern.
   */
  protected int rasterOp = 3; 
  protected int maskRasterOp = 3;
  /**
   * Each and/xor pair is applied as pixel = (pixel & and) ^ xor; the starting values, and 0xFFFFFF
   * with xor 0, leave the low 24 bits as they are.
   */
  protected int backgroundXorMask;
  protected int backgroundAndMask = 0xFFFFFF; 

  protected int foregroundXorMask;  
  protected int foregroundAndMask = 0xFFFFFF;

  /**
   * The colors last given to createRenderer, from which the mask pairs are derived.
   */
  protected int backgroundColor; 
  protected int foregroundColor;

  /**
   * patternImage is a one-bit stipple read through getPixels, and sourceImage is a tile read
   * through getIntRows. createRenderer caches their sizes in the fields below.
   */
  protected FrameSource patternImage;
  protected FrameSource sourceImage;
  int sourceWidth;
  int sourceHeight;
  /**
   * sourceTilesAcross is how many source image rows are packed into each int array of
   * sourceImage.getIntRows(); sourceTileRows is how many such arrays the source height needs.
   */
  int sourceTilesAcross;
  int sourceTileRows;

  int patternWidth;
  int patternHeight;

  /**
   * planeMask selects the bits a mix may change, and -1 lets it change all of them. createRenderer
   * sets it before building masks, because computeRasterOp reads this field.
   */
  protected int planeMask = -1;
  /**
   * originX and originY anchor the tile and stipple grid; computeSourceOffset and
   * computeTileOffset wrap positions relative to them.
   */
  protected int originX;
  protected int originY;
  
  /**
   * renderMode is the fill style (0 solid, 1 tiled source, 2 transparent stipple, 3 opaque
   * stipple), and blendOp is the mix code 0 to 15.
   */
  protected int renderMode; 
  protected int blendOp = 3; 
  /**
   * pixelRows has a single entry holding width * height ints; getIntRows hands out this array
   * itself.
   */
  protected int[][] pixelRows;
  /**
   * One-element out arrays that computeRasterOp fills with its and/xor results. createRenderer
   * copies them out after each call, because the second call reuses them.
   */
  private int[] andScratch = new int[1];
  private int[] xorScratch = new int[1];

  protected AnchoredBitmap[] font;
  /**
   * Maps 8-bit indices to colors for block types 7 and 8 in decodeTile; entries set by palette
   * updates there stay in place across calls.
   */
  protected int[] palette = new int[256];
  
  private static final int  NONE = 0;
  private static final int  ONE = 1;
  
  /**
   * One renderer per fill style, each built around this bitmap; createRenderer returns the one
   * that matches renderMode.
   */
  BitmapPainter2 solidRenderer = new BitmapPainter2(this);
  PatternRowRenderer patternRenderer = new PatternRowRenderer(this);
  BitmapMaskPainter copyRenderer = new BitmapMaskPainter(this);
  BitmapRowPainter invertRenderer = new BitmapRowPainter(this);
  /**
   * Receives the pixel array in allocate and decodes the pitch 3 format in drawEncoded.
   */
  protected BitmapDecompressor2 pixelAllocator = new BitmapDecompressor2();
  
  protected static final int MODE_4 = 0x04;
  protected static final int MODE_2 = 0x02;
  protected static final int MODE_1 = 0x01;
  protected static final int BPP_4  = 0x04;
  protected static final int BPP_8  = 0x08;
  /**
   * FLAG_32 is the palette-update bit tested in decodeTile control bytes.
   */
  protected static final int FLAG_16    = 0x10;
  protected static final int FLAG_32    = 0x20;
  protected static final int SHIFT_2 = 0x02;
  protected static final int SHIFT_1 = 0x01;

  /**
   * Leaves pixelRows null, so allocate must be called before any drawing.
   */
  PixelBitmap() { }

  /**
   * Sizes the pixel buffer at once; allocate's boolean result is not kept.
   */
  PixelBitmap(int width, int height) {
    allocate(width, height);		
  }

  /**
   * Drops the pixel array and the references this bitmap holds, through release.
   */
  @Override
  public void finalize() {
    release();
  }

  /**
   * Paints a width by height block starting at offset. fillRun writes the first row, and each
   * later row, rowStride ints further on, is copied from it. The first row is written even when
   * height is 0 or 1.
   */
  private final void replicateRows(int pixels[], int offset, int width, int height, int color) {
    fillRun(pixels, offset, color, width);
    for(int ptr = offset + rowStride, i = 1; i < height; i++, ptr += rowStride) {
      // copy the first row into each following row
      System.arraycopy(pixels, offset, pixels, ptr, width);
    }
  }
  
  /**
   * Writes value into length consecutive ints from offs. Up to three are stored directly. Longer
   * runs store four, then repeatedly copy the filled part onto its own end, doubling it, so a run
   * needs about log2(length) arraycopy calls. Example: length 10 stores 4, copies 4 (8 done), then
   * copies 2 (10 done). A length of 0 writes nothing.
   */
  protected final void fillRun(int pixels[], int offs, int value, int length) 
  {
    int index = offs;
    
    switch (length) {
      case 0:
        return;
      case 1:
        pixels[index++] = value;
        return;
      case 2:
        pixels[index++] = value;
        pixels[index] = value;
        return;
      case 3:
        pixels[index++] = value;
        pixels[index++] = value;
        pixels[index] = value;
        return;
      default:
        pixels[index++] = value;
        pixels[index++] = value;
        pixels[index++] = value;
        pixels[index++] = value;
        int offset = 4;
        
        // double the filled part until the run is complete
        while(offset < length) {
          // Copy whichever is smaller, the filled prefix or what is still missing, so the last
          // copy never passes offs + length.
          int blockLength = offset < length - offset ? offset : length - offset;
          
          System.arraycopy(pixels, offs, pixels, index, blockLength);
          
          index += blockLength;
          offset += blockLength;
        }
    }
  }

  /**
   * Copies patternSize ints from pattern[start] to pixels[offset], then doubles that span within
   * pixels until rows * patternSize ints are filled. Example: patternSize 3 and rows 4 write 3,
   * then copy 3, then 6, for 12 ints. The first copy happens even when rows is 0. Later copies
   * read from pixels, not from pattern, so they rely on the first span landing at offset.
   */
  protected final void copyPattern(int pixels[], int offset, int pattern[], 
      int start, int patternSize,	int rows) 
  {
    System.arraycopy(pattern, start, pixels, offset, patternSize);
    
    int position = offset + patternSize;
    int length = rows * patternSize;
    int blockLength;
    for(int iteration = patternSize; iteration < length; iteration += blockLength) {
      blockLength = (iteration < length - iteration) ? iteration : (length - iteration);     
      System.arraycopy(pixels, offset, pixels, position, blockLength);
      position += blockLength;
    }
  }

  /**
   * Sizes the bitmap at 24 bits per pixel, four bytes each, with rowStride equal to width. Returns
   * false when the buffer is too big, an exception is thrown or pixelAllocator rejects the layout.
   * width and height are stored before any check, so they change even when it fails.
   */
  public final boolean allocate(int width, int height) 
  {
    this.width = width;
    this.height = height;
    
    try {
      rowStride = this.width;       
      bitsPerPixel = 24;
      colorDepthCode = 3;
      int pixelBytes = width * height * 4;
      int maxPixelBytes = pixelBytes;
      // On browser id 2 the limit is 4092 * 1024 bytes. Example: 1024 x 768 needs 3,145,728 bytes
      // and passes, while 1280 x 1024 needs 5,242,880 and fails. Elsewhere the limit equals the
      // request, so the size check cannot fail.
      if (PlatformInfo.getBrowserId() == 2) {
        // cap the pixel buffer size on this browser
        maxPixelBytes = 4092*1024; 
      }
      
      if (pixelBytes > maxPixelBytes) {
        return false; // Insufficient memory to store pixels
      }
      
      pixelRows = new int[1][];
      pixelRows[0] = new int[width * height];
      // The allocator gets the new array and the stride; drawEncoded's pitch 3 path writes through
      // it.
      if (!pixelAllocator.configure(this.width, this.height, rowStride, pixelRows)) {
        return false;
      }
      
      return true;
    } catch(Exception e) {
      return false; // allocation failed
    }
  }

  /**
   * Decodes a targetWidth by targetHeight region at tileX, tileY in bands of up to 16 rows, each
   * split left to right into blocks of up to 16 columns. pixelOffset must be the index of the
   * first band's row start (tileY * rowStride), and it advances by blockHeight * rowStride per
   * band. Each block starts with a control byte whose flag bits announce optional colors and
   * palette updates; the value left after clearing them picks the block type. offset walks source
   * through the whole region, so blocks must appear in that order.
   */
  void decodeTile(int pixelOffset, byte[] source, int offset, int tileX, 
      int tileY, int targetWidth, int targetHeight) 
  {
    int blockHeight;
    int blockWidth;
    // Start index of the last block of type 1, 2, 3, 5, 6, 7 or 8; type 4 copies from there.
    int lastOffset = 0;
    // downRight is the exclusive right edge of the region and downLeft its exclusive bottom edge.
    final int downRight = tileX + targetWidth;
    final int downLeft = tileY + targetHeight;
    // color and fgColor persist across blocks, so a block without the matching flag reuses the
    // last value read.
    int color = 0; 
    int fgColor = 0; 
    
    int[] pixels = pixelRows[0];
    
    // the area is decoded in blocks of at most 16x16 pixels
    for(int posY = tileY; posY < downLeft; posY += blockHeight, pixelOffset += blockHeight * rowStride) {
      // The last band is shorter when the height is not a multiple of 16; for example, a height of
      // 40 gives bands of 16, 16 and 8.
      blockHeight = (posY + 16 > downLeft) ? (downLeft - posY) : 16;
      
      for(int posX = tileX; posX < downRight; posX += blockWidth) {
    	  
        blockWidth = (posX + 16 > downRight) ? (downRight - posX) : 16;
        
        // Optional fields follow the control byte in a fixed order: the FLAG_MID color, the
        // FLAG_HIGH color, then palette updates. Each flag is cleared once handled, so the switch
        // below sees only the block type.
        byte controlByte = source[offset++];
        
        // Three bytes, first byte lowest, give fgColor, the background of types 0, 2 and 6.
        if ((controlByte & FLAG_MID) != 0) {
          fgColor = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
              ((source[offset++] & 0xFF) << 16);					
          controlByte &= ~FLAG_MID;
        }
        // color is what type 2 rectangles and the set bits of type 6 are painted with.
        if ((controlByte & FLAG_HIGH) != 0) {
          color = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
              ((source[offset++] & 0xFF) << 16);					
          controlByte &= ~FLAG_HIGH;
        }
        // A count byte is followed by that many entries, each an index byte and three color bytes;
        // a count of 0 updates nothing.
        if ((controlByte & FLAG_32) != 0) {
          int length = (source[offset++] & 0xFF);
          
          // palette updates: index followed by a 24-bit color
          for(int index = 0; index < length; index++) {
            int indexCode = source[offset++] & 0xFF;		
            int entry = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                ((source[offset++] & 0xFF) << 16);
            palette[indexCode] = entry;					
          }
          
          controlByte &= ~FLAG_32;
        }
        // Types 0, 2 and 6 first fill the whole block with fgColor and then paint over it.
        switch(controlByte) {
          case 0: // solid background
          case 2: 
          case 6: {
            int rowIndex = pixelOffset + posX;
            fillRun(pixels, rowIndex, fgColor, blockWidth);
            
            // copy the first row into the rest of the block
            for(int target = rowIndex + rowStride, index = 1; index < blockHeight; index++, target += rowStride) {
              System.arraycopy(pixels, rowIndex, pixels, target, blockWidth);
            }
            
            switch(controlByte) {
              case 2: { /* solid rectangles on the background */ 
                lastOffset = rowIndex;
                // A count byte, then two bytes of nibbles per rectangle: x and y inside the block,
                // then width - 1 and height - 1.
                int length = source[offset++] & 0xFF;

                for(int index = 0; index < length; index++) {
                  // The byte is sign-extended before the shift, and the mask keeps only the high
                  // nibble. Example: bytes 0x23, 0x41 give x 2, y 3, width 5, height 2.
                  int xStart = (source[offset] >>> 4) & 0x0F;
                  int yStart = source[offset++] & 0x0F;
                  int lineLength = ((source[offset] >>> 4) & 0x0F) + 1;
                  int lineCount = (source[offset++] & 0x0F) + 1;
                  // pixelOffset already points at the band's first row, so only yStart rows are
                  // added.
                  int start = pixelOffset + yStart * rowStride + (posX + xStart);
                  fillRun(pixels, start, color, lineLength);
                  
                  for(int line = 1, lineOffset = start + rowStride; line < lineCount; line++, lineOffset += rowStride) {					
                    System.arraycopy(pixels, start, pixels, lineOffset, lineLength);
                  }
                }					
                
                break;
              }
              // One bitmask byte per row covers the first 8 columns, with bit 0 the leftmost; a
              // second byte follows when the block is wider than 8. Set bits get color, and clear
              // bits keep fgColor.
              case 6: { /* bicolor */ 
                lastOffset = rowIndex;
                
                for(int index = 0, line = rowIndex; index < blockHeight; index++, line += rowStride) {
                  int current = line;
                  byte pixelCode = source[offset++];
                  
                  // A zero mask skips the eight writes, and the else branch still moves current
                  // past those 8 columns so the second byte lines up with column 8.
                  if (pixelCode != 0) {
                    if ((pixelCode &  0x01) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x02) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x04) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x08) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x10) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x20) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x40) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                    
                    if ((pixelCode & 0x80) != 0) {
                      pixels[current] = color;
                    }
                    
                    current++;
                  } else {
                    current += 8;
                  }
                  
                  // The second byte is read only for blocks wider than 8, so narrower blocks use
                  // one byte per row.
                  if (blockWidth > 8) {
                    pixelCode = source[offset++];
                    
                    if (pixelCode != 0) {		
                      if ((pixelCode & 0x01) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x02) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x04) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x08) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x10) != 0) {
                        pixels[current] = color;
                      }
                                  
                      current++;
                      
                      if ((pixelCode & 0x20) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x40) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                      
                      if ((pixelCode & 0x80) != 0) {
                        pixels[current] = color;
                      }
                      
                      current++;
                    }
                  }
                }
                
                break;
              }
              // Type 0 keeps the plain fill and leaves lastOffset unchanged, so a type 4 block
              // after it copies an earlier block.
              default:   /* solid color */ 
                break;
            }		  		  
            break;
          }
          // Three bytes per pixel, row by row, blockWidth * blockHeight pixels in all.
          case 1: { // raw 24-bit colors
            int rowIndex = pixelOffset + posX;
            lastOffset = rowIndex;
            
            for(int current = 0; current < blockHeight; rowIndex += rowStride, current++) {
              for(int index = 0, compareOffset = rowIndex; index < blockWidth;) {
                pixels[compareOffset++] = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                    ((source[offset++] & 0xFF) << 16);
                index++;
              }
            }
            
            break;
          }
          // Runs flow across block rows: done counts pixels decoded in row-major order inside the
          // block, and the loop ends once done reaches blockWidth * blockHeight.
          case 3: { // run-length encoded 24-bit colors
            int position = pixelOffset + posX;
            lastOffset = position;
            int done = 0;
            int total = blockWidth * blockHeight;
            
            while (done < total) {
              // The top bit picks a literal run (0) or a repeated color (1), and the low 7 bits
              // give its length, 0 to 127.
              int header = source[offset++] & 0xFF;
              int runType = (header & 0x80) >>> 7;
              int runLength = header & 0x7F;
              
              switch(runType) {
                case 0: { // literal colors
                  // A run is split at block row ends: first the part that fits in the current row,
                  // then whole rows, then a remainder. Example: blockWidth 16, done 10, runLength
                  // 30: 6 pixels finish row 0, one whole row of 16 follows, then 8 pixels, leaving
                  // done at 40, which is row 2, column 8.
                  int count = Math.min(runLength, blockWidth - done % blockWidth);
                  done += count;
                  int remaining = runLength - count;
                  
                  while (count-- != 0) {
                    int value = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                        ((source[offset++] & 0xFF) << 16);
                    pixels[position++] = value;
                  }
                  
                  // position is recomputed from done, because moving to a new row must jump by
                  // rowStride, not by blockWidth.
                  position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  int rows = remaining / blockWidth;
                  
                  if (rows != 0) {
                    while (rows-- != 0) {
                      int columns = blockWidth;
                      
                      while (columns-- != 0) {
                        int value = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                            ((source[offset++] & 0xFF) << 16);
                        pixels[position++] = value;
                      }
                      
                      done += blockWidth;
                      remaining -= blockWidth;
                      // After a row of writes position sits blockWidth past the row start, so this
                      // step moves it to the next row's first column.
                      position += rowStride - blockWidth;
                    }
                  }
                  
                  // remaining is now below blockWidth and starts at column 0, so it fits in the
                  // current row.
                  if (remaining != 0) {
                    int rest = remaining;
                    done += rest;
                    int left = remaining - rest;
                    
                    while (rest-- != 0) {
                      int value = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                          ((source[offset++] & 0xFF) << 16);
                      pixels[position++] = value;
                    }
                    
                    position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  }
                  
                  continue;
                }
                // One three-byte color fills runLength pixels, split at row ends in the same way
                // as the literal case.
                case 1: { // one repeated color
                  int value = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                      ((source[offset++] & 0xFF) << 16);
                  int count = Math.min(runLength, blockWidth - done % blockWidth);
                  fillRun(pixels, position, value, count);
                  done += count;
                  int remaining = runLength - count;
                  position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  int rows = remaining / blockWidth;
                  
                  if (rows != 0) {
                    while (rows-- != 0) {
                      fillRun(pixels, position, value, blockWidth);
                      done += blockWidth;
                      remaining -= blockWidth;
                      // fillRun does not move position, so a whole-row step is just rowStride.
                      position += rowStride;
                    }
                  }
                  
                  if (remaining != 0) {
                    int rest = remaining;
                    fillRun(pixels, position, value, rest);
                    done += rest;
                    int left = remaining - rest;
                    position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  }
                  
                  continue;
                }
                // runType is a single bit, so only 0 and 1 occur.
                default:
                  continue;
              }
            }
            
            break;
          }
          // Copies blockWidth by blockHeight pixels from the block starting at lastOffset, row by
          // row. This does not update lastOffset, so consecutive type 4 blocks all copy the same
          // source.
          case 4: { // copy of the last decoded block
            int target = pixelOffset + posX;
            int from = lastOffset;
            
            for(int row = 0; row < blockHeight; row++) {
              System.arraycopy(pixels, from, pixels, target, blockWidth);
              target += rowStride;
              from += rowStride;
            }
            
            break;
          }
          // Each rectangle has its own three-byte color before the two nibble bytes. Nothing is
          // filled first, so pixels outside the rectangles keep their old values.
          case 5: { // solid colored rectangles
            lastOffset = pixelOffset + posX;
            int length = source[offset++] & 0xFF;
            
            for(int index = 0; index < length; index++) {
              int rectColor = (source[offset++] & 0xFF) | ((source[offset++] & 0xFF) << 8) | 
                  ((source[offset++] & 0xFF) << 16);
              int xStart = (source[offset] >>> 4) & 0x0F;
              int yStart = source[offset++] & 0x0F;
              int lineLength = ((source[offset] >>> 4) & 0x0F) + 1;
              int lineCount = (source[offset++] & 0x0F) + 1;
              int start = pixelOffset + yStart * rowStride + (posX + xStart);
              
              for(int line = 0; line < lineCount; line++) {
                fillRun(pixels, start, rectColor, lineLength);
                start += rowStride;
              }
            }
            
            break;
          }
          // Same run layout as type 3, but each pixel is one palette index byte instead of three
          // color bytes.
          case 7: { // run-length encoded palette indices
            int position = pixelOffset + posX;
            lastOffset = position;
            int done = 0;
            int total = blockWidth * blockHeight;
            
            while (done < total) {
              int header = source[offset++] & 0xFF;
              int runType = (header & 0x80) >>> 7;
              int runLength = header & 0x7F;
              
              switch(runType) {
                case 0: { // literal indices
                  int count = Math.min(runLength, blockWidth - done % blockWidth);
                  done += count;
                  int remaining = runLength - count;
                  
                  while (count-- != 0) {
                    pixels[position++] = palette[source[offset++] & 0xFF];
                  }
                  
                  position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  int rows = remaining / blockWidth;
                  
                  if (rows != 0) {
                    while (rows-- != 0) {
                      int columns = blockWidth;
                      
                      while (columns-- != 0) {
                        pixels[position++] = palette[source[offset++] & 0xFF];
                      }
                      
                      done += blockWidth;
                      remaining -= blockWidth;
                      position += rowStride - blockWidth;
                    }
                  }
                  
                  if (remaining != 0) {
                    int rest = remaining;
                    done += rest;
                    int left = remaining - rest;
                    
                    while (rest-- != 0) {
                      pixels[position++] = palette[source[offset++] & 0xFF];
                    }
                    
                    position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  }
                  
                  continue;
                }
                case 1: { // one repeated index
                  int value = palette[source[offset++] & 0xFF];
                  int count = Math.min(runLength, blockWidth - done % blockWidth);
                  fillRun(pixels, position, value, count);
                  done += count;
                  int remaining = runLength - count;
                  position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  int rows = remaining / blockWidth;
                  
                  if (rows != 0) {
                    while (rows-- != 0) {
                      fillRun(pixels, position, value, blockWidth);
                      done += blockWidth;
                      remaining -= blockWidth;
                      position += rowStride;
                    }
                  }
                  
                  if (remaining != 0) {
                    int rest = remaining;
                    fillRun(pixels, position, value, rest);
                    done += rest;
                    int left = remaining - rest;
                    position = pixelOffset + done / blockWidth * rowStride + (done % blockWidth + posX);
                  }
                  
                  continue;
                }
                default:
                  continue;
              }
            }
            
            break;
          }
          // One palette index byte per pixel, row by row.
          case 8: { // palette indices
            int rowIndex = pixelOffset + posX;
            lastOffset = rowIndex;
            
            for(int current = 0; current < blockHeight; rowIndex += rowStride, current++) {
              for(int index = 0, compareOffset = rowIndex; index < blockWidth;) {
                pixels[compareOffset++] = palette[(source[offset++] & 0xFF)];			    	
                index++;
              }
            }
          
            break;
          }
          // Unknown types write nothing and read nothing more, so the next block is read from the
          // byte after this control byte.
          default:
            break;
        }
      }
    }
  }
  
  /**
   * Decodes one rectangle at x, y into the bitmap. pitch selects the encoding: 0 raw three-byte
   * colors, 1 run-length rows, 3 pixelAllocator's format, 4 the block codec of decodeTile; other
   * values do nothing.
   */
  public void drawEncoded(byte[] buffer, int offset, int pitch, int x, int y, 
      int width, int height, int bitsPerPixel)
  {
    // Columns past the bitmap's right edge are not written: when x + width reaches this.width,
    // only this.width - x columns are. Example: this.width 800, x 780, width 40 gives 20.
    int rowCount = width;
    if ((x + width) < this.width) {
      rowCount = width;
    } else {
      rowCount = this.width - x;
    }
    
    switch(pitch) {
      case 0: { // raw 24-bit colors
        int rowStart = y * rowStride + x;          
        int[] pixels = pixelRows[0];
      
        for(int row = 0; row < height; row++, rowStart += rowStride) {
          int increment = rowStart;
          
          for(int index = 0; index < rowCount; index++) {
            int colorByte1 = (buffer[offset++] & 0xFF);
            int colorByte2 = (buffer[offset++] & 0xFF) << 8;
            int colorByte3 = (buffer[offset++] & 0xFF) << 16;
            pixels[increment++] = colorByte1 | colorByte2 | colorByte3;
          }
          // Skips the bytes of the clipped columns; in the example above that is 20 * 3 = 60 bytes
          // per row.
          offset += (width - rowCount) * 3;
        }
    
        return;
      }
      case 1: { // run-length encoded rows
          
          // increment walks the buffer across all rows, while rowEnd16 is the write index and is
          // reset to the next row's start after each row.
          int increment = offset;
          int rowStart16 = y * rowStride + x;
          int[] scanLine = pixelRows[0]; 
          int rowEnd16 = rowStart16;
          
          for (int row = 0; row < height; row++, rowEnd16 = rowStart16) {

              for (int currentWidth = 0, compareCurrentWidth = 0; currentWidth < rowCount; currentWidth += compareCurrentWidth) {                				
                  // Each run starts with a two-byte header: its upper 4 bits (mixed) give a color
                  // count, its low 12 bits a length.
                  int header = ByteOps.readUShortLE(buffer, increment);
                  increment = increment + 2;
                  int mixed = header >> 12;
                  compareCurrentWidth = (header & 0xFFF);
                  
                  // mixed 0 means length raw colors follow.
                  if (mixed == 0) {

                      // copy block of raw data
                      for (int jndex = 0; jndex < compareCurrentWidth; jndex++) {
                          int colorByte1 = (buffer[increment++] & 0xFF);
                          int colorByte2 = (buffer[increment++] & 0xFF) << 8;
                          int colorByte3 = (buffer[increment++] & 0xFF) << 16;
                          scanLine[rowEnd16++] = colorByte1 | colorByte2 | colorByte3;           
                      }
                  } else if (mixed == 1) {

                      // fill row with single color
                      int colorByte1 = (buffer[increment++] & 0xFF);
                      int colorByte2 = (buffer[increment++] & 0xFF) << 8;
                      int colorByte3 = (buffer[increment++] & 0xFF) << 16;
                      // mixed 1 means one color, written length times.
                      fillRun(scanLine, rowEnd16, colorByte1 | colorByte2 | colorByte3, 
                          compareCurrentWidth);                      
                      rowEnd16 += compareCurrentWidth;      
                  } else {
                  
                      // read mixed colors, then repeat them compareCurrentWidth-1
                      // times to fill the row
                      int patternStart = rowEnd16;
                      
                      // mixed 2 to 15 means that many colors are read once, then the group is
                      // repeated length - 1 more times. Example: mixed 3 and length 4 read 3
                      // colors and fill 12 pixels.
                      for (int jndex = 0; jndex < mixed; jndex++) {
                          int colorByte1 = (buffer[increment++] & 0xFF);
                          int colorByte2 = (buffer[increment++] & 0xFF) << 8;
                          int colorByte3 = (buffer[increment++] & 0xFF) << 16;
                          scanLine[rowEnd16++] = colorByte1 | colorByte2 | colorByte3;           
                      }
                      
                      // replicate the mix to fill the selected scan width                
                      compareCurrentWidth -= 1;                      
                      copyPattern(scanLine, rowEnd16, scanLine, patternStart, mixed, compareCurrentWidth);
                      rowEnd16 += (compareCurrentWidth * mixed);
                      // Set to the pixels this run wrote, length * mixed, so the column count in
                      // the loop advances by that amount.
                      compareCurrentWidth = (compareCurrentWidth + 1) * mixed;
                  }
              }

              rowStart16 += rowStride;
          }
      
          return;
      }
      case 3:
            
          // The two bytes at offset are passed as a length, the data starts after them, y + height
          // - 1 (the rectangle's last row) goes as the row, and bitsPerPixel is passed less 2.
          pixelAllocator.decompress(buffer, offset + 2, x, y + height - 1, ByteOps.readUShortLE(buffer, offset), bitsPerPixel - 2);          
          
          return;
     case 4:      
          // pixelOffset starts at row y; decodeTile adds x itself.
          decodeTile(y * rowStride, buffer, offset, x, y, width, height);          
          return;
     default:
          return;
    }
  }

  /**
   * Decodes rows of a rectangle in an interlaced order and returns the area touched. bitsPerPixel
   * is used here as the number of rows to decode; each row goes to startRow, which then advances
   * by rowStep. pitch 0 reads raw three-byte colors and pitch 1 the same run-length rows as
   * drawEncoded; other values decode nothing.
   */
  public Rectangle decodeRectangle(byte[] buffer, int offset, int pitch, int x, 
      int y, int width, int height, int bitsPerPixel, int startRow, int rowStep) 
  {
    int left = x;
    int right = x + width;
    // top starts at the bitmap height and bottom at 0, so the first decoded row sets both.
    int top = this.height;
    int bottom = 0;
    int currentWidth;    
    int rowCount;    
    if ((x + width) < this.width) {
      rowCount = width;
    } else {
      rowCount = this.width - x;
    }
    
    int[] scanLine = pixelRows[0];
    switch(pitch) {
      case 0: {
        for(int row = 0; row < bitsPerPixel; row++) {       
          // mark the bounding box of this rectangle for later clipping
          if (startRow < top) {
            top = startRow;
          }
          
          if (startRow > bottom) {
            bottom = startRow;
          }
          
          // get a pointer to the current start scanline
          currentWidth = startRow * rowStride + x;
          
          // decode all of the width in the current scanline
          for(int index = 0; index < rowCount; index++) {
            int colorByte1 = (buffer[offset++] & 0xFF);
            int colorByte2 = (buffer[offset++] & 0xFF) << 8;
            int colorByte3 = (buffer[offset++] & 0xFF) << 16;
            scanLine[currentWidth++] = colorByte1 | colorByte2 | colorByte3;
          }
          // Clipped columns are skipped as in drawEncoded.
          offset += (width - rowCount) * 3;
          
          // add rowStep to current row
          startRow += rowStep;
          
          // past the bottom: halve the step and start the next pass
          if (startRow >= y + height) {
            // When a pass runs past y + height, the step halves and the next pass starts half a
            // step below y. Example: y 0, height 8, startRow 1, rowStep 2 give rows 1, 3, 5, 7;
            // then rowStep becomes 1 and startRow 0, giving 0, 1, 2 and onward.
            rowStep /= 2;                   // divide the rowStep by 2...              
            startRow = y + rowStep / 2;     // ...reset row to an offset
          }
        }
          
        break;
      }
    
      case 1: { // run-length encoded rows
        // offset16 carries on from row to row, so each row's run stream follows the previous one.
        int offset16 = offset;

        for(int row = 0; row < bitsPerPixel; row++) {
          // mark the bounding box of this rectangle for later clipping
          if (startRow < top) {
            top = startRow;
          }
          
          if (startRow > bottom) {
            bottom = startRow;
          }
          
          // The write index is recomputed from startRow, since rows are not visited in order.
          int jndex = startRow * rowStride + x;
              
          for (int currentWidth16 = 0, compareCurrentWidth16 = 0; currentWidth16 < rowCount; currentWidth16 = currentWidth16 + compareCurrentWidth16) {                				
              int header = ByteOps.readUShortLE(buffer, offset16);
              offset16 = offset16 + 2; 
              int mixed = header >> 12;
              compareCurrentWidth16 = (header & 0xFFF);
              
              // is this a block of raw data or a repeat run
              if (mixed == 0) {
              
                  // copy block of raw data
                  for (int currentRow = 0; currentRow < compareCurrentWidth16; currentRow++) {
                      int colorByte1 = (buffer[offset16++] & 0xFF);
                      int colorByte2 = (buffer[offset16++] & 0xFF) << 8;
                      int colorByte3 = (buffer[offset16++] & 0xFF) << 16;
                      scanLine[jndex++] = colorByte1 | colorByte2 | colorByte3;           
                  }
              } else if (mixed == 1) {
                  
                  // fill row with single color
                  int colorByte1 = (buffer[offset16++] & 0xFF);
                  int colorByte2 = (buffer[offset16++] & 0xFF) << 8;
                  int colorByte3 = (buffer[offset16++] & 0xFF) << 16;
                  fillRun(scanLine, jndex, colorByte1 | colorByte2 | colorByte3, 
                      compareCurrentWidth16);                    
                  jndex += compareCurrentWidth16;
              } else {
              
                  // read mixed colors, then repeat them compareCurrentWidth-1
                  // times to fill the row
                  int index = jndex;
                  
                  for (int currentRow = 0; currentRow < mixed; currentRow++) {
                      int colorByte1 = (buffer[offset16++] & 0xFF);
                      int colorByte2 = (buffer[offset16++] & 0xFF) << 8;
                      int colorByte3 = (buffer[offset16++] & 0xFF) << 16;
                      scanLine[jndex++] = colorByte1 | colorByte2 | colorByte3;           
                  }
                  
                  // replicate the mix to fill the selected scan width
                  compareCurrentWidth16 -= 1;                      
                  // Repeats the mixed colors as in drawEncoded.
                  copyPattern(scanLine, jndex, scanLine, index, mixed, compareCurrentWidth16);
                  jndex += compareCurrentWidth16 * mixed;
                  compareCurrentWidth16 = (compareCurrentWidth16 + 1) * mixed;
              }
          }

          // add rowStep to current row
          startRow += rowStep; 
          
          // past the bottom: halve the step and start the next pass
          if (startRow >= y + height) {
            rowStep /= 2;                   // divide the rowStep by 2...              
            startRow = y + rowStep / 2;     // ...reset row to an offset
          }
        }
          
        break;
      }
      default:
        break;
    }
    
    // The box spans the full decoded width and the rows from the lowest to the highest written,
    // both ends included, so height is bottom - top + 1. Example: rows 1 to 7 decoded give y 1 and
    // height 7. right uses x + width even where columns were clipped.
    dirtyRect.x = left;
    dirtyRect.y = top;
    dirtyRect.width = right - left;
    dirtyRect.height = bottom - top + 1;
    
    return dirtyRect;
  }

  /**
   * These getters map FrameSource fields: getDepth returns width, getStride height, getWidth
   * bitsPerPixel and getHeight rowStride. createRenderer and drawPattern read other FrameSources
   * through the same mapping.
   */
  public int getDepth() {
    return width;
  }
  
  public int getStride() {					
    return height;
  }
  
  public int getWidth() {
    return bitsPerPixel;
  }
  
  public int getHeight() {				
    return rowStride;
  }
  
  /**
   * Pixels are ints, so there is no byte form; both byte getters return null.
   */
  public byte[] getPixels() {				
    return null;	
  }
  
  public byte[][] getByteRows() {
    return null;
  }
  
  /**
   * Returns the live array, not a copy, so writes through it change this bitmap.
   */
  public int[][] getIntRows() {
    return pixelRows;
  }
  
  /**
   * Applies the foreground and/xor masks to width pixels starting at x, y. rasterOp, from
   * computeRasterOp, picks a shorter equal form where the masks allow one.
   */
  protected void applyRasterOp(int x, int y, int width) {		
		int[] scanLine = pixelRows[0];

		switch(rasterOp) {
		  case 3:
		    // and is 0 for this code, so the result is the xor mask whatever the pixel held, and
		    // fillRun writes it with doubling copies.
		    fillRun(scanLine, (y * rowStride + x), foregroundXorMask, width);
		    
		    break;	          
		  // and is -1 for this code, so only the xor remains.
		  case 6:
		    for(int index = y * rowStride + x, row = index + width; index < row; index++) {
		      scanLine[index] ^= foregroundXorMask;
		    }				

		    break;
	      // xor equals ~and for this code, so (pixel & and) ^ xor reduces to an or with the xor
	      // mask.
	      case 7:
	        for(int index = y * rowStride + x, row = index + width; index < row; index++) {
	          scanLine[index] |= foregroundXorMask;
	        }				        
	            
	        break;
	      // xor is 0 for this code, so only the and remains.
	      case 1:
            for(int index = y * rowStride + x, row = index + width; index < row; index++) {
              scanLine[index] &= foregroundAndMask;
            }   
            
            break;
	      // Code 15 uses the full two-step form.
	      default:
	        for(int index = y * rowStride + x, row = index + width; index < row; index++) {
	          scanLine[index] = (scanLine[index] & foregroundAndMask) ^ foregroundXorMask;
	        }
	        
	      }
  }

  /**
   * Draws one horizontal span of width pixels at column offset and row section in the way
   * renderMode chooses, using the state createRenderer stored.
   */
  private void applyMaskedOp(int offset, int section, int width) {		
    int[] scanLine = pixelRows[0];
    int currentOffset = section * rowStride + offset;
    
    switch(renderMode) {
      case 0:              
        applyRasterOp(offset, section, width);
        
        return;
      case 1: {
        int[] yOffset = new int[1];
        int[] xOffset = new int[1];
        // The one-element arrays receive the wrapped position inside the tile.
        computeSourceOffset(offset, section, xOffset, yOffset);
        
        // With planeMask -1 every bit may change, so copyTiled writes without masking; otherwise
        // fillTiled keeps the bits outside planeMask.
        if (planeMask == -1) {
          copyTiled(scanLine, currentOffset, width, xOffset[0], yOffset[0], blendOp);                   
          return;
        }
        fillTiled(scanLine, currentOffset, width, xOffset[0], yOffset[0], blendOp);						
        
        return;
      }
      // Mode 2 paints only the set bits of the stipple.
      case 2: {
        int[] yOffset = new int[1];
        int[] xOffset = new int[1];
        computeTileOffset(offset, section, xOffset, yOffset);								
        drawMaskedPattern(scanLine, currentOffset, width, patternImage, patternWidth, xOffset[0], yOffset[0]);
        
        return;
      }
      // Mode 3 paints set bits with the foreground masks and clear bits with the background masks.
      case 3: {
        int[] yOffset = new int[1];
        int[] xOffset = new int[1];
        computeTileOffset(offset, section, xOffset, yOffset);								
        drawPattern(scanLine, currentOffset, width, patternImage, patternWidth, xOffset[0], yOffset[0]);
        
        return;
      }
      default:
        return;
    }
  }
  
  /**
   * Combines height pixels with matching source pixels, stepping both indices by width each time,
   * which walks a column when width is the row stride. Each case computes pixel = (pixel & (A |
   * ~planeMask)) ^ (B & planeMask), where A and B are the and/xor pair computeRasterOp builds for
   * that mix, with the source pixel in place of the color, so bits outside planeMask stay as they
   * were.
   */
  private final void blendWithMask(int pixels[], int sourceOffset, int source[], 
      int pattern, int height, int width) 
  {
    int insideMask = (~planeMask);
    		  
      // Mixes 0, 10 and 15 read no source pixel. Mix 5 has no case, which leaves pixels unchanged,
      // the same result as its pair of and -1, xor 0.
      switch(blendOp) {
        case 0:  // mix == 0
          for(int row = 0; row < height; row++, sourceOffset += width) {
            pixels[sourceOffset] &= insideMask;
          }	    		
          
          break;
        case 1:  // mix == 1
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= insideMask | source[pattern];
          }
          
          break;
        case 2: // mix == 2
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= insideMask | source[pattern];				
            pixels[sourceOffset] ^= source[pattern] & planeMask;
          }
    
          break;
        case 3: // mix == 3	    		
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {	    		
            pixels[sourceOffset] &= insideMask;				
            pixels[sourceOffset] ^= source[pattern] & planeMask;
          }
          
          break;
        case 4: // mix == 4
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= (~source[pattern]) | insideMask;
          }
          
          break;
        case 6: //mix == 6
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] ^= source[pattern] & planeMask;
          }
          
          break;
        case 7:  // mix == 7
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= (~source[pattern]) | insideMask;				
            pixels[sourceOffset] ^= source[pattern] & planeMask;
          }
                        
          break;
        case 8:  // mix == 8
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= (~source[pattern]) | insideMask;
            pixels[sourceOffset] ^= (~source[pattern]) & planeMask;
          }
          
          break;
        case 9: // mix == 9
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] ^= (~source[pattern]) & planeMask;
          }
          
          break;
        case 10:	// mix == 10
          for(int row = 0; row < height; row++, sourceOffset += width) {
            pixels[sourceOffset] ^= planeMask;
          }
          
          break;
        case 11: // mix == 11
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {
            pixels[sourceOffset] &= (~source[pattern]) | insideMask;				
            pixels[sourceOffset] ^= planeMask;
          }
          
          break;
        case 12: // mix == 12
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {	    		
            pixels[sourceOffset] &= insideMask;				
            pixels[sourceOffset] ^= (~source[pattern]) & planeMask;
          }
          
          break;
        case 13: // mix == 13
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {	    		
            pixels[sourceOffset] &= source[pattern] | insideMask;				
            pixels[sourceOffset] ^= (~source[pattern]) & planeMask;
          }
          
          break;
        case 14: // mix == 14
          for(int row = 0; row < height; row++, sourceOffset += width, pattern += width) {	    		
            pixels[sourceOffset] &= source[pattern] | insideMask;
            pixels[sourceOffset] ^= planeMask;
          }
          
          break;
        case 15: // mix == 15
          for(int row = 0; row < height; row++, sourceOffset += width) {
            pixels[sourceOffset] &= insideMask;
            pixels[sourceOffset] ^= planeMask;
          }
          
          break;
      }
  }
    
  /**
   * Applies the sixteen mixes of blendWithMask without a plane mask: width pixels are combined
   * with image pixels, both indices stepping by multiplier, so a multiplier of 1 walks a row. Mix
   * 5 has no case and leaves pixels as they are.
   */
  private final void combineRow(int[] scanLine, int target, int[] image, int offset, int width, int multiplier) {
    switch(blendOp) {
      case 0:	// mix == 0
        for(int row = 0; row < width; row++, target += multiplier) {
          scanLine[target] = 0;
        }
        
        break;
      case 1: // mix == 1
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= image[offset];
        }
        
        break;
      case 2: //mix == 2
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= image[offset];
          scanLine[target] ^= image[offset];
        }
        
        break;
      // Mix 3 is a plain copy and mix 12 an inverted copy; both ignore the old pixel.
      case 3: // mix == 3
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {	    		
          scanLine[target] = image[offset];	    		
        }
        
        break;
      case 4: // mix == 4
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= ~image[offset];
        }
        
        break;
      case 6: // mix == 6
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] ^= image[offset];
        }
        
        break;
      case 7: // mix == 7
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {    	
          scanLine[target] |= image[offset];	    		
        }	    	
        
        break;
      case 8: // mix == 8
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= ~image[offset];
          scanLine[target] ^= ~image[offset];	    		
        }	    	
        
        break;
      case 9: // mix == 9
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] ^= ~image[offset];	    		
        }	    	
        
        break;
      case 10: //mix == 10
        for(int row = 0; row < width; row++, target += multiplier) {
          scanLine[target] ^= 0xFFFFFFFF;	    		
        }	    	
        
        break;
      case 11: // mix == 11
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= ~image[offset];
          scanLine[target] ^= 0xFFFFFFFF;
        }
        
        break;
      case 12: // mix == 12
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] = ~image[offset];
        }
        
        break;
      case 13:	// mix == 13
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {	    		
          scanLine[target] &= image[offset];
          scanLine[target] ^= ~image[offset];					
        }	    	
        
        break;
      case 14: // mix == 14
        for(int row = 0; row < width; row++, target += multiplier, offset += multiplier) {
          scanLine[target] &= image[offset];
          scanLine[target] ^= 0xFFFFFFFF;
        }
                
        break;
      // Mix 15 writes 0x00FFFFFF, setting all 24 color bits, while mix 10 flips all 32 bits.
      case 15:  // mix == 15
        for(int row = 0; row < width; row++, target += multiplier) {
          scanLine[target] = 0x00FFFFFF;
        }
        
        break;
    }
  }
  
  /**
   * Combines a row of width pixels with the tiled source image under planeMask, using the same
   * per-mix formulas as blendWithMask. xOffset is the column inside the tile and wraps to 0 at
   * sourceWidth; yOffset is the tile row and stays fixed for the whole span.
   */
  private final void fillTiled(int[] pixels, int target, int width, int xOffset, 
      int yOffset, int mix) 
  {
    // locate the source row for yOffset in the tiled source image
    int row = yOffset / sourceTilesAcross;
    // Source rows are packed sourceTilesAcross to an int array, so the tile row becomes an array
    // index plus a start within that array. Example: sourceTilesAcross 16, sourceWidth 16, yOffset
    // 5 give array 0, start 80.
    int[] source = sourceImage.getIntRows()[row];
    int pattern = (yOffset - (row * sourceTilesAcross)) * sourceWidth;

    // Anding with insideMask | term keeps the bits outside planeMask, and each xor term is limited
    // to planeMask for the same reason.
    int insideMask = (~planeMask);
    		  
      switch(mix) {
        case 0:  // mix == 0
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= insideMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            // xOffset must start below sourceWidth, as computeSourceOffset gives it, because the
            // test only catches an exact match.
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 1:  // mix == 1
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= source[pattern + xOffset] | insideMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 2:  // mix == 2 
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= source[pattern + xOffset] | insideMask;
            pixels[target] ^= source[pattern + xOffset] & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
            
          break;
        case 3: // mix == 3
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= insideMask;
            pixels[target] ^= source[pattern + xOffset] & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 4: // mix == 4
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= (~source[pattern + xOffset]) | insideMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 6: //mix == 6
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] ^= source[pattern + xOffset] & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
                              
          break;
        case 7:  // mix == 7
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] &= (~source[pattern + xOffset]) | insideMask;
            pixels[target] ^= source[pattern + xOffset] & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 8:  // mix == 8
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] &= (~source[pattern + xOffset]) | insideMask;
            pixels[target] ^= (~source[pattern + xOffset]) & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 9: // mix == 9
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] ^= ~(source[pattern + xOffset]) & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 10:	// mix == 10
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] ^= planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 11: // mix == 11
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] &= (~source[pattern + xOffset]) | insideMask;
            pixels[target] ^= planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 12: // mix == 12
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	  
            pixels[target] &= insideMask;	    			
            pixels[target] ^= ~(source[pattern + xOffset]) & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 13: // mix == 13
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] &= source[pattern + xOffset] | insideMask;
            pixels[target] ^= ~(source[pattern + xOffset]) & planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
        case 14: // mix == 14
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask	    			
            pixels[target] &= source[pattern + xOffset] | insideMask;
            pixels[target] ^= planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
        
          break;
        case 15: // mix == 15
          for(int currentOffset = 0; currentOffset < width; currentOffset++, target++) {
            // mix outside data with selected transparency mask
            pixels[target] &= insideMask;
            pixels[target] ^= planeMask;
            
            // move the x-offset by 1, then bounds check it
            xOffset++;
            if (xOffset == sourceWidth) {
              xOffset -= sourceWidth; // reset the x-offset
            }				
          }
          
          break;
      }
  }
 
  /**
   * Works like fillTiled with no plane mask, for planeMask -1, so each mix writes its result
   * straight over the pixel. Mixes 0 and 15 fill with 0 and 0x00FFFFFF without reading the tile,
   * mix 3 uses block copies, and mix 5 or an unknown mix changes nothing.
   */
  private final void copyTiled(int pixels[], int target, int width, int xOffset, 
      int yOffset, int mix) {

      // locate the source row for yOffset in the tiled source image
      int row = yOffset / sourceTilesAcross;
      int[] source = sourceImage.getIntRows()[row];
      int pattern = (yOffset - (row * sourceTilesAcross)) * sourceWidth;

      switch(mix) {
          case 0:  // mix == 0
              fillRun(pixels, target, 0, width);
              break;
          case 1:  // mix == 1
              for (row = 0; row < width; row++, target++) {
                  pixels[target] &= source[pattern + xOffset];

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 2:  // mix == 2
              for (row = 0; row < width; row++, target++) {
                  pixels[target] &= source[pattern + xOffset];
                  pixels[target] ^= source[pattern + xOffset];

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
            
              break;
          // The copy mix is done with arraycopy: the part of the tile after xOffset, then whole
          // tile widths through copyPattern, then a leading piece of the tile. row and yOffset are
          // reused as scratch counts here.
          case 3: { // mix == 3 
            int tilesAcross = 0;
            int maxTiles = 0;

            // pixels left in the tile the row starts in
            row = sourceWidth - xOffset;
            // When xOffset is 0 the span starts on a tile edge, so there is no leading part.
            row = (row == sourceWidth) ? (0) : (row);

            // split the rest into whole tiles and a partial tail
            if (row > width) {
               // The whole span fits inside the leading part, so no whole tiles or tail follow.
               row = width;
            } else {
               // Example: sourceWidth 8, xOffset 3, width 20 give a head of 5, one whole tile and
               // a tail of 7.
               maxTiles = (width - row) % sourceWidth;
               tilesAcross = (width - row - maxTiles) / sourceWidth;
            }

            // yOffset now holds the tail's start relative to target, 8 + 5 = 13 in the example
            // above.
            yOffset = tilesAcross * sourceWidth + row;

            // copy the partial tile at the start
            if (row > 0) {
              System.arraycopy(source, pattern + xOffset, pixels, target, row);
            }

            // copy the whole tiles
            if (tilesAcross > 0) {
               // copyPattern copies the tile row once from source, then doubles it within pixels.
               copyPattern(pixels, target + row, source, pattern, sourceWidth, tilesAcross);
            }

            // copy the partial tile at the end
            if (maxTiles > 0) {
               System.arraycopy(source, pattern, pixels, target + yOffset, maxTiles);
            }

              break;
          }
          case 4: // mix == 4
              for (row = 0; row < width; row++, target++) {
                  pixels[target] &= (~source[pattern + xOffset]);

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }				
              }
              break;
          case 6: // mix == 6
              for (row = 0; row < width; row++, target++) {
                  pixels[target] ^= source[pattern + xOffset];

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }				
              }
              break;
          case 7: // mix == 7
              for (row = 0; row < width; row++, target++) {
                  pixels[target] |= source[pattern + xOffset];

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 8: // mix == 8
              for (row = 0; row < width; row++, target++) {
                  pixels[target] &= (~source[pattern + xOffset]);
                  pixels[target] ^= (~source[pattern + xOffset]);

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 9: // mix == 9
              for (row = 0; row < width; row++, target++) {
                  pixels[target] ^= ~(source[pattern + xOffset]);

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 10:  // mix == 10
              for (row = 0; row < width; row++, target++) {
                  pixels[target] ^= 0xFFFFFFFF;

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 11:  // mix == 11
              for (row = 0; row < width; row++, target++) {
                  pixels[target] &= ~source[pattern + xOffset];
                  pixels[target] ^= 0xFFFFFFFF;

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 12: // mix == 12
              for (row = 0; row < width; row++, target++) {
                  pixels[target] = ~source[pattern + xOffset];

                  // move the x-offset by 1, then bounds check it
                  xOffset++;
                  if (xOffset == sourceWidth) {
                      xOffset -= sourceWidth; // reset the x-offset
                  }
              }
              break;
          case 13:  // mix == 13
              for (row = 0; row < width; row++, target++) {
                        pixels[target] &= source[pattern + xOffset];
                        pixels[target] ^= ~source[pattern + xOffset];

                        // move the x-offset by 1, then bounds check it
                        xOffset++;
                        if (xOffset == sourceWidth) {
                            xOffset -= sourceWidth; // reset the x-offset
                      }
              }
            break;
          case 14: // mix == 14
              for (row = 0; row < width; row++, target++) {
                        pixels[target] &= source[pattern + xOffset];
                        pixels[target] ^= 0xFFFFFFFF;

                        // move the x-offset by 1, then bounds check it
                        xOffset++;
                        if (xOffset == sourceWidth) {
                            xOffset -= sourceWidth; // reset the x-offset
                        }
              }
              break;
          // Mix 15 sets all 24 color bits.
          case 15: // mix == 15
              fillRun(pixels, target, 0x00FFFFFF, width);
              break;
          default:
              break;
      }
  }

  /**
   * Draws width pixels from a one-bit stipple, where a set bit takes the foreground masks and a
   * clear bit the background masks. source is the stipple width: xOffset wraps modulo it, while
   * yOffset picks the stipple row and stays fixed. Bits are read low bit first within each byte.
   */
  protected final void drawPattern(int pixels[], int start, int width, FrameSource image, 
      int source, int xOffset, int yOffset) 
  {
    byte[] pattern = image.getPixels();
    // getHeight of a FrameSource is its row stride, here the bytes per stipple row.
    int stride = image.getHeight();
    
    // When the two reduced codes differ, each pixel takes the general and/xor form that matches
    // its bit.
    if (maskRasterOp != rasterOp) {	    		 
      for(int modulo = 0, index = start, row = yOffset; modulo < width; modulo++, index++) {
        // Bit xOffset of row yOffset is in byte xOffset / 8 of that row, under mask 1 << (xOffset
        // % 8). Example: xOffset 11 tests byte 1 with mask 0x08.
        if ((pattern[(stride * row) + (xOffset / 8)] & (1 << (xOffset % 8))) != 0) {
          pixels[index] &= foregroundAndMask;
          pixels[index] ^= foregroundXorMask;
        } else {
          pixels[index] &= backgroundAndMask;
          pixels[index] ^= backgroundXorMask;
        }
          
        xOffset++;
        xOffset %= source;
      }
    } else {      
      // The two codes match here; case 3 is reached directly even though it is written after
      // default.
      switch(rasterOp) {
        case 0:
          fillRun(pixels, start, 0, width);
          break;
        default:
          for(int modulo = 0, index = start, row = yOffset; modulo < width; modulo++, index++) {
            if ((pattern[(stride * row) + (xOffset / 8)] & (1 << (xOffset % 8))) != 0) {
              pixels[index] &= foregroundAndMask;
              pixels[index] ^= foregroundXorMask;
            } else {
              pixels[index] &= backgroundAndMask;
              pixels[index] ^= backgroundXorMask;
            }
              
            xOffset++;
            xOffset %= source;
        }
        
        break;
        // With code 3 both and masks are 0, so each pixel is just the xor mask for its bit. One
        // stipple period is rendered, then repeated: whole periods with copyPattern and a final
        // part with arraycopy. Example: source 8, width 20 render 8, copy 8 more, then copy the
        // first 4 to start + 16.
        case 3: {
          // render one pattern width, then replicate it across the row
          int maxPatternWidth = (source < width) ? (source) : (width);
          int remainingPatternWidth = 0;
          int remainingPatternDepth = (width - maxPatternWidth) / source;
          
          // A span no wider than the stipple has no tail, since the first loop already wrote all
          // of it.
          if (width > source) {
            remainingPatternWidth = width % source;
          }
          
          int index = start;
          for(int modulo = 0, row = yOffset; modulo < maxPatternWidth; modulo++, index++) {
            if ((pattern[(stride * row) + (xOffset / 8)] & (1 << (xOffset % 8))) != 0) {
              pixels[index] = foregroundXorMask;
            } else {
              pixels[index] = backgroundXorMask;
            }
              
              xOffset++;
              xOffset %= source;
          }
          
          if (remainingPatternDepth > 0) {
            copyPattern(pixels, index, pixels, start, source, remainingPatternDepth);
          }
          
          if (remainingPatternWidth > 0) {
            System.arraycopy(pixels, start, pixels, 
                start + (remainingPatternDepth + 1) * source, remainingPatternWidth);
          }
          break;
        }
      }
    }
  }

  /**
   * Transparent stipple: only pixels whose bit is set change, using the foreground masks, and
   * clear bits leave the pixel alone. Bit lookup and xOffset wrapping work as in drawPattern.
   */
  protected final void drawMaskedPattern(int pixels[], int start, int width, 
      FrameSource image, int source, int xOffset, int yOffset) 
  {
    int index;
    int offset = (start);
    int row;
    int modulo;
            
    byte[] pattern = image.getPixels();
    // This getter returns the stipple's row stride through the FrameSource mapping.
    int stride = image.getHeight(); // bytes per row of the mask
    int pixelBytes = width;
    
    switch(rasterOp) {
      // and is 0 for code 3, so a set bit stores the xor mask.
      case 3:
        for(modulo = 0, row = offset, index = yOffset; modulo < pixelBytes; modulo++, row++) {
          if ((pattern[(stride * index) + (xOffset / 8)] & (1 << (xOffset % 8))) != 0) {
            pixels[row] = foregroundXorMask;
          }
        
          xOffset++;
          xOffset %= source;
        }
        
        break;
      default:
        for(modulo = 0, row = offset, index = yOffset; modulo < pixelBytes; modulo++, row++) {
          if ((pattern[(stride * index) + (xOffset / 8)] & (1 << (xOffset % 8))) != 0) {				
            pixels[row] &= foregroundAndMask;
            pixels[row] ^= foregroundXorMask;	    				
          }
          
          xOffset++;
          xOffset %= source;
        }
    }
  }

  /**
   * Wraps the distance from the tile origin into 0 to size - 1 on each axis, also for points above
   * or left of the origin. Example: originX 10, x 3, sourceWidth 8 give (8 - 7 % 8) % 8 = 1, which
   * is -7 mod 8. The outer % maps an exact multiple, such as a distance of 8, to 0 rather than 8.
   * sourceWidth and sourceHeight must not be 0, as they are divisors.
   */
  private final void computeSourceOffset(int x, int y, int[] xOffset, int[] yOffset) {
    if (originY <= y) {
      yOffset[0] = ((y-originY)%(sourceHeight));
    } else {
      yOffset[0] = ((sourceHeight - (originY-y)%(sourceHeight))%(sourceHeight));
    }
  
    if (originX <= x) {
      xOffset[0] = ((x-originX)%(sourceWidth));
    } else {
      xOffset[0] = ((sourceWidth - (originX-x)%(sourceWidth))%(sourceWidth));
    }
  }


  /**
   * Same wrapping as computeSourceOffset, measured against the stipple size patternWidth by
   * patternHeight.
   */
  private final void computeTileOffset(int x, int y, int[] xOffset, int[] yOffset) {
    if (originY <= y) {
      yOffset[0] = ((y-originY)%(patternHeight));
    } else {
      yOffset[0] = ((patternHeight - (originY-y)%(patternHeight))%(patternHeight));	
    }
    
    if (originX <= x) {
      xOffset[0] = ((x-originX)%(patternWidth));
    } else {
      xOffset[0] = ((patternWidth - (originX-x)%(patternWidth))%(patternWidth));	
    }
  }

  /**
   * Loads drawing state from info and returns the renderer for its fill style, or null for any
   * other style. It must run before applyMaskedOp and the fill helpers, which read these fields.
   */
  public FrameRenderer createRenderer(TileInfo info) 
  {
    blendOp = info.function;
    // planeMask is stored before the mask pairs are built, because computeRasterOp reads the
    // field.
    planeMask = info.planeMask;
    foregroundColor = info.foreground;
    rasterOp = computeRasterOp(blendOp, foregroundColor, andScratch, xorScratch);
    // The masks are copied out of the scratch arrays at once, since the background call below
    // overwrites them.
    foregroundAndMask = andScratch[0];
    foregroundXorMask = xorScratch[0];
    backgroundColor = info.background;
    maskRasterOp = computeRasterOp(blendOp, backgroundColor, andScratch, xorScratch);
    backgroundAndMask = andScratch[0];
    backgroundXorMask = xorScratch[0];
    font = info.font;
    renderMode = info.fillStyle;
    
    // Tile sizes are recomputed only when a different tile object arrives; a null tile keeps the
    // old cached sizes.
    if (sourceImage != info.tile) {
      sourceImage = info.tile;
            
      if (sourceImage != null) {
        sourceWidth = sourceImage.getDepth();
        sourceHeight = sourceImage.getStride();
        int[][] sourceRows = sourceImage.getIntRows();
        int sourceTileWidth = sourceImage.getHeight();
        // getHeight returns the row stride, so dividing the first int array's length by it gives
        // how many tile rows each array holds. sourceTileRows rounds the height up to whole
        // arrays: a height of 20 at 16 rows per array needs 2.
        sourceTilesAcross = sourceRows[0].length / sourceTileWidth;
        sourceTileRows = (sourceHeight + sourceTilesAcross - 1) / sourceTilesAcross;				
      }
    }
    
    // The stipple size is refreshed on every call, and a null stipple keeps the previous size.
    patternImage = info.stipple;
    
    if (patternImage != null) {
      patternWidth = patternImage.getDepth();
      patternHeight = patternImage.getStride();				
    }
    
    originX = info.tileOriginX;
    originY = info.tileOriginY;
    
    switch(renderMode) {
      case 0:
        return solidRenderer;        
      case 1:
        return patternRenderer;
      case 2:
        return copyRenderer;
      case 3:
        return invertRenderer;
      default:
        return null;
    }
  }

  /**
   * Drops the pixel array, renderers, tile, stipple, font and palette. Nothing is rebuilt here,
   * and allocate restores only pixelRows, not the palette or the renderers.
   */
  public void release() {
    if (pixelRows != null) {
      for(int index = 0; index < pixelRows.length; index++) {
        pixelRows[index] = null;
      }
      
      pixelRows = null;
    }
    
    solidRenderer = null;
    patternRenderer = null;
    copyRenderer = null;
    invertRenderer = null;  
    font = null;
    sourceImage = null;
    patternImage = null;
    palette = null;
  }

  /**
   * Turns a mix code and a color into an and/xor pair for pixel = (pixel & and) ^ xor, stores the
   * pair in the one-element arrays, and returns a code naming the shortest equal form. Each mix is
   * a function of pixel and color, such as 1 for and, 3 for copy, 6 for xor, 7 for or and 12 for
   * inverted copy.
   */
  protected final int computeRasterOp(int opCode, int color, int[] andScratch,
		int[] xorScratch) {
	  
	int mappedOp;

	int and;
	int xor;

	// inverted is the complement of the color within 24 bits, for the mixes that use the inverted
	// color.
	int inverted = color;
	inverted = ~inverted;
	inverted = inverted & 0xFFFFFF;

	switch (opCode) {
	// default shares case 0, so an unknown mix code yields and 0, xor 0, which clears the bits
	// under planeMask.
	default:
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
	}
		  
    and |= ~planeMask;
	// With and widened by ~planeMask and xor limited to planeMask, bits outside the plane mask
	// pass through as (p & 1) ^ 0 = p.
	xor &= planeMask;
	// 15 names the general form. The tests below pick shorter equal forms: and 0 is a store (3),
	// and -1 an xor (6), xor 0 an and (1), and xor equal to ~and an or (7). Example: mix 3, color
	// 0x123456, planeMask -1 give and 0, xor 0x123456, code 3. With planeMask 0x00FF00 they give
	// and 0xFFFF00FF, xor 0x3400, no test holds, and the code is 15.
	mappedOp = 15;

	if (and == 0) {
	  mappedOp = 3;
	} else if (and == -1) {
	  mappedOp = 6;
	} else if (xor == 0) {
	  mappedOp = 1;
	} else if ((and ^ xor) == -1) {
	  mappedOp = 7;
	}

	andScratch[0] = and;
	xorScratch[0] = xor;

	return mappedOp;
  }
  
  // static entry points used by the row renderers
  static void callComputeSourceOffset(PixelBitmap bitmap, int x, int y, int[] xOffset, int[] yOffset) {
    // Each static call method forwards to the matching private or final method of the given
    // bitmap, so other classes in the package can use those helpers.
    bitmap.computeSourceOffset(x, y, xOffset, yOffset);
  }
  
  static void callFillTiled(PixelBitmap bitmap, int[] pixels, int target, int width, int xOffset, 
      int yOffset, int mix) {
    bitmap.fillTiled(pixels, target, width, xOffset, yOffset, mix);
  }
  
  static void callCopyTiled(PixelBitmap bitmap, int[] pixels, int target, int width, int xOffset, 
      int yOffset, int mix) {
    bitmap.copyTiled(pixels, target, width, xOffset, yOffset, mix);
  }
  
  static void callComputeTileOffset(PixelBitmap bitmap, int x, int y, int[] xOffset, int[] yOffset) {
    bitmap.computeTileOffset(x, y, xOffset, yOffset);
  }
  
  static void callReplicateRows(PixelBitmap bitmap, int[] pixels, int offset, int width, int height, int color) {
    bitmap.replicateRows(pixels, offset, width, height, color);
  }
  
  static void callBlendWithMask(PixelBitmap bitmap, int[] pixels, int sourceOffset, int[] source, 
      int pattern, int height, int width) {
    bitmap.blendWithMask(pixels, sourceOffset, source, pattern, height, width);
  }
  
  static void callCombineRow(PixelBitmap bitmap, int[] scanLine, int target, int[] image, 
      int offset, int width, int multiplier) {
    bitmap.combineRow(scanLine, target, image, offset, width, multiplier);
  }
  
  /**
   * getZeroMode and getOneMode return the private constants NONE (0) and ONE (1).
   */
  static int getZeroMode() {
    return PixelBitmap.NONE;
  }
  
  static int getOneMode() {
    return PixelBitmap.ONE;
  }
  
  static void callApplyMaskedOp(PixelBitmap bitmap, int offset, int section, int width) {
    bitmap.applyMaskedOp(offset, section, width);
  }
  
  // masks of the low 0..8 bits of a byte
  static byte[] bitMasks = { 0x00, 0x01, 0x03, 0x07, 0x0F, 0x1F, 0x3F, 0x7F, (byte)0xFF };      
}
