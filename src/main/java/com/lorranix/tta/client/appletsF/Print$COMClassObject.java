/*
 * Keeps a private reference to the Print given at construction.
 */
package com.lorranix.tta.client.appletsF;

class Print$COMClassObject {

	private Print owner;

	Print$COMClassObject (Print owner) {
		this.owner = owner;		
	}

}
