/*
 * Keeps a private reference to the SmartIconHost given at construction.
 */
package com.lorranix.tta.client.appletsF;

class SmartIconHost$COMClassObject {

	private SmartIconHost owner;

	SmartIconHost$COMClassObject (SmartIconHost owner) {
		this.owner = owner;		
	}

}
