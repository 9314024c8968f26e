/*
 * Sorts a webtop view's non-group objects into the named groups of a group container, plus a
 * default group holding whatever no group lists. Objects are read once from the view's webtop
 * enumeration into a map keyed by object name, and group memberships, given as name arrays, are
 * resolved against that map. The view must be set before the first getObjects call, because the
 * object map is not rebuilt afterwards.
 */
package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebtopGroupEditor implements Serializable {

	private static final long serialVersionUID = -8358766973269019706L;

	private WebtopViewBean m_View;
	private WebtopGroupContainer m_Container;
	private HashMap<String, WSObject> m_ObjectMap;

	public WebtopGroupEditor() {
	};

	public WebtopViewBean getView() {
		return m_View;
	}

	public WebtopGroupContainer getContainer() {
		return m_Container;
	}

	public void setView(WebtopViewBean view) {
		m_View = view;
	}

	public void setContainer(WebtopGroupContainer container) {
		m_Container = container;
	}

	/**
	 * Built on the first call and cached; if the view is still null then, the cached map stays
	 * empty. Keys are the first value of the object-name attribute, so a repeated name keeps the
	 * later object.
	 */
	public HashMap<String, WSObject> getObjects() {

		if (m_ObjectMap == null) {
			m_ObjectMap = new HashMap<String, WSObject>();

			if (m_View != null) {
				Enumeration webtopSubTree = m_View.getWebtopEnumeration();

				while (webtopSubTree.hasMoreElements()) {
					IResponse childObj = (IResponse) webtopSubTree
							.nextElement();
					WSObject webtopObject = new WSObject(childObj);
					boolean isGroup = m_View.isGroup(childObj);

					if (!isGroup)
						m_ObjectMap.put(
								childObj.getAttribute("scottawebtopobjectname")[0],
								webtopObject);
				}
			}
		}
		return m_ObjectMap;
	}

	/**
	 * A member name with no object in the map adds a null entry to that group's list.
	 */
	public HashMap<String, ArrayList<WSObject>> getGroupObjects() {

		HashMap<String, ArrayList<WSObject>> groupObjects = new HashMap<String, ArrayList<WSObject>>();

		HashMap<String, WebtopGroup> groups = getGroups();
		HashMap<String, WSObject> objects = getObjects();

		Iterator<Map.Entry<String, WebtopGroup>> groupEntries = groups.entrySet()
				.iterator();
		while (groupEntries.hasNext()) {
			ArrayList<WSObject> objectsList = new ArrayList<WSObject>();
			Map.Entry<String, WebtopGroup> groupEntry = groupEntries.next();
			WebtopGroup group = groupEntry.getValue();
			String[] members = group.getMembers();
			for (String member : members)
				objectsList.add(objects.get(member));
			groupObjects.put(groupEntry.getKey(), objectsList);
		}
		return groupObjects;
	}

	/**
	 * Builds a fresh map on each call, keyed by group name; groups sharing a name keep the last
	 * one, and the map is empty when no container is set.
	 */
	public HashMap<String, WebtopGroup> getGroups() {
		HashMap<String, WebtopGroup> groups = new HashMap<String, WebtopGroup>();

		if (m_Container != null) {
			ArrayList<WebtopGroup> allGroups = m_Container.getGroups();
			for (WebtopGroup group : allGroups) {
				groups.put(group.getName(), group);
			}
		}
		return groups;
	}

	/**
	 * Changes the container's default group in place: it first takes every object name, then loses
	 * each name any group lists. Example: objects A, B and C with one group holding A leave B and
	 * C. Returns null when the container or the view is missing.
	 */
	public WebtopGroup getUngroupedContent() {

		WebtopGroup defaultGroup = null;

		if (m_Container != null && m_View != null) {
			defaultGroup = m_Container.getDefaultGroup();
			defaultGroup.replaceGroupMembers(getObjects().keySet().toArray(new String[0]));

			ArrayList<WebtopGroup> allGroups = m_Container.getGroups();
			for (WebtopGroup group : allGroups) {
				String[] members = group.getMembers();
				if (members != null) {
					for (String member : members)
						defaultGroup.removeMember(member);
				}
			}
		}
		return defaultGroup;
	}

	/**
	 * Returns an empty list when there is no default group or it has no members.
	 */
	public ArrayList<WSObject> getUngroupedObjects() {
		ArrayList<WSObject> objects = new ArrayList<WSObject>();

		WebtopGroup defaultGroup = getUngroupedContent();
		HashMap<String, WSObject> map = getObjects();
		String[] members = defaultGroup != null ? defaultGroup.getMembers() : null;
		if (members != null) {
			for (String member : members)
				objects.add(map.get(member));
		}
		return objects;
	}
}
