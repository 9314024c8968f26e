/*
 * Callback that receives a new width and height after a resize.
 */
package com.lorranix.tta.client.applet.print;

public interface ResizeListener {
    void onResize(int width, int height);
} // ResizeListener
