package com.lorranix.tta.webservices.client.views;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One item the server asks for during a multi-step login: the attribute to send back in
 * authenticateMoreInfo, and features such as its prompt.
 */
public class DataRequest implements Serializable {

	private static final long serialVersionUID = 3981447216502871330L;

	private String m_AttrName;
	private HashMap<String, String> m_Features = new HashMap<String, String>(4);

	public DataRequest(String attrName) {
		m_AttrName = attrName;
	}

	public String getAttrName() {
		return m_AttrName;
	}

	public void setFeature(String name, String value) {
		m_Features.put(name, value);
	}

	public String getFeature(String name) {
		return m_Features.get(name);
	}
}
