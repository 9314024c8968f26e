/*
 * Runs an applet that creates a TccHelper session on a background thread and answers the
 * PluginEventHandler callbacks, acting only on commands. init starts the thread, run creates and
 * runs the session, and stop and destroy disconnect the session and drop it. The session field is
 * shared across these threads and is set or cleared only while holding the applet's lock.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;

import java.applet.Applet;

public class TCCHelper extends Applet implements PluginEventHandler, Runnable {
    /**
     * toString and handleCommand read this field without the lock; volatile makes a value set or
     * cleared under the lock visible to them.
     */
    private volatile TccHelper session;
    private boolean destroyed;

    public void init() {
        // Returns at once; the session is created on the new thread, whose name includes toString.
        new Thread(this, this + " thread").start();
    }

    public void stop() {
        DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "Stopping " + this);
        synchronized (this) {
            if (session != null) {
                session.disconnect();
                session = null;
            }
        }
    }

    public void destroy() {
        DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "Disposing of " + this);
        synchronized (this) {
            // This flag is set under the same lock that run uses, so a thread that reaches run
            // after destroy does not create a session.
            destroyed = true;
            if (session != null) {
                session.disconnect();
                session = null;
            }
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("TCC Helper");
        if (session != null) {
            buf.append(' ');
            buf.append(session.getHelperId());
        }
        return buf.toString();
    }

    public void run() {
        TccHelper helper;
        synchronized (this) {
            if (destroyed) {
                return;
            }
            helper = session = new TccHelper(this, this, false);
        }
        // helper.run is called outside the lock, so stop and destroy can still take the lock and
        // disconnect the session while it runs.
        helper.run();
    }

    public void handleCommand(SoapPostRequest req, SoapMethodCall call) {
        try {
            String url = call.getString("url");
            String name = call.getString("frame");
            // The volatile field is read once into a local, so a concurrent stop that clears it
            // cannot make the call below run on null after the check.
            TccHelper helper = session;
            if (helper == null) return;
            helper.loadUrl(this, url, name);
        } catch (NoSuchParameterException e) {
            // A call that lacks either the url or the frame parameter is ignored.
            return;
        }
    }

    public void handleDoLaunch(SoapPostRequest req, SoapMethodCall call) {
        return;
    }

    public void handleNotice(HttpResponse resp, SoapResponse soap) {
        return;
    }

}
