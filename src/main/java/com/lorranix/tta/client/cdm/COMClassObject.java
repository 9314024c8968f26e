/*
 * Holds the CdmChannel passed to its constructor in a private field.
 */
package com.lorranix.tta.client.cdm;

/**
 * Keeps a reference to the CdmChannel it was created with.
 */
class COMClassObject {

	private CdmChannel channel;

	COMClassObject(CdmChannel cobj) {
		this.channel = cobj;
		channel = cobj;
	}
}
