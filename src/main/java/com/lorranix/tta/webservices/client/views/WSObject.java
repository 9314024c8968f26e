package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.parser.IResponse;

import java.io.Serializable;

/**
 * One entry of a view list handed to the pages: the node, its link and the short name that
 * TreeView.lookupFullName maps back.
 */
public class WSObject implements Serializable {

	private static final long serialVersionUID = -7253385207516096611L;

	private IResponse m_Response;
	private String m_AbsoluteURL;
	private String m_HashName;

	public WSObject(IResponse response) {
		m_Response = response;
	}

	public IResponse getResponse() {
		return m_Response;
	}

	/**
	 * The first value of the node's attribute, or null.
	 */
	public String getAttribute(String name) {
		return m_Response.getAttribute(name)[0];
	}

	public String getAbsoluteURL() {
		return m_AbsoluteURL;
	}

	public void setAbsoluteURL(String url) {
		m_AbsoluteURL = url;
	}

	public String getHashName() {
		return m_HashName;
	}

	public void setHashName(String hashName) {
		m_HashName = hashName;
	}
}
