package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import java.applet.Applet;
import java.net.URL;

/**
 * Pairs the applet whose context shows the document with the page to show.
 */
class ShowDocumentRequest {
	/** Associated applet to handle document launch */
	public Applet applet;
	/** Target web page */
	public URL url;
	
	public ShowDocumentRequest(Applet xApplet, URL targetPage) {
		applet	= xApplet;
		url		= targetPage;
	}
}
