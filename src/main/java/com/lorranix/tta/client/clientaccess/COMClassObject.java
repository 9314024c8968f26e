/*
 * Holds a reference to the owning client-access applet, set once when constructed.
 */
package com.lorranix.tta.client.clientaccess;

class COMClassObject {

    private ClientAccessApplet m_Applet;

    COMClassObject(ClientAccessApplet applet) {
	m_Applet = applet;
    }
}
