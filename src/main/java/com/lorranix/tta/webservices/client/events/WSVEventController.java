/*
 * Keeps one queue of parsed SOAP events per helper ID in a single shared instance and renders
 * those queues as XML or HTML for clients that poll. addNewEvent parses the incoming XML, creates
 * the helper's queue on first use and caps it at MAX_QUEUE by dropping the oldest event. For a
 * logout or restart event it also schedules an EventEntryCleaner on the pool after TIMEOUT_SEC.
 * Both XML readers render a queue and then call cleanup, so each poll consumes what it returned. A
 * queue holding a logout event is removed whole.
 */
package com.lorranix.tta.webservices.client.events;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class WSVEventController {

	/**
	 * Maps helper ID to its events in arrival order. The same map is handed to each scheduled
	 * EventEntryCleaner, which runs on a scheduler thread rather than under this object's lock.
	 */
	private Map<String, List<WSVEvent>> m_eventStore;
	/**
	 * Five pooled threads that run the delayed entry cleaners.
	 */
	private ScheduledExecutorService m_scheduler;
	/**
	 * Lazily created singleton, set only inside the synchronized getInstance so that two first
	 * callers cannot build two controllers.
	 */
	private static WSVEventController m_instance = null;
	private static final int TIMEOUT_SEC = 20;
	private static final Map<String, String> JSP_MAP;
	
	static {
		// Lookup table that getEventsXML searches in turn by the key inside the data attribute,
		// then by frame, then by event name. Several keys map to webtop.jsp.
		JSP_MAP = new ConcurrentHashMap<String, String>() {
			{
				put("EmulatorSession", "webtop.jsp");
				put("Print", "opt.jsp");
				put("Logout", "logged-out.jsp");
				put("SessionGrabbed", "session-grabbed.jsp");
				put("Restart", "restart.jsp");
				put("WebtopContentChanged", "webtop.jsp");
				put("WebtopFrame", "webtop.jsp");
			}
		};
		
	}
	
	/**
	 * Queue cap: when a helper already holds 8 events, the ninth evicts the oldest, so the queue
	 * stays at 8.
	 */
	private static final int MAX_QUEUE = 8;

	private WSVEventController() {
		m_eventStore = new ConcurrentHashMap<String, List<WSVEvent>>();
		m_scheduler = Executors.newScheduledThreadPool(5, Executors.defaultThreadFactory());
	}
	
	
	public static synchronized WSVEventController getInstance() {
		if(m_instance == null) {
			m_instance = new WSVEventController();
		}
		
		return m_instance;
	}
	
	/**
	 * The check and the put are separate steps, so this relies on its caller, the synchronized
	 * addNewEvent, to stop two threads from both creating a list.
	 */
	private void createEntry(final String helperId) {
		if(!m_eventStore.containsKey(helperId)) {
			m_eventStore.put(helperId, new LinkedList<WSVEvent>());
		}
	}
	
	public synchronized boolean addNewEvent(final String eventXml) {
		//parse message and create new object here
		WSVEvent newEvent = SOAPEventParser.getInstance().parseMessage(eventXml);
		createEntry(newEvent.getHelperId());
		
		//on logout or restart, drop the whole entry after a timeout
		String name = newEvent.getAttr().get("name");
		// The check ignores case, so "Logout" and "RESTART" both schedule removal of the helper's
		// whole entry.
		if(name != null && (name.equalsIgnoreCase("logout") || name.equalsIgnoreCase("restart"))) {
			m_scheduler.schedule(new EventEntryCleaner(m_eventStore, newEvent.getHelperId()), TIMEOUT_SEC, TimeUnit.SECONDS);
		}
			
		//and throw away oldest events if we have too many
		List<WSVEvent> events = m_eventStore.get(newEvent.getHelperId());
		// Example: a queue of 8 loses index 0 here and then gains the new event, so it ends at 8
		// again.
		if(events.size() >= MAX_QUEUE) {
			events.remove(0);
		}
		
		return m_eventStore.get(newEvent.getHelperId()).add(newEvent);
	}
	
	/**
	 * Writes the frame, function and every attribute of each event. An unknown helper ID yields
	 * only the XML declaration.
	 */
	public synchronized String getEventsXMLVerbose(final String helperId, final boolean flush) {
		StringBuilder responseBld = new StringBuilder();
		responseBld.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		List<WSVEvent> eventList = m_eventStore.get(helperId);
		if (eventList == null) {
			return responseBld.toString();
		}
		
		Iterator<WSVEvent> it = eventList.iterator();
		WSVEvent current;
		while(it.hasNext()) {
			current = it.next();
			responseBld.append("<wsvevent>\n")
			.append("\t<frame name=\"").append(escapeMarkup(current.getFrame())).append("\" />\n")
			.append("\t<function name=\"").append(escapeMarkup(current.getFunction())).append("\" />\n")
			.append("\t<attrset>\n");
			
			Set<Entry<String,String>> attrs = current.getAttr().entrySet();
			for(final Entry<String, String> attr : attrs) {
				responseBld.append("\t\t<attr name=\"").append(escapeMarkup(attr.getKey())).append("\" value=\"").append(escapeMarkup(attr.getValue())).append("\" />\n");
			}
			
			responseBld.append("\t</attrset>\n")
				.append("</wsvevent>\n");
		}
		
		// Consumes the events just rendered, while the lock is still held, so an event added
		// meanwhile cannot be dropped unseen.
		cleanup(eventList, helperId);
		
		return responseBld.toString();
	}
	
	/**
	 * Returns an error element for a null or unknown ID. Otherwise each event with a data
	 * attribute gets a resolved JSP, and the rest get only their frame name.
	 */
	public String getEventsXML(final String helperId, final boolean flush) {
		StringBuilder responseBld = new StringBuilder();
		responseBld.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		synchronized(this) {
			if (helperId == null) {
				responseBld.append("<error>No ID</error>");
				return responseBld.toString();
			}
			
			List<WSVEvent> eventList = m_eventStore.get(helperId);
			
			if (eventList == null) {
				responseBld.append("<error>No Events</error>");
				return responseBld.toString();
			}
			
			Iterator<WSVEvent> it = eventList.iterator();
			WSVEvent current;
			while(it.hasNext()) {
				current = it.next();
				
				String data = current.getAttr().get("data");
				
				if (data != null) {
					String jspFile = null;				
					try {
						// Example: data "type=Print&x=1" gives key "Print" and opt.jsp. With no
						// '&', or an '&' before the first '=', substring throws, and the catch
						// falls back to the frame name.
						String key = data.substring(data.indexOf("=") + 1, data.indexOf("&"));
						jspFile = JSP_MAP.get(key);
					}
					catch (Exception e) {
						jspFile = JSP_MAP.get(current.getFrame());
					}
										
					// Third lookup, used when neither the data key nor the frame matched.
					if (jspFile == null) {
						// Fall back to looking up JSP_MAP based on the
						// event "name" attribute.
						String eventName = null;
						Map<String,String> attr = current.getAttr();
						if (attr != null) {
							eventName = attr.get("name");
							if (eventName != null) {
								jspFile = JSP_MAP.get(eventName);
							}
						}
					}
					
					// The querystring attribute is appended only to a resolved JSP, giving for
					// example webtop.jsp?a=b. An unresolved one stays plain "unknown".
					if (jspFile == null) {
						jspFile = "unknown";
					}
					else {
						String queryString = current.getAttr().get("querystring");
						if (queryString != null) {
							jspFile += ("?" + queryString);
						}
					}
							
					responseBld.append("<event name=\"").append(escapeMarkup(current.getFrame())).append("\" jsp=\"")
					.append(escapeMarkup(jspFile)).append("\" data=\"").append(escapeMarkup(data)).append("\" />");
				}
				else {
					responseBld.append("<event name=\"").append(escapeMarkup(current.getFrame())).append("\" />");
				}
			}
			
			cleanup(eventList, helperId);
		}
		
		return responseBld.toString();
	}
	
	/**
	 * One logout event anywhere in the list removes the helper's whole entry. Any exception is
	 * swallowed, including the NullPointerException thrown when the entry is already gone.
	 */
	private void cleanup(List<WSVEvent> eventList, final String helperId) {
		boolean wipeAll = false;
		Iterator<WSVEvent> it = eventList.iterator();
		
		WSVEvent current;
		while(it.hasNext()) {
			current = it.next();
			
			if("logout".equalsIgnoreCase(current.getAttr().get("name"))) {
				wipeAll = true;
			}
		}
		
		try {
			if(wipeAll) {
				m_eventStore.remove(helperId);
			} else {
				// Both callers pass the stored list itself, so this empties it but keeps the key
				// for later events.
				m_eventStore.get(helperId).removeAll(eventList);
			}
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Renders one helper's events as nested HTML lists without taking the lock. A missing ID
	 * renders an empty inner list.
	 */
	public String getHTMLListForSession(final String helperId) {
		StringBuilder htmlBld = new StringBuilder();
		
		htmlBld.append("<ul>");
		htmlBld.append("<li>").append(escapeMarkup(helperId));
			List<WSVEvent> eventList = m_eventStore.get(helperId);
			if (eventList == null) {
				eventList = new LinkedList<WSVEvent>();
			}
			htmlBld.append("<ul>");
			Iterator<WSVEvent> it = eventList.iterator();
			WSVEvent current;
			while(it.hasNext()) {
				current = it.next();
				htmlBld.append("<li>").append(escapeMarkup(current.getFunction())).append(" -&gt; ").append(escapeMarkup(current.getFrame())).append("</li>");
				
				htmlBld.append("<ul>");
				Set<Entry<String,String>> attrs = current.getAttr().entrySet();
				for(Entry<String,String> attr : attrs) {
					htmlBld.append("<li>").append("<strong>").append(escapeMarkup(attr.getKey())).append("</strong> :: ").append(escapeMarkup(attr.getValue())).append("</li>");
				}
				htmlBld.append("</ul>");
			}
		
			htmlBld.append("</ul>").append("</li>");
		htmlBld.append("</ul>");
		
		return htmlBld.toString();
	}
	
	/**
	 * Escapes the five markup characters for both attribute values and HTML text. For example,
	 * a<"b'> becomes a&lt;&quot;b&#39;&gt;. Null is returned unchanged, and StringBuilder.append
	 * then writes "null".
	 */
	private static String escapeMarkup(final String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
}
