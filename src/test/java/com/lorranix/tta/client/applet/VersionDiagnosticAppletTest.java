package com.lorranix.tta.client.applet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.TextArea;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lorranix.stubs.host.AppletHost;

class VersionDiagnosticAppletTest {

    @Test
    void showsTheSectionsFromPlatformInfo() throws Exception {
        URL base = new URL("http://localhost/tta/");
        AppletHost host = new AppletHost(base, base);
        Applet applet = host.add("com.lorranix.tta.client.appletsF.VersionDiagnostic", Map.of());
        host.start();
        try {
            String text = ((TextArea) applet.getComponent(0)).getText();
            assertTrue(text.contains("Java information"), text);
            assertTrue(text.contains("Version:  " + System.getProperty("java.version")), text);
            assertTrue(text.contains("OS architecture:  " + System.getProperty("os.arch")), text);
            assertTrue(text.contains("Browser information") && text.contains("Misc information"), text);
        } finally {
            host.close();
        }
    }
}
