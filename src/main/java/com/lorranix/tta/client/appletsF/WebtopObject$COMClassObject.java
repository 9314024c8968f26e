/*
 * Keeps a private reference to the WebtopObject given at construction.
 */
package com.lorranix.tta.client.appletsF;

class WebtopObject$COMClassObject {

    private WebtopObject owner;

    WebtopObject$COMClassObject (WebtopObject owner) {
		this.owner = owner;
	}

}
