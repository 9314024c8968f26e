/*
 * Keeps a private reference to the LoginApp given at construction.
 */
package com.lorranix.tta.client.appletsF;

class LoginApp$COMClassObject {

	private LoginApp owner;

	LoginApp$COMClassObject (LoginApp owner) {
		this.owner = owner;		
	}

}
