/*
 * Keeps a private reference to the TCC given at construction.
 */
package com.lorranix.tta.client.appletsF;

class TCC$COMClassObject {

	private TCC owner;

	TCC$COMClassObject (TCC owner) {
		this.owner = owner;		
	}

}
