/*
 * Holds a reference to the given VersionDiagnosticApplet and declares nothing else.
 */
package com.lorranix.tta.client.applet;

class VersionDiagnosticApplet$COMClassObject {
    private VersionDiagnosticApplet applet;

    VersionDiagnosticApplet$COMClassObject(VersionDiagnosticApplet applet) {
        this.applet = applet;
    }
}
