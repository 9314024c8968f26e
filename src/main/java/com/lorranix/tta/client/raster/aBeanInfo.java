/*
 * Declares an empty public class in this package, with no members.
 */
package com.lorranix.tta.client.raster;

public class aBeanInfo
{
}
