/*
 * One queued DocumentQueue entry: the applet whose context shows the document, and the document's
 * URL.
 */
package com.lorranix.tta.client.tcc.helper;

import java.applet.Applet;
import java.net.URL;

class AppletRequest
{
	public AppletRequest(Applet applet, URL url)
	{
		this.applet = applet;
		this.url = url;
	}
	public Applet applet;
	public URL url;
}
