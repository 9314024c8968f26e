package com.lorranix.tta.client.webtop;

import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.bootstrap.UrlBuilder;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.SortedVector;
import com.lorranix.tta.client.protocol.LdapSearchRequest;
import com.lorranix.tta.client.protocol.ObjectPath;
import com.lorranix.tta.client.protocol.Request;
import com.lorranix.tta.client.protocol.RequestListener;
import com.lorranix.tta.client.protocol.SearchSpec;
import com.lorranix.tta.client.protocol.WebtopServicePath;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads the webtop objects of one hierarchy level from the server and keeps them. The level is
 * searched under the user's webtop: a null level is the flat webtop (every object below it), ""
 * is the top level, and any other level is the path EngineRegistry built for a group. The search
 * stays open, so later change events update the objects' state and are reported to the registry.
 */
public class WebtopConnection2 implements Runnable, RequestListener {

	/** Sort orders handed out by getSortIndex: server order, by name, by type then name. */
	public static final int ORDER_SERVER = 0;
	public static final int ORDER_NAME = 1;
	public static final int ORDER_TYPE = 2;

	private static final String NAME_ORDER = "name";
	private static final String TYPE_ORDER = "type";
	private static final int POLL_MILLIS = 500;

	private Applet applet;
	private WebtopHost owner;
	private int asadPort;
	private int expectedCount;
	private String levelPath;
	private ObjectPath objectPath;
	private LdapSearchRequest search;
	private Thread thread;
	private boolean loaded = false;
	private boolean released = false;

	private Vector objects = new Vector();
	private SortedVector byName = new SortedVector(new NameComparator());
	private SortedVector byType = new SortedVector(new TypeNameComparator());
	private Hashtable panels = new Hashtable();

	public WebtopConnection2(Applet applet, int asadPort, int expectedCount, String levelPath) {
		this.applet = applet;
		this.asadPort = asadPort;
		this.expectedCount = expectedCount;
		this.levelPath = levelPath;
		if (applet instanceof WebtopHost) {
			owner = (WebtopHost) applet;
		}
	}

	public void setScriptEngine(WebtopHost host) {
		owner = host;
	}

	public void setOwner(WebtopHost host) {
		owner = host;
	}

	/**
	 * Sends the search from a thread of its own; isLoaded turns true with the first reply.
	 */
	public synchronized void start() {
		if (thread == null) {
			released = false;
			thread = new Thread(this, "WebtopLevel_" + levelPath);
			thread.start();
		}
	}

	public void run() {
		Transport transport = (owner != null) ? owner.getSessionInfo() : null;
		if (transport == null) {
			setLoaded();
			return;
		}
		// the webtop is the logged-in user's: wait until the session has logged in
		String user = transport.getSessionInfo().getSetting("user name", null);
		while (user == null) {
			synchronized (this) {
				if (released) {
					return;
				}
				try {
					wait(POLL_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
			}
			user = transport.getSessionInfo().getSetting("user name", null);
		}
		String path = new WebtopServicePath(user).getPath();
		if (levelPath != null && levelPath.length() > 0) {
			if (!levelPath.startsWith("/")) {
				path = path + "/";
			}
			path = path + levelPath;
		}
		objectPath = new ObjectPath(path, 1009);
		LdapSearchRequest request = new LdapSearchRequest(objectPath, new SearchSpec(false, 1), 11);
		if (levelPath != null) {
			// a level shows only its own members; the flat webtop takes everything below it
			request.useOneLevel();
		}
		synchronized (this) {
			search = request;
		}
		request.addListener(this);
		transport.sendCommand(request);
	}

	/**
	 * The first reply fills the level; later ones are change events for its objects.
	 */
	public void onRequestComplete(Request request) {
		if (request != search || released) {
			return;
		}
		Vector entries = request.getEntries();
		if (!loaded) {
			if (request.getStatus() == 0 && entries != null) {
				for (Enumeration e = entries.elements(); e.hasMoreElements();) {
					addSource(WebtopObject2.createFromSource((AsadObject) e.nextElement()));
				}
			}
			setLoaded();
			return;
		}
		if (entries != null && entries.size() > 0 && search.getResultCode() != 2) {
			// the last entry of an event is the object as it is now
			WebtopObject2 changed = WebtopObject2.createFromSource((AsadObject) entries.lastElement());
			ObjectPanel panel = (ObjectPanel) panels.get(changed.getObjectName());
			if (panel != null) {
				panel.getWebtopObject().copyFrom(changed);
			}
		}
		if (applet != null && applet.getCodeBase() != null) {
			EngineRegistry.getRegistry(applet.getCodeBase().toString()).touch();
		}
	}

	private void addSource(WebtopObject2 object) {
		objects.addElement(object);
		byName.insertSorted(object);
		byType.insertSorted(object);
	}

	private synchronized void setLoaded() {
		byName.sort();
		byType.sort();
		loaded = true;
		notifyAll();
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Waits a little for the level to load; callers loop on isLoaded.
	 */
	public synchronized void poll() {
		if (!loaded) {
			try {
				wait(POLL_MILLIS);
			} catch (InterruptedException e) {
			}
		}
	}

	public synchronized void waitUntilReady() {
		while (!loaded && !released) {
			try {
				wait(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public int getObjectCount() {
		return objects.size();
	}

	public int getExpectedCount() {
		return expectedCount;
	}

	/**
	 * DisplayOrder "name" sorts by common name, "type" by object class then name; anything else
	 * keeps the order the server sent.
	 */
	public int getSortIndex(String displayOrder) {
		if (displayOrder != null) {
			if (displayOrder.trim().equalsIgnoreCase(NAME_ORDER)) {
				return ORDER_NAME;
			}
			if (displayOrder.trim().equalsIgnoreCase(TYPE_ORDER)) {
				return ORDER_TYPE;
			}
		}
		return ORDER_SERVER;
	}

	public Enumeration elements(int sortIndex) {
		switch (sortIndex) {
		case ORDER_NAME:
			return byName.elements();
		case ORDER_TYPE:
			return byType.elements();
		default:
			return objects.elements();
		}
	}

	public void addObject(ObjectPanel panel, String name) {
		putObject(panel, name);
	}

	public void putObject(ObjectPanel panel, String name) {
		if (name != null) {
			panels.put(name, panel);
		}
	}

	public ObjectPath getObjectPath() {
		return objectPath;
	}

	/**
	 * The page to reload when the level holds more objects than the page made room for.
	 */
	public URL getRestartUrl(URL codeBase, String webtopPath, int count) {
		try {
			return UrlBuilder.trayUrlWithOffsets(owner.getSessionInfo().getSessionInfo(),
					codeBase, webtopPath, count, -1, -1);
		} catch (MalformedURLException e) {
			Messages.logLine(e.getMessage());
		}
		return null;
	}

	/**
	 * Stops listening for changes; the loaded objects stay.
	 */
	public synchronized void release() {
		released = true;
		if (search != null) {
			search.removeListener(this);
		}
		notifyAll();
	}

	public synchronized void reset() {
		objects.removeAllElements();
		byName.removeAllElements();
		byType.removeAllElements();
		panels.clear();
		search = null;
		thread = null;
		loaded = false;
	}
}
