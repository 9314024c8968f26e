/*
 * Base canvas for the print controls, which load their images on a background thread. The
 * constructor resolves a document-relative image directory when a URL is given, otherwise starts
 * from the class archive, and always resolves the codebase directory. getUIImage loads a named
 * image from whichever of the three sources is asked for, and fallbackType gives the next source
 * to try. setReady and waitUntilReady pass the loading outcome between the loader thread and
 * waiting threads through this object's monitor.
 */
package com.lorranix.tta.client.printing;

import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class PrintImageCanvas extends Canvas implements Runnable {

    public static final int SOURCE_DOCUMENT = 0;
    public static final int SOURCE_ARCHIVE = 1;
    public static final int SOURCE_CODEBASE = 2;

    public static final String IMAGE_DIR = "images/";
    public static final String ARCHIVE_IMAGE_DIR = "com/jalnotor/tta/client/printing/images/";

    protected java.applet.Applet applet;
    private URL documentBase;
    private URL codeBase;
    protected int imageSource = SOURCE_ARCHIVE;
    protected boolean usingDefaults = false;
    private boolean ready = false;                 //!< when all images are loaded successfully, PrintImageCanvas is ready
    private boolean notified = false;              //!< set once the loader has reported, ready or not
    protected int width;                           //!< size of the canvas
    protected int height;

    private java.lang.Thread thread; //!< thread that loads the images
    protected int browserId;
    private String threadName = "";

    public PrintImageCanvas( java.applet.Applet applet, String url, Color bgColor ) {
	this.applet = applet;
	if (url == null) {
	    imageSource = SOURCE_ARCHIVE;
	} else {
	    imageSource = SOURCE_DOCUMENT;
	    documentBase = resolveUrl(url);
	}
	codeBase = resolveCodeBaseImageUrl();
	browserId = PlatformInfo.getBrowserId();
	setBackground(bgColor);
    }

    public void startLoading() {
        // Starts at most one loader thread; later calls are ignored, even after that thread
        // finishes.
        if (thread == null) {
            thread = new java.lang.Thread( this, getThreadName() );
            thread.start();
        }
    }

    /**
     * Example chain: SOURCE_DOCUMENT gives SOURCE_ARCHIVE, which gives SOURCE_CODEBASE. Codebase
     * and unknown values map to codebase, so retries stop there.
     */
    protected int fallbackType(int type){
	if (type == SOURCE_DOCUMENT) {
	    return SOURCE_ARCHIVE;
	} else if (type == SOURCE_ARCHIVE) {
	    return SOURCE_CODEBASE;
	}

	return SOURCE_CODEBASE;
    }

    URL resolveUrl(String url){
	URL absolute = null;
	URL documentBase = applet.getDocumentBase();

	/* new URL does not like a url that does not have a trailing '/' */
	String relative = withTrailingSlash(url);
	try {
	    // The slash makes the URL constructor treat the name as a directory. Against a base ending
	    // in app/page.html, "img" resolves to app/img/, so later names such as b.gif become
	    // app/img/b.gif rather than app/b.gif. On a malformed URL, null is returned and the error
	    // is only logged.
	    absolute = new URL(documentBase, relative);
	} catch (MalformedURLException ex) {
	    DebugLog.log(1,
		"bad URL in PrintUIControl " +
		documentBase.toExternalForm() +
		relative + ex);
	}
	return absolute;
    }

    String withTrailingSlash(String url){
	if (url.endsWith("/") == true) {
	    return url;
	}
	return url + "/";
    }

    URL resolveCodeBaseImageUrl(){
	URL absolute = null;
	URL codeBase = applet.getCodeBase();

	try {
	    // Resolves the archive image directory against the codebase; null is returned on a
	    // malformed URL.
	    absolute = new URL(codeBase, ARCHIVE_IMAGE_DIR);
	} catch (MalformedURLException ex) {
	    DebugLog.log(1,
		"bad URL in PrintUIControl " +
		codeBase.toExternalForm() +
		ARCHIVE_IMAGE_DIR + ex);
	}
	return absolute;
    }

    protected java.awt.Image getUIImage(int type, String imageName) {
	if (type == SOURCE_ARCHIVE) {
	    /* Loading a image taken from the class archive */
	    return loadArchiveImage(imageName);
	}

	if (type == SOURCE_DOCUMENT) {
	    /* Loading a image in the same dir as the .html file (DocumentBase) */
	    return loadImage(documentBase, imageName);
	}

	if (type == SOURCE_CODEBASE) {
	    /*Loading a image in the same dir as the .jar file (Codebase) */
	    java.awt.Image img = loadImage(codeBase, imageName);
	    DebugLog.log(16, "getUIImage rets " + img);
	    return img;
	}
	DebugLog.assertCondition(false,
		     "invalid type in getUIImage: " + type);
	// An unknown source type is reported through the assertion and answered with a placeholder
	// image.
	return new PlaceholderImage(applet);
    }
    protected java.awt.Image loadImage(URL base, String imageFile) {
	// Any failure in this browser-specific step marks the canvas not ready and returns a
	// placeholder instead of fetching.
	if (browserId == 2) {
	    // Netscape needs the UniversalConnect privilege before images can be fetched
	    java.lang.reflect.Method enablePrivilege =
		AwtHelper.getEnablePrivilegeMethod();

	    if (enablePrivilege == null) {
		DebugLog.log(4, "Netscape privilege for universal conn failed");
		setReady(false);
		return new PlaceholderImage(applet);
	    }
	    try {
		Object nothing[] = {"UniversalConnect"};
		enablePrivilege.invoke(
		    null/*static method!*/, nothing);
	    } catch (Exception e) {
		DebugLog.log(4, "Netscape security for universal conn failed" + e);
		setReady(false);
		return new PlaceholderImage(applet);
	    }
	}
	if (applet != null) {
	    Image img = null;
	    // Locking on the applet serializes image fetches across every canvas built with the same
	    // applet.
	    synchronized (applet) {
		DebugLog.log(16, "get image " + base + imageFile);
		try {
		    URL urlImage = new URL(base, imageFile);
		    java.awt.Toolkit toolkit =
			java.awt.Toolkit.getDefaultToolkit();
		    // getImage returns at once and loads asynchronously, so fetch errors surface later in
		    // the tracker rather than here.
		    img = toolkit.getImage(urlImage);
		} catch (MalformedURLException ex) {
		    DebugLog.log(1, "bad image URL " + base + imageFile + ex);
		    setReady(false);
		    img = new PlaceholderImage(applet);
		}

		DebugLog.log(16, "get image returns " + img);
	    }
	    // A malformed URL yields a placeholder here and marks the canvas not ready.
	    return img;
	}
	setReady(false);
	return new PlaceholderImage(applet);
    }
    private java.awt.Image loadArchiveImage(String imageName){
	if (applet != null) {
	    java.io.InputStream imageStr = null;
	    // The name has no leading slash, so getResourceAsStream resolves it against the package of
	    // the runtime class, not the class path root.
	    String resource = IMAGE_DIR + imageName;
	    synchronized (applet) {
		DebugLog.log(16, "getUIImageFromArchive loading resource " + resource);
		try {
		    imageStr = this.getClass().getResourceAsStream(resource);
		} catch (Exception e) {
		    DebugLog.log(1, "getUIImagefromArchive exception calling m_applet.getClass().getResourceAsStream( " + resource + " )" + e);
		    setReady(false);
		    return new PlaceholderImage(applet);
		}

		if (imageStr != null) {
		    java.io.ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
		    int byteVal;
		    try {
			// Copies the resource one byte at a time into memory so that createImage can build the
			// image from the complete array.
			while ((byteVal = imageStr.read()) >= 0) {
			    byteStr.write(byteVal);
			}
		    } catch (IOException ioe) {
			DebugLog.log(1, "getUIImagefromArchive " + ioe);
			setReady(false);
			return new PlaceholderImage(applet);
		    } finally {
			// Closing in finally releases the stream on both the success path and the read-failure
			// path; a close error is only logged.
			try {
			    imageStr.close();
			} catch (IOException closeEx) {
			    DebugLog.log(1, "getUIImagefromArchive close " + closeEx);
			}
		    }
		    java.awt.Image img = this.getToolkit().createImage(byteStr.toByteArray());
		    if (img != null) {
			return img;
		    } else {
			return new PlaceholderImage(applet);
		    }
		}
		DebugLog.log(1, "getUIImageFromArchive - No resource found");
		setReady(false);
		return new PlaceholderImage(applet);
	    }
	}
	setReady(false);
	return new PlaceholderImage(applet);
    }


    protected synchronized void setReady(boolean ready) {
	this.ready = ready;
	// Records that a result was posted, so a later waitUntilReady returns at once, and wakes any
	// thread already waiting.
	notified = true;
	notifyAll();
    }
    protected synchronized boolean isReady() {
	return ready;
    }

    public abstract void run();
    public Dimension getPreferredSize() {
	// All three size queries report the fixed width and height set by the subclass, so a layout
	// manager cannot stretch or shrink the canvas.
	return new Dimension( width, height );
    }
    public Dimension getMinimumSize() {
    	return getPreferredSize();
    }
    public Dimension getMaximumSize() {
    	return getPreferredSize();
    }
    /**
     * Waits at most once, and not at all when the loader has already reported. The result can
     * still be false after a failure notice or an interrupt.
     */
    public synchronized boolean waitUntilReady() {
    	if ( !ready && !notified ) {
	    try {
		wait();
	    } catch (InterruptedException ex) {
		/* just seize up a bit */
	    }
    	}
    	return ready;
    }
    public void setThreadName(String name){
	threadName = name;
    }
    public String getThreadName(){
	return threadName;
    }
}
