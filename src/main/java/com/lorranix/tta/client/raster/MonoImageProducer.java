/*
 * Expands a 1-bit bitmap into one byte per pixel and sends it with a black-and-white palette at
 * the bitmap's own size, ignoring the crop bounds. The Bitmap is kept in the FrameSource field, so
 * its bits come from data.getPixels().
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;

class MonoImageProducer extends BaseImageProducer {
   
    protected ColorModel colorModel;
    protected byte[] pixels;

    MonoImageProducer(Bitmap b) {
	this.data = b;

	byte r[] = new byte[2];
	byte g[] = new byte[2];
	byte bl[] = new byte[2];
	bl[1] = -1;
	g[1] = -1;
	r[1] = -1;

 	// Entry 0 stays black from the zeroed arrays; entry 1 is white since -1 is 0xff.
 	colorModel = new IndexColorModel(8, 2, r, g, bl);
	pixels = new byte[b.getDepth() * b.getStride()];
    }

    protected void produce() {
	int srcRow, srcCol, dstRow, dstCol, dstCols, dstRows, srcCols, row;
	byte[] src;

	srcCols = data.getHeight();
	dstCols = data.getDepth();
	dstRows = data.getStride();
	src = data.getPixels();

	dstRow = 0;
	srcRow = 0;

	for(row = 0; row < dstRows; row++) {
	    dstCol = dstRow;

	    for(srcCol = 0; srcCol < dstCols; srcCol++, dstCol++) {
		// A set bit maps to 0 (black) and a clear bit to 1 (white); each source row is
		// data.getHeight() bytes long.
		if((src[srcRow + srcCol / 8] & (1 << (srcCol % 8))) != 0)
		    pixels[dstCol] = 0;
		else
		    pixels[dstCol] = 1;
	    }

	    dstRow += dstCols;
	    srcRow += srcCols;
	}

	if(consumer != null) {
	    consumer.setColorModel(colorModel);
	}
	
	if(consumer != null) {
	    consumer.setDimensions(dstCols, dstRows);
	}
	
	if(consumer != null) {
	    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | 
			      ImageConsumer.COMPLETESCANLINES |
			      ImageConsumer.SINGLEFRAME |
			      ImageConsumer.SINGLEPASS);
	}
	
	if(consumer != null) {
	    consumer.setPixels(0, 0, dstCols, dstRows, colorModel, pixels, 0, dstCols);
	}

	if(consumer != null) {
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
    }

    public void reset() {
	colorModel = null;
	pixels = null;

	super.reset();
    }
}
