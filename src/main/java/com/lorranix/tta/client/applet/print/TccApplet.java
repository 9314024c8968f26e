/*
 * Starts the client when the applet loads. init builds the toolbar and starts a thread whose run
 * first waits for proxy discovery. run then hands the shared TccClient the proxy, this applet as
 * listener and the applet's parameters, opens the event log and starts the client on a "Server
 * Outpost" thread. Discovery reports back through accept, which stores the result and wakes the
 * waiting thread. When the client stops, the applet shows its termination URL if there is one, and
 * destroy stops the client.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.proxy.ProxyCallback;
import com.lorranix.tta.client.proxy.ProxyFinderApplet;
import java.applet.Applet;
import java.net.URL;

public class TccApplet extends Applet implements StateListener, ProxyCallback, Runnable {
    /**
     * Static, so a proxy found by one applet instance is reused by later ones in the same VM.
     * "DIRECT" records that no proxy was found.
     */
    private static String proxy = null;
    private static Object proxyLock = new Object();
    private Toolbar toolbar;

    public void init() {
        toolbar = new Toolbar(this);

        new Thread(this, "TCC Applet").start();
    }

    public void destroy() {
        TccClient.getInstance().stop();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("TCC Applet");

        TccClient app = TccClient.getInstance();
        if (app != null) {
            buf.append(' ').append(app.getId());
        }

        return buf.toString();
    }

    private void waitForProxy() {
        synchronized (proxyLock) {
           // Discovery starts only when no proxy is known yet. wait releases proxyLock so
           // onProxyResolved can enter and notify. If the timeout passes first, run carries on
           // with whatever proxy holds, which may still be null.
           if ((proxy == null) || proxy.equals("") ) {
              ProxyFinderApplet pf = new ProxyFinderApplet(this);
              URL codeBase = this.getCodeBase();
              pf.getProxyForUrl(codeBase);
              try {
                   //wait for up to 5 min
                   proxyLock.wait(300000);
              } catch (InterruptedException e) {
                  //do nothing
              }
              Log.info("Finished wait for proxy");
           } else {
             Log.info("Proxy already set to "+proxy);  
           }
        }
    }

    /**
     * A null result is stored as "DIRECT", so later waitForProxy calls see a non-empty value and
     * skip discovery. The field is set before the lock is taken, so it is already in place when
     * the waiting thread wakes.
     */
    private void onProxyResolved(String proxyString) {
        if (proxyString == null) {
            Log.info("No proxy");
            proxy = "DIRECT";
        } else {
            Log.info("Proxy is " + proxyString);
            proxy = proxyString;
        }
        LoginApplet.setProxyServer(proxy);
        synchronized (proxyLock) {
            proxyLock.notifyAll();
        }
    }

    public void run() {
        waitForProxy();

        TccClient client = TccClient.getInstance();
        client.setProxy(proxy);
        client.setClientListener(this);
        client.readApplet(this);
        toolbar.setClient(client);
        EventLogger.openLog(client.getLogDir(), null);
        new Thread(client, "Server Outpost").start();
    }

    public void onStateChanged(TccClient source) {
        // The client must have stopped.
        Log.log(Log.DEBUG, "Received SO stopped event");
        // When the client has no termination URL, nothing is shown.
        URL termUrl = source.getTerminationUrl();
        if (termUrl != null) {
            try {
                getAppletContext().showDocument(termUrl);
            } catch (Exception ex) {
                Log.error("Can't load termination URL " + termUrl, ex);
            }
        }
    }

    public void accept(String res) {
        onProxyResolved(res);
    }
}
