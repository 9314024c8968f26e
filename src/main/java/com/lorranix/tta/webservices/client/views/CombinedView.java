/*
 * Merges the emulator sessions held by an embedded EmulatorSessionsView into the application tree
 * inherited from WebtopViewBean, so that each session appears as a child of its application.
 * mergeViews strips every emulatorsession child from the indexed applications. It then reattaches
 * clones of the current sessions in launch-time order. Each clone goes under the node named by
 * scottasessionappname, or, failing that, under the application found through the mappings
 * recorded by storeSessionId. A MyObserver on both views applies single adds and removes from
 * change events and falls back to a full mergeViews when it cannot place one. Events go to the
 * emulator view first and reach the parent only when it declines them.
 */
package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.parser.IResponse;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class CombinedView extends WebtopViewBean {
	private static final long serialVersionUID = 1460809112870463007L;
	/**
	 * Maps session ID to application name. storeSessionId writes it, addBySessionId reads it, and
	 * removeBySessionId deletes from it.
	 */
	private final Map<String, String> m_SessionMappings = new HashMap<String, String>(4);

	EmulatorSessionsView m_EmSessions;
	/**
	 * Transient, so readObject recreates and reregisters it after deserialization.
	 */
	transient CombinedView.MyObserver m_Observer;

	/**
	 * Constructs a container for a merged view of applications and emulator sessions.
	 */
	protected CombinedView(String sessionCookie, String name, String filter) {
		super(sessionCookie, name);
		m_EmSessions = new EmulatorSessionsView(sessionCookie, name, filter);
		addObservers();
	}

	/**
	 * Builds the embedded sessions view with empty cookie, name and filter, and registers no
	 * observer.
	 */
	public CombinedView() {
		super("", "");
		m_EmSessions = new EmulatorSessionsView("", "", "");
	}

	/**
	 * Applies the groupings only on first use, when m_View is null, but merges again on every call
	 * so that the result reflects the current emulator data.
	 */
	public synchronized ArrayList<WSObject> getSortedWebtopObjects() {
		if (m_View == null) {
			applyWebtopGroupings();
		}
		mergeViews();
		return super.getSortedWebtopObjects();
	}

	/**
	 * The application XML and groupings are applied before the emulator XML is set, so that
	 * mergeViews sees both. The result is sorted by cn and groupname.
	 */
	public Enumeration getCombinedView(String normalRawXml, String emRawXml, 
			WebtopGroupContainer groupings) {
		setRawXML(normalRawXml);
		setGroupings(groupings);
		applyWebtopGroupings();
		m_EmSessions.setRawXML(emRawXml);
		mergeViews();
		return getSortedWebtopViewEnumeration(
			"cn",
			"groupname",
			true, 
			true);
	}

	/**
	 * Marks the view as open with a single top level group and passes the
	 * given ids on to the emulator sessions view.
	 *
	 * @param viewXml
	 * @param scottaIds
	 */
	public void setMergedXml(String viewXml, String[] scottaIds) {
		// Requires m_View to be non-null already. The group list is replaced with the single group
		// "top".
		m_View.setAttribute("isopen", new String[] {"open"});
		m_Groups = new String[] {"top"};
		m_EmSessions.setAttributes(scottaIds);
	}

	/**
	 * Indexes depth first: the node itself, then each descendant recursively.
	 */
	protected void addToIndexView(IResponse root) {
		indexView(root);
		Enumeration<IResponse> children = root.getChildren();
		while (children.hasMoreElements()) {
			addToIndexView(children.nextElement());
		}
	}

	protected void setSessionCookie(String sessionCookie) {
		super.setSessionCookie(sessionCookie);
		m_EmSessions.setSessionCookie(sessionCookie);
	}

	protected void setLocator(IServiceLocator serviceLocator) {
		super.setLocator(serviceLocator);
		m_EmSessions.setLocator(serviceLocator);
	}

	public EmulatorSessionsView getEmulatorSessionsView() {
		return m_EmSessions;
	}

	/**
	 * Example: if the parent accepts a "disabled" action, the emulator view is then refreshed with
	 * the ID "EmulatorSession".
	 */
	public synchronized boolean processEvent(
		String eventId,
		String action,
		String eventType
	) throws RemoteException {
		boolean result = m_EmSessions.processEvent(eventId, action, eventType);
		if (!result) {
			result = super.processEvent(eventId, action, eventType);
			if (result && "disabled".equals(action)) {
				m_EmSessions.processEvent("EmulatorSession", "refresh", "");
			}
		}
		return result;
	}

	public synchronized boolean processEvent(
		String[] eventIds,
		String[] actions,
		String[] eventTypes
	) throws RemoteException {
		ArrayList<String> seen = new ArrayList<String>();
		boolean result = false;

		// Stops at the shortest of the three arrays, so 3 IDs with 2 actions run only 2 times.
		for (
			int i = 0;
			(i < eventIds.length)
				&& ((actions.length > i) && (eventTypes.length > i));
			i++
		) {
			StringBuilder builder = new StringBuilder(eventIds[i]);
			builder.append(actions[i]);
			builder.append(eventTypes[i]);
			String eventKey = builder.toString();

			// An ID, action and type triple already seen earlier in the call is skipped rather
			// than processed twice.
			if (!seen.contains(eventKey)) {
				seen.add(eventKey);
				result = processEvent(eventIds[i], actions[i], eventTypes[i]);
				// Returns on the first failure. Empty arrays return false, because result starts
				// false.
				if (!result) {
					return result;
				}
			}
		}
		return result;
	}

	public boolean isEmulatorSession(IResponse item) {
		return item != null ? "emulatorsession".equals(item.getElementName()) : false;
	}

	protected String getIndexName(IResponse item) {
		if (isEmulatorSession(item)) {
			// Emulator sessions are indexed by their first scottasessionid value rather than by
			// the parent's rule.
			String[] keys = item.getAttribute("scottasessionid");
			return keys[0];
		}
		return super.getIndexName(item);
	}

	/**
	 * For a non-group node, "closed" becomes open, and any other value becomes closed.
	 */
	protected boolean toggleGroupOpenState(String groupId) throws RemoteException {
		IResponse group = m_IndexedView.get(groupId);
		if ((group != null) && !isGroup(group)) {
			String[] isOpen = group.getAttribute("isopen");
			if ("closed".equals(isOpen[0])) {
				group.setAttribute("isopen", new String[] {"open"});
			}
			else {
				group.setAttribute("isopen", new String[] {"closed"});
			}
			return true;
		}
		return super.toggleGroupOpenState(groupId);
	}

	public void generateSessionView(String url, String[] ids, boolean withID) throws RemoteException {
		synchronized (this) {
			m_EmSessions.generateView(url, ids, withID);
		}
	}

	/**
	 * Matches are collected first and removed afterwards, so that removeChild does not run while
	 * the children are being enumerated. Sessions then come back in scottasessionlaunchtime order.
	 */
	private synchronized void mergeViews() {
		for (IResponse app : m_IndexedView.values()) {
			if (isApplication(app)) {
				Enumeration<IResponse> children = app.getChildren();
				ArrayList<IResponse> toRemove = new ArrayList<IResponse>();
				while (children.hasMoreElements()) {
					IResponse child = children.nextElement();
					if ("emulatorsession".equals(child.getElementName())) {
						toRemove.add(child);
					}
				}
				for (IResponse item : toRemove) {
					app.removeChild(item);
				}
			}
		}
		Enumeration<IResponse> ems = getSortedEnumeration(
			m_EmSessions.getEmulatorSessionsEnumeration(),
			"scottasessionlaunchtime");
		while (ems.hasMoreElements()) {
			boolean added = false;
			IResponse session = ems.nextElement();
			String serverName = session.getAttribute("scottasessionappname")[0];
			if (serverName != null) {
				IResponse server = m_IndexedView.get(serverName);
				if (server != null) {
					server.addChild(session.clone(false, getResponseFactory()));
					added = true;
				}
			}
			// If there is no app name or no indexed node for it, the session is placed through the
			// session ID mapping, which may find no home and drop the session.
			if (!added) {
				String id = m_EmSessions.getIndexName(session);
				if (id != null) {
					addBySessionId(id, session.clone(false, getResponseFactory()));
				}
			}
		}
	}

	private void addObservers() {
		m_Observer = new MyObserver();
		m_EmSessions.addObserver(m_Observer);
		this.addObserver(m_Observer);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		addObservers(); // Observers are transient, they must be recreated when deserialized
	}

	/**
	 * A later call for the same session ID replaces its application. A null argument stores
	 * nothing and returns false.
	 */
	public boolean storeSessionId(String appName, String sessionId) {
		if ((appName != null) && (sessionId != null)) {
			m_SessionMappings.put(sessionId, appName);
			return true;
		}
		return false;
	}

	/**
	 * Resolves the application from the stored mapping, or else from sunsgdsessionvappname.
	 * Returns true when the session is already present or has been added, and false when no
	 * application matches.
	 */
	private boolean addBySessionId(String sessionId, IResponse newSession) {
		if ((sessionId != null) && (newSession != null)) {
			String sessionName = m_SessionMappings.get(sessionId);
			if (sessionName == null) {
				sessionName = newSession.getAttribute("sunsgdsessionvappname")[0];
				if ((sessionName == null) || (sessionName.length() == 0)) {
					return false;
				}
			}
			Enumeration<IResponse> view = getWebtopViewEnumeration();
			while (view.hasMoreElements()) {
				IResponse application = view.nextElement();
				if (sessionName.equals(getIndexName(application))) {
					Enumeration<IResponse> sessions = application.getChildren();
					while (sessions.hasMoreElements()) {
						IResponse session = sessions.nextElement();
						if (sessionId.equals(m_EmSessions.getIndexName(session))) {
							return true;
						}
					}
					application.addChild(newSession);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The mapping is removed before the tree is searched, so a second call for the same ID returns
	 * false.
	 */
	private boolean removeBySessionId(String sessionId) {
		if (sessionId != null) {
			String sessionName = m_SessionMappings.remove(sessionId);
			if (sessionName == null) {
				return false;
			}
			Enumeration<IResponse> view = getWebtopViewEnumeration();
			while (view.hasMoreElements()) {
				IResponse application = view.nextElement();
				if (sessionName.equals(getIndexName(application))) {
					Enumeration<IResponse> sessions = application.getChildren();
					while (sessions.hasMoreElements()) {
						IResponse session = sessions.nextElement();
						String[] id = session.getAttribute("scottasessionid");
						if (sessionId.equals(id[0])) {
							application.removeChild(session);
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Reacts to change events from either view. A null parameter, a "refresh" action or an
	 * unrecognised action rebuilds the whole merge.
	 */
	class MyObserver implements Observer {
		public void update(Observable observable, Object param) {
			if (param != null) {
				TreeView.ChangeEvent event = (TreeView.ChangeEvent)param;

				// Skips the add when the server node already holds a child with the same session
				// ID, so that repeated events do not duplicate it.
				if ("added".equals(event.getAction())) {
					String sessionId = event.getName();
					IResponse session = m_EmSessions.getEmulatorSessionsItem(sessionId);
					if (session != null) {
						boolean added = false;
						String serverName = session.getAttribute("scottasessionappname")[0];
						if (serverName != null) {
							IResponse server = m_IndexedView.get(serverName);
							if (server != null) {
								Enumeration<IResponse> children = server.getChildren();
								while (children.hasMoreElements()) {
									IResponse child = children.nextElement();
									String[] id = child.getAttribute("scottasessionid");
									if (sessionId.equals(id[0])) {
										return;
									}
								}
								server.addChild(session.clone(false, getResponseFactory()));
								added = true;
							}
						}
						if (!added) {
							addBySessionId(sessionId, session.clone(false, getResponseFactory()));
						}
					}
				}
				else if ("removed".equals(event.getAction())) {
					String sessionId = null;
					String serverId = null;
					String eventName = event.getName();
					int amp = eventName.indexOf("&");
					// The name has the form "sessionId&serverId" or "sessionId&amp;serverId", for
					// example "s1&amp;appA" gives s1 and appA. With no '&', or one at index 0,
					// both stay null, and removeBySessionId(null) returns false.
					if (amp > 0) {
						sessionId = eventName.substring(0, amp);
						if (eventName.substring(amp).startsWith("&amp;")) {
							serverId = eventName.substring(amp + 5);
						} else {
							serverId = eventName.substring(amp + 1);
						}
					}
					boolean removed = false;
					// With both parts parsed, the session is removed directly from the server
					// node. Otherwise the stored mapping is tried.
					if ((serverId != null) && (sessionId != null)) {
						IResponse server = m_IndexedView.get(serverId);
						if (server != null) {
							Enumeration<IResponse> children = server.getChildren();
							while (children.hasMoreElements()) {
								IResponse child = children.nextElement();
								String[] id = child.getAttribute("scottasessionid");
								if (sessionId.equals(id[0])) {
									server.removeChild(child);
									removed = true;
									break;
								}
							}
						}
					}
					else {
						removed = removeBySessionId(sessionId);
					}
					// If the session could not be found for removal, the merged view is rebuilt
					// from the current sessions.
					if (!removed) {
						mergeViews();
					}
				}
				else if (
					"created".equals(event.getAction())
						|| "disabled".equals(event.getAction())
						|| "enabled".equals(event.getAction())
						|| "deleted".equals(event.getAction())
				) {
					// these actions leave the merged view unchanged
				}
				else if ("refresh".equals(event.getAction())) {
					mergeViews();
				}
				else {
					mergeViews();
				}
			}
			else {
				// no event details: rebuild the merged view
				mergeViews();
			}
		}
	}
}
