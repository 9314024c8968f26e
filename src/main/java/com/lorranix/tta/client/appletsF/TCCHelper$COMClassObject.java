/*
 * Keeps a private reference to the TCCHelper given at construction.
 */
package com.lorranix.tta.client.appletsF;

class TCCHelper$COMClassObject {

	private TCCHelper owner;

	TCCHelper$COMClassObject (TCCHelper owner) {
		this.owner = owner;		
	}

}
