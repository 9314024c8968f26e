/*
 * AppletRunner passes itself after creating the applet, and null at shutdown, with the applet
 * size.
 */
package com.lorranix.tta.client.applet3;

public interface AppletInitializer {

	public void initialize(AppletHost appletRunner, int width, int height);

}
