/*
 * Keeps a private reference to the SupportApp given at construction.
 */
package com.lorranix.tta.client.appletsF;

class SupportApp$COMClassObject {

	private SupportApp owner;

	SupportApp$COMClassObject (SupportApp owner) {
		this.owner = owner;		
	}
	
}
