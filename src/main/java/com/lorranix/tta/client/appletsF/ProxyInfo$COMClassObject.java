/*
 * Keeps a private reference to the ProxyInfo given at construction.
 */
package com.lorranix.tta.client.appletsF;

class ProxyInfo$COMClassObject {

	private ProxyInfo owner;

	ProxyInfo$COMClassObject (ProxyInfo owner) {
		this.owner = owner;		
	}

}
