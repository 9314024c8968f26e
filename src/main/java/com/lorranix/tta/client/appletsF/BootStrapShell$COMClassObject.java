/*
 * Keeps a private reference to the BootStrapShell given at construction.
 */
package com.lorranix.tta.client.appletsF;

class BootStrapShell$COMClassObject {

	private BootStrapShell owner;

	BootStrapShell$COMClassObject (BootStrapShell owner) {
		this.owner = owner;
	}
	
}
