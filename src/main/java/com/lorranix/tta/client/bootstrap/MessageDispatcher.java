/*
 * Runs a worker thread that delivers AsadMessage replies to a Request. dispatch queues a message
 * under lock and wakes the thread, which attaches the message to the current sink, notifies its
 * listeners and only then removes it. accepts requires an empty queue, so at most one message is
 * pending and new dispatches are refused until it has been delivered. The constructor starts the
 * thread; shutdown stops the loop, drops queued messages and wakes the waiting thread.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.asad.AsadMessage;
import com.lorranix.tta.client.protocol.Request;

import java.util.NoSuchElementException;
import java.util.Vector;

public class MessageDispatcher
extends Thread {

	// private
	private static int instanceCount = 0;
	private int threadNumber;
	
	protected boolean running; 
	private Object lock;
	protected Request sink;
	protected Vector queue;
	
	public MessageDispatcher() {
		// The counter is static, so the first dispatcher in the process is named Dispatcher_1.
		threadNumber = ++instanceCount;
		setName(new String("Dispatcher_").concat(String.valueOf(threadNumber)));
		lock = new Object();
		queue = new Vector();
		start();
	
	}

	public void start() {
		running = true;
		sink = null;
		queue.removeAllElements();
		super.start();
	}
	
	public void run() {
		try {
			while (running) {
				
				waitForMessages();
	
				while (running) {
					AsadMessage message = peekNextMessage();
					
					if (message == null)
						break;
					
					try {
						sink.attachReply(message);
						sink.notifyListeners();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Removed only after delivery, even when delivery throws, so the queue
						// stays non-empty and accepts keeps refusing until the listeners have run.
						removeMessage(message);
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// An exception escaping the delivery loop ends the thread.
			running = false;
		}			
	}

	public MessageDispatcher shutdown() {
		running = false;
		
		synchronized(queue) {
			queue.removeAllElements();
		}
		
		synchronized(lock) {
			lock.notifyAll();
		}
		
		return null;
	}
	
	/**
	 *	Dispatch a message to be processed by the thread running in the dispatcher.
	 */
	public boolean dispatch(Request sink, AsadMessage message) {
		
		// Thread.start may run only once, so a restart is tried only for a thread still in state
		// NEW.
		if (!running && sink != null && getState() == Thread.State.NEW) start();
		
		synchronized(lock) {
			if (!accepts(sink))
				return false;
			
			this.sink = sink;
			
			synchronized(queue) {
				queue.addElement(message);
			}
			lock.notifyAll();
			return true;
		}
	}
	
	protected boolean accepts(Request sink) {
		synchronized(queue) {
			return running && sink.getEnabled() && queue.size() == 0;
		}
	}
	
	// ------------------------------------------------
	// Queue handling
	// ------------------------------------------------
	
	private AsadMessage peekNextMessage() {
		AsadMessage result = null;
		
		synchronized(queue) {
			try {
				result = (AsadMessage) queue.firstElement();
			} catch (NoSuchElementException nse) {
			}
		}
		
		return result;
	}
	
	private void removeMessage(AsadMessage message) {
		synchronized(queue) {
			queue.removeElement(message);
		}
	}

	private void waitForMessages() {
		synchronized(lock) {
			try {
				boolean empty = false;
				
				synchronized(queue) {
					empty = queue.size() == 0;
				}
				
				if (empty) {
					// The emptiness check and the wait both hold lock, as dispatch does when it
					// adds and notifies, so a message added between them cannot be missed.
					lock.wait();
				}
			} catch (InterruptedException e) {
				
			}
		}
	}
}
