package com.lorranix.tta.webservices.client.views;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A named group of webtop objects, listed by their scottawebtopobjectname, with its open state and
 * whether it is hidden.
 */
public class WebtopGroup implements Serializable {

	private static final long serialVersionUID = 8836024311532606614L;

	private String m_Name;
	private String m_OpenState;
	private String m_Hidden;
	private ArrayList<String> m_Members = new ArrayList<String>();

	public WebtopGroup(String name, String openState, String hidden) {
		m_Name = name;
		m_OpenState = openState;
		m_Hidden = hidden;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * "open", "closed", or null when the preferences gave none.
	 */
	public String getOpenState() {
		return m_OpenState;
	}

	/**
	 * "true" for a group left off the webtop, or null.
	 */
	public String getHidden() {
		return m_Hidden;
	}

	public String[] getMembers() {
		return m_Members.toArray(new String[m_Members.size()]);
	}

	public boolean isMember(String objectName) {
		return m_Members.contains(objectName);
	}

	public void addMember(String objectName) {
		if (objectName != null && !m_Members.contains(objectName)) {
			m_Members.add(objectName);
		}
	}

	public void removeMember(String objectName) {
		m_Members.remove(objectName);
	}

	public void replaceGroupMembers(String[] members) {
		m_Members.clear();
		if (members != null) {
			m_Members.addAll(Arrays.asList(members));
		}
	}
}
