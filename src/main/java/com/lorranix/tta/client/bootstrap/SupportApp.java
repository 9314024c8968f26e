/*
 * Shows a read-only text area in the applet and, on a worker thread started by init, fills it
 * first with selected Java system properties and then with connection details. The worker first
 * calls waitForProxy and writes nothing if that returns true. The connection details come from
 * getConnection when asadPort is positive and from its negotiation data when that is available.
 * After them come the RoutedSocket mode, the ensEquivName user attribute and three applet
 * parameters.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.client.platform.LoginApplet;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.util.Enumeration;

/**
 * This public class SupportApp reports system info to a text area in the applet
 * window.
 */
public class SupportApp extends LoginApplet implements Runnable {
    /**
     * Applet parameters echoed at the end of the report; a missing one prints as null through
     * string concatenation.
     */
    private static final String USER_AGENT_PARAM = "HttpUserAgent";
    private static final String ARCHIVE_PARAM = "TTAArchive";
    private static final String ARCHIVE_PREFERENCE_PARAM = "TTAArchivePreference";
    /**
     * Opened on demand in appendSecurityInfo with no listener; destroy drops the reference.
     */
    private Transport connection;
    private Object[] args = new Object[1];
    private Thread thread;
    private TextArea output;

    /**
     * Keeps the SupportApp passed in and has no other members.
     */
    static class COMClassObject {
        private SupportApp app = null;
        COMClassObject(SupportApp a) { app = a; }
    }
    
    /**
     * Initialise.
     */
    public void init() {
        super.init();
        setLayout(new BorderLayout());
        output = new TextArea();
        output.setEditable(false);
        add("Center", output);
        resize(400, 200);
        setVisible(true);
        // Started after the text area is added, so run always has output to append to.
        thread = new Thread(this, new String("SupportApp_" + instanceNumber));
        thread.start();
    }
        
    public void run() {
        if (waitForProxy()) {
            return;
        }
        appendJavaProperties(output);
        appendSecurityInfo(output);
    }
    
    private void appendJavaProperties(TextArea dest) {
        dest.append("Java Properties\n=================================================\n");
        
        appendProperty("java.version", null, dest);
        appendProperty("java.vendor", null, dest);
        appendProperty("java.vendor.url", null, dest);
        appendProperty("java.class.version", null, dest);
        appendProperty("os.name", null, dest);
        appendProperty("os.arch", null, dest);
        appendProperty("os.version", null, dest);
        appendProperty("browser", null, dest);
        appendProperty("browser.version", null, dest);
        appendProperty("browser.vendor", null, dest);
    }
    
    /**
     * Writes the label, or the key when there is no label, and then the property value. A
     * SecurityException or any other failure writes a not-supported line instead.
     */
    private void appendProperty(String key, String label, TextArea dest) {

        if (label == null) {
            dest.append("\n" + key + " = ");
        } else {
            dest.append("\n" + label + " = ");
        }
        try {
            dest.append(System.getProperty(key));
        } catch (SecurityException ex) {
            args[0] = key;
            dest.append("Property \"" + key + "\" not supported by browser");
        } catch (Exception e) {
            args[0] = key;
            dest.append("Property \"" + key + "\" not supported by browser");
         }

    }
    
    /**
     * Connects only when no connection exists yet and asadPort is positive. Any failure is ignored
     * so that the negotiation section still prints.
     */
    private void appendSecurityInfo(TextArea dest) {
        dest.append("\n\nSecure Global Desktop Properties\n=================================================\n\n");
        if (connection == null) {
            try {
                if (asadPort > 0) {
                    connection = getConnection((SessionListener) null);
                }
            } catch (Exception ex) {
                /* Carry on dumping other data. */
            }
        }
        appendNegotiationInfo(dest);
    }

    /**
     * Without a connection or negotiation data it writes a no-data line, but it still writes the
     * security level, the ENS name attempt and the parameters.
     */
    private void appendNegotiationInfo(TextArea dest) {

        LaunchSettings negotiation = null;
        if (connection != null) {
            negotiation = connection.getSessionInfo();
            
        }
        if (negotiation != null) {
            dest.append("Local Host = " + negotiation.getTfnPrefix() + "\n");
            dest.append("Protocol Version = " + negotiation.getMinorVersion() + "\n");
            dest.append("Negotiate Type = " + negotiation.getMajorVersion() + "\n");
            dest.append("Max Transaction History = " + negotiation.getBuildVersion() + "\n");

            dest.append("Server Software = " + negotiation.getServerSoftware() + "\n");
            dest.append("Server Version = " + negotiation.getServerVersion() + "\n");
            dest.append("\nNegotiation Features\n");
            Enumeration keys = negotiation.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String value = negotiation.getSetting(key, null);
                dest.append(key); dest.append(" = ");
                dest.append(value); dest.append("\n");
            }
        } else {
            dest.append("No negotiation data available.\n");
        }

        dest.append("Security Level = " + RoutedSocket.getEffectiveMode() + "\n");
        // Any exception, including one from a null connection, skips the ENS line silently.
        try {
            dest.append("ENS equivalent name = " +
                connection.getUserAttribute("ensEquivName") + "\n");
        } catch (Exception e) {
            ;
        }
        dest.append("HTTP_USER_AGENT = " + getParameter(USER_AGENT_PARAM) + "\n");
        dest.append("Archive used = " + getParameter(ARCHIVE_PARAM) + "\n");
        dest.append("Archive Preference = " + getParameter(ARCHIVE_PREFERENCE_PARAM) + "\n");
    }
    
    /**
     * Drops the connection reference before the superclass cleanup.
     */
    public void destroy() {
        connection = null;
        super.destroy();
    }
}
