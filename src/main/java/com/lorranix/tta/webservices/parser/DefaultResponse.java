/*
 * A node of a parsed response tree: an element name, a map from attribute name to an array of
 * values, an ordered list of children, a parent link, a depth level and a per-instance id.
 * addChild is the step that links a child to this node, setting both its parent and its level to
 * one deeper than this node. getAttribute never returns null, which lets parsers write into index
 * 0 of the returned array. clone rebuilds a node, and optionally its subtree, through an
 * IResponseFactory.
 */
package com.lorranix.tta.webservices.parser;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

class DefaultResponse implements IResponse {
	
	private static final long serialVersionUID = 9113728766383970960L;
	
	private static final int CHILD_INITIAL_SIZE = 5;
	
	private static final Object sm_Monitor = new Object();
	/**
	 * Counter shared by every instance; the increment runs under sm_Monitor so concurrent
	 * constructors get distinct ids, the first being 1.
	 */
	private static long sm_Id = 0;
	
	/**
	 * Stays null until a constructor receives a map or setAttribute stores a value; every reader
	 * checks for null first.
	 */
	private Map<String, String[]> m_Attributes;
	private String m_ElementName;
	private int m_Level;
	private List<DefaultResponse> m_Children;
	private IResponse m_Parent;
	private long m_Id;
		
	public DefaultResponse(String _elementName, Hashtable _attributes) {
		synchronized (sm_Monitor) {
			m_Id = ++sm_Id;
		}
		if (_attributes != null) {
			// Sized to the entry count times 4/3 plus 1 so the default load factor does not force
			// a rehash while copying; 6 attributes give a requested capacity of 9. Keys and values
			// are cast, so a non-String key or a non-String[] value throws ClassCastException.
			m_Attributes = new HashMap<String,String[]>(_attributes.size() * 4/3 + 1);
			Set<Map.Entry> entrySet = _attributes.entrySet();
			for (Map.Entry entry : entrySet) {
				String key = (String) entry.getKey();
				m_Attributes.put(key, (String[]) entry.getValue());
			}
		}
		m_ElementName = _elementName;
	}
	
	public DefaultResponse(String _elementName, AbstractMap<String,String[]> _attributes) {
		synchronized (sm_Monitor) {
			m_Id = ++sm_Id;
		}
		if (_attributes != null) {
			// The caller's map is kept, not copied, so later changes made through it show in this
			// node.
			m_Attributes = _attributes;
		}
		m_ElementName = _elementName;
	}
	
	protected void setLevel(int _level) {
		m_Level = _level;
	}
		
	public String[] getAttribute(String _name) {
		String[] value = null;
		if (_name != null && m_Attributes != null ) {
			value = m_Attributes.get(_name);
		}
		// A missing name, a null name and an absent map all yield a new one-element array holding
		// null; writing into it changes nothing here until it is passed back to setAttribute.
		if (value == null) {
			value = new String[1];
			value[0] = null;
		}
		return value;
	}
	
	public Enumeration getAttributeNames() {
		if (m_Attributes != null) {
			return Collections.enumeration(m_Attributes.keySet());
		} else {
			return Collections.enumeration(Collections.<Object>emptySet());
		}
	}
	
	public Enumeration getAttributeValues() {
		if (m_Attributes != null) {
			// Enumerates Map.Entry objects, not the value arrays themselves.
			return Collections.enumeration(m_Attributes.entrySet());
		} else {
			return Collections.enumeration(Collections.<Object>emptySet());
		}
	}
		
	public int getLevel() {
		return m_Level;
	}
		
	public int getChildCount() {
		return (m_Children != null) ? m_Children.size() : 0;
	}
	
	public String getElementName() {
		return m_ElementName;
	}
	
	public Enumeration getChildren() {
		if (m_Children != null) {
			return Collections.enumeration(m_Children);
		} else {
			return Collections.enumeration(Collections.<IResponse>emptyList());
		}
	}
	
	/**
	 * The child must be a DefaultResponse or the cast throws. Its level is computed from this
	 * node's level at the moment of the call and is not pushed down to its own children, and
	 * adding the same child twice stores it twice.
	 */
	public void addChild(IResponse _child) {
		DefaultResponse child = (DefaultResponse) _child;
		child.setLevel(m_Level + 1);
		if (m_Children == null) {
			m_Children = new ArrayList<DefaultResponse>(CHILD_INITIAL_SIZE);
		}
		m_Children.add(child);
		child.setParent(this);
	}
	
	public void removeChild(IResponse _child) {
		if (m_Children != null) {
			DefaultResponse child = (DefaultResponse) _child;
			// Removes the first matching entry only; the removed child keeps its parent link and
			// level.
			m_Children.remove(child);
		}
	}
	
	public void setAttribute(String _name, String[] _value) {
		if (_name != null) {
			// A null value means remove the attribute, so a null value is never stored.
			if (_value == null) {
				if (m_Attributes != null) {
					m_Attributes.remove(_name);
				}
			} else {
				if (m_Attributes == null) {
					m_Attributes = new HashMap<>();
				}
				m_Attributes.put(_name, _value);
			}
		}
	}

	
	public IResponse getParent() {
		return m_Parent;
	}
	
	public void setParent(IResponse _parent) {
		m_Parent = _parent;
	}
	
	/**
	 * Value arrays are shared with this node, not copied. Children are cloned only when
	 * _cloneChildren is true.
	 */
	public IResponse clone(boolean _cloneChildren, IResponseFactory _factory) {
		IResponse copy = null;
		HashMap<String,String[]> attribs = new HashMap<>();
		for (Enumeration names = getAttributeNames(); names.hasMoreElements(); ) {
			String name = (String) names.nextElement();
			attribs.put(name, getAttribute(name));
		}
		// Attributes are read through getAttribute, so the copy's map holds the very same arrays.
		// The factory chooses the copy's concrete type, and each cloned child is re-levelled by
		// addChild relative to the copy.
		copy = _factory.newResponseObject2(getElementName(), attribs);
		if (_cloneChildren) {
			for (Enumeration children = getChildren(); children.hasMoreElements(); ) {
				copy.addChild(((IResponse) children.nextElement()).clone(_cloneChildren, _factory));
			}
		}
		return copy;
	}
}
