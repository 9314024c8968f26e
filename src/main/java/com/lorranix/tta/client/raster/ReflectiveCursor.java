package com.lorranix.tta.client.raster;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Method;

/**
 * Creates custom cursors through Toolkit methods found by reflection, so the class still loads on
 * runtimes whose Toolkit lacks them. When they are missing, cursorCount stays 0.
 */
public class ReflectiveCursor {

    /* Reflection objects 
     */
    protected Toolkit toolkit;
    /**
     * Non-null only when both getBestCursorSize and createCustomCursor were found and the best
     * size is non-zero. defineCursor checks it before use.
     */
    protected Method createCursorMethod;

    /* Cursor data
     */
    protected Dimension bestCursorSize;
    protected Cursor[] cursors;
    /**
     * Zero also serves as the "no cursor support" answer returned by getCursorCount.
     */
    protected int cursorCount = 0;

    /* default number of cursor slots
     */
    private static int defaultCursorCount = 0x100/8;

    
    /** 
     * Looks up the toolkit's cursor methods by reflection.
     */
    public ReflectiveCursor() {
        // Any reflection failure, whether a missing method or an invocation error, leaves
        // cursorCount at 0 and cursors null, which makes defineCursor refuse.
        try {
            Class intType = Integer.TYPE;

            /* Obtain toolkit */
            toolkit = Toolkit.getDefaultToolkit();

            /* Find best cursor size */
            Class[] sizeTypes = new Class[2];
            sizeTypes[0] = intType;
            sizeTypes[1] = intType;
            Method sizeMethod = toolkit.getClass().getMethod("getBestCursorSize", sizeTypes);

            Object[] sizeArgs = new Object[2];
            sizeArgs[0] = new Integer(32);
            sizeArgs[1] = new Integer(32);
            // Asks for a 32x32 cursor. The toolkit answers with the size it supports best, and
            // defineCursor uses that as the minimum destination size.
            bestCursorSize = (Dimension) sizeMethod.invoke(toolkit, sizeArgs);
            // A null or zero-sized answer means custom cursors are unsupported. Returning before
            // createCursorMethod is set keeps defineCursor refusing.
            if ((bestCursorSize == null) || (bestCursorSize.width == 0) || (bestCursorSize.height == 0)) {
                return;   // no cursor support, stop here
            }
           
            /* Find cursor creation method */
            Class imageType = Class.forName("java.awt.Image");
            Class pointType = Class.forName("java.awt.Point");
            Class stringType = Class.forName("java.lang.String");
           
            Class[] createTypes = new Class[3];
            createTypes[0] = imageType;
            createTypes[1] = pointType;
            createTypes[2] = stringType;
            // The parameter order Image, Point, String must match how createArgs is filled in
            // defineCursor.
            createCursorMethod = toolkit.getClass().getMethod("createCustomCursor", createTypes);
           
            /* Create cursor cache */
            cursorCount = defaultCursorCount;
            // 0x100/8 = 32 slots, so valid cursor indices are 0..31.
            cursors = new Cursor[cursorCount];	
        }
        catch (Exception e) {
            // cursor support not available
        }
    }

   
    /** 
     * 
     * Number of cursor slots; 0 if cursor support is not installed.
     * 
     */
    public int getCursorCount() {
        return cursorCount;
    }


    /** 
     * 
     * Utility: is pixel set in cursor data?
     * 
     */
    private final boolean isPixelSet(byte[] cursorData, int bitmapOffset,
                                     int x, int y, int bytesPerRow) {

        /* Calculate offset into cursor data.
         * This is bitmapOffset + the number of bytes for each y * bytesperRow + x count
         */
        int bitOffset = bitmapOffset + ( (y * bytesPerRow) + (x / 8) );
        // Bit 0 of each byte is the leftmost of its eight pixels. Example: x=10 reads byte 1 of
        // the row, bit 2.
        int bit = x % 8;
        if ((cursorData[bitOffset] & (1 << bit)) != 0) {
            return true;
        }
        return false;
    }                          


    /**
     * Create cursor image from cursor bitmap and mask data.
     * @param bitmap the cursor bitmap data buffer, followed by the mask
     * @param bitmapOffset the cursor bitmap offset
     * @param srcWidth the width
     * @param srcHeight the height
     * @param dstWidth the destination cursor width -- may be smaller than srcWidth 
     * @param dstHeight the destination cursor height -- may be smaller than srcHeight 
     * @param fgColor the cursor foreground color
     * @param bgColor the cursor background color
     */
    protected final Image createCursorImage(Component component, 
                                            byte[] bitmap, int bitmapOffset, 
                                            int srcWidth, int srcHeight, 
                                            int dstWidth, int dstHeight, 
                                            Color fgColor, Color bgColor) {
        // Bitmap and mask share one row layout, bytesPerRow = ceil(srcWidth/8); width 20 gives 3
        // bytes per row. The mask starts srcHeight*bytesPerRow bytes after bitmapOffset. Source
        // pixels outside the destination are dropped, and destination pixels beyond the source
        // stay transparent.
        Image img = null;

        // determine bytes per row (0-padded to byte)
        int bytesPerRow = (srcWidth + 7) / 8; // ceiling
                                              
        // get mask offset 
        int maskOffset = bitmapOffset + (srcHeight * bytesPerRow);

        // create the target pixel array of the cursor
        int[] pixels = new int[dstWidth * dstHeight];
        // ARGB layout with alpha in the top byte, so a pixel value of 0 is fully transparent.
        DirectColorModel cm =
            new DirectColorModel(32, 0xff0000, 0x00ff00, 0x0000ff, 0xff000000);

        // prepare colors
        int fgRgb = fgColor.getRGB() | 0xff000000;
        // Setting the alpha byte to 0xff makes both colors opaque whatever alpha the Color
        // carries.
        int bgRgb = bgColor.getRGB() | 0xff000000;
        
        // fill pixels with transparent
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0;
        }

