/*
 * Keeps a reference to the XdeApplet passed to its constructor.
 */
package com.lorranix.tta.client.raster;

class COMClassObject {
	private XdeApplet owner;

	COMClassObject(XdeApplet applet) {
		owner = applet;
		owner = applet;
	}
}
