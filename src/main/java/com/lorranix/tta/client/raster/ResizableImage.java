/*
 * Resamples one image into another of a different size with a separable triangle filter and
 * exposes the result to AWT for drawing. Pixels live in row blocks taken from a FrameSource, as
 * palette-indexed bytes or packed ints. fillPixels decodes a rectangle into a reusable pool of
 * Pixel objects, and writeBack packs a rectangle back as 32-bit ARGB. scaleFrom runs two
 * one-dimensional passes through an intermediate image kept in scaledCopy, choosing the order that
 * makes that intermediate smaller. createImage must run before either draw method.
 */
package com.lorranix.tta.client.raster;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

public class ResizableImage {
    public static final int MODE_NEAREST = 0;
    public static final int MODE_LINEAR = 1;
    public static final int MODE_CUBIC = 2;
    
    public static final double EPSILON = 1.e-12;

    public static final int CHANNEL_MAX = 255;
    /**
     * Filter weights are stored as integers in units of 1/10000; WEIGHT_ROUND, half of that, is
     * added before dividing so channel sums round to nearest.
     */
    public static final int WEIGHT_SCALE = 10000;
    public static final int WEIGHT_ROUND = 5000;

    int width;
    int height;
    // 1 = direct (int) pixels, 2 = palette-indexed (byte) pixels
    int pixelFormat;
    double scale;
    /**
     * Rectangle last handed out by reserve or filled by fillPixels; writeBack stores the pool back
     * into exactly this region, in the same row-major order.
     */
    Rectangle sourceRect;
    /**
     * Region of this image to compute or draw; scaleFrom widens it by the filter margin before
     * filtering, and draw(Graphics) paints it.
     */
    Rectangle destRect;
    /**
     * Pool of Pixel objects that only grows; pixelCount is its length, which can exceed the
     * rectangle currently in use.
     */
    Pixel[] pixels;
    int pixelCount;
    /**
     * Filter tap pool shared by both passes; tapCount is its length, not the number of taps used
     * for one output.
     */
    RectState[] taps;
    int tapCount;
    /**
     * Intermediate image holding the result of the first pass; it owns its storage and is rebuilt
     * only when its required size changes.
     */
    ResizableImage scaledCopy;

    Image image;
    FrameSource source;
    BaseImageProducer producer;
    ColorPalette colorPalette;
    byte[] paletteRed;
    byte[] paletteGreen;
    byte[] paletteBlue;
    /**
     * True only when copyWithSize allocated new storage for this image; release() then frees that
     * storage.
     */
    boolean ownsSource;

    /**
     * Row storage is split into rowCount arrays, each holding blocksPerRow consecutive rows of
     * stride elements; exactly one of indexedRows and directRows is set for depths 8, 16 and 24.
     */
    byte[][] indexedRows;
    int[][] directRows;
    int rowCount;
    int blocksPerRow;
    /**
     * Depth value taken from the source's getWidth(); 8 selects palette lookup, 16 selects 5-6-5
     * decoding and any other int depth is read as ARGB bytes.
     */
    int sourceDepth;
    /**
     * Elements per row inside a row block, taken from the source's getHeight().
     */
    int stride;

    /**
     * Wraps the source's row arrays in the layout chosen by its depth, then resets sizes and pools
     * through init.
     */
    public ResizableImage(int width, int height, FrameSource src, ColorPalette palette) {
        this.source = src;
        colorPalette = null;
        ownsSource = false;
        producer = null;
        sourceDepth = src.getWidth();
        stride = src.getHeight();
        switch ( sourceDepth ) {
        case 8:
            pixelFormat = 2;
            paletteRed = palette.getReds();
            paletteGreen = palette.getGreens();
            paletteBlue = palette.getBlues();

            byte[][] byteRows = src.getByteRows();
            rowCount = byteRows.length;
            // Rows per array, derived from the first array; for example arrays of 10240 bytes with
            // a stride of 640 give 16 rows per array.
            blocksPerRow = byteRows[0].length / stride;

            indexedRows = new byte[rowCount][];
            directRows = null;
            // Only the outer array is new; each row array is the source's own, so later writes
            // reach the source's storage.
            for ( int i = 0; i < rowCount; i++) {
                indexedRows[i] = byteRows[i];
            }
            break;
        case 16:
        case 24:
            pixelFormat = 1;
            paletteRed = null;
            paletteGreen = null;
            paletteBlue = null;

            int[][] intRows = src.getIntRows();
            rowCount = intRows.length;
            blocksPerRow = intRows[0].length / stride;

            indexedRows = null;
            directRows = new int[rowCount][];
            for ( int i = 0; i < rowCount; i++ ) {
                directRows[i] = intRows[i];
            }
            break;
        // Any other depth leaves both row arrays null, rowCount 0 and pixelFormat 0.
        default:
            break;
        }

        init(width, height);
    }

