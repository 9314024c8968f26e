/*
 * Holds one mutable byte in an object that only this package can see.
 */
package com.lorranix.tta.client.raster;

class ByteHolder {
	byte flag;
}
