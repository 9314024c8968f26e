/*
 * Holds a response tree for a view and parses it only when first needed: setRawXML stores the XML,
 * and the first reader, such as getObjectCount, getFirstChild or getIndexedModel, triggers the
 * parse. Parsing clears the name index, drops the raw text and calls the subclass hook
 * parsingDone. The index is rebuilt on demand from a pre-order walk keyed by the subclass's
 * getIndexName. makeList turns an enumeration into WSObject entries and records a
 * hash-to-full-name map that lookupFullName reads back.
 */
package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IServiceLocator;
import com.lorranix.tta.webservices.ServiceLocatorHolder;
import com.lorranix.tta.webservices.parser.DefaultResponseFactory;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.IResponseFactory;
import com.lorranix.tta.webservices.parser.PreOrderEnumeration;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Observable;
import java.util.List;

abstract class TreeView extends Observable implements Serializable {

	private static final long serialVersionUID = 1330421753458734386L;
	
	/**
	 * Parse states held in m_XmlParsed; once PARSED_OK or PARSE_FAILED, the current model is
	 * reused until setRawXML sets NOT_PARSED again.
	 */
	private static final int NOT_PARSED = 0;
	private static final int PARSED_OK = 1;
	private static final int PARSE_FAILED = 2;

	protected String m_SessionId;

	private String m_Name;
	protected IServiceLocator m_Locator;
	private IResponse m_Model;
	/**
	 * Maps index name to node; index() fills it lazily and each parse clears it, and nodes whose
	 * index name is null are left out.
	 */
	private HashMap<String, IResponse> m_IndexedModel = new HashMap<String, IResponse>();
	/**
	 * Maps a decimal hash string to a full name; every makeList call rebuilds it, so
	 * lookupFullName only resolves names from the most recent list.
	 */
	private HashMap<String, String> m_NameMap = new HashMap<String, String>(4);
	private String m_RawXML;
	private int m_XmlParsed = NOT_PARSED;

	/**
	 * Returns null for a hash that the last makeList call did not produce.
	 */
	public String lookupFullName(String hashName) {
		return m_NameMap.get(hashName);
	}
		
	public String getAbsoluteURL(IResponse resp) {
		return "";
	}
		
	static class ResponseComparator implements Comparator<IResponse>, Serializable {
		private static final long serialVersionUID = 4676703626770067137L;
		private String m_AttName;
		
		public ResponseComparator(String attName) {
			m_AttName = attName;
		}
		
		/**
		 * Orders by the first value of the named attribute; a null value sorts before any non-null
		 * one, and two nulls compare equal.
		 */
		public int compare(IResponse resp, IResponse otherResp) {
			String thisAtt = resp.getAttribute(m_AttName)[0];
			String otherAtt = otherResp.getAttribute(m_AttName)[0];
			if (thisAtt != null) {
				if (otherAtt != null ) {
					return thisAtt.compareTo(otherAtt);
				}
				else {
					return 1;
				}
			}
			else {
				if (otherAtt != null) {
					return -1;
				}
			}
			return 0;
		}
	}
	
	static class ChangeEvent {
	    private String m_Action;
	    private String m_Name;
	    
	    protected ChangeEvent(String action, String name) {
	        m_Action = action;
	        m_Name = name;
	    }
	    
	    protected String getAction() { return m_Action; }
	    protected String getName() { return m_Name; }
	}
	    
	protected TreeView(String doclitSessionCookie,
				       String name)
	{
		
		m_SessionId = doclitSessionCookie;			
		m_Name = name;

		// The default locator comes from the shared holder; setLocator replaces it for this view
		// only.
		m_Locator = ServiceLocatorHolder.getLocator();
	} 
		
	protected void setLocator(IServiceLocator locator) {
		m_Locator = locator;
	}

	protected String getRawXML() {
		return m_RawXML;
	}

	protected abstract String getIndexName(IResponse child);
	protected abstract void parsingDone(IResponse parsedObject);
	
	protected IResponseFactory getResponseFactory() {
		return DefaultResponseFactory.newInstance();
	}

	/**
	 * Resetting the flag makes the next reader parse again; the private parseXML calls this too,
	 * so it must set PARSED_OK afterwards.
	 */
	protected void setRawXML(String rawXML) {
		m_RawXML = rawXML;
		m_XmlParsed = NOT_PARSED;
	}
        
	/**
	 * Never returns null: a null parser result becomes an empty tta:response root, so callers can
	 * still add and count children.
	 */
	protected IResponse parseXML(String xmlIn) {

		IResponse model = null;
		model = new ResponseParser().parse(xmlIn);
		if (model == null) {
			model = getResponseFactory().newResponseObject2("tta:response", null);
		}
		
		return model;
	}
	
	protected Enumeration getPreOrderEnumeration() {
		parseXML();
		return new PreOrderEnumeration(m_Model);
	}
		
	/**
	 * Parses and indexes on demand, and returns null for a null name or for a name no node
	 * carries; if two nodes share an index name, the later one in pre-order wins.
	 */
	protected IResponse getIndexedModel(String indexName) {
		parseXML();
		index();
		
		if (indexName != null)
			return m_IndexedModel.get(indexName);
		else
			return null;
	}

	protected synchronized void addChildObject(IResponse child) {
		parseXML();
		m_Model.addChild(child);
	}

	protected int getObjectCount() {
		parseXML();
		return m_Model.getChildCount();
	}

