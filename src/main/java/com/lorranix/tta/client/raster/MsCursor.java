/*
 * Keeps its own per-slot cursor images and hotspots instead of the superclass's Cursor cache. It
 * builds each image with the inherited createCursorImage and applies it by wrapping it in
 * com.ms.awt.CursorX. moveCursor places the pointer with User32.SetCursorPos. The constructor
 * probes for CursorX, so getCursorCount reports 0 when that class is absent. A slot must be filled
 * by defineCursor before applyCursor can show it.
 */
package com.lorranix.tta.client.raster;

import com.ms.awt.CursorX;
import com.ms.win32.User32;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public class MsCursor extends ReflectiveCursor {

    boolean cursorApiAvailable = false;

    /**
     * cursorSlots is static, so it is already 32 (0x100/8) when these per-instance arrays are
     * sized; valid indexes are 0 to 31.
     */
    protected Image[] images = new Image[cursorSlots];
    protected Point[] hotspots = new Point[cursorSlots];

    /* Cursor image size and number of cursor slots
     */
    private static int cursorWidth = 32;
    private static int cursorHeight = 32;
    private static int cursorSlots = 0x100/8;



    /** 
     * 
     * Constructor           
     * 
     */
    public MsCursor() {
        super();

        try {
            // does this JVM know the Microsoft Cursor API?
            Class.forName("com.ms.awt.CursorX");
            cursorApiAvailable = true;
        }
        catch (Throwable t) {
            cursorApiAvailable = false;
        }
    }

 

    /** 
     * 
     * Number of cursor slots; 0 if cursor support is not installed.
     * 
     */
    public int getCursorCount() {
        if (!cursorApiAvailable) {
            return 0;
        }
        return cursorSlots;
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
        // paint cursor image into memory image
        Image img = createCursorImage(component, bitmapData, bitmapOffset, 
                                      cursorSize.width, cursorSize.height,
                                      cursorWidth, cursorHeight,
                                      foregroundColor, backgroundColor);
        // A null image, such as after an interrupted image wait, leaves the slot as it was.
        if (img == null) {
            return false;
        }
        // The source bitmap was drawn into a fixed 32x32 image, so pixels past 32 in either
        // direction are cropped. The hotspot is stored as given, without the superclass's
        // clamping.
        images[index] = img;
        hotspots[index] = hotspot;

        return true;
    }


    /**
     * Change applied cursor
     */
    public void applyCursor(Component component, int cursorIndex) {
        // apply cursor image
        try {
            // For a slot never defined, hotspots holds null and the exception is swallowed, so the
            // cursor stays unchanged.
            component.setCursor(new CursorX(images[cursorIndex], 
                                            hotspots[cursorIndex].x, 
                                            hotspots[cursorIndex].y));
        }
        catch (Throwable t) {
        }
    }



    public boolean supportsCursorMove() {
        return false;
    }
    
    /**
     * Move cursor
     */
    public boolean moveCursor(Component c, int x, int y) {
        try {
            // With a component, x and y are component-relative: 10,5 in a component at screen
            // 100,200 moves to 110,205. With null they are used as screen coordinates.
            if (c != null) {
                Point componentLocation = c.getLocationOnScreen();      // screen-relative
                x += componentLocation.x;
                y += componentLocation.y;
            }

            User32.SetCursorPos(x, y);
        } catch (Throwable t) {
            // Any failure, such as a missing User32 class or a component not showing on screen,
            // reports false.
            return false;
        }
        return true;
    }
}
