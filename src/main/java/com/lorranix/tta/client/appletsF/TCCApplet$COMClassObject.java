/*
 * Keeps a private reference to the TCCApplet given at construction.
 */
package com.lorranix.tta.client.appletsF;

class TCCApplet$COMClassObject {

	private TCCApplet owner;

	TCCApplet$COMClassObject (TCCApplet owner) {
		this.owner = owner;		
	}

}
