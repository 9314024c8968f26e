/*
 * Runs one application launch on its own thread. run() makes sure a Transport session exists, puts
 * connection settings and that session into a table, and opens the application through an
 * AppletFrame. When no session is supplied, it logs in on a transport for the applet's code base
 * host and calls checkConnection on it after the wait returns. A supplied session is used as is
 * and left to its owner.
 */
package com.lorranix.tta.client.applet;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.TextUtil;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class AppLauncher implements Runnable {

	private int instanceId;
	private Applet applet;
	private int asadPort;
	private int stdPort;
	private boolean traverseFirewall;
	private String user;
	private String password;
	private String application;
	private String applicationClass;
	private int width;
	private int height;
	private String proxyServer;
	private Transport session;

	/**
	 * This form supplies no shared session, so run() logs in and later ends its own session.
	 */
	public AppLauncher(int instanceId, Applet applet,
				int asadPort, int stdPort, boolean firewallTraversal, String user, String password,
				String application, String applicationClass,
				int width, int height, String proxyServer) {
		this(instanceId, applet, asadPort, stdPort, firewallTraversal, user, password,
				application, applicationClass,
				width, height, proxyServer, null);
	}

	public AppLauncher(int instanceId, Applet applet,
				int asadPort, int stdPort, boolean firewallTraversal, String user, String password,
				String application, String applicationClass,
				int width, int height, String proxyServer, Transport session) {

		this.instanceId = instanceId;
		this.applet = applet;
		this.asadPort = asadPort;
		this.stdPort = stdPort;
		this.traverseFirewall = firewallTraversal;
		this.user = user;
		this.password = password;
		this.application = application;
		this.applicationClass = applicationClass;
		this.width = width;
		this.height = height;
		this.proxyServer = proxyServer;
		this.session = session;
	}

	/**
	 * newSession is fixed once, from whether a session was supplied. Only that case logs in here
	 * and runs the closing checkConnection step, so a launcher never ends a transport that was
	 * passed to it.
	 */
	public void run() {

		boolean newSession = false;
		int status;
		if (session == null) {
			newSession = true;
		}
		if (newSession) {
			session = Transport.getTransport(applet.getCodeBase(), applet.getCodeBase().getHost(), asadPort, traverseFirewall);
			System.out.println(instanceId + ">Logging-in user " + user);
			status = session.login(user, password, null);
			System.out.println(instanceId + ">Log-in status: " + status);
		}
		System.out.println(instanceId + ">Launching " + application);
		// Every key is lowercased (for example, ASADPort becomes asadport) except TransportObject.
		// That key is stored as written and holds the session object itself rather than a string.
		Hashtable launchData = new Hashtable();
		launchData.put("ASADPort".toLowerCase(), Integer.toString(asadPort));
		launchData.put("StdPort".toLowerCase(), Integer.toString(stdPort));
		launchData.put("TRAVERSE_FIREWALL".toLowerCase(), String.valueOf(traverseFirewall));
		launchData.put("ServerDNS".toLowerCase(), applet.getCodeBase().getHost());
		launchData.put("ConnectionHost".toLowerCase(), applet.getCodeBase().getHost());
		launchData.put("ProxyFrame".toLowerCase(), "_self");
		launchData.put("ProxyServer".toLowerCase(), (proxyServer == null ? "DIRECT" : proxyServer));
		launchData.put("Objectxfn".toLowerCase(), TextUtil.urlEncode(application));
		launchData.put("TransportObject", session);

		// The privilege method is looked up reflectively and may be null. A null method, or any
		// exception from invoking it, is ignored, and the launch still goes ahead.
		Method enablePrivilegeMethod = AwtHelper.getEnablePrivilegeMethod();
		if (enablePrivilegeMethod != null) {
			try {
				enablePrivilegeMethod.invoke(null, "UniversalTopLevelWindow");
			} catch (Exception ex) {}
		}

		com.lorranix.tta.client.applet3.AppletLauncher launcher = new com.lorranix.tta.client.applet3.AppletFrame();
		launcher.launch(applet, applicationClass, application, launchData, width, height, false, null, false);

		((com.lorranix.tta.client.applet3.AppletFrame)launcher).waitForApplet();

		// This runs only after waitForApplet returns, so a session owned by this launcher outlives
		// the application. The field is then cleared so the instance holds no session.
		if (newSession) {
			System.out.println(instanceId + ">Logging-out user " + user);
			status = session.checkConnection();
			session = null;
			System.out.println(instanceId + ">Logged-out status: " + status);
		}
	}
}
