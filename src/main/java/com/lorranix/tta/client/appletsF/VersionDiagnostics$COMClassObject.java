/*
 * Keeps a private reference to the VersionDiagnostic given at construction.
 */
package com.lorranix.tta.client.appletsF;

class VersionDiagnostics$COMClassObject {

	private VersionDiagnostic owner;

	VersionDiagnostics$COMClassObject (VersionDiagnostic owner) {
		this.owner = owner;		
	}

}
