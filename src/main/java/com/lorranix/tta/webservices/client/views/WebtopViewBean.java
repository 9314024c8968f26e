package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.IResponseFactory;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * The webtop of a session: the raw webtop XML (objects carrying scottawebtopobjectname) and, built
 * from it by applyWebtopGroupings, a view whose root holds one node per group (attributes
 * groupname, isopen, hidden) with copies of its member objects below. Objects in no group go to
 * the default group "Ungrouped Content".
 */
public class WebtopViewBean extends TreeView {

	private static final long serialVersionUID = -1316407252376566839L;

	protected IResponse m_View;
	protected Map<String, IResponse> m_IndexedView = new HashMap<String, IResponse>();
	protected String[] m_Groups;
	private WebtopGroupContainer m_Groupings;

	public WebtopViewBean(String sessionCookie, String name) {
		super(sessionCookie, name);
	}

	public void setGroupings(WebtopGroupContainer groupings) {
		m_Groupings = groupings;
		m_View = null;
	}

	/**
	 * Rebuilds the grouped view and its index from the current webtop XML and groupings. An object
	 * in several groups is copied into each.
	 */
	public synchronized void applyWebtopGroupings() {
		IResponseFactory factory = getResponseFactory();
		WebtopGroupContainer groupings = (m_Groupings != null) ? m_Groupings : new WebtopGroupContainer("");
		ArrayList<WebtopGroup> groups = new ArrayList<WebtopGroup>(groupings.getGroups());
		groups.add(groupings.getDefaultGroup());

		IResponse view = factory.newResponseObject2("tta:response", null);
		IResponse[] groupNodes = new IResponse[groups.size()];
		m_Groups = new String[groups.size()];
		for (int i = 0; i < groups.size(); i++) {
			WebtopGroup group = groups.get(i);
			groupNodes[i] = factory.newResponseObject2("webtopgroup", new HashMap<String, String[]>());
			groupNodes[i].setAttribute("groupname", new String[] {group.getName()});
			if (group.getOpenState() != null) {
				groupNodes[i].setAttribute("isopen", new String[] {group.getOpenState()});
			}
			if (group.getHidden() != null) {
				groupNodes[i].setAttribute("hidden", new String[] {group.getHidden()});
			}
			view.addChild(groupNodes[i]);
			m_Groups[i] = group.getName();
		}

		Enumeration webtop = getWebtopEnumeration();
		while (webtop.hasMoreElements()) {
			IResponse item = (IResponse) webtop.nextElement();
			String objectName = item.getAttribute("scottawebtopobjectname")[0];
			if (objectName == null) {
				continue;
			}
			boolean grouped = false;
			for (int i = 0; i < groups.size() - 1; i++) {
				if (groups.get(i).isMember(objectName)) {
					groupNodes[i].addChild(item.clone(true, factory));
					grouped = true;
				}
			}
			if (!grouped) {
				groupNodes[groups.size() - 1].addChild(item.clone(true, factory));
			}
		}

		m_IndexedView.clear();
		PreOrderEnumeration nodes = new PreOrderEnumeration(view);
		while (nodes.hasMoreElements()) {
			indexView((IResponse) nodes.nextElement());
		}
		m_View = view;
	}

	protected void indexView(IResponse node) {
		String key = getIndexName(node);
		if (key != null) {
			m_IndexedView.put(key, node);
		}
	}

	/**
	 * Groups are indexed by their name, objects by their first scottawebtopobjectname.
	 */
	protected String getIndexName(IResponse child) {
		if (isGroup(child)) {
			return child.getAttribute("groupname")[0];
		}
		return child.getAttribute("scottawebtopobjectname")[0];
	}

	protected void parsingDone(IResponse parsedObject) {
		m_View = null;
	}

	public boolean isGroup(IResponse node) {
		return (node != null) && (node.getAttribute("groupname")[0] != null);
	}

	public boolean isApplication(IResponse node) {
		return (node != null) && !isGroup(node) && (node.getAttribute("scottawebtopobjectname")[0] != null);
	}

	/**
	 * The objects of the raw webtop XML, before grouping, root first.
	 */
	public Enumeration getWebtopEnumeration() {
		return getPreOrderEnumeration();
	}

	/**
	 * The grouped view, root first, each group followed by its objects.
	 */
	public Enumeration<IResponse> getWebtopViewEnumeration() {
		if (m_View == null) {
			applyWebtopGroupings();
		}
		return new PreOrderEnumeration(m_View);
	}

	/**
	 * Each group, then its objects sorted on itemAttr and, with withChildren, each object's own
	 * children (such as merged emulator sessions) after it. With sortGroups the groups are sorted
	 * on groupAttr, else they keep the preference order.
	 */
	public synchronized Enumeration<IResponse> getSortedWebtopViewEnumeration(String itemAttr, String groupAttr,
			boolean sortGroups, boolean withChildren) {
		if (m_View == null) {
			applyWebtopGroupings();
		}
		ArrayList<IResponse> list = new ArrayList<IResponse>();
		Enumeration<IResponse> groups = m_View.getChildren();
		if (sortGroups) {
			groups = getSortedEnumeration(groups, groupAttr);
		}
		while (groups.hasMoreElements()) {
			IResponse group = groups.nextElement();
			list.add(group);
			Enumeration<IResponse> items = getSortedEnumeration(group.getChildren(), itemAttr);
			while (items.hasMoreElements()) {
				IResponse item = items.nextElement();
				list.add(item);
				if (withChildren) {
					list.addAll(Collections.list(item.getChildren()));
				}
			}
		}
		return Collections.enumeration(list);
	}

	public synchronized ArrayList<WSObject> getSortedWebtopObjects() {
		return makeList(getSortedWebtopViewEnumeration("cn", "groupname", true, true));
	}

	/**
	 * An event on an object or group of this view tells the observers; a deleted object also
	 * leaves the view. Returns false when the id names nothing here.
	 */
	public synchronized boolean processEvent(String eventId, String action, String eventType) throws RemoteException {
		IResponse node = (eventId != null) ? m_IndexedView.get(eventId) : null;
		if (node == null) {
			return false;
		}
		if ("deleted".equals(action) && node.getParent() != null) {
			IResponse root = node.getParent().getParent();
			if (root == null) {
				node.getParent().removeChild(node);
			} else {
				for (IResponse group : Collections.list(root.getChildren())) {
					for (IResponse copy : Collections.list(group.getChildren())) {
						if (eventId.equals(getIndexName(copy))) {
							group.removeChild(copy);
						}
					}
				}
			}
			m_IndexedView.remove(eventId);
		}
		setChanged();
		notifyObservers(new ChangeEvent(action, eventId));
		return true;
	}

	protected boolean toggleGroupOpenState(String groupId) throws RemoteException {
		IResponse group = m_IndexedView.get(groupId);
		if (!isGroup(group)) {
			return false;
		}
		String isOpen = group.getAttribute("isopen")[0];
		group.setAttribute("isopen", new String[] {"closed".equals(isOpen) ? "open" : "closed"});
		return true;
	}
}