    /**
     * Resets the scale, clears the pixel and tap pools and makes destRect cover the whole w by h
     * image; sourceRect starts empty.
     */
    protected void init(int w, int h) {
        width = w;
        height = h;
        scale = 1.0;
        sourceRect = new Rectangle(0, 0, 0, 0);
        destRect = new Rectangle(0, 0, w, h);
        pixels = null;
        pixelCount = 0;
        taps = null;
        tapCount = 0;
        scaledCopy = null;
    }

    public void finalize() {
        release();
    }

    /**
     * Also called from finalize. source.release() runs only for storage this image allocated
     * itself (ownsSource, set by copyWithSize), and scaledCopy is released with it.
     */
    protected void release() {
        if ( source != null ) {
            if ( ownsSource ) {
                source.release();
            }
            source = null;
        }
        if ( indexedRows != null ) {
            for ( int i = 0; i < rowCount; i++ ) {
                indexedRows[i] = null;                
            }
            indexedRows = null;
        }
        if ( directRows != null ) {
            for ( int i = 0; i < rowCount; i++ ) {
                directRows[i] = null;                
            }
            directRows = null;
        }
        if ( colorPalette != null ) {
            colorPalette.release();
            colorPalette = null;
        }
        if ( producer != null ) {
            producer.reset();
            producer = null;
        }
        paletteRed = null;
        paletteGreen = null;
        paletteBlue = null;

        sourceRect = null;
        destRect = null;
        for ( int i = 0; i < pixelCount; i++ ) {
            pixels[i] = null;
        }
        pixels = null;
        pixelCount = 0;

        for ( int i = 0; i < tapCount; i++ ) {
            taps[i] = null;
        }
        taps = null;
        tapCount = 0;

        if ( scaledCopy != null ) {
            ResizableImage.dispose(scaledCopy);
        }

        if ( image != null ) {
            image.flush();       
        }
        image = null;
    }

    /**
     * Sizes the pixel pool for a width by height rectangle without reading any pixels, and records
     * the rectangle so a later writeBack stores the caller's results there.
     */
    protected Pixel[] reserve(int x, int y, int width, int height) {
        int needed = width * height;
        // Growth keeps existing Pixel objects and adds new ones; for example a pool of 100 asked
        // for 1 by 240 becomes 240 entries, 140 of them new. The pool never shrinks.
        if ( needed > pixelCount ) {
            Pixel[] dps = new Pixel[needed];
            if ( dps == null ) {
                return null;
            }
            int i;
            for ( i = 0; i < pixelCount; i++ ) {
                dps[i] = pixels[i];
                pixels[i] = null;
            }
            pixels = null;
            for ( i = pixelCount; i < needed; i++ ) {
                dps[i] = new Pixel();
            }
            pixels = dps;
            pixelCount = needed;
        }
        sourceRect.x = x;
        sourceRect.y = y;
        sourceRect.width = width;
        sourceRect.height = height;
        return pixels;
    }

