/*
 * Adds an optional bitmap mask, cleared by reset, for masked producers.
 */
package com.lorranix.tta.client.raster;

class MaskedImageProducer extends BaseImageProducer {
    
    protected Bitmap mask;

    protected void setMask(Bitmap m) {
	mask = m;
    }

    public void reset() {
	mask = null;

	super.reset();
    }
}
