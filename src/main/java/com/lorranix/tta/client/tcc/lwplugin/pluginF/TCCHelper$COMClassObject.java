/*
 * Holds a reference to the TCCHelper applet it was constructed with.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

class TCCHelper$COMClassObject {
    private TCCHelper helper;

    TCCHelper$COMClassObject(TCCHelper helper) {
        this.helper = helper;
    }

}
