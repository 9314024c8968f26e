/*
 * Builds an X display name for the local machine, which is the host address plus ":0", when a TCP
 * connection to port 6000 on the local host succeeds. Otherwise it returns a fixed placeholder.
 * Both checks first ask for connect privilege through the reflected enablePrivilege method when it
 * is available.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.messages.Messages;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

public class X11Display {

    public static final boolean isX11Available() {
        boolean x11Available = false;
        Method enablePrivilege = null;
        
        // The following code may trigger a security exception if the
        // machine doesn't have access to X11
        Socket X11Socket = null;
        try {
            // A missing enablePrivilege method is not treated as an error; the probe is tried
            // anyway.
            enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
            if(enablePrivilege != null) {
                enablePrivilege.invoke(null, new Object[] { "UniversalConnect" } );
            }
        
            InetAddress firstHost = InetAddress.getLocalHost();
            // The socket is opened and closed at once, since only whether it connects matters. Any
            // exception, a security refusal included, logs E0_LocalX and leaves the result false.
            X11Socket = new Socket(firstHost, 6000);
            X11Socket.close();
            x11Available = true;
        } catch (Exception e) {
            Messages.logKey("E0_LocalX");
        }
        return x11Available;
    }
    
    public static final String getLocalHostAddress() {
        String x11Host;        
        Method enablePrivilege = null;
        
        // The following code may trigger a security exception if the
        // machine doesn't have access to X11
        try {
            // Any exception, from the privilege request or the address lookup, makes the result
            // null.
            enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
            if(enablePrivilege != null) {
                enablePrivilege.invoke(null, new Object[] { "UniversalConnect" } );
            }
        
            InetAddress firstHost = InetAddress.getLocalHost();
            x11Host = firstHost.getHostAddress();
        } catch (IOException e) {
            x11Host = null;
        } catch (Exception e) {
            x11Host = null;
        }
        return x11Host;
    }
        
    public static final String getDisplayName() {
        // The probe and the address lookup are separate calls, so the local host is resolved once
        // for each.
        if (isX11Available()) {
            return getLocalHostAddress() + (":0");
        } else {
            return "clientX11unavailable";
        }
    }
}
