package com.lorranix.tta.webservices.client.views;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The views of one session, by name and kind. Views are created on the manager's session cookie
 * and follow it when it changes.
 */
public class ViewManager implements Serializable {

	private static final long serialVersionUID = 6271380941406392214L;

	private String m_Cookie;
	private HashMap<String, CombinedView> m_CombinedViews = new HashMap<String, CombinedView>();
	private HashMap<String, EmulatorSessionsView> m_EmulatorSessionsViews = new HashMap<String, EmulatorSessionsView>();
	private HashMap<String, WebtopViewBean> m_WebtopViews = new HashMap<String, WebtopViewBean>();
	private HashMap<String, PrintJobsView> m_PrintJobsViews = new HashMap<String, PrintJobsView>();
	private HashMap<String, EventsView> m_EventsViews = new HashMap<String, EventsView>();
	private HashMap<String, WebtopGroupContainer> m_WebtopGroupViews = new HashMap<String, WebtopGroupContainer>();

	public ViewManager(String sessionCookie) {
		m_Cookie = sessionCookie;
	}

	public synchronized void setSessionCookie(String sessionCookie) {
		m_Cookie = sessionCookie;
		for (TreeView view : m_CombinedViews.values()) view.setSessionCookie(sessionCookie);
		for (TreeView view : m_EmulatorSessionsViews.values()) view.setSessionCookie(sessionCookie);
		for (TreeView view : m_WebtopViews.values()) view.setSessionCookie(sessionCookie);
		for (TreeView view : m_PrintJobsViews.values()) view.setSessionCookie(sessionCookie);
		for (TreeView view : m_EventsViews.values()) view.setSessionCookie(sessionCookie);
	}

	public HashMap<String, CombinedView> getCombinedViews() { return m_CombinedViews; }
	public CombinedView getCombinedView(String name) { return m_CombinedViews.get(name); }

	/**
	 * The user id is the filter the view's emulator sessions are searched with.
	 */
	public synchronized CombinedView createCombinedView(String name, String userId) {
		CombinedView view = new CombinedView(m_Cookie, name, userId);
		m_CombinedViews.put(name, view);
		return view;
	}

	public HashMap<String, EmulatorSessionsView> getEmulatorSessionsViews() { return m_EmulatorSessionsViews; }
	public EmulatorSessionsView getEmulatorSessionsView(String name) { return m_EmulatorSessionsViews.get(name); }

	public synchronized EmulatorSessionsView createEmulatorSessionsView(String name, String userId) {
		EmulatorSessionsView view = new EmulatorSessionsView(m_Cookie, name, userId);
		m_EmulatorSessionsViews.put(name, view);
		return view;
	}

	public HashMap<String, WebtopViewBean> getWebtopViews() { return m_WebtopViews; }
	public WebtopViewBean getWebtopView(String name) { return m_WebtopViews.get(name); }

	public synchronized WebtopViewBean createWebtopView(String name) {
		WebtopViewBean view = new WebtopViewBean(m_Cookie, name);
		m_WebtopViews.put(name, view);
		return view;
	}

	public HashMap<String, PrintJobsView> getPrintJobsViews() { return m_PrintJobsViews; }
	public PrintJobsView getPrintJobsView(String name) { return m_PrintJobsViews.get(name); }

	public synchronized PrintJobsView createPrintJobsView(String name, String userId) {
		PrintJobsView view = new PrintJobsView(m_Cookie, name);
		m_PrintJobsViews.put(name, view);
		return view;
	}

	public HashMap<String, EventsView> getEventsViews() { return m_EventsViews; }
	public EventsView getEventsView(String name) { return m_EventsViews.get(name); }

	public synchronized EventsView createEventsView(String name) {
		EventsView view = new EventsView(m_Cookie, name);
		m_EventsViews.put(name, view);
		return view;
	}

	public HashMap<String, WebtopGroupContainer> getWebtopGroupViews() { return m_WebtopGroupViews; }
	public WebtopGroupContainer getWebtopGroupView(String name) { return m_WebtopGroupViews.get(name); }

	public synchronized WebtopGroupContainer createWebtopGroupView(String name) {
		WebtopGroupContainer container = new WebtopGroupContainer(name);
		m_WebtopGroupViews.put(name, container);
		return container;
	}
}
