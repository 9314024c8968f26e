/*
 * Turns a direct-colour frame into an ARGB image, forcing every pixel opaque and then zeroing each
 * pixel whose mask bit is clear, which makes it fully transparent. The result goes to the consumer
 * in one setPixels call sized by the crop bounds.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;

class MaskedDirectImageProducer extends MaskedImageProducer {

    protected int scanline;

    MaskedDirectImageProducer(FrameSource bm) {
	this.data = bm;
	scanline = bm.getHeight();
	bm.getIntRows();
    }

    protected void produce() {
	source.getColorModel();
	int bpp = data.getWidth();
	DirectColorModel cm;
	int alpha;
	
	// A width of 16 selects a 5-6-5 layout with alpha in bits 16-23; any other value gives 8-8-8
	// with alpha in the top byte. ORing the matching alpha mask into each pixel makes it opaque.
	if(bpp == 16) {
	    cm =  new DirectColorModel(32, 0xf800, 0x07e0, 0x001f, 0xff0000);
	    alpha = 0xff0000;
	}
	else {
	    cm =  new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);
	    alpha = 0xff000000;
	}
	
	if(consumer != null) {
	    consumer.setColorModel(cm);
	}
	
	if(consumer != null) {
	    consumer.setDimensions(width, height);
	}
	
	if(consumer != null) {
	    consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | 
			      ImageConsumer.COMPLETESCANLINES |
			      ImageConsumer.SINGLEFRAME |
			      ImageConsumer.SINGLEPASS);
	}
	
 	int[][] data2 = data.getIntRows();
	int[] data3;
	int m, n, o;
	int cols = data.getDepth();
	int rows = data.getStride();

	data3 = new int[cols * rows];

	o = 0;

	for(m = 0;  m < rows; m++) {
	    for(n = 0; n < cols; n++, o++) {
		data3[o] = data2[0][o] | alpha;
	    }
	}

	// apply mask

	if(mask != null) {
	    int srcRows, srcCols, row, dstRow, dstCol, srcRow, srcCol;
	    byte[] m2;

	    srcCols = Math.min(mask.getDepth(), cols);
	    srcRows = Math.min(mask.getStride(), rows);

	    m2 = mask.getPixels();

	    dstRow = 0;
	    srcRow = 0;

	    for(row = 0; row < srcRows; row++) {
		dstCol = dstRow;

		for(srcCol = 0; srcCol < srcCols; srcCol++, dstCol++) {
		    // Mask bits are packed least significant first and each mask row is mask.getHeight()
		    // bytes long, so column 10 reads bit 2 of the row's second byte.
		    if((m2[srcRow + srcCol / 8] & (1 << (srcCol % 8))) == 0)
			data3[dstCol] = 0;
		}

		dstRow += cols;
		srcRow += mask.getHeight();
	    }
	}

	if(consumer != null) {
	    consumer.setPixels(0, 0, width, height, cm, data3, 0, cols);
	}

	if(consumer != null) {
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
	
	data2 = null;
	data3 = null;
    }
}
