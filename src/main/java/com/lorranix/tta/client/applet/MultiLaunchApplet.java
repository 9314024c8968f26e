/*
 * Launches several copies of one application for one user over a single shared login. init() adds
 * a read-only log area and starts a background thread. That thread's run() reads the parameters,
 * logs in once, and starts one AppLauncher thread per instance, with an optional delay between
 * starts. It then polls those threads until all have ended and calls checkConnection on the shared
 * transport.
 */
package com.lorranix.tta.client.applet;

import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.LoginApplet;

import java.awt.BorderLayout;
import java.awt.TextArea;
import java.util.Vector;

public class MultiLaunchApplet extends LoginApplet implements Runnable {

	private final static String USERNAME_PARAM  = "Username";
	private final static String PASSWORD_PARAM  = "Password";
	private final static String APPLICATION_PARAM = "Application";
	private final static String APPLICATION_CLASS_PARAM = "ApplicationClass";
	private final static String HEIGHT_PARAM    = "Height";
	private final static String WIDTH_PARAM     = "Width";
	private final static String INSTANCES_PARAM = "Instances";
	private final static String DELAY_PARAM     = "Delay";

	private Thread launcherThread;
	private TextArea logArea;

	public void init() {
		super.init();
		setLayout(new BorderLayout());
		logArea = new TextArea();
		logArea.setEditable(false);
		add("Center", logArea);
		resize(400, 200);
		setVisible(true);

		launcherThread = new Thread(this, "MultiLaunch");
		launcherThread.start();
	}

	/**
	 * Height, Width, Instances and Delay keep 480, 640, 1 and 0 when they are missing or not
	 * numeric, because each parse exception is swallowed.
	 */
	public void run() {
		int delay = 0;
		int height = 480;
		int width = 640;
		int instances = 1;
		Transport commonTransport = null;

		try {
			height = Integer.parseInt(getParameter(HEIGHT_PARAM));
		} catch (Exception ex) {}
		try {
			width = Integer.parseInt(getParameter(WIDTH_PARAM));
		} catch (Exception ex) {}
		try {
			instances = Integer.parseInt(getParameter(INSTANCES_PARAM));
		} catch (Exception ex) {}
		try {
			delay = Integer.parseInt(getParameter(DELAY_PARAM));
		} catch (Exception ex) {}

		String application = getParameter(APPLICATION_PARAM);
		String appClass = getParameter(APPLICATION_CLASS_PARAM);
		String username = getParameter(USERNAME_PARAM);
		String password = getParameter(PASSWORD_PARAM);

		// login once for all instances
		commonTransport = Transport.getTransport(getCodeBase(), getCodeBase().getHost(), asadPort, firewallTraversal);
		System.out.println(">Logging-in user " + username);
		int status = commonTransport.login(username, password, null);
		System.out.println(">Log-in status: " + status);

		int startedcount = 0;
		Thread appThread;
		// vector to keep the thread handles
		Vector appLaunchers = new Vector(Math.max(instances, 1));

		// As a do-while, this starts at least one launch even when Instances is 0 or negative.
		// Delay is the pause in milliseconds after each start.
		do {
			startedcount++;
			// Passing the shared transport makes each AppLauncher skip its own login and its
			// closing checkConnection call.
			AppLauncher launcher = new AppLauncher(startedcount, this,
				asadPort, stdPort, firewallTraversal,
				username, password,
				application, appClass,
				width, height, LoginApplet.getProxyServer(), commonTransport);
			appThread = new Thread(launcher, "App" + startedcount);
			appLaunchers.addElement(appThread);
			logArea.append("Starting launch " + startedcount + " for user "
				+ username + "\n");
			appThread.start();
			try {
				if (delay > 0) {
					Thread.currentThread().sleep(delay);
				}
			} catch (InterruptedException ie) {
			}
		} while (startedcount < instances);

		// Each pass removes at most one finished thread and rescans at once. Only a pass that
		// finds none sleeps for 2 seconds, so three threads that end together are cleared in three
		// quick passes.
		do {
			boolean goToSleep = true;
			for (int i = 0; i < appLaunchers.size(); i++) {
				appThread = (Thread) appLaunchers.elementAt(i);
				if (!appThread.isAlive()) {
					System.out.println("Application exited: " + appThread.getName());
					goToSleep = false;
					appLaunchers.removeElementAt(i);
					break;
				}
			}
			try {
				if (goToSleep) {
					Thread.currentThread().sleep(2000);
				}
			} catch (InterruptedException ie) {
			}

		} while (appLaunchers.size() > 0);

		System.out.println(">Logging-out user " + username);
		status = commonTransport.checkConnection();
		System.out.println(">Logged-out status: " + status);
	}
}
