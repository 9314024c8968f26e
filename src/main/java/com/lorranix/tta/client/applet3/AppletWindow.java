package com.lorranix.tta.client.applet3;

import java.applet.Applet;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.net.URL;
import java.util.Hashtable;

/**
 * Borderless window owned by a parent frame. The runner treats the parent as its frame, so the
 * parent is made non-resizable and receives the window and component listeners.
 */
public class AppletWindow extends Window implements AppletLauncher {

	private static Insets defaultInsets = null;
	private AppletRunner runner;

	/**
	 * A plain Window has no decorations, so the runner is given zero insets. One instance is
	 * shared by all windows.
	 */
	public static Insets getDefaultInsets() {
		if (defaultInsets == null) {
			defaultInsets = new Insets(0, 0, 0, 0);
		}
		return defaultInsets;
	}

	/** Construct an AppletWindow as a child of the specified frame */

	public AppletWindow(Frame parent) {
		super(parent);
		// Always runs in undecorated mode: the applet is centred, and sizes are limited to the
		// full screen bounds.
		runner = new AppletRunner(this, parent, getDefaultInsets(), true);
		// An owned window takes the keyboard focus only when its policy accepts one of its
		// components; the default policy accepts no canvas or panel that has not asked for it.
		setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy());
	}

	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden) {
		launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, null);
	}

	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden, URL baseUrl) {
		launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, baseUrl, false);
	}

	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden, URL baseUrl, boolean fillFrame) {
		runner.launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, baseUrl, fillFrame);
	}

	public void waitForApplet() {
		runner.awaitTermination();
	}

	public void dispose() {
		runner.shutdown();
		super.dispose();
	}
	
	/**
	 * Same order as AppletFrame: position the applet, lay out, then update scrollbar ranges from
	 * the new viewport size.
	 */
	public void validate() {		
		runner.positionApplet();
		super.validate();
		runner.updateScrollbars();
    }
}
