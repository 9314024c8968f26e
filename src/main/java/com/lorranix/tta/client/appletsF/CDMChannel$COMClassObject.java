/*
 * Keeps a private reference to the CDMChannel given at construction.
 */
package com.lorranix.tta.client.appletsF;

class CDMChannel$COMClassObject {

    private CDMChannel owner;

    CDMChannel$COMClassObject (CDMChannel owner) {
		this.owner = owner;
    }
    
}
