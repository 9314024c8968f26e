/*
 * Exposes XdeApplet as XDE in this package, adding no members.
 */
package com.lorranix.tta.client.appletsF;

public class XDE extends com.lorranix.tta.client.raster.XdeApplet {

}
