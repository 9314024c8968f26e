package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.bootstrap.LaunchSettings;
import com.lorranix.tta.client.bootstrap.SessionListener;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.CredentialsDialog;
import com.lorranix.tta.client.login.LoginHost;
import com.lorranix.tta.client.login.LoginPanel;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.proxy.ProxyCallback;
import com.lorranix.tta.client.proxy.ProxyFinderApplet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

/**
 * Base of the applets that talk to the server over ASAD. It reads the connection parameters of
 * the page (ASADPort, StdPort, TRAVERSE_FIREWALL, ServerDNS, ConnectionHost, ProxyServer,
 * ProxyFrame, LoginGUIMask, AsadKeepAlive), finds the browser proxy once per VM, hands out the
 * shared Transport and logs in and out on it.
 * <p>
 * When the page gives a login button (LoginButtonY) the applet also shows the LoginPanel form and
 * logs in with what the user types; on success the browser goes to the webtop page.
 */
public class LoginApplet extends Applet implements ProxyCallback, LoginHost, Runnable {

    /** The proxy found by any instance is kept for the whole VM, as in TccApplet. */
    private static String proxyServer = null;
    private static Object proxyLock = new Object();
    private static boolean proxyLookupStarted = false;
    private static int instanceCount = 0;

    // After 300000 ms (5 minutes) a proxy lookup that gave no answer counts as done.
    private static final int PROXY_WAIT_MS = 300000;

    protected int asadPort = -1;
    protected int stdPort = -1;
    protected boolean firewallTraversal = false;
    protected int instanceNumber;
    protected int keepAliveMillis = 0;

    /**
     * Which credential fields a login that needs more may prompt for: bit 1 user name, bit 2
     * password, bit 4 domain. 0 never prompts.
     */
    private int loginGUIMask = 7;
    private boolean stopped = false;
    private Transport attachedTransport;
    private LoginPanel loginPanel;
    private MediaTracker tracker;

    public LoginApplet() {
        // Nothing here may use the applet stub: TccClient makes a SessionApplet with new.
        synchronized (LoginApplet.class) {
            instanceNumber = ++instanceCount;
        }
    }

    public void init() {
        super.init();
        Messages.logKey("I0_LoginStart");
        asadPort = AwtHelper.parseIntParam("ASADPort", getParameter("ASADPort"), -1);
        stdPort = AwtHelper.parseIntParam("StdPort", getParameter("StdPort"), -1);
        firewallTraversal = AwtHelper.parseBooleanParam("TRAVERSE_FIREWALL",
                getParameter("TRAVERSE_FIREWALL"), false);
        keepAliveMillis = AwtHelper.parseIntParam("AsadKeepAlive", getParameter("AsadKeepAlive"), 0);
        loginGUIMask = AwtHelper.parseIntParam("LoginGUIMask", getParameter("LoginGUIMask"), 7);
        String value = getParameter("ProxyServer");
        if (value != null && value.length() > 0) {
            setProxyServer(value);
        }
        // The login form is shown only on a page that places its button.
        if (getParameter("LoginButtonY") != null) {
            tracker = new MediaTracker(this);
            setLayout(new BorderLayout());
            loginPanel = new LoginPanel(this);
            add(loginPanel, BorderLayout.CENTER);
            loginPanel.setSize(getSize());
            new Thread(this, "LoginApplet_" + instanceNumber).start();
        }
    }

    public void destroy() {
        stopped = true;
        synchronized (proxyLock) {
            proxyLock.notifyAll();
        }
        super.destroy();
    }

    /**
     * Builds the login form, then connects so that the first login does not wait for the proxy.
     */
    public void run() {
        if (!loginPanel.initialize()) {
            return;
        }
        if (waitForProxy()) {
            return;
        }
        Transport t = createTransport(null);
        waitForScript();
        attachTransport(t);
    }

    // ---------------------------------------------------------------- proxy

    public static String getProxyServer() {
        return proxyServer;
    }

    /**
     * Stores the proxy descriptor ("PROXY h:p; DIRECT" …) for every applet of the VM and returns
     * the one now in effect.
     */
    public static String setProxyServer(String proxy) {
        synchronized (proxyLock) {
            if (proxy != null && proxy.length() > 0) {
                proxyServer = proxy;
            }
            proxyLock.notifyAll();
            return proxyServer;
        }
    }

    public void accept(String proxy) {
        setProxyServer(proxy == null ? "DIRECT" : proxy);
    }

