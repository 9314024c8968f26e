package com.lorranix.tta.client.printing;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Vector;

/**
 * MediaTracker that reports added PlaceholderImages as errored.
 * In mode 1 it does not track the images at all, but treats
 * every added image as complete.
 */
public class ImageTracker
extends MediaTracker
{

    private int mode;

    /** The registered Ids known to be good */
    private Vector loadedIds;

    /** The registered Ids known to be bad */
    private Vector errorIds;

    /**
     * Constructor
     */
    public ImageTracker(Component comp, int mode) {
        super(comp);

        this.mode = mode;
    }


    public void addImage(Image image, int id)
    {
        // A PlaceholderImage is never handed to MediaTracker. Its id is recorded as failed, so
        // isErrorAny and statusID report it.
        if (image instanceof PlaceholderImage) {
            // The planned failure!
            if (errorIds == null)
                errorIds = new Vector();
            errorIds.addElement(new Integer(id));
            DebugLog.log(4, "PrintUIMtracker BAD IMAGE"); 
            return;
        }

        // In mode 1 the image is not tracked at all, and its id is simply recorded as loaded.
        if (mode == 1) {
            if (loadedIds == null)
                loadedIds = new Vector();
            loadedIds.addElement(new Integer(id));
            return;
        }

        super.addImage(image, id);
    }


    /**
     * Waits for the image that was registered with the specified
     *       identifier to finish loading, or report errors. Does
     *       nothing in mode 1.
     */
    public void waitForID(int id)
    throws InterruptedException
    {
        if (mode == 1)
            return;
        super.waitForID(id);
    }


    public void waitForAll() throws InterruptedException
    {
        if (mode == 1)
            return;
        super.waitForAll();
    }


    /**   
     * In <em>addition</em> to checking the registered images
     *       for errors, will also return true in the case where
     *       a PlaceholderImage was added.
     */
    public boolean isErrorAny()
    {
        // A single placeholder marks the whole set as errored, in every mode.
        if (errorIds != null)
            return true;
        if (mode == 1)
            return false;
        return super.isErrorAny();
    }
    
    public int statusID(int id, boolean load) {
        // A recorded failure wins even when the same id was also added with a real image.
        if ((errorIds != null) && (errorIds.indexOf(new Integer(id)) != -1))
            return MediaTracker.ERRORED;

        if (mode == 1) {
            // In mode 1 an id that was never added reports ERRORED rather than 0.
            if (loadedIds == null)
                return MediaTracker.ERRORED;
            if (loadedIds.indexOf(new Integer(id)) != -1)
                return MediaTracker.COMPLETE;
            else
                return MediaTracker.ERRORED;
        }

        return super.statusID(id, load);
    }
}
