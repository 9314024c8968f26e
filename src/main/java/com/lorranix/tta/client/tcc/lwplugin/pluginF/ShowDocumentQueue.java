package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import java.applet.Applet;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Encapsulates a queue of actions to perform on the web browser, such as
 * loading a particular URL.
 *
 * Multiple requests may be queued up for any one browser "target", but a delay
 * of at least DELAY_MILLIS is placed between each one.
 */
class ShowDocumentQueue implements Runnable {
	/** Minimum time (in millisecs) between two requests for the same target */
	private static final long DELAY_MILLIS = 100;

	/** A hashtable from target name (Strings) to request FIFOs (Vectors) */
	private Hashtable queues;
	/** A hashtable from target name (Strings) to the last request time (longs) */
	private Hashtable lastShownTimes;
	/** The background thread which processes queues */
	private Thread thread;
	/** True if the queue has a new entry that has not yet been processed */
	private boolean pending;

	public ShowDocumentQueue() {
		this.queues = new Hashtable();
		this.lastShownTimes = new Hashtable();
	}

	/**
	 * Adds a request to the queue.
	 */
	public synchronized void enqueueDocument(Applet applet, URL url, String target) {
		// Start the thread if necessary.
		if (thread == null || !thread.isAlive()) {
			// The worker is created on the first request and created again if the previous one has
			// ended.
			thread = new Thread(this);
			thread.start();
		}

		// Add the new request to the appropriate queue.
		synchronized (queues) {
			// Queues are never removed, so a target keeps its Vector in the table even once it is
			// empty.
			Vector queue = (Vector) queues.get(target);
			if (queue == null) {
				queue = new Vector();
				queues.put(target, queue);
			}

			queue.addElement(new AppletLocation(applet, url));
			// Set under the lock so that a request added while run() is scanning is not missed:
			// run() then skips its wait and scans again.
			pending = true;
			queues.notifyAll();
		}
	}

	/**
	 * Main loop that processes requests.
	 */
	public void run() {
		for (;;) {
			// Loop over queues looking for a request we can process.
			// A delay still applies to browser targets.
			boolean nonempty = false;
			String target;
			for (Enumeration enumeration = queues.keys(); enumeration.hasMoreElements(); ) {
				// Get the next target name.
				target = (String) enumeration.nextElement();

				// The pending requests for this target
				Vector queue = (Vector) queues.get(target);
				AppletLocation entry;
				if (queue.size() > 0) {
					// A queue holding more than one entry still has work after its head is taken,
					// so another pass is needed soon.
					nonempty = nonempty || queue.size() > 1;
					long now = System.currentTimeMillis();
					Long lastShownLong = (Long) lastShownTimes.get(target);
					// A target never shown counts as shown at time 0, so its first request passes
					// the delay test at once.
					long lastShown = lastShownLong != null ? lastShownLong.longValue() : 0;
					// For example, last shown at 1000 ms and now 1050 ms: 50 is less than 100, so
					// this request waits for a later pass.
					if (now - lastShown >= DELAY_MILLIS) {
						// Remove the head of the queue
						try {
							entry = (AppletLocation) queue.elementAt(0);
							queue.removeElementAt(0);
							lastShownTimes.put(target, new Long(now));

							// Display the document.
							entry.applet.getAppletContext().showDocument(entry.url, target);
						}
						catch (ArrayIndexOutOfBoundsException aioobe) {
							// ignored
						}
					}
					else { //... yet to be time for this target.
						nonempty = true;
					}
				}
			}

			// Wait until either there is a new request
			// or the delay time has passed
			synchronized (queues) {
				try {
					if (!pending) {
						if (nonempty) {
							// A bounded wait, so a target held back by the delay is retried after
							// DELAY_MILLIS even if nothing new is queued.
							queues.wait(DELAY_MILLIS);
						}
						else {
							// Every queue is empty, so sleep until enqueueDocument notifies.
							queues.wait();
						}
					}
					// Cleared while holding the lock, so only requests added after this point
					// force an immediate rescan.
					pending = false;
				}
				catch (InterruptedException ie) {
				}
			}
		}
	}

}
