/*
 * Supplies named parameters, images, a media tracker and the submit callback to the login panel.
 */
package com.lorranix.tta.client.login;

import java.awt.Image;
import java.awt.MediaTracker;

public interface LoginHost {
	public String getParameter(String name);
	public Image loadImage(String name);
	public MediaTracker getMediaTracker();
	public void onSubmit();
}
