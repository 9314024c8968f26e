package com.lorranix.tta.client.applet3;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The environment for an executing applet. This is the instance that will be
 * used whenever the applet uses the <code>getAppletContext()</code> or
 * <code>getAppletStub()</code> methods to access services from the "parent".
 * <p>
 * Most services are delegated to the host applet, if there is one. This object
 * also provides a way for the AppletRunner to access the host applet, its
 * document base, its code base, and the parameters.
 * 
 */

class AppletEnvironment implements AppletStub, AppletContext {
	// The host applet this stub delegates to
	private Applet applet;
	// The code base for this applet. This is used only when "applet" is
	// null. Otherwise the "applet"'s code base value is used.
	private URL codeBase;
	// The applet's parameters, keyed by lower-case name.
	private Hashtable parameters;

	/**
	 * Construct an environment for the specified host applet. The codeBase
	 * argument is used only when no host applet is given.
	 * 
	 * @param applet
	 *            the applet to use as the basis for this environment
	 * @param codeBase
	 *            the code base to report when there is no host applet
	 * @param parameters
	 *            the parameters for this applet
	 */
	AppletEnvironment(Applet applet, URL codeBase, Hashtable parameters) {
		// The parameter table is kept by reference, so later changes to it are seen by
		// getParameter.
		this.applet = applet;
		this.codeBase = codeBase;
		this.parameters = parameters;
	}

	/**
	 * Get the applet referenced by this object.
	 * 
	 * @return applet the applet this environment was constructed with.
	 */
	public Applet getHostApplet() {
		return applet;
	}

	// ============================================================
	// Methods from AppletStub
	// ============================================================

	public boolean isActive() {
		// Always reports active, whatever the applet's state.
		return true;
	}

	public URL getDocumentBase() {
		// Without a host applet there is no document base, and null is returned.
		return applet != null ? applet.getDocumentBase() : null;
	}

	public URL getCodeBase() {
		return applet != null ? applet.getCodeBase() : codeBase;
	}

	public String getParameter(String name) {
		// Names are lower-cased before lookup, so the table must hold lower-case keys. A null
		// table or a null name gives null.
		return parameters == null || name == null ? null : (String) parameters
				.get(name.toLowerCase());
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
		// resize requests from the applet are ignored
	}

	// ============================================================
	// Operations from AppletContext
	// ============================================================

	public AudioClip getAudioClip(URL url) {
		return applet != null ? applet.getAudioClip(url) : null;
	}

	public Image getImage(URL url) {
		return applet != null ? applet.getImage(url) : null;
	}

	public Applet getApplet(String name) {
		return applet != null ? applet.getAppletContext().getApplet(name)
				: null;
	}

	public Enumeration getApplets() {
		// Without a host applet this returns null rather than an empty enumeration.
		return applet != null ? applet.getAppletContext().getApplets() : null;
	}

	public void showDocument(URL url) {
		if (applet != null) {
			applet.getAppletContext().showDocument(url);
		}
	}

	public void showDocument(URL url, String target) {
		if (applet != null) {
			applet.getAppletContext().showDocument(url, target);
		}
	}

	public void showStatus(String status) {
		if (applet != null) {
			applet.showStatus(status);
		}
	}

	public void setStream(String key, java.io.InputStream stream) throws java.io.IOException {
		if (applet != null) {
			applet.getAppletContext().setStream(key, stream);
		}
	}

	public java.io.InputStream getStream(String key) {
		return applet != null ? applet.getAppletContext().getStream(key) : null;
	}

	public java.util.Iterator getStreamKeys() {
		return applet != null ? applet.getAppletContext().getStreamKeys()
				: new java.util.Vector().iterator();
	}

}
