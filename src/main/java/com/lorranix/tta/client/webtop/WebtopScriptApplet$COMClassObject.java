/*
 * Holds a reference to the owning WebtopScriptApplet, assigned by the constructor.
 */
package com.lorranix.tta.client.webtop;

class WebtopScriptApplet$COMClassObject {

    private WebtopScriptApplet applet;
    
    WebtopScriptApplet$COMClassObject(WebtopScriptApplet applet) {
	this.applet = applet;
	this.applet = applet;
    }
    
    
}
