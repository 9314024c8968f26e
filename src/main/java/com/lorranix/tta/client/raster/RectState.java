/*
 * Groups two ints and a double in one mutable object that only this package can see.
 */
package com.lorranix.tta.client.raster;

class RectState {
	int index;
	double weight;
	int size;
}
