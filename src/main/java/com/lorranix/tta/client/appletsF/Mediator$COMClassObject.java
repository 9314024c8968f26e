/*
 * Keeps a private reference to the Mediator given at construction.
 */
package com.lorranix.tta.client.appletsF;

class Mediator$COMClassObject {

	private Mediator owner;

	Mediator$COMClassObject (Mediator owner) {
		this.owner = owner;
	}

}
