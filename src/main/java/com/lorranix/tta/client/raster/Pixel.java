/*
 * Mutable holder for one pixel's red, green, blue and alpha as ints.
 */
package com.lorranix.tta.client.raster;

class Pixel {
    int red;
    int green;
    int blue;
    int alpha;

    Pixel() {
    }
}
