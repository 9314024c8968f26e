/*
 * Keeps a private reference to the ClientAccess given at construction.
 */
package com.lorranix.tta.client.appletsF;

class ClientAccess$COMClassObject {

	private ClientAccess owner;

	ClientAccess$COMClassObject (ClientAccess owner) {
		this.owner = owner;		
	}

}