        // copy pixel values
        for (int y = 0; (y < srcHeight) && (y < dstHeight); y++) {

            // for each pixel in this line
            for (int x = 0; (x < srcWidth) && (x < dstWidth); x++) {
                boolean isBitSet = isPixelSet(bitmap, bitmapOffset, 
                                              x, y, bytesPerRow);
                // mask bit of this pixel
                boolean isMasked = isPixelSet(bitmap, maskOffset, x, y, bytesPerRow);
                int rgb;
                // A set bitmap bit draws foreground where the mask bit is set and background where
                // it is clear. A clear bitmap bit is transparent regardless of the mask.
                if (isBitSet) {
                    if (isMasked) {
                        rgb = fgRgb;
                    }
                    else {
                        rgb = bgRgb;
                    }
                }
                else {
                    // bit=0 -> transparent
                    rgb = 0;
                }

                // paste pixel to pixels
                pixels[ (y * dstWidth) + x ] = rgb;
            }
        }

        // create image
        MemoryImageSource mis =
            new MemoryImageSource(dstWidth, dstHeight,
                                  cm, pixels, 0, dstWidth);
        // Waits until the image is fully produced so the cursor is not built from a partial image.
        // An interrupt yields null, which callers treat as failure.
        img = toolkit.createImage(mis);
        MediaTracker mt = new MediaTracker(component);
        mt.addImage(img, 0);
        try {
            mt.waitForAll();
        }
        catch (InterruptedException e) {
            img = null;
        }

        return img;
    }                          



    /* 
     * Define cursor shape 
     * 
     */
    public boolean defineCursor(Component component, int index, 
                                byte[] bitmapData, int bitmapOffset,
                                Dimension cursorSize, int bytesPerRow, 
                                Point hotspot, 
                                Color foregroundColor, Color backgroundColor) {
        // Refuses when construction found no cursor support. An index outside 0..cursorCount-1 is
        // caught when storing the cursor and returns false.
        if ((cursorCount == 0) || (createCursorMethod == null)) {
            return false;
        }

        /* Preconditions ok, receive cursor data */
        int cWidth = bestCursorSize.width;
        // The destination size is the larger of the toolkit's best size and the source size in
        // each dimension. A best size of 32x32 with a 16x48 source gives 32x48.
        int cHeight = bestCursorSize.height;
        if (cursorSize.width > cWidth) {
            cWidth = cursorSize.width;
        }
        if (cursorSize.height > cHeight) {
            cHeight = cursorSize.height;
        }

        /* Cursor creation */
        boolean ok = true;
        Image cursorImage = null;
        cursorImage = createCursorImage(component,
                                        bitmapData, bitmapOffset,
                                        cursorSize.width, cursorSize.height, 
                                        cWidth, cHeight, 
                                        foregroundColor, backgroundColor);
        if (cursorImage == null) {
            return false;
        }
        // The hotspot is clamped to the best cursor size, not to cWidth/cHeight. The caller's
        // Point is changed in place.
        if (hotspot.x > bestCursorSize.width) {
            hotspot.x = bestCursorSize.width;
        }
        if (hotspot.y > bestCursorSize.height) {
            hotspot.y = bestCursorSize.height;
        }
        Object[] createArgs = new Object[3];  // in the order of createCustomCursor's parameters
        // The slot index is appended to the name, e.g. "X Cursor 5".
        String name = new StringBuffer("X Cursor ").append(index).toString();
        createArgs[0] = cursorImage;
        createArgs[1] = hotspot;
        createArgs[2] = name;
        try { 
            // create cursor
            cursors[index] = (Cursor) createCursorMethod.invoke(toolkit, createArgs);
        }
        catch (Exception e) {
            ok = false;
        }
        return ok;
    }


    /**
     * Change applied cursor
     */
    public void applyCursor(Component component, int cursorIndex) {
        // A slot that was never defined passes null to setCursor.
        component.setCursor(cursors[cursorIndex]);
    }


    /**
     * Is move cursor supported?
     */
    public boolean supportsCursorMove() {
        // This class never moves the pointer, and moveCursor always returns false.
        return false;
    }
    

    /**
     * Move cursor
     */
    public boolean moveCursor(Component c, int x, int y) {
        return false;
    }




}
