/*
 * Keeps a private reference to the WebtopScriptEngine given at construction.
 */
package com.lorranix.tta.client.appletsF;

class WebtopScriptEngine$COMClassObject {

    private WebtopScriptEngine owner;

    WebtopScriptEngine$COMClassObject (WebtopScriptEngine owner) {
		this.owner = owner;
	}

}
