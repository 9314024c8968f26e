/*
 * Keeps a private reference to the TDE given at construction.
 */
package com.lorranix.tta.client.appletsF;

class TDE$COMClassObject {

	private TDE owner;

	TDE$COMClassObject (TDE owner) {
		this.owner = owner;		
	}

}
