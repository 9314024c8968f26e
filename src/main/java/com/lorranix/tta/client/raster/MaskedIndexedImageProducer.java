/*
 * Sends an 8-bit indexed frame whose palette gains one extra transparent entry, written wherever
 * the bitmap mask has a clear bit.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;

class MaskedIndexedImageProducer extends MaskedImageProducer {

    protected int scanline;
    
    MaskedIndexedImageProducer(FrameSource bm) {
	this.data = bm;
	this.scanline = bm.getHeight();
    }
    
    protected void produce() {
	IndexColorModel scm = (IndexColorModel)source.getColorModel();
	int mapSize = scm.getMapSize();
	// The arrays are one entry longer than the source palette and that last entry stays zero; 16
	// source colours give a 17-entry model with index 16 transparent.
	byte[] red = new byte[mapSize + 1];
	byte[] blue = new byte[mapSize + 1];
	byte[] green = new byte[mapSize + 1];
	scm.getReds(red);
	scm.getBlues(blue);
	scm.getGreens(green);
	IndexColorModel cm = new IndexColorModel(8, mapSize + 1,
						 red, green, blue, mapSize);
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
	
	byte[][] data2 = data.getByteRows();
	int[] data3;
	int m, n, o, i1, i2;
	int cols = data.getDepth();
	int rows = data.getStride();

	data3 = new int[cols * rows];

	i1 = 0;
	i2 = 0;

	for(m = 0;  m < rows; m++) {
	    for(n = 0; n < cols; n++, i1++) {
		// The 0xff mask keeps indices above 127 positive; after each row i1 skips scanline - cols
		// bytes, so scanline 12 and cols 10 pass over two padding bytes.
		data3[i2 + n] = data2[0][i1] & 0xff;
	    }

	    i2 += cols;
	    i1 += scanline - cols;
	}

	// apply mask

	if(mask != null) {
	    int row, dstRow, dstCol;
	    int srcRows, srcCols, srcRow, srcCol;
	    byte[] m2;

	    srcCols = Math.min(mask.getDepth(), cols);
	    srcRows = Math.min(mask.getStride(), rows);

	    m2 = mask.getPixels();

	    dstRow = 0;
	    srcRow = 0;

	    for(row = 0; row < srcRows; row++) {
		dstCol = dstRow;

		for(srcCol = 0; srcCol < srcCols; srcCol++, dstCol++) 
		    if((m2[srcRow + srcCol / 8] & (1 << (srcCol % 8))) == 0)
			data3[dstCol] = mapSize;

		dstRow += cols;
		srcRow += mask.getHeight();
	    }
	}

	if(consumer != null) {	 
	    consumer.setPixels(0, 0, width, height, cm, data3, 0, data.getDepth());
	}
	
	if(consumer != null) {
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
	
	data2 = null;
	data3 = null;
    }
}
