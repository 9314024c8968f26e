/*
 * Starts one application session per numbered user described by applet parameters. init() adds a
 * read-only log area and starts a background thread. Its run() reads the default size and delay,
 * then walks user numbers upward from StartUser, starting an AppLauncher thread for each until a
 * required value is missing. No transport is shared, so each launcher logs in and ends its own
 * session.
 */
package com.lorranix.tta.client.applet;

import com.lorranix.tta.client.platform.LoginApplet;

import java.awt.BorderLayout;
import java.awt.TextArea;

public class MultiUserApplet extends LoginApplet implements Runnable {

	private final static String USERNAME_PARAM  = "Username";
	private final static String PASSWORD_PARAM  = "Password";
	private final static String APPLICATION_PARAM = "Application";
	private final static String APPLICATION_CLASS_PARAM = "ApplicationClass";
	private final static String HEIGHT_PARAM    = "Height";
	private final static String WIDTH_PARAM     = "Width";
	private final static String DELAY_PARAM     = "Delay";
	private final static String START_USER_PARAM = "StartUser";
	private final static String DEFAULT_APPLICATION_PARAM = "DefaultApplication";
	private final static String DEFAULT_APPLICATION_CLASS_PARAM = "DefaultApplicationClass";
	private final static String DEFAULT_HEIGHT_PARAM = "DefaultHeight";
	private final static String DEFAULT_WIDTH_PARAM = "DefaultWidth";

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

		launcherThread = new Thread(this, "MultiUser");
		launcherThread.start();
	}

	/**
	 * The defaults are 480 by 640, no delay and StartUser 1. Values that are missing or not
	 * numeric leave them unchanged.
	 */
	public void run() {
		int delay = 0;
		int height = 480;
		int width = 640;
		int startUser = 1;

		try {
			height = Integer.parseInt(getParameter(DEFAULT_HEIGHT_PARAM));
		} catch (Exception ex) {}
		try {
			width = Integer.parseInt(getParameter(DEFAULT_WIDTH_PARAM));
		} catch (Exception ex) {}
		try {
			delay = Integer.parseInt(getParameter(DELAY_PARAM));
		} catch (Exception ex) {}
		try {
			startUser = Integer.parseInt(getParameter(START_USER_PARAM));
		} catch (Exception ex) {}

		String defaultApplication = getParameter(DEFAULT_APPLICATION_PARAM);
		String defaultAppClass = getParameter(DEFAULT_APPLICATION_CLASS_PARAM);

		int userNumber = startUser;
		// Suffixing the user number selects per-user parameters. With StartUser 3, the first pass
		// reads Username3, Password3 and Application3, the next reads Username4, and so on.
		for (;;) {
			// each user starts from the default size
			int userHeight = height;
			int userWidth = width;
			String username = getParameter(USERNAME_PARAM + userNumber);
			String password = getParameter(PASSWORD_PARAM + userNumber);
			String application = getParameter(APPLICATION_PARAM + userNumber);
			// A missing per-user application or class name falls back to DefaultApplication or
			// DefaultApplicationClass.
			if (application == null) {
				application = defaultApplication;
			}
			String appClass = getParameter(APPLICATION_CLASS_PARAM + userNumber);
			if (appClass == null) {
				appClass = defaultAppClass;
			}
			try {
				userHeight = Integer.parseInt(getParameter(HEIGHT_PARAM + userNumber));
				userWidth = Integer.parseInt(getParameter(WIDTH_PARAM + userNumber));
			} catch (Exception ex) {}

			// The loop stops at the first number that lacks a username, password, application or
			// class, even if higher numbers are set, so the numbering must be contiguous.
			if (username == null || password == null
			    || application == null) {
				break;
			}
			if (appClass == null) {
				break;
			}

			AppLauncher launcher = new AppLauncher(userNumber, this,
				asadPort, stdPort, firewallTraversal,
				username, password,
				application, appClass,
				userWidth, userHeight, LoginApplet.getProxyServer());
			Thread t = new Thread(launcher, username);
			logArea.append("Starting connection " + userNumber + " for user "
				+ username + "\n");
			t.start();
			try {
				if (delay > 0) {
					Thread.currentThread().sleep(delay);
				}
			} catch (InterruptedException ie) {
			}
			userNumber++;
		}
	}
}
