/*
 * Expands a 1-bit bitmap into one byte per pixel for a three-colour palette: a set bit becomes
 * black (0), a clear bit white (1), and a pixel whose mask bit is clear becomes the transparent
 * index 2. The image takes the bitmap's own size, not the crop bounds.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;

class MaskedMonoImageProducer extends MaskedImageProducer {
   
    protected Bitmap bitmap;
    protected ColorModel colorModel;
    protected byte[] pixels;

    MaskedMonoImageProducer(Bitmap b) {
	this.bitmap = b;

	// index 2 is set to transparent

	byte r[] = new byte[3];
	byte g[] = new byte[3];
	byte bl[] = new byte[3];
	byte a[] = new byte[3];
	bl[0] = 0;
	g[0] = 0;
	r[0] = 0;
	bl[1] = -1;
	g[1] = -1;
	r[1] = -1;
	a[2] = 0;
	bl[2] = 0;
	g[2] = 0;
	r[2] = 0;
	a[1] = 1;
	a[0] = 1;

 	// The trans argument 2 makes that entry transparent; -1 bytes are 0xff, so entry 1 is white
 	// and entry 0 black.
 	colorModel = new IndexColorModel(8, 3, r, g, bl, 2);
	// One byte per output pixel; reset() nulls this buffer and the model, so produce() must not
	// run after reset.
	pixels = new byte[b.getDepth() * b.getStride()];
    }

    protected void produce() {
	int srcRow, srcCol, dstRow, dstCol, row;
	int srcRows, srcCols;
	int dstRows, dstCols;
	byte[] src, m;

	// map binary bitmap to indexed bitmap

	srcCols = bitmap.getHeight();
	dstCols = bitmap.getDepth();
	dstRows = bitmap.getStride();
	src = bitmap.getPixels();

	dstRow = 0;
	srcRow = 0;

	for(row = 0; row < dstRows; row++) {
	    dstCol = dstRow;

	    for(srcCol = 0; srcCol < dstCols; srcCol++, dstCol++) {
		// Bits are read least significant first, column 9 being bit 1 of the row's second byte,
		// and each source row advances bitmap.getHeight() bytes.
		if((src[srcRow + srcCol / 8] & (1 << (srcCol % 8))) != 0)
		    pixels[dstCol] = 0;
		else
		    pixels[dstCol] = 1;
	    }

	    dstRow += dstCols;
	    srcRow += srcCols;
	}

	// apply mask

	if(mask != null) {
	    srcCols = Math.min(mask.getDepth(), dstCols);
	    srcRows = Math.min(dstRows, mask.getStride());

	    m = mask.getPixels();

	    dstRow = 0;
	    srcRow = 0;

	    for(row = 0; row < srcRows; row++) {
		dstCol = dstRow;

		for(srcCol = 0; srcCol < srcCols; srcCol++, dstCol++) {
		    if((m[srcRow + srcCol / 8] & (1 << (srcCol % 8))) == 0)
			pixels[dstCol] = 2;
		}

		dstRow += dstCols;
		srcRow += mask.getHeight();
	    }
	}

	// draw on consumer

	if(consumer != null)
	    consumer.setColorModel(colorModel);

	if(consumer != null)
	    consumer.setDimensions(dstCols, dstRows);
	
	if(consumer != null)
	    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT |
			      ImageConsumer.COMPLETESCANLINES |
			      ImageConsumer.SINGLEFRAME |
			      ImageConsumer.SINGLEPASS);

	if(consumer != null)
	    consumer.setPixels(0, 0, dstCols, dstRows,
			       colorModel, pixels, 0, dstCols);

	if(consumer != null)
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }

    public void reset() {
	colorModel = null;
	pixels = null;

	super.reset();
    }
}
