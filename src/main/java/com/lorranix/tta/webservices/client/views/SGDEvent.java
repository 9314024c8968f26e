package com.lorranix.tta.webservices.client.views;

import java.util.EventObject;

/**
 * One name/action/data triple read from the client helper's event stream, stamped by
 * RegisterSGDEvent with the registration's cookie, handler URL, target and ID.
 */
public class SGDEvent extends EventObject {

	private static final long serialVersionUID = -4126417393757164018L;

	private String m_Name;
	private String m_Action;
	private String m_Data;
	private String m_SessionCookie;
	private String m_URL;
	private String m_Target;
	private String m_Id;

	public SGDEvent(Object source) {
		super(source);
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getAction() {
		return m_Action;
	}

	public void setAction(String action) {
		m_Action = action;
	}

	public String getData() {
		return m_Data;
	}

	public void setData(String data) {
		m_Data = data;
	}

	public String getSessionCookie() {
		return m_SessionCookie;
	}

	public void setSessionCookie(String cookie) {
		m_SessionCookie = cookie;
	}

	public String getURL() {
		return m_URL;
	}

	public void setURL(String url) {
		m_URL = url;
	}

	public String getTarget() {
		return m_Target;
	}

	public void setTarget(String target) {
		m_Target = target;
	}

	public String getID() {
		return m_Id;
	}

	public void setID(String id) {
		m_Id = id;
	}
}
