package com.lorranix.tta.webservices.client.events;

import java.util.Map;

/**
 * One event pushed by the server's event port: the helper whose queue it joins, the frame (the
 * local name of the body element) and the values of that element's children.
 */
public class WSVEvent {

	private final String m_HelperId;
	private final String m_Frame;
	private final Map<String, String> m_Attr;

	public WSVEvent(String helperId, String frame, Map<String, String> attr) {
		m_HelperId = helperId;
		m_Frame = frame;
		m_Attr = attr;
	}

	public String getHelperId() {
		return m_HelperId;
	}

	public String getFrame() {
		return m_Frame;
	}

	public Map<String, String> getAttr() {
		return m_Attr;
	}

	/**
	 * The event's name, which the frame acts on (for example Logout in WebtopFrame).
	 */
	public String getFunction() {
		return m_Attr.get("name");
	}
}