    /**
     * Grows the pool as reserve does, then decodes the rectangle at column x, row y into it row by
     * row, so column j of row r lands at index r * width + j; colour channels end up in 0..255.
     */
    protected Pixel[] fillPixels(int x, int y, int width, int height) {
        int i, k;
        int needed = width * height;
        Pixel[] dps = null;
        if ( needed > pixelCount ) {
            dps = new Pixel[needed];
            if ( dps == null ) {
                return null;
            }
            for ( i = 0; i < pixelCount; i++ ) {
                dps[i] = pixels[i];
                pixels[i] = null;
            }
            pixels = null;
            for ( i = pixelCount; i < needed; i++ ) {
                dps[i] = new Pixel();
            }
            pixels = dps;
            pixelCount = needed;
        } else {
            dps = pixels;
        }
        i = y;
        int i2 = y + height; 
        k = 0;
        if ( this.pixelFormat == 1 ) {
            if ( this.sourceDepth == 16 ) {
                // A single row array holds every row at i * stride; otherwise row i is found in
                // array i / blocksPerRow at offset (i % blocksPerRow) * stride.
                if ( this.rowCount == 1 ) {
                    int[] rowData = this.directRows[0];
                    while ( i < i2 ) {
                        int current = (i * this.stride) + x;
                        for ( int j = 0; j < width; j++ ) {
                            int pixel = rowData[current];
                            Pixel p = dps[k];
                            // The 5-6-5 colour sits in the low 16 bits; the upper 16 bits are
                            // taken whole as alpha.
                            p.alpha = ((pixel >> 16) & 0xffff);
                            p.red = (pixel >> 11) & 0x1f;
                            // Repeating the top bits widens 5 bits to 8 so full intensity maps to
                            // 255: red 31 gives 248 | 7 = 255 and red 16 gives 128 | 4 = 132.
                            p.red = (p.red << 3) 
                                | (p.red / 4);
                            p.green = (pixel >> 5) & 0x3f;
                            // Green has 6 bits, so it is shifted by 2 and its top 2 bits fill the
                            // gap: 63 gives 252 | 3 = 255.
                            p.green = (p.green << 2) 
                                | (p.green / 16);
                            p.blue = pixel & 0x1f;
                            p.blue = (p.blue << 3)
                                | (p.blue / 4);
                            current++;
                            k++;
                        }
                        i++;
                    }
                } else {
                    // For example with 16 rows per array, row 37 is in array 2 at offset 5 *
                    // stride.
                    while ( i < i2 ) {
                        int blockNumber = i / this.blocksPerRow;    
                        int[] rowData = this.directRows[blockNumber];   
                        int current = (i % this.blocksPerRow) * this.stride + x; 
                        for ( int j = 0; j < width; j++ ) {
                            int pixel = rowData[current];
                            Pixel p = dps[k];
                            p.alpha = ((pixel >> 16) & 0xffff);
                            p.red = (pixel >> 11) & 0x1f;
                            p.red = (p.red << 3) 
                                | (p.red / 4);
                            p.green = (pixel >> 5) & 0x3f;
                            p.green = (p.green << 2) 
                                | (p.green / 16);
                            p.blue = pixel & 0x1f;
                            p.blue = (p.blue << 3)
                                | (p.blue / 4);
                            current++;
                            k++;
                        }
                        i++;
                    }
                }
            } else {
                // Any non-16 direct depth is read as one ARGB byte each, alpha in the top byte.
                if ( this.rowCount == 1 ) {
                    int[] rowData = this.directRows[0];
                    while ( i < i2 ) {
                        int current = (i * this.stride) + x;
                        for ( int j = 0; j < width; j++ ) {
                            int pixel = rowData[current];
                            Pixel p = dps[k];
                            p.alpha = (pixel >> 24) & 0xff;
                            p.red = (pixel >> 16) & 0xff;
                            p.green = (pixel >> 8) & 0xff;
                            p.blue = pixel & 0xff;
                            current++;
                            k++;
                        }
                        i++;
                    }
                } else {
                    while ( i < i2 ) {
                        int blockNumber = i / this.blocksPerRow;    
                        int[] rowData = this.directRows[blockNumber];   
                        int current = (i % this.blocksPerRow) * this.stride + x; 
                        for ( int j = 0; j < width; j++ ) {
                            int pixel = rowData[current];
                            Pixel p = dps[k];
                            p.alpha = (pixel >> 24) & 0xff;
                            p.red = (pixel >> 16) & 0xff;
                            p.green = (pixel >> 8) & 0xff;
                            p.blue = pixel & 0xff;
                            current++;
                            k++;
                        }
                        i++;
                    }
                }
            }
        } else {
            // Palette-indexed bytes: each unsigned index looks up red, green and blue, and alpha
            // is always fully opaque.
            if ( this.rowCount == 1 ) {
                byte[] rowData = this.indexedRows[0];
                while ( i < i2 ) {
                    int current = (i * this.stride) + x;
                    for ( int j = 0; j < width; j++ ) {
                        int pixel = (int) rowData[current] & 0xff;
                        Pixel p = dps[k];
                        p.alpha = 0xff;
                        p.red = this.paletteRed[pixel] & 0xff;
                        p.green = this.paletteGreen[pixel] & 0xff;
                        p.blue = this.paletteBlue[pixel] & 0xff;
                        current++;
                        k++;
                    }
                    i++;
                }
            } else {
                while ( i < i2 ) {
                    int blockNumber = i / this.blocksPerRow;
                    byte[] rowData = this.indexedRows[blockNumber];
                    int current = (i % this.blocksPerRow) * this.stride + x;
                    for ( int j = 0; j < width; j++ ) {
                        int pixel = (int) rowData[current] & 0xff;
                        Pixel p = dps[k];
                        p.alpha = 0xff;
                        p.red = this.paletteRed[pixel] & 0xff;
                        p.green = this.paletteGreen[pixel] & 0xff;
                        p.blue = this.paletteBlue[pixel] & 0xff;
                        current++;
                        k++;
                    }
                    i++;
                }
            }
        }
        sourceRect.x = x;
        sourceRect.y = y;
        sourceRect.width = width;
        sourceRect.height = height;
        return pixels;
    }

