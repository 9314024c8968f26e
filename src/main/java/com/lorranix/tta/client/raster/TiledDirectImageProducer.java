/*
 * Sends a crop window of a frame whose int pixels are split into horizontal tiles of equal height,
 * handing each tile's slice straight from its array with getHeight() as the row stride. The window
 * set by setBounds picks which tiles are read and from which offset.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

class TiledDirectImageProducer extends BaseImageProducer {
    protected FrameSource data2;
    protected int tileHeight;
    protected int tileCount;
    protected int stride;

    TiledDirectImageProducer(FrameSource bm) {
	this.data2 = bm;

	stride = bm.getHeight();

	int[][] tmp = bm.getIntRows();
	tileCount = tmp.length;
	// Tile height is the first tile's length over the stride: 64000 ints with stride 640 give 100
	// rows.
	tileHeight = tmp[0].length / stride;
    }

    protected void produce() {
	ColorModel cm = source.getColorModel();
	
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
	
 	int[][] data3 = data2.getIntRows();

	if(consumer != null) {
	    // Each covered tile sends its share of rows. For example, with tileHeight 100, top 150 and
	    // height 100, tile 1 sends 50 rows at y 0 and tile 2 sends 50 rows at y 50.
	    if(tileCount != 1) {
 		int fromTile = top / tileHeight;
		// Subtracting 1 keeps a window that ends on a tile boundary in one tile: top 0, height 100
		// and tileHeight 100 give toTile 0.
		int toTile = (top +  height - 1) / tileHeight;
		int i, y, offset, bottom;

		bottom = top + height;

		for(i = fromTile; i <= toTile; i++) {
		    y = i * tileHeight;
		    offset = Math.max(0, top - y);

		    consumer.setPixels(0, Math.max(top, y) - top,
				       width, Math.min(bottom, (i + 1) * tileHeight) - Math.max(top, y),
				       cm, data3[i], offset * stride + left, stride);
		}
	    }
	    else {
		consumer.setPixels(0, 0, width, height, cm, data3[0], top * stride + left, stride);
	    }
	}

	if(consumer != null) {
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

	data3 = null;
    }
}
