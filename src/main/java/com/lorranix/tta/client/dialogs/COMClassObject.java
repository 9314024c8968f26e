package com.lorranix.tta.client.dialogs;

/*
 * Holds a reference to the owning SessionApplet.
 */
class COMClassObject {
	private SessionApplet applet;
   
    COMClassObject(SessionApplet a) {
    	applet = a;
    }
}
