/*
 * Keeps a private reference to the ProxyFinder given at construction.
 */
package com.lorranix.tta.client.appletsF;

class ProxyFinder$COMClassObject {

	private ProxyFinder owner;

	ProxyFinder$COMClassObject (ProxyFinder owner) {
		this.owner = owner;
	}
 
}
