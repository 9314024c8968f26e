/*
 * Keeps a private reference to the WebtopConnection given at construction.
 */
package com.lorranix.tta.client.appletsF;

class WebtopConnection$COMClassObject {
    
    private WebtopConnection owner;

    WebtopConnection$COMClassObject (WebtopConnection owner) {
		this.owner = owner;		
	}

}
