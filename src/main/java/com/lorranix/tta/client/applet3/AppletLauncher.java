package com.lorranix.tta.client.applet3;

import java.applet.Applet;
import java.net.URL;
import java.util.Hashtable;

/**
 * Implemented by AppletFrame, AppletWindow and AppletRunner. The frame and window forward every
 * call to their runner. The shorter overloads pass a null code base and fillFrame false. launch
 * may be called only once per instance, since it starts the runner's thread. Parameter names must
 * be stored lower-case, because the applet's getParameter lower-cases them before lookup.
 */
public interface AppletLauncher {

	/**
	 * Key in the parameter table whose value the runner keeps and returns from getTransportObject.
	 * It is read straight from the table, not through getParameter, so its mixed case is kept.
	 */
	public final static String TRANSPORT_OBJECT_KEY = "TransportObject";

	/**
	 * The method through which this applet will be fed. The arguments are:
	 * <ol>
	 * <li><code>applet</code>, the host applet that provides the applet
	 * context;
	 * <li><code>appletClassName</code>, the name of the Java class for the
	 * applet;
	 * <li><code>windowTitle</code>, the title to assign to the window;
	 * <li><code>virtualParameters</code>, the set of name/value pairs to
	 * assign as parameters to the applet;
	 * <li><code>width</code>, the width of the applet;
	 * <li><code>height</code>, the height of the applet;
	 * <li><code>startHidden</code>, <code>true</code> if the window
	 * should start out being invisible; otherwise, <code>false</code>.
	 * </ol>
	 * The specified dimensions must all be non-negative.
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable virtualParameters, int width, int height, boolean startHidden);

	/**
	 * The method through which this applet will be fed. The arguments are:
	 * <ol>
	 * <li><code>applet</code>, the host applet that provides the applet
	 * context;
	 * <li><code>appletClassName</code>, the name of the Java class for the
	 * applet;
	 * <li><code>windowTitle</code>, the title to assign to the window;
	 * <li><code>virtualParameters</code>, the set of name/value pairs to
	 * assign as parameters to the applet;
	 * <li><code>width</code>, the width of the applet;
	 * <li><code>height</code>, the height of the applet;
	 * <li><code>startHidden</code>, <code>true</code> if the window
	 * should start out being invisible; otherwise, <code>false</code>.
	 * <li><code>codeBase</code>, the code base to use for the applet when
	 * there is no host applet
	 * </ol>
	 * The specified dimensions must all be non-negative.
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable virtualParameters, int width, int height, boolean startHidden, URL codeBase);

	/**
	 * The method through which this applet will be fed. The arguments are:
	 * <ol>
	 * <li><code>applet</code>, the host applet that provides the applet
	 * context;
	 * <li><code>appletClassName</code>, the name of the Java class for the
	 * applet;
	 * <li><code>windowTitle</code>, the title to assign to the window;
	 * <li><code>virtualParameters</code>, the set of name/value pairs to
	 * assign as parameters to the applet;
	 * <li><code>width</code>, the width of the applet;
	 * <li><code>height</code>, the height of the applet;
	 * <li><code>startHidden</code>, <code>true</code> if the window
	 * should start out being invisible; otherwise, <code>false</code>.
	 * <li><code>codeBase</code>, the code base to use for the applet when
	 * there is no host applet.
	 * <li><code>fillFrame</code>, <code>true</code> if the applet should
	 * always fill the entire frame; otherwise, <code>false</code>. If this
	 * argument is true, it overrides the values provided in
	 * <code>width</code> and <code>height</code>.
	 * </ol>
	 * The specified dimensions must all be non-negative.
	 */
	public void launch(Applet applet, String appletClassName, String windowTitle, Hashtable virtualParameters, int width, int height, boolean startHidden, URL codeBase, boolean fillFrame);

}
