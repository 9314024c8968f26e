/*
 * Draws an image button on a canvas and leaves its mouse behaviour to subclasses. run is started
 * through the loader thread of the base canvas; it fetches both images, waits for them, and
 * retries failed ones from the next image source until the codebase is reached. paint then picks
 * an image and offset from the active, selected and pressed flags, and adds a bevel chosen by
 * state. Subclass mouse handlers update state, pressed and hovered, then call repaint.
 */
package com.lorranix.tta.client.printing;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public abstract class ImageButton extends com.lorranix.tta.client.printing.PrintImageCanvas implements MouseListener {

    public static final int STATE_UP = 0;
    public static final int STATE_DOWN = 1;
    public static final int STATE_ALTERNATE = 2;

    private boolean active;

    protected Color lightColor;
    protected Color darkColor;

    protected Image pressedImage;
    protected Image normalImage;
    protected String normalImageName;
    protected String pressedImageName;

    protected boolean selected;
    protected int state;

    private int bevelWidth;
    private int pressOffset;

    protected boolean pressed; //!< flag whether button is pressed
    protected boolean hovered; //!< flag whether cursor is above button

    protected java.util.Vector listeners;

    public ImageButton(Applet applet, String url, boolean sel, boolean enabled,
		       int buttonWidth, int buttonHeight, int bevel, Color bgColor,
		       String normalImage, String pressedImage, Color lightColor, Color darkColor) {
	super(applet, url, bgColor);

	selected = sel;
	setEnabled(enabled);

	normalImageName = normalImage;
	pressedImageName = pressedImage;

	width = buttonWidth;
	height = buttonHeight;
	setSize(width, height);

	this.lightColor = lightColor;
	this.darkColor = darkColor;
	bevelWidth = bevel;

	// The shift applied to the image when selected or pressed: bevel 1 gives 1, bevel 4 gives 2,
	// bevel 3 gives 1.
	pressOffset = (bevelWidth==1 ? bevelWidth : bevelWidth/2);
	addMouseListener(this);
	setThreadName("PrintButton");
    }
    public void run() {
	ImageTracker tracker = new ImageTracker(this, imageSource);

	pressedImage = getUIImage(imageSource, normalImageName);
	normalImage = getUIImage(imageSource, pressedImageName);
	tracker.addImage(pressedImage, 0);
	tracker.addImage(normalImage, 1);
	waitForImages( tracker, 2 );
	repaint(); // redraw with the loaded images
    }

    public synchronized void setEnabled(boolean b){
	// Stores the flag without calling Component.setEnabled, so the canvas keeps receiving mouse
	// events and the handlers test isActive instead.
	active = b;
	repaint();
    }
    public synchronized boolean isActive(){
	return active;
    }
    private final void drawBevel(Graphics g, int w, int h, boolean inverted) {
	Color lightEdge = inverted ? lightColor : darkColor;
	Color darkEdge = inverted ? darkColor : lightColor;

	g.setColor(lightEdge);
	// Each pass draws one ring, working from inner to outer. With inverted false, the top and left
	// edges take darkColor and the bottom and right take lightColor; inverted true swaps them.
	for (int i = bevelWidth - 1; i > -1; i--) {
	    g.drawLine(i, i,
		       i, h - (i + 1));
	    g.drawLine(i, i,
		       w - (i + 1), i);
	}
	g.setColor(darkEdge);
	for (int i = bevelWidth - 1; i > -1; i--) {
	    g.drawLine(w - (i + 1), i,
		       w - (i + 1), h - (i + 1));
	    g.drawLine(i, h - (i + 1),
		       w - (i + 1), h - (i + 1));
	}
    }
    public void update(Graphics g) {
	// Paints straight over the canvas, skipping the background clear that Component.update does by
	// default.
	paint(g);
    }
    public void paint(Graphics g) {
	int w, h;
	Dimension size = getSize();
	w = size.width;
	h = size.height;

	if (isReady()) {
	    if (!isActive()) {
		if (selected) {
		    g.drawImage(normalImage, pressOffset, pressOffset,
				getBackground(), this);
		} else {
		    g.drawImage(normalImage, 0, 0, getBackground(), this);
		}
	    } else if (selected || pressed) {
		g.drawImage(pressedImage, pressOffset, pressOffset,
			    getBackground(), this);
	    } else {
		g.drawImage(pressedImage, 0, 0, getBackground(), this);
	    }
	} else {
	    // Until the images load, only the background is filled, but the bevel below is still
	    // drawn.
	    g.setColor(getBackground());
	    g.fillRect(0, 0, w, h);
	}
	switch (state){
	case STATE_UP:
	    return;
	case STATE_DOWN:
	    drawBevel(g, w, h, false);
	    return;
	case STATE_ALTERNATE:
	    drawBevel(g, w, h, true);
	    return;
	}
    }

    private void waitForImages(ImageTracker tracker, int cnt){
	try {
	    for( int i = 0; i < cnt; i++ ) {
		tracker.waitForID( i );
	    }
	    // Only a load with no errors sets ready. If every source fails, ready is never set to true
	    // here.
	    if( tracker.isErrorAny() == false ) {
		setReady( true );
		return;
	    }
	    if( ( tracker.statusAll( true ) & MediaTracker.ABORTED ) != 0 ) {
		DebugLog.log( 16, "Button images ABORTED" );
	    }
	    if( ( tracker.statusAll( true ) & MediaTracker.COMPLETE ) != 0 ) {
		DebugLog.log( 16, "Button images COMPLETE" );
	    }
	    if( ( tracker.statusAll( true ) & MediaTracker.ERRORED ) != 0 ) {
		DebugLog.log( 16, "Button images ERRORED" );
	    }
	    if( ( tracker.statusAll( true ) & MediaTracker.LOADING ) != 0 ) {
		DebugLog.log( 16, "Button images LOADING" );
	    }
	    // fallbackType moves from document to archive to codebase, so this retry recurses at most
	    // twice.
	    if (imageSource != SOURCE_CODEBASE) {
		imageSource = fallbackType(imageSource);
		ImageTracker newTracker = new ImageTracker(this, imageSource);
		DebugLog.log(18, "Button images errored - trying defaults");
		/* reload only the images that failed */
		if ((tracker.statusID( 0, false ) & MediaTracker.ERRORED) != 0) {
		    pressedImage = getUIImage(imageSource, normalImageName);
		    newTracker.addImage(pressedImage, 0);
		}
		if ((tracker.statusID( 1, false ) & MediaTracker.ERRORED) != 0) {
		    normalImage = getUIImage(imageSource, pressedImageName);
		    newTracker.addImage(normalImage, 1);
		}
		usingDefaults = true;
		waitForImages(newTracker, cnt);
	    }
	} catch (InterruptedException ex) {
	    DebugLog.log(16, "PrintButton.loadImages interrupted " + ex);
	}
    }



    //!< @return true if e occurred inside active button bounds
    protected boolean isInside( MouseEvent e ) {
	java.awt.Point p;
	java.awt.Rectangle r;

	p = e.getPoint();
	/*The e co-ordinate is relative to the canvas,
	 *Hence the canvas' origin is shifted to (0,0)
	 *before comparison. */
	r = getBounds();
	// Example: bounds (40, 10, 20, 20) become (0, 0, 20, 20), so an event at (5, 5) counts as
	// inside.
	r.translate( -r.x, -r.y );
	if( r.contains( p ) ) {
	    return true;
	}
	return false;
    }

    public abstract void mouseClicked( MouseEvent ev );
    public abstract void mousePressed( MouseEvent ev );
    public abstract void mouseReleased( MouseEvent ev );
    public abstract void mouseEntered( MouseEvent ev );
    public abstract void mouseExited( MouseEvent ev );
}
