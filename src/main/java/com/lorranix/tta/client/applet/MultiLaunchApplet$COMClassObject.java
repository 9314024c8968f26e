/*
 * Holds a reference to the given MultiLaunchApplet and declares nothing else.
 */
package com.lorranix.tta.client.applet;

class MultiLaunchApplet$COMClassObject {
    private MultiLaunchApplet applet;

    MultiLaunchApplet$COMClassObject(MultiLaunchApplet applet) {
        this.applet = applet;
    }
}
