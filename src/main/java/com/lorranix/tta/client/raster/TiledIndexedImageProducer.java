/*
 * Byte-pixel form of the tiled producer: it sends the crop window of a frame split into
 * equal-height tiles of indexed bytes, using the palette's colour model unchanged.
 */
package com.lorranix.tta.client.raster;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;

class TiledIndexedImageProducer extends BaseImageProducer {
    protected int tileHeight;
    protected int tileCount;
    protected int stride;

    TiledIndexedImageProducer(FrameSource bm) {
	this.data = bm;

	stride = bm.getHeight();

	byte[][] tmp = bm.getByteRows();
	tileCount = tmp.length;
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
	
	byte[][] data3 = data.getByteRows();

	if(consumer != null) {
	    // With tileHeight 64, top 60 and height 10, tile 0 sends 4 rows from offset 60 at y 0 and
	    // tile 1 sends 6 rows from offset 0 at y 4.
	    if(tileCount != 1) {
 		int fromTile = top / tileHeight;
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
		// A single tile starts at top * stride + left; top 5, left 3 and stride 640 give index
		// 3203.
		consumer.setPixels(0, 0, width, height, cm, data3[0], top * stride + left, stride);
	    }
	}

	if(consumer != null) {
	    consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}
    }

    public void reset() {
	super.reset();
    }
}
