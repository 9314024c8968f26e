/*
 * Holds one mutable double in an object that only this package can see.
 */
package com.lorranix.tta.client.raster;

class DoubleHolder {
	double scale;
}
