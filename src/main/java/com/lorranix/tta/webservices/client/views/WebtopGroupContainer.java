package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * A user's webtop groups, loaded from a tta:response document of the shape WebtopMerger writes:
 * each obj named "webtopgroup" carries groupname, isopen and hidden, and its member objects carry
 * scottawebtopobjectname. Objects in no group belong to the default group.
 */
public class WebtopGroupContainer implements Serializable {

	private static final long serialVersionUID = -5093541164093393917L;

	public static final String DEFAULT_GROUP = "Ungrouped Content";

	private String m_Name;
	private ArrayList<WebtopGroup> m_Groups = new ArrayList<WebtopGroup>();
	private WebtopGroup m_DefaultGroup = new WebtopGroup(DEFAULT_GROUP, null, null);

	public WebtopGroupContainer(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	/**
	 * Replaces the groups with those of the document. Null or empty text leaves no groups; text
	 * that does not parse is refused with IllegalArgumentException.
	 */
	public void loadPreferences(String xml) {
		m_Groups.clear();
		if (xml == null || xml.trim().length() == 0) {
			return;
		}
		IResponse prefs = new ResponseParser().parse(xml);
		if (prefs == null) {
			throw new IllegalArgumentException("Group preferences do not parse");
		}
		for (Enumeration<IResponse> e = prefs.getChildren(); e.hasMoreElements();) {
			IResponse node = e.nextElement();
			String name = node.getAttribute("groupname")[0];
			if (name == null || DEFAULT_GROUP.equals(name)) {
				continue;
			}
			WebtopGroup group = new WebtopGroup(name, node.getAttribute("isopen")[0],
					node.getAttribute("hidden")[0]);
			PreOrderEnumeration members = new PreOrderEnumeration(node);
			while (members.hasMoreElements()) {
				group.addMember(((IResponse) members.nextElement()).getAttribute("scottawebtopobjectname")[0]);
			}
			m_Groups.add(group);
		}
	}

	/**
	 * The named groups, in document order, without the default group.
	 */
	public ArrayList<WebtopGroup> getGroups() {
		return m_Groups;
	}

	public WebtopGroup getDefaultGroup() {
		return m_DefaultGroup;
	}
}
