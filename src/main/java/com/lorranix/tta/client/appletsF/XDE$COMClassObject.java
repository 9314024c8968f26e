/*
 * Keeps a private reference to the XDE given at construction.
 */
package com.lorranix.tta.client.appletsF;

class XDE$COMClassObject {

	private XDE owner;

	XDE$COMClassObject (XDE owner) {
		this.owner = owner;		
	}

}
