/*
 * Callback receiving a rectangle as x, y, width and height.
 */
package com.lorranix.tta.client.raster;

interface QuadConsumer
{
   public void accept(int x, int y, int width, int height);
}
