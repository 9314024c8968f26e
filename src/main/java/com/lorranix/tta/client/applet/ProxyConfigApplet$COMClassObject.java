/*
 * Holds a reference to the given ProxyConfigApplet and declares nothing else.
 */
package com.lorranix.tta.client.applet;

class ProxyConfigApplet$COMClassObject {
    private ProxyConfigApplet applet;

    ProxyConfigApplet$COMClassObject(ProxyConfigApplet applet) {
        this.applet = applet;
    }
}
