package com.lorranix.tta.webservices.client.views;

import com.lorranix.tta.webservices.IConstants;
import com.lorranix.tta.webservices.IFaultCodes;
import com.lorranix.tta.webservices.TTAException;
import com.lorranix.tta.webservices.parser.IResponse;
import com.lorranix.tta.webservices.parser.ResponseParser;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Enumeration;

/**
 * Generic class to encapsulate access and maintenance of information
 * about an active session.
 */
public class SessionMonitor implements IConstants, IFaultCodes, Serializable {

	private static final long serialVersionUID = 3916447799392577903L;

	// Constants
	private static final String[] SESSID_ATTR = { "serverattributes:scottasessionid" };
	private static final String[] EQUIV_ATTR = { "serverattributes:scottasessiontemplateowner" };
	private static final String SS_SUFFIX = "/axis/services/serverside";
	private static final String SS_METHOD = "status";
	private static final String SS_CONNTYPE = "permanent";

	private static final String[] nonCriticalFaultCodes = {
		"Server.AlreadyRegistered"
	};
	
	// Member variables
	private String m_sessionCookie;
	private String m_serverSideUrl;
	private String m_sessionId;
	private SessionBean m_sessionBean;
	private boolean m_bAllowServerLookup;
	
	/**
	 * Constructor.
	 * @throws TTAException If the session ID cannot be obtained from the cookie.
	 */
	public SessionMonitor(String sessionCookie,
						  String serverUrl, boolean allowServerLookup) throws TTAException {
		m_sessionCookie = sessionCookie;
		m_serverSideUrl = serverUrl + SS_SUFFIX;
		// The bean must exist before the next line, because getSessionIdFromCookie looks up the
		// session through m_sessionBean.
		m_sessionBean = new SessionBean(m_sessionCookie);
		m_sessionId = this.getSessionIdFromCookie(m_sessionCookie);
		m_bAllowServerLookup = allowServerLookup;
	}

	/**
	 * Accessor function for the session cookie.
	 */
	public String getSessionCookie() {
		return m_sessionCookie;
	}

	/**
	 * Accessor function for the session ID.
	 */
	public String getSessionId() {
		return m_sessionId;
	}

	/**
	 * Method to return the session ID by looking up the session.
	 * @param sessionCookie
	 * @return the session ID
	 */
	protected String getSessionIdFromCookie(String sessionCookie) throws TTAException {
		try {
			String xmlResp = m_sessionBean.lookupSession(SESSID_ATTR);
			IResponse respObj = new ResponseParser().parse(xmlResp);
			Enumeration <?> enumResp = respObj.getChildren();
			// With no child or no attribute in the response, m_sessionId keeps its current value,
			// which is null during construction.
			if (enumResp.hasMoreElements()) {
				IResponse childObj = (IResponse) enumResp.nextElement();
				Enumeration <?> enumAttrs = childObj.getChildren();
				if (enumAttrs.hasMoreElements()) {
					IResponse attrObj = (IResponse) enumAttrs.nextElement();
					// Only the first value of the attribute is used.
					m_sessionId = attrObj.getAttribute("scottasessionid")[0];
				}
			}
		} catch (RemoteException e) {
			// Take care of invalid session cookie.
			throw new TTAException("Client.InvalidSessionCookie", 
					"Could not get session ID from cookie", null);
		}
		return m_sessionId;
	}

	/**
	 * Method to register the session. Registration is not performed.
	 * @throws TTAException 
	 */
	protected void registerSession() throws TTAException {
	}

    /**
     * Method to report the currently known status of the session.
     */
    public boolean isSessionActive() {
    	boolean active = false;
    	// The result is true only when lookups are allowed and the lookup does not throw
    	// RemoteException; in every other case it is false.
    	if (m_bAllowServerLookup) {
	    	try {
				m_sessionBean.lookupSession(EQUIV_ATTR);
				active = true;
			} catch (RemoteException ex) {
			}
    	}
    	return active;
    }
}
