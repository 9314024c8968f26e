/*
 * Lets a hosted applet drive its runner: ending it, sizing the applet and window, and reading
 * launch settings.
 */
package com.lorranix.tta.client.applet3;

import java.applet.Applet;

public interface AppletHost {

	public void terminate();

	public void disableAutoSize();
	/**
	 * AppletRunner's version also re-enables auto sizing, while updateAppletSize resizes the
	 * window at once.
	 */
	public void setAppletSize(int width, int height);
	public void updateAppletSize(int width, int height);

	public void setWindowVisible(boolean visible);

	public Applet getApplet();

	public boolean isFillFrame();
	public boolean isFullSize();
	public boolean isUndecorated();

	public void setFullSize(boolean isFullSize);

	public Object getTransportObject();

}
