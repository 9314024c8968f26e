package com.lorranix.tta.client.printing;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;

/*
 * A PlaceholderImage stands in for an Image that could not be
 * obtained. An ImageTracker always reports it as errored.
 * All calls are passed on to a 1x1 image made by the applet.
 */
public class PlaceholderImage
extends Image
{

    /**
     * This may be null, because Component.createImage returns null while the applet is not
     * displayable. Every method below then returns 0 or null.
     */
    Image image;

    /**
     * Constructor
     */
    public PlaceholderImage(Applet component) {
        synchronized(component) {
            image = component.createImage(1, 1);
        }
    }



    public void flush() {
        if (image != null)
            image.flush();
    }


    public Graphics getGraphics() {
        if (image != null)
            return image.getGraphics();
        return null;
    }


    public int getHeight(ImageObserver observer) {
        if (image != null) 
            return image.getHeight(observer);
        return 0;
    }

 
    public int getWidth(ImageObserver observer) {
        if (image != null) 
            return image.getWidth(observer);
        return 0;
    }
 
    public Object getProperty(String name, ImageObserver observer) {
        if (image != null) 
            return image.getProperty(name, observer);
        return null;
    }
 
    public ImageProducer getSource() {
        if (image != null) 
            return image.getSource();
        return null;
    }
}
