/*
 * Runs a background thread that takes webtop items off a first-in, first-out queue and opens them.
 * Groups are opened in the session, and Windows applications may be run locally. Other
 * applications and HTML documents are turned into URLs and shown in a browser target or an applet
 * frame. Callers add work with enqueue, which wakes the thread through a shared lock unless the
 * queue is paused; pause and resumeQueue gate processing, and stop ends the loop. For
 * applications, the thread launches under the session-info monitor and then waits, up to the
 * session's launch timeout, for a message named after the object before it takes the next item.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.bootstrap.RoutedSocket;
import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.ExecLauncher;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.StageTimer;
import com.lorranix.tta.client.platform.TextUtil;
import com.lorranix.tta.client.applet3.AppletFrame;
import com.lorranix.tta.client.applet3.AppletLauncher;
import com.lorranix.tta.client.applet3.AppletWindow;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class LaunchQueue extends Thread {
    /**
     * Pending WebtopItem objects in arrival order; every access goes through the lock monitor so
     * the worker and enqueuing threads see a consistent list.
     */
    protected Vector items;
    /**
     * Loop flag for run; it is cleared only by stop, after which the thread exits once it next
     * checks the condition.
     */
    protected boolean running;
    /**
     * When set, signal sends no notification and run stops taking items, which stay queued until
     * resumeQueue or drainQueue.
     */
    protected boolean paused;
    /**
     * Monitor that guards items and that the worker waits on for new work.
     */
    protected Object lock;
    protected WebtopHost session;
    /**
     * Object classes compared case-insensitively in selectViewerClass.
     */
    static final String scotta3270Type = "scotta3270application";
    static final String scotta5250Type = "scotta5250application";
    static final String kioskModeType = "kioskmode";

    /**
     * Assigns every field before start() so the new thread never sees them unset; the queue begins
     * running and unpaused.
     */
    public LaunchQueue(WebtopHost session) {
	items = new Vector();
	running = true;
	paused = false;
	lock = new Object();
	this.session = session;
	start();
    }

    /**
     * Clears the pause and wakes the worker so items queued during the pause are processed.
     */
    public void resumeQueue() {
	paused = false;
	signal();
    }

    public void pause() {
	paused = true;
    }

    public void signal() {
	// only notify if the queue isn't paused.
	synchronized(lock) {
	    if(!paused) {
		lock.notifyAll();
	    }
	}
    }

    /**
     * Blocks only when the queue is empty. Checking and waiting under the same monitor means an
     * enqueue cannot slip in between the check and the wait and be missed. An interrupt simply
     * returns, and run then rechecks the queue.
     */
    public void waitForItem() {
	synchronized(lock) {
	    try {
		if(isEmpty()) {
		    lock.wait();
		}
	    } catch (InterruptedException ex) {
	    }
	}
    }

    /**
     * Adding and notifying in one lock hold means a waiting worker wakes with the element already
     * visible.
     */
    public void enqueue(WebtopItem element) {
	synchronized(lock) {
	    items.addElement(element);
	    signal();
	}
    }

    /**
     * Returns the head item, or null when the queue is empty; the check and the removal share one
     * lock hold so two callers cannot take the same item.
     */
    public WebtopItem dequeue() {
	WebtopItem first = null;
	synchronized(lock) {
	    if(!isEmpty()) {
		first = (WebtopItem)items.firstElement();
		items.removeElementAt(0);
	    }
	}
	return first;
    }

    /**
     * Launches every remaining item on the calling thread, ignoring the pause flag and skipping
     * the group handling and message wait that run performs.
     */
    public void drainQueue() {
	while(!isEmpty()) {
	    launch(dequeue());
	}
    }

    public void run() {
	// Each pass waits for work, then drains items while unpaused, so a pause takes effect between
	// items, not during one.
	while(running) {
	    waitForItem();
	    while(!paused && !isEmpty()) {
		WebtopItem one = dequeue();
		// waitFor controls the post-launch wait for a session message and launchThis controls
		// whether launch runs at all. A non-application object is launched but not awaited, and a
		// Windows application already handled by rejectBadWindow is neither launched nor awaited.
		boolean waitFor = true;
		boolean launchThis = true;

		// Scrollable items navigate back to the parent group instead of launching anything.
		if(one.isScrollable()) {
		    session.openParentGroup();
		} else {
		    if(one.getWebtopObject().isGroupOfNames()) {
			session.openGroup(new String(one.getWebtopObject()
						     .getObjectName()));
		    } else {
			if(!one.getWebtopObject().isApplication()) {
			    waitFor = false;
			}
			
			if(one.getWebtopObject().isApplication() &&
			   ((Application)one.getWebtopObject())
			   .isWindowsApplication()) {
			    if(rejectBadWindow((WindowsApplication)one.getWebtopObject())) {
				launchThis = false;
				waitFor = false;
			    }
			}

			// Holding the session-info monitor across the launch and the wait keeps other users of
			// that object out until the expected message arrives or the timeout passes; a timeout
			// of zero or less skips the wait.
			synchronized(session.getSessionInfo()) {
			    if(launchThis) {
				launch(one);
			    }
			    if(waitFor && session.getLaunchWaitTimeOut() > 0) {
				session.getSessionInfo()
				    .waitForMessage(one.getWebtopObject().getObjectName(),
							   session.getLaunchWaitTimeOut());
			    }
			}
		    }
		}
		// Each dequeued item is disposed after handling, whichever branch it took.
		one.dispose();
	    }
	}
    }

    /**
     * A null session or this queue's own session stops it; a request for any other session is
     * ignored. The worker is notified directly because signal() sends nothing once paused is set,
     * so a thread blocked in waitForItem would otherwise never wake to see running cleared.
     */
    public void stop(WebtopHost session) {
	if(!(session == null || session == this.session)) {
	    return;
	}
	running = false;
	pause();
	synchronized(lock) {
	    lock.notifyAll();
	}
    }

    /**
     * Resets the stage timer, records the item's placement, builds a URL from the object's type
     * and hands it to openWindow. The placement must be stored first because buildUrl sizes the
     * window from it and openWindow switches on it. Objects that are neither applications nor HTML
     * documents leave url null, so openWindow does nothing. The result is true on every path.
     */
    public boolean launch(WebtopItem item) {
	StageTimer timer = StageTimer.getInstance();
	timer.clearStages();
	timer.addMarkedStage("Webtop, doing launch");
	// records the type of window the item is to be launched in
	int windowType = ApplicationPlacement.getPlacement(item.getWebtopObject(), item.isModal());
	item.setPlacement(windowType);
	URL url = null;
	if (item.getWebtopObject().isApplication()) {
	    Application app = (Application)item.getWebtopObject();
	    if(app.isWindowsApplication()) {
		// A Windows application already run locally, or reported as failed, needs no window.
		if(rejectBadWindow((WindowsApplication)app)) {
		    return true;
		}
		url = buildUrl(item);
	    } else {
		url = buildUrl(item);
	    }
	} else if (item.getWebtopObject().isHtmlDocument()) {
	    url = resolveDocumentUrl((HtmlDocument)item.getWebtopObject());
	}
	openWindow(url, item);
	return true;
    }

    /**
     * Returns true when the application has been dealt with locally, either run through
     * ExecLauncher or reported with E1_BadWin. A local launch is tried only with a file path and
     * either the try-local flag or a server named none in any case. If that launch fails and a
     * server other than none is configured, false lets the caller fall back to the server launch.
     * False is also returned when no local attempt applies.
     */
    private boolean rejectBadWindow(WindowsApplication winapp) {
	String args = winapp.getArguments();
	String filePath = winapp.getFilePath();
	String windowsServer = winapp.getWindowsServer();
	if(filePath != null &&
	   (winapp.isTryLocal() ||
	    (windowsServer != null && windowsServer.equalsIgnoreCase("none")))) {
	    // The command line is the file path, followed by a space and the arguments when present.
	    StringBuffer localArgs = new StringBuffer(filePath);
	    if(args != null) {
		localArgs.append(" ");
		localArgs.append(args);
	    }
	    boolean launched = ExecLauncher.launch(localArgs.toString());
	    if(launched) {
		return true;
	    } else {
		// only error if they do not have a "none" for the
		// windows server
		if(windowsServer == null ||
		   windowsServer.equalsIgnoreCase("none")) {
		    // launch was not successful
		    Object[] extras = session.getParameters();
		    // Writes the file path into the first slot of the array returned by getParameters
		    // before logging.
		    extras[0] = filePath;
		    Messages.logMessage("E1_BadWin", extras);
		    return true;
		}
	    }
	}
	return false;
    }

    /**
     * Returns null when the application has no display engine page or the URL is malformed, which
     * makes openWindow skip the item. An active session reuses the applet dimensions by writing
     * into the item's existing size object; otherwise ApplicationSizer picks a size for the
     * placement. That size is embedded in the URL.
     */
    private URL buildUrl(WebtopItem item) {
	URL url = null;
	Application app = (Application)item.getWebtopObject();
	try {
	    if(app.getDisplayEnginePage() != null) {
		if(app.isSessionActive()) {
		    item.getSize().width = app.getAppletWidth();
		    item.getSize().height = app.getAppletHeight();
		} else {
		    item.setSize(ApplicationSizer.getWindowSize(app, item.getPlacement()));
		}
		url = UrlBuilder.appUrl(session.getSessionInfo().getSessionInfo(),
					session.getApplet().getCodeBase(),
					app.getDisplayEnginePage(),
					app.getObjectName(),
					item.getSize().width,
					item.getSize().height,
					app.getCommonName(),
					item.isCloseable());
	    }
	} catch(MalformedURLException murl) {
	    Messages.logLine(murl.getMessage());
	    url = null;
	}
	return url;
    }

    /**
     * Locations starting with the http, https, ftp or file schemes are used as given; anything
     * else, such as a relative path, is built by UrlBuilder against the applet code base with
     * session information. A missing location logs E0_BadDoc and a malformed one logs its message;
     * both return null.
     */
    public URL resolveDocumentUrl(HtmlDocument doc) {
	URL url = null;
	String docUrl = doc.getLocation();
	if(docUrl == null) {
	    Messages.logKey("E0_BadDoc");
	    return url;
	}
	try {
	    if(docUrl.startsWith("http://") ||
	       docUrl.startsWith("https://") ||
	       docUrl.startsWith("ftp://") ||
	       docUrl.startsWith("file://")) {
		url = new URL(docUrl);
	    } else {
		url = UrlBuilder.docUrl(session.getSessionInfo().getSessionInfo(),
					session.getApplet().getCodeBase(),
					docUrl,
					doc.isCgiPassthrough());
	    }
	} catch(MalformedURLException murl) {
	    Messages.logLine(murl.getMessage());
	}
	return url;
    }

   /**
    * A null URL opens nothing. Browser placements open the URL in a browser target and return.
    * Kiosk and AWT-window placements become borderless frames, resizable only for scalable
    * applications, and kiosk also turns off close-on-menu-select. Multiple-window and local-X
    * placements keep the defaults, and any other placement opens nothing.
    */
   private void openWindow(URL url, WebtopItem item) {
	if(url != null) {
	    boolean canCloseOnMenuSelect = true;
	    boolean isModal = false;
	    boolean hasBorders = true;
	    boolean resizable = true;
	    switch(item.getPlacement()) {
		case ApplicationPlacement.PLACEMENT_KIOSK:
		    canCloseOnMenuSelect = false;
		    // falls through
		case ApplicationPlacement.PLACEMENT_AWT_WINDOW:
		    hasBorders = false;
                    resizable = ((Application)item.getWebtopObject()).isScalable();
                    break;
 		case ApplicationPlacement.PLACEMENT_MULTIPLE_WINDOWS:
 		case ApplicationPlacement.PLACEMENT_LOCAL_X:
		    break;
		case ApplicationPlacement.PLACEMENT_MAIN_BROWSER:
                    // Uses the session title as the target frame name, or a new window when there
                    // is no title.
                    session.openDocument(url, 
                                         session.getTitle() != null ?
                                         session.getTitle() : "_blank");                    
                    return;
		case ApplicationPlacement.PLACEMENT_NEW_BROWSER:
                    session.openDocument(url, "_blank");
                    return;
                default:
                    return;
            } // switch
                
            Hashtable webtopParameters = buildParams(item);
            
            String appletClassName = selectViewerClass(item);
            
            // Requests the top-level-window privilege through reflection when the helper finds the
            // method; a failure is ignored and the launch proceeds.
            Method meth = AwtHelper.getEnablePrivilegeMethod();
            if(meth != null) {
                try {
                    meth.invoke(null, "UniversalTopLevelWindow");
                } catch(Exception ignored) {
                }
            }
            
            AppletLauncher launcher = null;
            // Items that may not close on menu select get the alternate AppletFrame form, falling
            // back to an AppletWindow on a new Frame if that constructor throws.
            if( canCloseOnMenuSelect ) {
                launcher = new AppletFrame();
            } else {
                try {
                    launcher = new AppletFrame(true);
                } catch(RuntimeException ex) {
                    launcher = new AppletWindow(new Frame());
                }
            }
            launcher.launch(session.getApplet(), 
                            appletClassName,
                            item.getWebtopObject().getCommonName(), // title
                            webtopParameters,
                            item.getSize().width,
                            item.getSize().height,
                            hasBorders,
                            null,
                            resizable);
	}
    } // openWindow

    /**
     * CharacterApplication objects get TDE; every other branch yields XDE.
     */
    private String selectViewerClass(WebtopItem item) {
        String appletClassName = "";
        if (item.getWebtopObject() instanceof CharacterApplication) {
            appletClassName = "com.lorranix.tta.client.appletsF.TDE";
        } else if (item.getWebtopObject() instanceof EmulatorApplication) {
            appletClassName = "com.lorranix.tta.client.appletsF.XDE";
        } else if (item.getWebtopObject() instanceof WindowsApplication) {
	    appletClassName = "com.lorranix.tta.client.appletsF.XDE";
	} else {
	    String type = item.getWebtopObject().getObjectClass();
	    if(type.equalsIgnoreCase(scotta3270Type) ||
	       type.equalsIgnoreCase(scotta5250Type)) {
		appletClassName = "com.lorranix.tta.client.appletsF.XDE";
	    } else {
		appletClassName = "com.lorranix.tta.client.appletsF.XDE";
	    }
        }
        return appletClassName;
    }

    /**
     * Builds the lower-cased parameter table passed to the viewer applet, or returns null for
     * objects that are not applications. Connection details come from the LoginApplet when the
     * session runs under one. Otherwise the code-base host serves as both addresses, the port
     * comes from RoutedSocket and the standard port is fixed at 3144.
     */
    private Hashtable buildParams(WebtopItem item) {
	Hashtable webtopParameters = null;

	if (item.getWebtopObject().isApplication()) {
	    Application app = (Application)item.getWebtopObject();

	    webtopParameters = new Hashtable();
	    // Local-X applications additionally get Resumable set to resume=never.
	    if (app.isLocalX()) {
		webtopParameters.put("TryLocalX".toLowerCase(), 
				     TextUtil.urlEncode("yes"));
		webtopParameters.put("Resumable".toLowerCase(),
				     "resume=never");
	    } else {
		webtopParameters.put("TryLocalX".toLowerCase(), 
				     TextUtil.urlEncode("no"));
	    }

	    if(item.getPlacement() == ApplicationPlacement.PLACEMENT_KIOSK) {
	        webtopParameters.put("kioskmode", "true");
	    }
	    
	    String addr = null;
	    String addr2 = null;
	    int asadPort = -1;
	    int stdPort = -1;
	    boolean traversefirewall = false;
	    String proxyHost = null;
	    String proxyPort = null;
	    if(session.getApplet() instanceof LoginApplet) {
		addr = ((LoginApplet)session.getApplet()).getServerDns();
		addr2 = ((LoginApplet)session.getApplet()).getConnectionHost();
		asadPort = ((LoginApplet)session.getApplet()).getAsadPort();
		stdPort = ((LoginApplet)session.getApplet()).getStdPort();
		traversefirewall = ((LoginApplet)session.getApplet()).isTraverseFirewall();
		proxyHost = LoginApplet.getProxyServer();
		proxyPort = ((LoginApplet)session.getApplet()).getProxyFrame();
	    } else {
		addr = session.getApplet().getCodeBase().getHost();
		addr2 = addr;
		asadPort = RoutedSocket.getConnectedPort();
		stdPort = 3144;
	    }

	    webtopParameters.put("ASADPort".toLowerCase(),
			 Integer.toString(asadPort)); 
	    webtopParameters.put("StdPort".toLowerCase(),
			 Integer.toString(stdPort));
	    webtopParameters.put("ServerDNS".toLowerCase(),
			 addr);
	    webtopParameters.put("ConnectionHost".toLowerCase(),
			 addr2);
	    webtopParameters.put("TRAVERSE_FIREWALL".toLowerCase(),
			 String.valueOf(traversefirewall));
	    webtopParameters.put("Objectxfn".toLowerCase(),
			 TextUtil.urlEncode(app.getObjectName()));
	    
	    // Proxy entries are added only when set, since Hashtable rejects null values.
	    if (proxyHost != null)
		webtopParameters.put("ProxyServer".toLowerCase(), 
				     proxyHost);
	    if (proxyPort != null)
		webtopParameters.put("ProxyFrame".toLowerCase(), 
				     proxyPort);
	    // DebugTimings follows the session's connected state.
	    if(session.isConnected()) {
		webtopParameters.put("DebugTimings".toLowerCase(), 
				     TextUtil.urlEncode("true"));
	    } else {
		webtopParameters.put("DebugTimings".toLowerCase(), 
				     TextUtil.urlEncode("false"));
	    }
	    
	    // Closeable items also ask the viewer to prompt for authentication.
	    if(item.isCloseable()) {
		webtopParameters.put("PromptForAuth".toLowerCase(),
				     TextUtil.urlEncode("true"));
	    }
	}
	
	return webtopParameters;
    }

    private boolean isEmpty() {
	boolean empty;
	synchronized(lock) {
	    empty = items.size() == 0;
	}
	return empty;
    }
}
