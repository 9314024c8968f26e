package com.lorranix.tta.client.raster;

/**
 * Receives four int values in a single call.
 */
interface QuadConsumer
{
   public void accept(int b1, int b2, int b3, int b4);
}
