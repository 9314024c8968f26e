/*
 * Produces a cached Image of one terminal cell, drawn either by a GlyphRenderer for a character or
 * from a one-bit-per-pixel bitmap. Both constructors copy the style and call buildImage, which for
 * bitmaps turns the bits into an ARGB MemoryImageSource and then calls updateImage. getImage
 * rebuilds when the style differs and otherwise only calls updateImage. updateImage redraws only
 * when no image exists or the requested size changed. Sizes that differ from the renderer's cell
 * are handled by painting at the renderer's own size and scaling.
 */
package com.lorranix.tta.client.font;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.MemoryImageSource;

class GlyphCanvas extends Canvas {

    private static final int BITS_PER_BYTE = 8;

    private boolean useBitmap = false;
    private char character;
    private GlyphRenderer painter;
    private byte[] bitmap;
    private int bytesPerRow;
    private int rowCount;
    private CellStyle attributes;
    private MemoryImageSource imageSource;
    private Image image;
    private TerminalCanvas host;
    private int imageWidth;
    private int imageHeight;


    /**
     * Creates a GlyphCanvas that paints the given character
     * with the glyph renderer.
     */
    public GlyphCanvas(GlyphRenderer painter, char character,
			    CellStyle attributes,
			    TerminalCanvas host, int w, int h) {
	imageHeight = 0;
	imageWidth = 0;
	this.host = host;
	this.painter = painter;
	this.character = character;
	this.image = null;
	this.bytesPerRow = 0;
	this.rowCount = 0;
	this.bitmap = null;
	this.imageSource = null;

	this.attributes = new CellStyle(attributes);
	buildImage(w, h);
    }
    /**
     * Creates a GlyphCanvas from a bitmap with one bit per pixel,
     * copied from the given offset of the array.
     */
    public GlyphCanvas(byte[] bitmap, int offset, int bytesPerRow, int rowCount,
			    CellStyle attributes, TerminalCanvas host, int w, int h) {
	imageHeight = 0;
	imageWidth = 0;
	this.host = host;
	this.bytesPerRow = bytesPerRow;
	this.rowCount = rowCount;
	int bytes = this.bytesPerRow * this.rowCount;
	this.bitmap = new byte[bytes];
	this.imageSource = null;
	// The bitmap is copied, so later changes to the caller's array leave this glyph alone; the
	// source must hold bytesPerRow*rowCount bytes from offset.
	System.arraycopy(bitmap, offset, this.bitmap, 0, bytes);
	this.useBitmap = true;
	this.painter = null;
	this.character = (char) 0;
	this.image = null;

	this.attributes = new CellStyle(attributes);
	buildImage(w, h);
    }

    public final Image getImage(CellStyle attrs,
				int w, int h) {
	// A style change needs buildImage because the bitmap pixels hold the colours; otherwise only
	// the size may need refreshing.
	if (!this.attributes.sameStyle(attrs)) {
	    this.attributes.copyFrom(attrs);
	    buildImage(w, h);
	} else {
	    updateImage(w, h);
	}
	return this.image;
    }

    private final void buildImage(int w, int h) {
	this.image = null;
	this.imageHeight = 0;
	this.imageWidth = 0;
	if (useBitmap) {
	    int cellWidth, cellHeight;
	    cellWidth = this.bytesPerRow * 8;
	    cellHeight = this.rowCount;
	    int[] pix = new int[cellWidth * cellHeight];
	    int i, j, k, color;
	    color = 0;
	    int bits = 0;
	    Color fg = host.getColorScheme().getColor(attributes.getEffectiveForegroundIndex(), attributes.getIntensity());
	    // Packs the colour as opaque ARGB for MemoryImageSource, e.g. red 255, green 128, blue 0
	    // gives 0xffff8000.
	    int fgIndex = (0xff000000 |
			   (fg.getRed() << 16) |
			   (fg.getGreen() << 8) |
			   (fg.getBlue()));
	    Color bg = host.getColorScheme().getColor(attributes.getEffectiveBackgroundIndex(), attributes.getIntensity());
	    int bgIndex = (0xff000000 |
			   (bg.getRed() << 16) |
			   (bg.getGreen() << 8) |
			   (bg.getBlue()));
	    for (i = 0; i < this.rowCount; i++) {
		for (j = 0; j < this.bytesPerRow; j++) {
		    bits = ((int)this.bitmap[i * this.bytesPerRow + j]) & 0xff;
		    // Bits are read lowest first, so bit 0 of each byte becomes the leftmost of its eight
		    // pixels; a byte 0x01 lights only the first pixel.
		    for (k = 0; k < BITS_PER_BYTE; k++) {
			if ((bits & 0x01) == 0x01)
			    color = fgIndex;
			else
			    color = bgIndex;
			pix[(cellWidth * i) + (j * BITS_PER_BYTE) + k] = color;
			bits >>= 1;
		    }
		}
	    }
	    this.imageSource = new MemoryImageSource(cellWidth, cellHeight,
					      pix, 0, cellWidth);
	    pix = null;
	}
	updateImage(w, h);
    }

    private final void updateImage(int w, int h) {
	// Reuses the last image while the size matches, so repeated calls with the same size draw
	// nothing.
	if (this.image == null ||
	    this.imageWidth != w ||
	    this.imageHeight != h) {
	    this.imageWidth = w;
	    this.imageHeight = h;

	    this.image = this.host.createImage(w, h);
	    Graphics g = this.image.getGraphics();
	    if (!useBitmap) {
		int cellHeight = this.painter.getCellHeight();
		int cellWidth = this.painter.getCellWidth();
		if (cellWidth == w &&
		    cellHeight == h) {
		    this.painter.paintCell(g, this.character,
					   cellWidth, cellHeight,
					   this.attributes);
		} else {
		    // When the requested size differs from the renderer's cell size, the glyph is painted
		    // at native size into a scratch image and stretched to w by h.
		    Image img = this.host.createImage(cellWidth, cellHeight);
		    Graphics ig = img.getGraphics();
		    this.painter.paintCell(ig, this.character,
					   cellWidth, cellHeight,
					   this.attributes);
		    g.drawImage(img, 0, 0, w, h, this.host);
		    ig.dispose();
		    ig = null;
		    img = null;
		}
	    } else {
		g.drawImage(this.createImage(this.imageSource),
			    0, 0, w, h, host);
		g.dispose();
		// The bitmap branch disposes its graphics and returns here, so the dispose below runs only
		// on the renderer path.
		return;
	    }
	    if (g != null) {
		g.dispose();
		g = null;
	    }
	}
    }

}
