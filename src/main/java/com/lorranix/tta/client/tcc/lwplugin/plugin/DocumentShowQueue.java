package com.lorranix.tta.client.tcc.lwplugin.plugin;

import com.lorranix.tta.client.tcc.lwplugin.proxy.ProxyResolver;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maintain a per browser instance queue of showDocument requests, serviced at a specified rate.
 *
 */
class DocumentShowQueue implements Runnable {
    /**
     * Minimum gap between showDocument calls for one browser ID. For two requests queued at t=0,
     * the second is shown no earlier than t=100 ms.
     */
    private final static long minIntervalMillis = 100;
    /**
     * Applet parameter read to decide whether a shown request is sent a second time.
     */
    private final static String BROWSER_ID_PARAM = "BrowserId"; 
	
    /**
     * Set by enqueue under the queues lock, so a request added while the worker is scanning still
     * stops the next wait.
     */
    private boolean pending;
    /**
     * Maps a browser ID to a FIFO Vector of AppletRequest. Also the monitor for wait and
     * notifyAll.
     */
    private final Hashtable queues;
    /**
     * Maps a browser ID to a Long holding the time of its last showDocument call.
     */
    private final Hashtable lastShownTimes;
    private Thread worker;
	
    /** Constructor. */
    public DocumentShowQueue() {
        this.queues = new Hashtable();
        this.lastShownTimes = new Hashtable();
    }

    /**
     * Add a new request to the queue.
     * @param applet The applet making the request.
     * @param url The resolved URL provided by the applet.
     * @param requestId The requesting browser ID.
     */
    public synchronized void enqueue(Applet applet, URL url, String requestId) {
        // Start the worker if necessary.
        if (this.worker == null || !this.worker.isAlive()) {
            this.worker = new Thread(this);
            this.worker.start();
        }
        
        // Must hold this lock so notifyAll pairs with the wait in run.
        synchronized (this.queues) {
            // Find an existing queue for this request or make a new one.
            Vector queue = (Vector) this.queues.get(requestId);
            if (queue == null) {
                queue = new Vector();
                this.queues.put(requestId, queue);
            }
            // Add the request to the queue.
            queue.addElement(new AppletRequest(applet, url));
            this.pending = true;
            this.queues.notifyAll();
        }
    }

    /**
     * Dequeue the oldest entry from each request queue at no less than the specified interval.
     */
    public void run() {
        Enumeration keys;
        AppletRequest request;
        Vector queue;
        String requestId;
        String browserId;
        long lastShown;
        long now;
        boolean shortWait;
        long retryOriginatorHelp = 0;
        
        // Loop forever, waiting for requests.
        for (;;) {
            // Loop over the request ID queues.
            shortWait = false;
            keys = this.queues.keys(); 
            while (keys.hasMoreElements()) {
                requestId = (String) keys.nextElement();
                queue = (Vector) this.queues.get(requestId);
                // Queues are never removed from the map, so drained browser IDs stay as empty
                // Vectors.
                if (queue.size() > 0) {
                    // Note this queue has items waiting.
                    shortWait = shortWait || queue.size() > 1;

                    // Check if the minimum time interval has elapsed.
                    lastShown = 0;
                    now = System.currentTimeMillis();
                    Long tmpLastShown = (Long) this.lastShownTimes.get(requestId); 
                    if (tmpLastShown != null) {
                        lastShown = tmpLastShown.longValue();
                    }
                    if ((now - lastShown) >= this.minIntervalMillis) {
                        try {
                            // Dequeue the oldest entry.
                            request = (AppletRequest) queue.elementAt(0);
                            // If the queue is emptied between the size check and this point, the
                            // ArrayIndexOutOfBoundsException handler below skips it.
                            queue.removeElementAt(0);
                            // Update the last shown time.
                            this.lastShownTimes.put(requestId, new Long(now));
                            // Send the request.
                            request.applet.getAppletContext().showDocument(request.url, requestId);
                            
                            // Check if we are to retry the originating browser once.
                            browserId = null;
                            if (retryOriginatorHelp == 0) {
                                browserId = request.applet.getParameter(BROWSER_ID_PARAM);
                            }
                            // A null BrowserId or a value of 1 means no retry. A non-numeric value
                            // also means no retry.
                            if (browserId != null && Integer.parseInt(browserId) != 1) {
                                // Ask the proxy configuration.
                                String jitProxy = null;
                                try {
                                    jitProxy = new ProxyResolver(request.url.toString()).getProxyAddress();
                                }
                                catch (MalformedURLException ex) {
                                    // We already know the URL is a good one.
                                }
                                // Retry once if a proxy is configured for the URL.
                                if (jitProxy != null && jitProxy.length() > 0) {
                                    // Only reached when a proxy address is reported for the URL.
                                    // Pauses 50 ms, then repeats the same showDocument call once.
                                    Thread.sleep(50);
                                    request.applet.getAppletContext().showDocument(request.url, requestId);                                    
                                }
                            }
                        }
                        catch (InterruptedException ex1) {
                            // Move on to the next queue.
                        }
                        catch (ArrayIndexOutOfBoundsException ex) {
                            // Queue was emptied; move on to the next one.
                        }
                        catch (NumberFormatException ex) {
                            // BrowserId is not a number; no retry, move on to the next queue.
                        }
                    } else {
                        // Force a short sleep, because we are still waiting for an interval to elapse.
                        shortWait = true;
                    }
                }
            }
            
            // Wait while we clear the queue.
            synchronized (this.queues) {
                try {
                    // Skips the wait entirely if enqueue ran since the last one.
                    if (!pending) {
                        if (shortWait) {
                            // Sleep long enough for the interval to elapse.
                            this.queues.wait(this.minIntervalMillis);
                        } else {    // This will wait FOREVER, or until notifyAll() is called by enqueue()
                            this.queues.wait();
                        }
                    }
                    // Cleared after every pass, so only requests enqueued after this point stop
                    // the next wait.
                    this.pending = false;
                }
                catch (InterruptedException ex2) {
                    // Go round again.
                }
            }
        }
    }
}