    protected Pixel[] getPixels() {
        return null;
    }

    /**
     * Packs the pool back into directRows over sourceRect as 32-bit ARGB, in the row-major order
     * fillPixels and reserve use, masking each channel to 8 bits; it writes only directRows and
     * returns true.
     */
    protected boolean writeBack() {
        if ( pixels != null ) {
            Pixel[] src = pixels;
            int k = 0;
            int x = sourceRect.x;
            int y = sourceRect.y;
            int height = sourceRect.height;
            int width = sourceRect.width;
            int i = y;
            int i2 = y + height;
            if ( this.rowCount == 1 ) {
                int[] rowData = this.directRows[0];
                while ( i < i2 ) {
                    int current = (i * this.stride) + x;
                    for ( int j = 0; j < width; j++ ) {
                        Pixel s = src[k];
                        rowData[current] = 
                            (s.alpha << 24) & 0xff000000 
                            | (s.red << 16) & 0xff0000
                            | (s.green << 8) & 0xff00
                            | s.blue & 0xff;
                        current++;
                        k++;
                    }
                    i++;
                }
            } else {
                while ( i < i2 ) {
                    int blockNumber = i / this.blocksPerRow;    
                    int[] rowData = this.directRows[blockNumber];   
                    int current = (i % this.blocksPerRow) * this.stride + x; 
                    for ( int j = 0; j < width; j++ ) {
                        Pixel s = src[k];
                        rowData[current] = 
                            (s.alpha << 24) & 0xff000000 
                            | (s.red << 16) & 0xff0000
                            | (s.green << 8) & 0xff00
                            | s.blue & 0xff;
                        current++;
                        k++;
                    }
                    i++;
                }
            }
        }
        return true;
    }

