/*
 * Keeps the PrintApplet passed to the constructor in a private field.
 */
package com.lorranix.tta.client.printing;

class COMClassObject {
    private PrintApplet applet;

    COMClassObject(PrintApplet panel) {
        applet = panel;
    }
}