	/**
	 * A null parent yields the root model itself, so a walk can start with getFirstChild(null); a
	 * parent with no children yields null.
	 */
	protected IResponse getFirstChild(IResponse parent) {
		parseXML();
		if (parent != null) {
			Enumeration children = parent.getChildren();
			if (children.hasMoreElements()) {
				return (IResponse) children.nextElement();
			} else {
				return null;
			}
		} else {
			return m_Model;
		}
	}

	protected void setSessionCookie(String cookie) {
		m_SessionId = cookie;
	}

	/**
	 * Both null counts as unchanged, exactly one null counts as changed, and otherwise the result
	 * is plain string inequality.
	 */
	protected boolean queryChanged(String thisQuery, String thatQuery) {

		boolean result = false;

		if ((thisQuery != null) && (thatQuery != null)) {
			result = !thisQuery.equals(thatQuery);

		} else if ((thisQuery != null) || (thatQuery != null)) {
			result = true;
		}

		return result;
	}
        
    // strict equality test on arrays of strings, order ignored on ==.
	protected boolean queryChanged(String[] thisQuery, String[] thatQuery) {
		
		boolean result = false;

		if ((thisQuery != null) && (thatQuery != null)) {
			if (thisQuery.length != thatQuery.length) {
				result = true;
			}
			else {
				// cycle through each array, matching items; each item of thatQuery matches once
				boolean[] used = new boolean[thatQuery.length];
				// Compares as multisets: {"a","b"} vs {"b","a"} matches a at index 1 and b at
				// index 0, so unchanged; {"a","a"} vs {"a","b"} finds no unused match for the
				// second a, so changed.
				for (int i=0; i<thisQuery.length; i++) {
					boolean match = false;
					for (int j=0; j<thisQuery.length; j++) {
						// The probe starts at position i and wraps around, so arrays in the same
						// order match on the first try; the lengths are equal here, so
						// thisQuery.length also bounds thatQuery.
						int k = (i+j) % thisQuery.length;
						if (!used[k] && thisQuery[i].equals(thatQuery[k])) {
							used[k] = true;
							match = true;
							break;
						}
					}
					if (match == false) {
						result = true;
						break;
					}
				}
			}
		}
		else if ((thisQuery != null) || (thatQuery != null)) {
			result = true;
		}

		return result;
	}

	protected void addIndexedModel(String key, IResponse child) {
		if (key != null)
			m_IndexedModel.put(key, child);
	}

	protected void removeIndexedModel(String key) {
		if (key != null)
			m_IndexedModel.remove(key);
	}

	/**
	 * Each entry gets its URL from getAbsoluteURL and, when getIndexName is non-null, a hash name
	 * such as "96354" for "abc" (String.hashCode in decimal); of two full names with the same
	 * hash, only the later one stays in the map.
	 */
	protected ArrayList<WSObject> makeList(Enumeration enumerator) {
		
		ArrayList<WSObject> newList = new ArrayList<WSObject>();
		m_NameMap.clear();

		while (enumerator.hasMoreElements()) {
			IResponse child = (IResponse)enumerator.nextElement();
			WSObject entry = new WSObject(child);
			entry.setAbsoluteURL(getAbsoluteURL(child));
			
			String fullName = getIndexName(child);
			if (fullName != null) {
				String hashName = Integer.toString(fullName.hashCode());
				entry.setHashName(hashName);
				m_NameMap.put(hashName, fullName);
			}
			newList.add(entry);
		}
		return newList;
	}

	/**
	 * A null enumeration gives an empty one, and a null attribute returns the input untouched;
	 * otherwise the input is drained, so only the returned enumeration is usable.
	 */
	public Enumeration<IResponse> getSortedEnumeration(Enumeration enumeration, String attName) {
		
		if (enumeration == null) {
			return Collections.enumeration(Collections.EMPTY_SET);
		}
		
		if (attName == null) {
			return enumeration;
		}
		
		ResponseComparator comparator = new ResponseComparator(attName);
		// A stable sort: responses that compare equal all stay, in their incoming order.
		List<IResponse> sortedList = new ArrayList<IResponse>();
		while (enumeration.hasMoreElements()) {
			sortedList.add((IResponse)enumeration.nextElement());
		}
		Collections.sort(sortedList, comparator);
		
		return Collections.enumeration(sortedList);
	}

	/**
	 * Walks the tree only while the index is empty; any entry already present, including one added
	 * through addIndexedModel after parsing, skips the walk.
	 */
	private void index() {

		if (m_IndexedModel.isEmpty()) {

			PreOrderEnumeration nodes = new PreOrderEnumeration(m_Model);
			while (nodes.hasMoreElements()) {
				IResponse node = (IResponse) nodes.nextElement();
				addIndexedModel(getIndexName(node), node);
			}
		}
	}
	
	private void parseXML() {
		try {
			// Parses at most once per setRawXML; later calls return at once.
			if (m_XmlParsed == NOT_PARSED) {
				m_Model = this.parseXML(getRawXML());
				m_IndexedModel.clear();
				// Drops the raw text; setRawXML also resets the flag to NOT_PARSED, so PARSED_OK
				// has to be set after this call.
				setRawXML(null);
				m_XmlParsed = PARSED_OK;
				// The hook runs after the flag is set, so a reader called from parsingDone sees
				// the parsed model instead of starting another parse.
				parsingDone(m_Model);
			}
		}
		catch(Exception e) {
			// Any failure, in parsing or in parsingDone, leaves an empty tta:response root and
			// PARSE_FAILED, so later reads see an empty tree and no retry happens until setRawXML.
			m_Model = getResponseFactory().newResponseObject2("tta:response", null);
			m_XmlParsed = PARSE_FAILED;
		}
		return;
	}
			
} // TreeView
