/*
 * Holds the TccHelperApplet passed to its constructor in a private field.
 */
package com.lorranix.tta.client.tcc.helper;

class COMClassObject {
	private TccHelperApplet applet;

	COMClassObject(TccHelperApplet applet) {
		this.applet = applet;
	}
}
