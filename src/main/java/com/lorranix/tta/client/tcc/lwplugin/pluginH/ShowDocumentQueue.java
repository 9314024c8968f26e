package com.lorranix.tta.client.tcc.lwplugin.pluginH;

import com.lorranix.tta.client.tcc.lwplugin.proxy.ProxyResolver;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queues documents per target frame and shows them from a worker thread,
 * leaving at least MIN_INTERVAL_MS between two documents shown in the
 * same target.
 */ 

class ShowDocumentQueue implements Runnable {

	/**
	 * If a target showed a document at t=1000, its next one waits until t=1100 or later. Other
	 * targets are not held up.
	 */
	private static final long MIN_INTERVAL_MS = 100;

	private static final String BROWSER_ID_PARAM = "BrowserId";
	
	/**
	 * enqueueDocument sets this under the queues lock, so a notify that arrives while the worker
	 * is scanning is not lost: the worker skips the wait and scans again.
	 */
	private boolean pending;
	
	/** Documents still to be shown, one queue per target */
	private final Hashtable queues = new Hashtable();

	/** Timestamps of most recent jumps */
	private final Hashtable lastShownTime = new Hashtable();

	
	/** Thread reads off the queue */
	private Thread worker;
	
	
	public ShowDocumentQueue() {
		super();
	}
			
	
	/** Show a given bit of content */
	public synchronized void enqueueDocument(Applet applet, URL destination, String target) {
		
		/* Start the worker if it is not running */
		if (worker == null || !worker.isAlive()) {
			// The worker is started on first use and started again if it has died.
			worker = new Thread(this);
			worker.start();
		}
		
		synchronized (queues) {
			Vector queue = (Vector) queues.get(target);
			if (queue == null) {
				queue = new Vector();
				queues.put(target, queue);
			}
			queue.addElement(new ShowDocumentRequest(applet, destination));
			pending = true;
			queues.notifyAll();
		}
		
	}
	
	
	/** Read off successive documents to be loaded */
	public void run() {		
		int iterCount = 0;
		
		for (;;) {
			boolean somethingToShow = false;
			
			Enumeration e = queues.keys();
			while (e.hasMoreElements()) {
				String target = (String) e.nextElement();
				Vector queue = (Vector) queues.get(target);
				if (queue.size() > 0) {
					// Each pass shows at most one document per target, so more than one queued
					// in any target needs another pass.
					somethingToShow = somethingToShow || (queue.size() > 1);
					
					long now		  = System.currentTimeMillis();
					long lastShownTimeV = 0;
					Long value = (Long) lastShownTime.get(target);
					if (value != null) {
						lastShownTimeV = value.longValue();
					}
					
					// A target never shown counts as shown at time 0, so its first document goes
					// out at once.
					if ((now - lastShownTimeV) >= MIN_INTERVAL_MS) {
						// Not too soon, continue
						try {
							ShowDocumentRequest nextContent = (ShowDocumentRequest) queue.elementAt(0);
							queue.removeElementAt(0);
							
							// Mark when it was shown
							lastShownTime.put(target, new Long(now));
							
							// Launch the bit of content
							nextContent.applet.getAppletContext().showDocument(nextContent.url,target);
							
							String browserId = null;
							if (iterCount == 0) {
								browserId = nextContent.applet.getParameter(BROWSER_ID_PARAM);
							}
							
							// a missing BrowserId parameter, or a BrowserId of 1, needs no further handling
							if (browserId != null && Integer.parseInt(browserId) != 1) {
								String proxyInfo = null;							
								try {
									proxyInfo = (new ProxyResolver(nextContent.url.toString())).getProxyAddress();
								} catch (MalformedURLException mue) {
									/* do nothing */
								}
								
								if (proxyInfo != null && proxyInfo.length() > 0) {
									// show the document a second time after a short pause
									Thread.sleep(50);
									nextContent.applet.getAppletContext().showDocument(nextContent.url,target);		
								}
							}	
						} catch (InterruptedException t) {
							// interrupted, carry on
						} catch (ArrayIndexOutOfBoundsException e2) {
							// queue was empty, carry on
						} catch (NumberFormatException e3) {
							// a BrowserId that is not a number needs no further handling either
						}
						
					} else {
						// Too soon, wait till later
						somethingToShow = true;
					}
				}
			}
		
			synchronized (queues) {
				try {
					// The worker waits only if nothing was enqueued since its last scan. The flag
					// is cleared under the lock before the next scan.
					if (! pending) {
						if (somethingToShow) {
							/* Documents are still waiting, so retry after a short delay */
							queues.wait(MIN_INTERVAL_MS);
						} else {
							queues.wait();
						}
					}
					pending = false;
				} catch (InterruptedException ie) {
					// interrupted, carry on
				}
			}
		}
	}
	
}