    /**
     * Blocks until the browser proxy is known (found by a ProxyFinderApplet, given as the
     * ProxyServer parameter or by another applet). True means the applet went away meanwhile and
     * the calling thread should end.
     */
    public boolean waitForProxy() {
        synchronized (proxyLock) {
            if (proxyServer == null || proxyServer.length() == 0) {
                if (!proxyLookupStarted) {
                    proxyLookupStarted = true;
                    new ProxyFinderApplet(this).getProxyForUrl(getCodeBase());
                }
                long end = System.currentTimeMillis() + PROXY_WAIT_MS;
                while ((proxyServer == null || proxyServer.length() == 0) && !stopped) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    try {
                        proxyLock.wait(left);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
        return stopped;
    }

    // ---------------------------------------------------------------- connection

    /**
     * The shared session for this page's server, made and connected when there is none.
     */
    public Transport createTransport(SessionListener listener) {
        return openConnection(listener, true);
    }

    public Transport getTransport(SessionListener listener) {
        return openConnection(listener, true);
    }

    public Transport getConnection(SessionListener listener) {
        return openConnection(listener, true);
    }

    /**
     * With negotiate false an existing session is only looked up: null when there is none.
     */
    public Transport openConnection(SessionListener listener, boolean negotiate) {
        return Transport.getTransport(getCodeBase(), getHostName(), asadPort, listener,
                stdPort, firewallTraversal, negotiate);
    }

    /**
     * Runs right after the transport is obtained: waits until it has negotiated (or failed).
     */
    public void waitForScript() {
        Transport t = attachedTransport;
        try {
            if (t == null) {
                t = openConnection(null, false);
            }
            if (t != null) {
                t.getSessionInfo();
            }
        } catch (RuntimeException e) {
            Messages.logLine(e.toString());
        }
    }

    public void onTransportCreated() {
        waitForScript();
    }

    public void prepareSession() {
        waitForScript();
    }

    public void onConnected() {
        waitForScript();
    }

    /**
     * The transport that login() and logout() use from now on.
     */
    public void attachTransport(Transport t) {
        attachedTransport = t;
    }

    public void setTransport(Transport t) {
        attachTransport(t);
    }

    // ---------------------------------------------------------------- login

    /**
     * 0 means logged in. 13 means the server wants one more value; while the login mask allows a
     * prompt, the user is asked for it and the answer is sent.
     */
    public int loginSession(Transport t, String user, String password) {
        if (t == null) {
            return 10;
        }
        int status = t.login(user, password, null);
        if (status == 13 && loginGUIMask != 0) {
            String answer = promptForValue(t);
            if (answer != null) {
                status = t.login(null, null, answer);
            }
        }
        return status;
    }

    public int loginTransport(Transport t, String user, String password) {
        return loginSession(t, user, password);
    }

    /**
     * 0 means logged out.
     */
    public int logoutSession(Transport t) {
        if (t == null) {
            return 0;
        }
        return t.checkConnection();
    }

    public int logoutTransport(Transport t) {
        return logoutSession(t);
    }

    /**
     * Connects first when no transport is attached yet (a page without the form).
     */
    public int login(String user, String password) {
        if (attachedTransport == null && !waitForProxy()) {
            attachTransport(createTransport(null));
        }
        return loginSession(attachedTransport, user, password);
    }

    public int logout() {
        return logoutSession(attachedTransport);
    }

    public void setLoginGUIMask(int mask) {
        loginGUIMask = mask;
    }

    /**
     * Asks for the value a status-13 reply wants. Only the password the server names
     * ("scottapassword") is asked here, and only when the mask allows it (bit 2). Null when the
     * user cancels or no prompt may be shown.
     */
    protected String promptForValue(Transport t) {
        if ((loginGUIMask & 2) == 0 || !t.isPasswordRequested()) {
            return null;
        }
        CredentialsDialog dialog = new CredentialsDialog(AwtHelper.getFrameSafe(this), getCodeBase(),
                "", "", Messages.getMessage("I0_TtlDialog"), t, false, false,
                (loginGUIMask & 4) != 0, "", (loginGUIMask & 1) != 0, true, null);
        dialog.showDialog();
        int result = dialog.awaitResult();
        dialog.hideDialog();
        return (result == BaseDialog.STATE_OK) ? dialog.getPassword() : null;
    }

    // ---------------------------------------------------------------- page parameters

    /**
     * The server to connect to: ConnectionHost, else ServerDNS, else the code base host.
     */
    public String getHostName() {
        String host = getParameter("ConnectionHost");
        if (host == null || host.length() == 0) {
            host = getServerDns();
        }
        return host;
    }

    public String getServerDns() {
        String dns = getParameter("ServerDNS");
        if (dns == null || dns.length() == 0) {
            URL base = getCodeBase();
            dns = (base != null) ? base.getHost() : null;
        }
        return dns;
    }

    public String getConnectionHost() {
        return getHostName();
    }

    public int getAsadPort() {
        return asadPort;
    }

    public int getStdPort() {
        return stdPort;
    }

    public boolean isFirewallTraversal() {
        return firewallTraversal;
    }

    public boolean isTraverseFirewall() {
        return firewallTraversal;
    }

    public boolean getCdeSettings() {
        return firewallTraversal;
    }

    public String getProxyFrame() {
        return getParameter("ProxyFrame");
    }

    // ---------------------------------------------------------------- LoginHost

    public Image loadImage(String name) {
        try {
            return getImage(getCodeBase(), name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public MediaTracker getMediaTracker() {
        return tracker;
    }

    /**
     * The form's button or Enter: logs in off the event thread, then shows the webtop page or the
     * hint and puts the focus back on the password.
     */
    public void onSubmit() {
        final String user = loginPanel.getUserName();
        final String password = loginPanel.getPassword();
        loginPanel.setBusy();
        new Thread("LoginApplet_submit_" + instanceNumber) {
            public void run() {
                submit(user, password);
            }
        }.start();
    }

    private void submit(String user, String password) {
        try {
            int status = login(user, password);
            if (status == 0) {
                LaunchSettings settings = attachedTransport.getSessionInfo();
                URL url = UrlBuilder.webtopUrl(settings, getCodeBase(), 0);
                String frame = getParameter("TargetFrame");
                loginPanel.clearFields();
                getAppletContext().showDocument(url, frame == null ? "_self" : frame);
            } else {
                loginPanel.setHint(Messages.getMessage("E0_InvLogin"));
                loginPanel.focusPassword();
            }
        } catch (Exception e) {
            loginPanel.setHint(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            loginPanel.clearBusy();
        }
    }
}
