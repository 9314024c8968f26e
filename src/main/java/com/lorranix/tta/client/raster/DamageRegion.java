package com.lorranix.tta.client.raster;

import java.awt.Rectangle;

public class DamageRegion {
	
	/**
	 * Capacity of the rectangle list; once it is exceeded, full is set and only the bounding box
	 * keeps growing.
	 */
	private static final int MAX_RECTANGLES = 10;

	protected boolean dirty;
    public Rectangle[] rects;
    protected int[] areas;
    public int count, maxX, maxY, minX, minY, boundsArea;
    public boolean full;
    protected Rectangle clip;
    
	/**
	 * All rectangles are allocated here and reused; addRegion and copyFrom only overwrite their
	 * fields.
	 */
	public DamageRegion() {
		rects = new Rectangle[MAX_RECTANGLES];
		areas = new int[MAX_RECTANGLES];
		clip = new Rectangle();
		
		for (int i = 0; i < rects.length; i++) {
			rects[i] = new Rectangle(0, 0, 0, 0);
		}
		reset();
	}
	
	/**
	 * After this, clip is null, so setClip, addRegion and copyFrom throw NullPointerException.
	 */
	public void release() {
		for (int i = 0; i < rects.length; i++) {
			rects[i] = null;
		}

		clip = null;
	}
	
	/**
	 * Until this is called with a positive size, the clip is empty and addRegion drops every
	 * rectangle.
	 */
	public void setClip(int clipX, int clipY, int clipWidth, int clipHeight) {
		clip.x = clipX;
		clip.y = clipY;
		clip.width = clipWidth;
		clip.height = clipHeight;
	}
	    
    public void reset() {
    	dirty = false;
        // Extreme sentinels let the first added rectangle set all four bounds.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minY = Integer.MAX_VALUE;
        maxY = Integer.MIN_VALUE;
        count = 0;
        boundsArea = 0;
        full = false;
    }

    /**
     * Clips the given rectangle to the clip area, grows the bounding box and
     * records the rectangle, merging it into an existing one where that
     * does not waste too much area.
     */
    public final synchronized void addRegion(int x, int y, int width, int height) {
        if (y < clip.y) {
        	height = height - (clip.y - y);
        	y = clip.y;
        }
        if (x < clip.x) {
        	width = width - (clip.x - x);
        	x = clip.x;
        }
        int x_plus_width = 0;
        if ((x + width) >= (clip.x + clip.width)) {
        	x_plus_width = clip.x + clip.width;
        	width = x_plus_width - x;
        }
        else {
        	x_plus_width = x + width;
        }
        int y_plus_height = 0;
        if ((y + height) >= (clip.y + clip.height)) {
        	y_plus_height = clip.y + clip.height;
        	height = y_plus_height - y;
        }
        else {
        	y_plus_height = y + height;
        }
        // Nothing overlapped the clip, so dirty and the bounds stay unchanged.
        if ((width <= 0) || (height <= 0)) {
			return;
        }

        dirty = true;
        if (x < minX) {
			minX = x;
        } 
        if (x_plus_width > maxX) {
			maxX = x_plus_width;
	    }
        if (y < minY) {
			minY = y;
	    }
	    if (y_plus_height > maxY) {
			maxY = y_plus_height;
	    }
	    
        boundsArea = (maxX - minX) * (maxY - minY);
        
	    // Once full, the bounds still grow but rectangles are no longer recorded.
	    if (full) {
			return;
	    }

	    // first search to see if we can simply expand it into
	    // an existing rectangle:
	    final int localarea = width * height;
	    boolean mergerect = false;
    	// Stops at the first rectangle it merges into.
    	for (int i = 0; !mergerect && i < count; i++) {
    		final Rectangle r = rects[i];
    		final int x2 = r.x + r.width;
    		final int y2 = r.y + r.height;

    		final int newx = r.x < x ? r.x : x;
    		final int newy = r.y < y ? r.y : y;
    		final int neww = (x2 > x_plus_width ? x2 : x_plus_width) - newx;
    		final int newh = (y2 > y_plus_height ? y2 : y_plus_height) - newy;
    		final int marea = neww * newh;

			// Merge when the merged box is less than twice the two areas. Two 10x10 boxes side by
			// side: 400 > 200, so they merge; with a 10-pixel gap: 400 > 400 fails.
			if (((localarea + areas[i]) << 1) > marea) {
			    r.x = newx;
			    r.y = newy;
			    r.width = neww;
			    r.height = newh;
			    areas[i] = marea;
			    mergerect = true;
			}
    	}

	    if (!mergerect) {
			// The new rectangle is dropped, not stored.
			if (count == MAX_RECTANGLES) {
			    full = true;
			    return;
			}
			rects[count].x = x;
			rects[count].y = y;
			rects[count].width = width;
			rects[count].height = height;
			areas[count++] = localarea;
	    }
    }
    
 
    /**
     * Return the sum of all individual areas in the damage record.
     *
     * @return the area of all rectangles.
     */
    public final int totalArea() {
		int totalA = 0;

		for (int r = 0; r < count; r++) {
	    	totalA += areas[r];
		}
		return totalA;
    }
    
    /**
     * Return true if the rectangle list has overflowed, or if the summed
     * areas of the individual rectangles are at least the area of the
     * bounding box.
     *
     * @return true if the bounding box is covered.
     */
    public boolean isCovered() {
		if (full) {
	        return true;
		}
		int totalA = totalArea();
		// Merged areas can overlap, so this sum can exceed boundsArea.
		if (boundsArea <= totalA) {
	        return true;
		}

		return false;
    }
	
    /**
     * Writes into this instance's own rectangles; only the first count entries are copied.
     */
    public void copyFrom(DamageRegion damageRegion) {
    	this.dirty = damageRegion.dirty;
    	this.minX = damageRegion.minX;
    	this.maxX = damageRegion.maxX;
    	this.minY = damageRegion.minY;
    	this.maxY = damageRegion.maxY;
    	this.count = damageRegion.count;
    	this.boundsArea = damageRegion.boundsArea;
    	this.full = damageRegion.full;
    	for (int i = 0; i < this.count; i++) {
    		this.areas[i] = damageRegion.areas[i]; 
    		this.rects[i].x = damageRegion.rects[i].x; 
    		this.rects[i].y = damageRegion.rects[i].y; 
    		this.rects[i].width = damageRegion.rects[i].width; 
    		this.rects[i].height = damageRegion.rects[i].height;
    	}
    	this.clip.x = damageRegion.clip.x; 
    	this.clip.y = damageRegion.clip.y; 
    	this.clip.width = damageRegion.clip.width; 
    	this.clip.height = damageRegion.clip.height; 
    }
    
    public boolean isDirty() {
    	return dirty;
    }
    
}
