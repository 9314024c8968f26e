/*
 * Throttles showDocument calls per target frame. Each frame name has its own FIFO queue of
 * AppletRequest entries, and one worker thread shows at most one document per frame every
 * MIN_INTERVAL_MS, which is 100 ms. enqueue starts the worker when none is alive, appends the
 * request and wakes the worker. The worker scans all frames, shows each frame's head request when
 * it is due, then sleeps until new work arrives or the next poll is due.
 */
package com.lorranix.tta.client.tcc.helper;

import java.applet.Applet;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class DocumentQueue implements Runnable
{
	@SuppressWarnings("unchecked")
	private Hashtable queues = new Hashtable();
	/**
	 * Set by enqueue, so a request added while the worker is scanning makes it scan again rather
	 * than wait.
	 */
	private boolean dirty;
	private Thread worker;
	private static final long MIN_INTERVAL_MS = 100;

	/**
	 * Time in milliseconds at which each frame last showed a document.
	 */
	private Hashtable lastShown = new Hashtable();
	
	public DocumentQueue()
	{
	}

	@SuppressWarnings("unchecked")
	public void enqueue(Applet applet, URL url, String frameName)
	{
		synchronized (queues)
		{
			if (worker == null || !worker.isAlive())
			{
				worker = new Thread(this);
				worker.start();
			}

			Vector queue = (Vector)queues.get(frameName);
			if (queue == null)
			{
				queue = new Vector();
				queues.put(frameName, queue);
			}
			queue.addElement(new AppletRequest(applet, url));
			dirty = true;
			queues.notifyAll();
		}
	}

	@SuppressWarnings("unchecked")
	public void run()
	{
		while (true)
		{
			// don't busy loop
			boolean needPolling = false;
			long now;
			for (Enumeration<String> e = queues.keys(); e.hasMoreElements();)
			{
				String frameName = e.nextElement();
				Vector queue = (Vector)queues.get(frameName);
				if (queue.size() > 0)
				{
					// needPolling keeps the wait timed while any frame still has more than one
					// request or is inside its interval.
					needPolling |= queue.size() > 1;
					long then = 0;
					now = System.currentTimeMillis();
					Long lastTimestamp = (Long)lastShown.get(frameName);
					// A frame never shown before gets then = 0, so its first request is shown at
					// once.
					if (lastTimestamp != null)
					{
						then = lastTimestamp.longValue();
					}

					// For example, a frame shown at 1000 and checked at 1050 gives 50 < 100, so
					// its request waits for a later pass.
					if (now - then < MIN_INTERVAL_MS)
					{
						// don't bother showing anything yet
						needPolling = true;
						continue;
					}
					try
					{
						AppletRequest appletRequest = (AppletRequest)queue.elementAt(0);
						// The head request is removed and its time recorded before the document is
						// shown.
						queue.removeElementAt(0);
						lastShown.put(frameName, new Long(now));
						appletRequest.applet.getAppletContext().showDocument(appletRequest.url,
								frameName);
					}
					catch (ArrayIndexOutOfBoundsException ex)
					{
					}
				}
			}

			// we should wait until there is more work to do
			synchronized (queues)
			{
				try
				{
					// The wait is skipped when dirty is set; otherwise the worker waits at most
					// 100 ms when polling is needed, or until enqueue notifies it.
					if (!dirty)
					{
						if (needPolling)
						{
							queues.wait(MIN_INTERVAL_MS);
						}
						else
						{
							queues.wait();
						}
					}
					dirty = false;
				}
				catch (InterruptedException ex)
				{
				}
			}
		}
	}

}
