package com.lorranix.tta.client.printing;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/**
 * ImageCanvas for the printing UI that can be in any one of:
 *     INIT, READY, PRINTING, PAUSED, CANCEL, OFFLINE, etc
 *
 * It can fall back to using default images if it fails
 *       to load the first set.
 */
public class PrinterIcon
extends PrintImageCanvas
{
    /**
     * These values index ICON_FILE_NAMES and m_icons, so their order must match the array entries.
     * STATE_HIDDEN shares the cant-print file, but setState never switches to it.
     */
    public static final int STATE_INIT = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_PRINTING = 2;
    public static final int STATE_PAUSED = 3;
    public static final int STATE_OFFLINE = 4;
    public static final int STATE_ADMIN_PAUSED = 5;
    public static final int STATE_ADMIN_DISABLED = 6;
    public static final int STATE_CANT_PRINT = 7;
    public static final int STATE_HIDDEN = 8;
    public static final int STATE_CANCEL = 9;

    /** Filenames for the various printer-icons */
    static final String[] ICON_FILE_NAMES = {
        "print_INIT.gif",
        "print_READY.gif",
        "print_PRINTING.gif",
        "print_PAUSED.gif",
        "print_OFFLINE.gif",
        "print_ADMINPAUSED.gif",
        "print_ADMINDISABLED.gif",
        "print_CANTPRINT.gif",
        "print_CANTPRINT.gif",
        "print_CANCEL.gif",
    };

    /** Filenames for the printer-icons, all showing the cant-print icon */
    static final String[] CANT_PRINT_ICON_NAMES = {
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
        "print_CANTPRINT10.gif",
    };

    protected Image[]    m_icons;

    private int m_state = STATE_INIT;
    private String[]     m_iconNames;


    /**
     * Constructor
     */
    public PrinterIcon(Applet applet,
                              String fallbackTypeName,
                              int width,
                              int height,
                              Color iconBgColor,
                              int state)
    {           
        super(applet, fallbackTypeName, iconBgColor);

        this.width = width;
        this.height = height;
        this.height = height;
        
        m_iconNames = ICON_FILE_NAMES;
        m_state = state;
        
        // There is one slot per file name. A slot stays null until run() fills it.
        m_icons = new Image[m_iconNames.length];

        setThreadName("PrinterIcon");
    }


    /**
     * Thread entry
     */
    public void run()
    {
        /* Synchronously load all the necessary images. */
        ImageTracker tracker = new ImageTracker(this, imageSource);
        // Each image is registered with its index as its id. loadIcons relies on this when it
        // waits for ids 0..n-1 and when it looks up which ids errored.
        for (int i = 0; i < m_iconNames.length; i++) {
            m_icons[i] = this.getUIImage(imageSource, m_iconNames[i]);
            tracker.addImage(m_icons[i], i);
        }

        loadIcons(tracker, m_iconNames.length);

        repaint();
    }

    public void setState(int newState) {
        // Hidden is ignored, so the icon already shown stays. Any other value must lie in 0..9,
        // because paint uses it as an array index without a check.
        if (newState == STATE_HIDDEN)
            return;
        m_state = newState;

        repaint(); 
    }
    

    /**
     * ImageCanvas method, called after repaint() by ImageCanvas..
     */
    public void update(Graphics g)
    {
        // This skips the background clear done by Component.update, since paint covers the whole
        // area itself.
        paint(g);
    }


    /**
     * Paint the canvas.  Using runtime member information to
     *       decide which icon to draw.
     */
    public void paint(Graphics g)
    {
        Dimension x = getSize();
        int width = x.width;
        int height = x.height;

        // loadIcons sets ready when its tracker reports no errors. Until then the area is only
        // filled with the background.
        if (isReady()) {
            g.drawImage(m_icons[m_state], 0, 0, getBackground(), this);
            return;
        }

        // Area set to background color, whilst loading.
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
    }




    /**
     * Load icons for the print canvas.
     */
    private void loadIcons(ImageTracker tracker, int imageCt)
    {
        try {
            // wait some
            for (int i = 0; i < imageCt; i++)
                tracker.waitForID(i);
            if (!tracker.isErrorAny()) {
                // we had success with the main set of icons.
                setReady(true);
            } else {
                // statusAll(true) also starts loading any image not yet started. These checks only
                // log.
                if ((tracker.statusAll(true) & MediaTracker.ABORTED) != 0)
                    DebugLog.log(16, "PrinterIcon images ABORTED");
                if ((tracker.statusAll(true) & MediaTracker.COMPLETE) != 0)
                    DebugLog.log(16, "PrinterIcon images COMPLETE");
                if ((tracker.statusAll(true) & MediaTracker.ERRORED) != 0)
                    DebugLog.log(16, "PrinterIcon images ERRORED");
                if ((tracker.statusAll(true) & MediaTracker.LOADING) != 0)
                    DebugLog.log(16, "PrinterIcon images LOADING");
                // Retry with the next source given by fallbackType. The recursion ends once a set
                // loads without error or the source reaches 2.
                if (imageSource != 2) {
                    this.imageSource = fallbackType(imageSource);
                    ImageTracker retryTracker = new ImageTracker(this, imageSource);
            
                    DebugLog.log(18, "PrinterIcon images errored - trying defaults");
                    for (int i = 0; i < m_iconNames.length; i++) {
                        // Status is read from the previous tracker, so only the icons that errored
                        // are fetched again and loaded ones are kept.
                        int status = tracker.statusID(i, false);
                        if ((status & MediaTracker.ERRORED) != 0) {
                            m_icons[i] = this.getUIImage(imageSource, m_iconNames[i]);
                            retryTracker.addImage(m_icons[i], i);
                        }
                    }
                    // Here we go again (with the default images, hopefully!)
                    loadIcons(retryTracker, imageCt);
    
                }
            }
        } catch (InterruptedException ie2) {
            // After an interrupt the canvas is never marked ready and keeps painting the
            // background.
            DebugLog.log(16, "PrinterIcon.loadImages interrupted");
        }
    }


}
