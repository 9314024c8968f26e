package com.lorranix.tta.client.applet3;

import com.lorranix.tta.client.platform.ScreenBounds2;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Rectangle;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;

/**
 * Top-level frame that hosts one applet through an AppletRunner. The runner is given this frame as
 * both its window and its frame, so it listens to the frame itself and never makes it
 * non-resizable.
 */
public class AppletFrame extends Frame implements AppletLauncher {

	/**
	 * Computed once on first use and then shared by every decorated or undecorated AppletFrame.
	 */
	private static Insets frameInsets = null;
	private AppletRunner runner;
	/**
	 * One shared 0x0 instance, so layout never imposes a minimum size on the frame.
	 */
	private static Dimension minimumSize = new Dimension(0, 0);

	public static Insets getFrameInsets() {
		computeFrameInsets();
		return frameInsets;
	}

	private static void computeFrameInsets() {
		// Insets are known only after the frame has been shown once, hence the show/hide round
		// trip on a throwaway frame.
		if (frameInsets == null) {
			// Create a temporary frame, and make it visible and not visible
			// in order to have the insets for this root frame
			// computed.
			Frame f = new Frame();
			Rectangle screenRegion=ScreenBounds2.getPrimaryScreens().getBounds();
			// Placed at the bottom-right corner of the primary screen so that only a 4-pixel
			// corner of the 150x50 frame lands on screen while it is briefly visible.
			f.setBounds(screenRegion.x+screenRegion.width-4, screenRegion.y+screenRegion.height-4, 150, 50);
			f.setVisible(true);
			f.setVisible(false);
			frameInsets = f.getInsets();
			f.dispose();
			f = null;
		}
	}

	/** Construct an AppletFrame that is either decorated or not */

	public AppletFrame(boolean undecorated) {
		// setUndecorated is called through reflection, so a runtime without it fails here instead
		// of failing to load this class.
		super();
		try {
			Class<?>[] arg = new Class<?>[1];
			arg[0] = boolean.class;
			Method setUndecorated = this.getClass().getMethod("setUndecorated", arg);
			setUndecorated.invoke(this, new Boolean(undecorated));
			createRunner(undecorated);
		}
		catch (Exception ex) {
			// Any failure, including one from runner creation, surfaces as a RuntimeException that
			// carries only the original message.
			throw new RuntimeException(ex.getMessage());
		}
	}

	/** Construct an AppletFrame with decorations */

	public AppletFrame() {
		// Decorated frame; no reflection is needed.
		createRunner(false);
	}

	private void createRunner(boolean undecorated) {
		runner = new AppletRunner(this, this, getFrameInsets(), undecorated);
	}

	/**
	 * Start the applet in this frame. This method is equivalent to calling
	 * launch( applet, appletClassName, windowTitle, arguments, width,
	 * height, startHidden, null, false ).
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign to the window
	 * @param startHidden
	 *            <code>true</code> if the window should not immediately be
	 *            shown when the applet's <code>init</code> method is called;
	 *            otherwise, <code>false</code>.
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden) {
		launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, null);
	}

	/**
	 * Start the applet in this frame. This method is equivalent to calling
	 * launch( applet, appletClassName, windowTitle, arguments, width,
	 * height, startHidden, baseUrl, false ).
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign to the window
	 * @param startHidden
	 *            <code>true</code> if the window should not immediately be
	 *            shown when the applet's <code>init</code> method is called;
	 *            otherwise, <code>false</code>.
	 * @param baseUrl
	 *            the base URL to assume for this applet
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden, URL baseUrl) {
		launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, baseUrl, false);
	}

	/**
	 * Start the applet in this frame.
	 * 
	 * @param applet
	 *            the host applet that provides the applet context
	 * @param appletClassName
	 *            the name of the applet's class
	 * @param windowTitle
	 *            the title to assign to the window
	 * @param startHidden
	 *            <code>true</code> if the window should not immediately be
	 *            shown when the applet's <code>init</code> method is called;
	 *            otherwise, <code>false</code>.
	 * @param baseUrl
	 *            the base URL to assume for this applet
	 * @param fillFrame
	 *            <code>true</code> if the applet should always fill the entire
	 *            frame; otherwise, <code>false</code>. If this argument is true, it
	 *            overrides the values provided in
	 *            <code>width</code> and <code>height</code>.
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable arguments, int width, int height, boolean startHidden, URL baseUrl, boolean fillFrame) {
		runner.launch(applet, appletClassName, windowTitle, arguments, width, height, startHidden, baseUrl, fillFrame);
	}

	/**
	 * After beginning execution of the applet in this frame, wait until the
	 * applet's thread has terminated before returning.
	 */
	public void waitForApplet() {
		runner.awaitTermination();
	}

	public void dispose() {
		// The runner hides the frame and stops and destroys the applet before the native frame
		// resources are released.
		runner.shutdown();
		super.dispose();
	}
	
	/**
     * Causes this Frame to be laid out.
     */
    public void validate() {		
		// The applet is placed before the layout pass. Scrollbar ranges are set after it because
		// they read the viewport size that the layout produces.
		runner.positionApplet();
		super.validate();
		runner.updateScrollbars();
    }
    
    public Dimension getMinimumSize() {
    	return minimumSize;
    }
}
