/*
 * Holds a reference to the given MultiUserApplet and declares nothing else.
 */
package com.lorranix.tta.client.applet;

class MultiUserApplet$COMClassObject {
    private MultiUserApplet applet;

    MultiUserApplet$COMClassObject(MultiUserApplet applet) {
        this.applet = applet;
    }
}
