package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ILorranixEvent;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class to wrap user-registered SGD events. It provides various attributes
 * and an event listener interface, and connects to the Web Services Event
 * interface.
 */
public class RegisterSGDEvent implements Serializable, Runnable, SGDListener {

	private static final long serialVersionUID = -1846412058807603204L;

	// Member variables
	private ArrayList<SGDListener> m_Listeners = new ArrayList<SGDListener>();
	private ArrayList<SGDEvent> m_Events = new ArrayList<SGDEvent>();
	private String m_SessionCookie;
	private String m_Name;
	private String m_HandlerURL;
	private String m_Target;
	private String m_Id;
	private int m_Port;
	private IServiceLocator m_Locator;
	private SGDEventReader m_Reader;
	private transient Thread m_Thread;
	private boolean m_Registered;
	private boolean m_Running;

	/**
	 * Constructor. Sets the default target frame and handler URL.
	 */
	public RegisterSGDEvent() {
		super();
		// Passing null selects the defaults, so a new instance always starts with the "_blank"
		// target and the default handler URL.
		setTarget(null);
		setURL(null);
	}

	/**
	 * Method to return the SGD event name.
	 * @return Returns the m_Name.
	 */
	public String getName() {
		return m_Name;
	}

	/**
	 * Method to set the SGD event name.
	 * @param name The m_Name to set.
	 */
	public void setName(String name) {
		m_Name = name;
	}

	/**
	 * Method to return the session cookie.
	 * @return Returns the m_SessionCookie.
	 */
	public String getSessionCookie() {
		return m_SessionCookie;
	}

	/**
	 * Method to set the session cookie.
	 * @param cookie The m_SessionCookie to set.
	 */
	public void setSessionCookie(String cookie) {
		m_SessionCookie = cookie;
	}

	/**
	 * Method to return the URL of the SGD event handler.
	 * @return Returns the m_HandlerURL.
	 */
	public String getURL() {
		return m_HandlerURL;
	}

	/**
	 * Method to set the URL of the SGD event handler.
	 * @param url The m_HandlerURL to set.
	 */
	public void setURL(String url) {
		if (url == null) {
			m_HandlerURL = "http://sgdwebservices.example";
		} else {
			m_HandlerURL = url;
		}
	}

	/**
	 * Method to return the target HTML frame for script to be loaded into.
	 * @return Returns the m_Target.
	 */
	public String getTarget() {
		return m_Target;
	}

	/**
	 * Method to set the target HTML frame for script to be loaded into.
	 * @param target The m_Target to set.
	 */
	public void setTarget(String target) {
		if (target == null) {
			m_Target = "_blank";
		} else {
			m_Target = target;
		}
	}

	/**
	 * Method to return the SGD event ID string.
	 * @return Returns the m_Id.
	 */
	public String getID() {
		return m_Id;
	}

	/**
	 * Method to set the SGD event ID string.
	 * @param id The m_Id to set.
	 */
	public void setID(String id) {
		m_Id = id;
	}

	/**
	 * Method to return the listening port for event messages.
	 * @return Returns the m_Port.
	 */
	public int getPort() {
		return m_Port;
	}

	/**
	 * Method to set the listening port for event messages.
	 * @param port The m_Port to set.
	 */
	public void setPort(int port) {
		m_Port = port;
	}

	/**
	 * Method to get the member service locator.
	 * @return Returns the m_Locator.
	 */
	public IServiceLocator getLocator() {
		return m_Locator;
	}

	/**
	 * Method to set the member service locator.
	 * @param locator The m_Locator to set.
	 */
	public void setLocator(IServiceLocator locator) {
		m_Locator = locator;
	}

	/**
	 * Method to implement the Runnable interface.
	 */
	public void run() {
		// The flag is set before the monitor is taken; onSGDEvent clears it under the monitor to
		// end the loop.
		m_Running = true;
		synchronized (this) {
			try {
				while (m_Running) {
					// wait() releases the monitor so onSGDEvent can queue events and call
					// notifyAll(); after each wake the queue is drained and m_Running is checked
					// again.
					this.wait();
					// Each queued event is stamped with this registration's cookie, URL, target
					// and ID before listeners see it.
					Iterator<SGDEvent> iter = m_Events.iterator();
					while (iter.hasNext()) {
						SGDEvent event = iter.next();
						// Set attributes
						event.setSessionCookie(m_SessionCookie);
						event.setURL(m_HandlerURL);
						event.setTarget(m_Target);
						event.setID(m_Id);
						// Notify the listeners
						notifySGD(event);
						// Removing after notification empties the queue, so each event is
						// delivered once.
						iter.remove();
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Method to add a user-implemented event listener.
	 * @param listener The listener to be added to the list.
	 */
	public synchronized void addSGDListener(SGDListener listener) {
		// The first listener added triggers registration. The locator, port, name and session
		// cookie must be set before this call.
		if (!m_Registered) {
			register();
		}
		m_Listeners.add(listener);
    }

    /**
     * Method to remove a user-implemented event listener.
     * @param listener The listener to be removed from the list.
     */
	public synchronized void removeSGDListener(SGDListener listener) {
		m_Listeners.remove(listener);
	}

	/**
	 * Method to implement the controlled notification of events.
	 * @param event The actual event to be reported to the observers.
	 */
	protected void notifySGD(SGDEvent event) {
		// Called from run() on the event thread while this object's monitor is held. Listeners
		// must not add or remove listeners from inside onSGDEvent, since the list is being
		// iterated.
		Iterator<SGDListener> iter = m_Listeners.iterator();
		while (iter.hasNext()) {
			SGDListener listener = iter.next();
			listener.onSGDEvent(event);
		}
	}

    /**
     * Method to register listeners with the web services event interface and
     * start the client event reader thread.
     */
	synchronized private void register() {
		if (!m_Registered) {
			ILorranixEvent eventService = m_Locator.getEvent();
			try {
				// The reader is shared per port. Its ID is sent with the registration so that SGD
				// delivers this event name over that reader's connection.
				m_Reader = SGDEventReader.getInstance(m_Port);
				eventService.registerClientSideEventListener(m_SessionCookie,
													m_Name,
													m_HandlerURL,
													m_Target,
													m_Reader.getID());
				m_Reader = SGDEventReader.getInstance(m_Port);
				m_Reader.addSGDListener(this);
				// Set only after the remote call succeeds; after a RemoteException it stays false,
				// so the next addSGDListener tries again.
				m_Registered = true;
				m_Thread = new Thread(this);
				m_Thread.start();
			} catch (RemoteException e) {
				throw new IllegalStateException("Unable to register client side event listener", e);
			}
		}
	}

    /**
     * Method to implement the SGDListener interface.
     * If the name matches a registered callback, store the event.
     * An event with no name, action or data signals that the reader
     * has stopped, so this side shuts down too.
     */
	public void onSGDEvent(SGDEvent event) {
		synchronized (this) {
			// The reader passes every event to every subscriber, so events whose name differs from
			// m_Name are ignored here.
			if ((m_Name != null) && 
				(m_Name.equals(event.getName()))) {
				m_Events.add(event);
				notifyAll();
			} else {
				// If socket fails (listener died), the SGD side has gone
				// too, so clean up and shutdown our side.
				if ((event.getName() == null) &&
					(event.getAction() == null) &&
					(event.getData() == null)) {
					m_Running = false;
					if (m_Thread != null) {
						m_Thread.interrupt();
					}
				}
			}
		}
	}
}
