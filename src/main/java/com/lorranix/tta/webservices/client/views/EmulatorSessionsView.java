package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.ILorranixEmulatorSession;
import com.lorranix.tta.webservices.parser.IResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The emulator sessions of a user, as the emulatorsession service returns them: obj nodes named
 * "emulatorsession", indexed by scottasessionid.
 */
public class EmulatorSessionsView extends TreeView {

	private static final long serialVersionUID = 4447066347795924062L;

	private String m_Filter;
	private String[] m_Attributes = new String[0];

	/**
	 * @param filter the search filter that generateView sends when no ids are given
	 */
	public EmulatorSessionsView(String sessionCookie, String name, String filter) {
		super(sessionCookie, name);
		m_Filter = filter;
	}

	/**
	 * The session attributes that generateView asks for.
	 */
	public void setAttributes(String[] attributes) {
		m_Attributes = (attributes != null) ? attributes : new String[0];
	}

	public Enumeration<IResponse> getEmulatorSessionsEnumeration() {
		ArrayList<IResponse> sessions = new ArrayList<IResponse>();
		Enumeration nodes = getPreOrderEnumeration();
		while (nodes.hasMoreElements()) {
			IResponse node = (IResponse) nodes.nextElement();
			if ("emulatorsession".equals(node.getElementName())) {
				sessions.add(node);
			}
		}
		return Collections.enumeration(sessions);
	}

	public IResponse getEmulatorSessionsItem(String sessionId) {
		return getIndexedModel(sessionId);
	}

	protected String getIndexName(IResponse child) {
		if ("emulatorsession".equals(child.getElementName())) {
			return child.getAttribute("scottasessionid")[0];
		}
		return null;
	}

	protected void parsingDone(IResponse parsedObject) {
	}

	/**
	 * Loads the sessions from the server: the given ids through lookupSessions, else the filter
	 * through search. A url other than null is the emulatorsession endpoint to use; withID adds
	 * scottasessionid to the attributes asked for.
	 */
	public void generateView(String url, String[] ids, boolean withID) throws RemoteException {
		ILorranixEmulatorSession service;
		try {
			service = (url != null) ? m_Locator.getEmulatorSession(new URL(url)) : m_Locator.getEmulatorSession();
		} catch (MalformedURLException e) {
			throw new RemoteException("Bad emulator session URL " + url, e);
		}
		ArrayList<String> attributes = new ArrayList<String>(Arrays.asList(m_Attributes));
		if (withID && !attributes.contains("scottasessionid")) {
			attributes.add("scottasessionid");
		}
		String[] attrs = attributes.toArray(new String[attributes.size()]);
		String xml;
		if (ids != null) {
			xml = service.lookupSessions(m_SessionId, ids, attrs);
		} else {
			xml = service.search(m_SessionId, m_Filter, attrs);
		}
		setRawXML(xml);
	}

	/**
	 * Handles "EmulatorSession" events: reloads the sessions when the view has a cookie, then
	 * tells the observers the action, with the event type as the name. Other ids return false.
	 */
	public synchronized boolean processEvent(String eventId, String action, String eventType) throws RemoteException {
		if (!"EmulatorSession".equals(eventId)) {
			return false;
		}
		if (m_SessionId != null && m_SessionId.length() > 0) {
			generateView(null, null, true);
		}
		setChanged();
		notifyObservers(new ChangeEvent(action, eventType));
		return true;
	}
}
