/*
 * Keeps a private reference to the SmartLogout given at construction.
 */
package com.lorranix.tta.client.appletsF;

class SmartLogout$COMClassObject {

	private SmartLogout owner;

	SmartLogout$COMClassObject (SmartLogout owner) {
		this.owner = owner;		
	}

}
