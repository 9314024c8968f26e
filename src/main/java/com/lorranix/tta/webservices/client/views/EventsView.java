package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * The event listeners registered for a session, as the event service lists them, indexed by
 * eventlistenerid; each carries its eventname.
 */
public class EventsView extends TreeView {

	private static final long serialVersionUID = -8017599826618453069L;

	private boolean m_Listed;

	public EventsView(String sessionCookie, String name) {
		super(sessionCookie, name);
	}

	/**
	 * Reads the listeners from the server.
	 */
	public String listEventListeners() throws RemoteException {
		String xml = m_Locator.getEvent().listEventListeners(m_SessionId);
		setRawXML(xml);
		m_Listed = true;
		return xml;
	}

	/**
	 * The listener ids; the first call lists them from the server, and a failing call gives none.
	 */
	public Enumeration<String> getRegisteredEventListeners() {
		if (!m_Listed) {
			try {
				listEventListeners();
			} catch (RemoteException rex) {
				return Collections.enumeration(new ArrayList<String>());
			}
		}
		ArrayList<String> ids = new ArrayList<String>();
		Enumeration nodes = getPreOrderEnumeration();
		while (nodes.hasMoreElements()) {
			String id = getIndexName((IResponse) nodes.nextElement());
			if (id != null) {
				ids.add(id);
			}
		}
		return Collections.enumeration(ids);
	}

	public IResponse getRegisteredEventListener(String listenerId) {
		return getIndexedModel(listenerId);
	}

	protected String getIndexName(IResponse child) {
		return child.getAttribute("eventlistenerid")[0];
	}

	protected void parsingDone(IResponse parsedObject) {
	}
}
