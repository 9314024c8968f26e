/*
 * Feeds one frame at a time to a single AWT ImageConsumer: callers set a palette, a frame and a
 * crop window, and addConsumer then runs the subclass's produce() synchronously on the caller's
 * thread. Only one consumer is held, so a second registration replaces the first.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

class BaseImageProducer implements ImageProducer {
    
    protected ColorPalette source;
    protected FrameSource data;
    protected ImageConsumer consumer;
 
    int left, top, width, height;

    public void reset() {
	source = null;
	data = null;
    }

    void setSource(ColorPalette s) {
	source = s;
    }

    void setBounds(int l, int t, int w, int h) {
	left = l;
	top = t;
	width = w;
	height = h;
    }

    public void addConsumer(ImageConsumer ic) {
	synchronized(this) {
	    consumer = ic;
	}
	
	// A failure in produce() is reported to the consumer as IMAGEERROR so it stops waiting, and
	// the consumer is dropped in either case.
	try {
	    produce();
	}
	catch(Exception e) {
	    synchronized(this) {
		if(consumer != null)
		    consumer.imageComplete(ImageConsumer.IMAGEERROR);
	    }

	    e.printStackTrace();
	}
	
	consumer = null;
    }

    public synchronized boolean isConsumer(ImageConsumer ic) {
	if(ic != consumer)
	    return false;
	
	return true;
    }

    public synchronized void removeConsumer(ImageConsumer ic) {
	if(consumer == ic)
	    consumer = null;
    }
    
    public void startProduction(ImageConsumer ic) {
	addConsumer(ic);
    }
 
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    protected void produce() {
    }
}