    /**
     * Called on the destination: fills each column of destRect from src with a triangle filter
     * along x, using tapBuffer for the weights. Returns 1 when every column was written and 0 when
     * the loop stopped early.
     */
    protected int filterHorizontal(ResizableImage src, double scale, DoubleHolder filter,
                                   double filterScale, RectState[] tapBuffer) {
        if ( (src.width == width)
             && (src.height == height)
             && (src.sourceDepth == this.sourceDepth) ) {
            // same size and depth: copy the rows unchanged
            if ( pixelFormat == 1 ) {
                // Both images need the same row-array layout, since each array is copied to the
                // source array's length.
                int[][] srcRows = src.directRows;
                int[][] dstRows = directRows;
                int rowTotal = src.rowCount;
                for ( int r = 0; r < rowTotal; r++ ) {
                    System.arraycopy(srcRows[r], 0, dstRows[r], 0, srcRows[r].length);
                }
            } else {
                byte[][] srcRows = src.indexedRows;
                byte[][] dstRows = indexedRows;
                int rowTotal = src.rowCount;
                for ( int r = 0; r < rowTotal; r++ ) {
                    System.arraycopy(srcRows[r], 0, dstRows[r], 0, srcRows[r].length);
                }
            }
            return 1;
        } else {
            // Shrinking widens the filter: a scale of 0.5 doubles filterScale, while enlarging
            // leaves it unchanged.
            filterScale *= MathUtil.max(1. / scale, 1.);
            double r = MathUtil.max(filterScale * filter.scale, 0.5);
            if ( r > 0.5 ) {
                pixelFormat = 1;
            } else {
                // At the minimum the radius becomes just over 0.5 and filterScale falls back to 1,
                // so the weights use an unscaled triangle.
                r = 0.500000000001;
                filterScale = 1.0;
            }
            int position = 0;
            int x = destRect.x;
            int xEnd = x + destRect.width;
            int xx;
            // position is reset to 0 on every column, so tapBuffer[0], the first source column, is
            // where each block read starts.
            for ( xx = x; xx < xEnd; xx++, position = 0 ) {
                double twoSided = 0.0;
                int tapCount = 0;
                // Worked case with scale 0.5, filter scale 1 and an incoming filterScale of 1:
                // filterScale becomes 2 and r 2, so column 3 has centre 6, taps 4..7 and weights
                // 0.125, 0.375, 0.375, 0.125.
                double center = xx / scale;
                double left = center - r;
                double right = center + r;
                // Rounding the bounds and clamping to 0 and src.width keeps every tap inside the
                // source; the number of taps must not exceed tapBuffer's length.
                int start = (int) (left + 0.5);
                if ( start < 0 ) {
                    start = 0;
                }
                int end = (int) (right + 0.5);
                if ( end > src.width ) {
                    end = src.width;
                }
                // triangle filter weights for the source columns around the centre
                for ( int s = start; s < end; s++ ) {
                    RectState rs = tapBuffer[tapCount];
                    rs.index = s;
                    // The half-pixel shift measures from each source pixel's centre; offsets of
                    // one scaled unit or more get zero weight.
                    double pixelOffset = s - center + 0.5;
                    pixelOffset /= filterScale;
                    if ( pixelOffset < 0. ) {
                            pixelOffset = -pixelOffset;
                        }
                    if ( pixelOffset < 1. ) {
                        rs.weight = (1. - pixelOffset) / filterScale;
                        twoSided += rs.weight;
                    } else {
                        rs.weight = 0.;
                    }
                    tapCount++;
                }
                // Normalising makes the weights sum to 1; if all are zero they stay zero instead
                // of being divided by zero.
                if ( twoSided == 0. ) {
                    twoSided = 1.0;
                } else {
                    twoSided = 1. / twoSided;
                }
                for ( int i = 0; i < tapCount; i++ ) {
                    RectState rs = tapBuffer[i];
                    rs.weight *= twoSided;
                    // Weights become integers in units of 1/10000, truncated: the worked case
                    // gives 1250, 3750, 3750 and 1250.
                    rs.size = (int) (rs.weight * WEIGHT_SCALE);
                }
                // Reads a block tapCount columns wide and destRect.height rows tall starting at
                // the first tap, so tap s of row y is at index y * tapCount + s.
                Pixel[] in = src.fillPixels(tapBuffer[position].index, destRect.y, tapCount, destRect.height);
                // The output is a one-pixel-wide column at xx; reserve records it so writeBack
                // stores it.
                Pixel[] temp = reserve(xx, destRect.y, 1, destRect.height);
                if ( (in == null) || (temp == null) ) {
                    break;
                }
                for ( int y = 0; y < destRect.height; y++ ) {
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    int alpha = 0;
                    for ( int s = 0; s < tapCount; s++ ) {
                        Pixel pixel = in[y * tapCount + s];
                        int s1 = tapBuffer[s].size;
                        red += s1 * pixel.red;
                        green += s1 * pixel.green;
                        blue += s1 * pixel.blue;
                        alpha += s1 * pixel.alpha;
                    }
                    Pixel out = temp[y];
                    // Rounded fixed-point division: channel values 100, 200, 200, 100 under the
                    // worked weights sum to 1750000, and (1750000 + 5000) / 10000 gives 175. With
                    // no taps every channel is 0.
                    out.red = (red + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.green = (green + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.blue = (blue + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.alpha = (alpha + WEIGHT_ROUND) / WEIGHT_SCALE;
                }
                if ( !writeBack() ) {
                    break;
                }
            }
            // The filtered output is in int rows, so pixelFormat is set to 1 whether or not the
            // loop finished.
            pixelFormat = 1;
            return (xx == xEnd) ? 1 : 0;
        }
    }

    /**
     * Mirror of filterHorizontal along y: each row of destRect is computed from tapCount source
     * rows centred on yy / scale. Returns 1 when every row was written and 0 on an early stop.
     */
    protected int filterVertical(ResizableImage src, double scale, DoubleHolder filter, 
                                 double filterScale, RectState[] tapBuffer) {
        if ( (src.width == width)
             && (src.height == height)
             && (src.sourceDepth == this.sourceDepth) ) {
            // same size and depth: copy the rows unchanged
            if ( pixelFormat == 1 ) {
                int[][] srcRows = src.directRows;
                int[][] dstRows = directRows;
                int rowTotal = src.rowCount;
                for ( int r = 0; r < rowTotal; r++ ) {
                    System.arraycopy(srcRows[r], 0, dstRows[r], 0, srcRows[r].length);
                }
            } else {
                byte[][] srcRows = src.indexedRows;
                byte[][] dstRows = indexedRows;
                int rowTotal = src.rowCount;
                for ( int r = 0; r < rowTotal; r++ ) {
                    System.arraycopy(srcRows[r], 0, dstRows[r], 0, srcRows[r].length);
                }
            }
            return 1;
        } else {
            filterScale *= MathUtil.max(1. / scale, 1.);
            double r = MathUtil.max(filterScale * filter.scale, 0.5);
            if ( r > 0.5 ) {
                pixelFormat = 1;
            } else {
                r = 0.500000000001;
                filterScale = 1.0;
            }
            int position = 0;
            int y = destRect.y;
            int yEnd = y + destRect.height;
            int yy;
            for ( yy = y; yy < yEnd; yy++, position = 0 ) {
                double twoSided = 0.0;
                int tapCount = 0;
                double center = yy / scale;
                double top = center - r;
                double bottom = center + r;
                int start = (int) (top + 0.5);
                if ( start < 0 ) {
                    start = 0;
                }
                int end = (int) (bottom + 0.5);
                if ( end > src.height ) {
                    end = src.height;
                }
                // triangle filter weights for the source rows around the centre
                for ( int s = start; s < end; s++ ) {
                    RectState rs = tapBuffer[tapCount];
                    rs.index = s;
                    double pixelOffset = s - center + 0.5;
                    pixelOffset /= filterScale;
                    if ( pixelOffset < 0. ) {
                            pixelOffset = -pixelOffset;
                        }
                    if ( pixelOffset < 1. ) {
                        rs.weight = (1. - pixelOffset) / filterScale;
                        twoSided += rs.weight;
                    } else {
                        rs.weight = 0.;
                    }
                    tapCount++;
                }
                if ( twoSided == 0. ) {
                    twoSided = 1.0;
                } else {
                    twoSided = 1. / twoSided;
                }
                for ( int i = 0; i < tapCount; i++ ) {
                    RectState rs = tapBuffer[i];
                    rs.weight *= twoSided;
                    rs.size = (int) (rs.weight * WEIGHT_SCALE);
                }
                // The block is destRect.width wide and tapCount rows tall, so tap s of column x is
                // at index s * destRect.width + x.
                Pixel[] in = src.fillPixels(destRect.x, tapBuffer[position].index, destRect.width, tapCount);
                // The output is a single row at yy, one pixel tall.
                Pixel[] temp = reserve(destRect.x, yy, destRect.width, 1);
                if ( (in == null) || (temp == null) ) {
                    break;
                }
                for ( int x = 0; x < destRect.width; x++ ) {
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    int alpha = 0;
                    for ( int s = 0; s < tapCount; s++ ) {
                        Pixel pixel = in[s * destRect.width + x];
                        int s1 = tapBuffer[s].size;
                        red += s1 * pixel.red;
                        green += s1 * pixel.green;
                        blue += s1 * pixel.blue;
                        alpha += s1 * pixel.alpha;
                    }
                    Pixel out = temp[x];
                    out.red = (red + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.green = (green + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.blue = (blue + WEIGHT_ROUND) / WEIGHT_SCALE;
                    out.alpha = (alpha + WEIGHT_ROUND) / WEIGHT_SCALE;
                }
                if ( !writeBack() ) {
                    break;
                }
            }
            pixelFormat = 1;
            return (yy == yEnd) ? 1 : 0;
        }
    }

    public static ResizableImage create(int width, int height, FrameSource source, ColorPalette palette) {
        return new ResizableImage(width, height, source, palette);
    }

    /**
     * Frees the image's storage and AWT resources through release().
     */
    public static void dispose(ResizableImage image) {
        image.release();
        image = null;
    }

    /**
     * Builds a new image of w by h over either fresh storage (owns true) or the same FrameSource
     * as image (owns false), reusing image's colorPalette; a 0 for w or h keeps that dimension of
     * image.
     */
    public static ResizableImage copyWithSize(ResizableImage image, int w, int h, boolean owns) {
        FrameSource src = null;
        ColorPalette palette = image.colorPalette;
        if ( w == 0 ) {
            w = image.width;
        }
        if ( h == 0 ) {
            h = image.height;
        }
        if ( owns ) {
            PixelBitmap p = new PixelBitmap();
            // A PixelBitmap is tried first, and a TiledBitmap2 of the same size is used when its
            // allocate returns false.
            if ( p.allocate(w, h) ) {
                src = p;
            } else {
                src = new TiledBitmap2(w, h);
            }
        } else {
            src = image.source;
        }
        ResizableImage ret = new ResizableImage(w, h, src, palette);
        if ( ret == null ) {
            return null;
        }
        ret.ownsSource = owns;
        return ret;
    }

    /**
     * Fills destRect of this image from src, scaled by the ratio of this image's size to src's
     * size. The region is first widened so every filter tap has source data, then two passes run
     * through scaledCopy. Returns false for a zero-sized destination or when neither pass
     * completes.
     */
    public boolean scaleFrom(ResizableImage src, double filterScale) {
        DoubleHolder filter = new DoubleHolder();
        filter.scale = 1.0;
        if ( (width == 0) || (height == 0) ) {
            System.out.println("Unable to resize image - image dimensions are zero");
            return false;
        }
        // Scale factors are destination over source, e.g. 320 / 640 = 0.5.
        double scaleX = (double) width / src.width;
        double scaleY = (double) height / src.height;
        double maxScale = MathUtil.max(filter.scale / scaleX, filter.scale / scaleY);
        if ( maxScale < filter.scale ) {
            maxScale = filter.scale;
        }
        // Taps per output pixel grow with the largest shrink factor: a 0.5 scale gives maxScale 2
        // and 2 * 2 + 3 = 7. Enlarging keeps maxScale at 1, giving 5.
        int tapsNeeded = ((int) maxScale) * 2 + 3;
        // The tap pool is replaced only when it is too small, so repeated scaling reuses the
        // RectState objects.
        if ( tapsNeeded > tapCount ) {
            taps = new RectState[tapsNeeded];
            for ( int i = 0; i < tapsNeeded; i++ ) {
                taps[i] = new RectState();
            }
            tapCount = tapsNeeded;
        }
        int left = destRect.x;
        int top = destRect.y;
        int right = destRect.x + destRect.width;
        int bottom = destRect.y + destRect.height;
        // destRect is mapped into source pixels, padded by tapsNeeded on each side, clamped to src
        // and mapped back: at scale 0.5 with 7 taps, x 100 width 50 becomes source 193..308 and
        // destination x 96 width 58.
        int realLeft = MathUtil.max((int) (left / scaleX - tapsNeeded), 0);
        int realTop = MathUtil.max((int) (top / scaleY - tapsNeeded), 0);
        int realRight = MathUtil.min((int) ((right + 0.5) / scaleX + tapsNeeded), src.width);
        int realBottom = MathUtil.min((int) ((bottom + 0.5) / scaleY + tapsNeeded), src.height);
        destRect.x = (int) (realLeft * scaleX);
        destRect.y = (int) (realTop * scaleY);
        destRect.width = (int) (realRight * scaleX) - destRect.x;
        destRect.height = (int) (realBottom * scaleY) - destRect.y;
        int result;
        // The inequality reduces to width * src.height < height * src.width, which picks the order
        // whose intermediate image is smaller: scaling 640 by 480 to 320 by 480 filters
        // horizontally first through a 320 by 480 copy instead of a 640 by 480 one.
        if ( width * (src.height + height) < height * (src.width + width) ) {
            // Created on the first call and again whenever the needed size changes.
            if ( (scaledCopy == null) || (scaledCopy.width != width)
                 || (scaledCopy.height != src.height) ) {
                if ( scaledCopy != null ) {
                    ResizableImage.dispose(scaledCopy);
                }
                scaledCopy = copyWithSize(src, width, src.height, true);
                if ( scaledCopy == null ) {
                    System.out.println("Unable to resize image");
                    return false;
                }
            }
            // The intermediate keeps this image's columns but spans the source rows the vertical
            // pass will read, padded and clamped the same way as destRect.
            int t = destRect.y;
            int b = destRect.y + destRect.height;
            t = MathUtil.max((int) (t / scaleY - tapsNeeded), 0);
            b = MathUtil.min((int) ((b + 0.5) / scaleY + tapsNeeded), scaledCopy.height);
            scaledCopy.destRect.x = destRect.x;
            scaledCopy.destRect.y = t;
            scaledCopy.destRect.width = destRect.width;
            scaledCopy.destRect.height = b - t;
            // The first pass fills scaledCopy from src and the second fills this image from
            // scaledCopy; OR-ing the results makes the call fail only if both return 0.
            result = scaledCopy.filterHorizontal(src, scaleX, filter, filterScale, taps);
            result |= filterVertical(scaledCopy, scaleY, filter, filterScale, taps);
        } else {
            if ( (scaledCopy == null) || (scaledCopy.width != src.width)
                 || (scaledCopy.height != height) ) {
                if ( scaledCopy != null ) {
                    ResizableImage.dispose(scaledCopy);
                }
                scaledCopy = copyWithSize(src, src.width, height, true);
                if ( scaledCopy == null ) {
                    System.out.println("Unable to resize image");
                    return false;
                }
            }
            // Vertical-first case: the intermediate keeps this image's rows and spans the padded
            // source columns the horizontal pass will read.
            int l = destRect.x;
            int r = destRect.x + destRect.width;
            l = MathUtil.max((int) (l / scaleX - tapsNeeded), 0);
            r = MathUtil.min((int) ((r + 0.5) / scaleX + tapsNeeded), scaledCopy.width);
            scaledCopy.destRect.x = l;
            scaledCopy.destRect.y = destRect.y;
            scaledCopy.destRect.width = r - scaledCopy.destRect.x;
            scaledCopy.destRect.height = destRect.height;
            result = scaledCopy.filterVertical(src, scaleY, filter, filterScale, taps);
            result |= filterHorizontal(scaledCopy, scaleX, filter, filterScale, taps);
        }
        if ( result == 0 ) {
            System.out.println("Unable to resize image");
            return false;
        }
        return true;
    }

    /**
     * Scales only the rectangle x, y, w, h of this image, passing src's scale field as the filter
     * scale; scaleFrom may widen destRect, so afterwards it can differ from the arguments.
     */
    public boolean scaleRegionFrom(ResizableImage src, int x, int y, int w, int h) {
        destRect.x = x;
        destRect.y = y;
        destRect.width = w;
        destRect.height = h;
        return scaleFrom(src, src.scale);
    }

    /**
     * Sets up a producer over this image's source with a new ColorPalette(24) and asks the canvas
     * for an Image backed by it, flushing any previous Image first; this must run before draw.
     */
    public void createImage(Canvas canvas) {
        producer = new TiledDirectImageProducer(source);
        colorPalette = new ColorPalette(24);
        colorPalette.initColorModel();
        producer.setSource(colorPalette);
        if ( image != null ) {
            image.flush();
        }
        image = null;
        image = canvas.createImage(producer);
    }

    /**
     * Restricts the producer to the given rectangle, paints the image at (x, y) and flushes it so
     * the next draw pulls current pixels from the producer again; draw calls on the same image run
     * one at a time, so one call's bounds cannot change under another's paint.
     */
    public synchronized void draw(Graphics g, int x, int y, int w, int h) {
        producer.setBounds(x, y, w, h);
        g.drawImage(image, x, y, null);
        image.flush();
    }

    public synchronized void draw(Graphics g) {
        this.draw(g, destRect.x, destRect.y, destRect.width, destRect.height);
    }

}
