/*
 * Two-argument min and max for int and double; whenever the comparison is false, including with
 * NaN, the second argument is returned.
 */
package com.lorranix.tta.client.raster;

class MathUtil {
    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final double min(double a, double b) {
        return (a < b) ? a : b;
    }

    public static final double max(double a, double b) {
        return (a > b) ? a : b;
    }
}
