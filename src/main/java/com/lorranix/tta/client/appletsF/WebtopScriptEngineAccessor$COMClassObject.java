/*
 * Keeps a private reference to the WebtopScriptEngineAccesser given to its constructor.
 */
package com.lorranix.tta.client.appletsF;

class WebtopScriptEngineAccessor$COMClassObject {

    private WebtopScriptEngineAccesser owner;

    WebtopScriptEngineAccessor$COMClassObject (WebtopScriptEngineAccesser owner) {
		this.owner = owner;
	}

}
