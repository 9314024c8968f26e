/*
 * Links a webtop session bean to an HTTP session through binding events. On binding it picks up
 * the server-side handler stored in the HTTP session. On unbinding it ends the session, saves its
 * data, or just drops the server session id from ssListener, depending on the lifetime flag and
 * the authentication state.
 */
package com.lorranix.tta.webservices.client.views;

import java.rmi.RemoteException;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class WebtopSessionJSP extends SessionBean implements
		HttpSessionBindingListener {

	private static final long serialVersionUID = -4914125031344960649L;

	private boolean m_TiedToJSPSessionLifetime;

	public WebtopSessionJSP(boolean tiedToJSPSession) {
		super();
		m_TiedToJSPSessionLifetime = tiedToJSPSession;
	}

	public WebtopSessionJSP(String sessionCookie, boolean tiedToJSPSession) {
		super(sessionCookie);
		m_TiedToJSPSessionLifetime = tiedToJSPSession;
	}

	public void valueBound(HttpSessionBindingEvent event) {

		// copy the serverside handler from the HTTP session, if present
		Object handler = event.getSession().getAttribute("serversidehandler");

		if (handler != null)
			addValue("serversidehandler", handler);

	}

	public void valueUnbound(HttpSessionBindingEvent event) {

		try {

			// Read before branching; a RemoteException here or in any branch is swallowed, so the
			// container's unbinding goes on.
			String serverSessionId = getAttribute("serverattributes",
					"scottasessionid");

			if (m_TiedToJSPSessionLifetime) {
				endSession(true);

			} else if (haveAuthentication() && !isEndingSession()) {
				persistData();
			} else {
				if (serverSessionId != null)
					ssListener.remove(serverSessionId);
			}

		} catch (RemoteException re) {
			// ignore
		}

	}

}
