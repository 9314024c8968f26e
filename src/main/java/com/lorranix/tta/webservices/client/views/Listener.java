package com.lorranix.tta.webservices.client.views;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * State of server sessions shared by every SessionBean in this class loader, keyed by the session
 * ID. An ended session is CLEARED, so other beans on it stop taking themselves as authenticated.
 */
class Listener implements Serializable {

	private static final long serialVersionUID = -2399640718871245530L;

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_TRUE = 1;
	public static final int STATE_FALSE = 2;
	public static final int STATE_CLEARED = 3;

	private static final Map<String, Integer> sm_Auth = new ConcurrentHashMap<String, Integer>();
	private static final Map<String, Integer> sm_Tcc = new ConcurrentHashMap<String, Integer>();

	public void remove(String sessionId) {
		if (sessionId != null) {
			sm_Tcc.remove(sessionId);
			sm_Auth.put(sessionId, Integer.valueOf(STATE_CLEARED));
		}
	}

	public int isAuthenticated(String sessionId) {
		return state(sm_Auth, sessionId);
	}

	public int haveTccConnection(String sessionId) {
		return state(sm_Tcc, sessionId);
	}

	public void setTccConnection(String sessionId, int state) {
		if (sessionId != null) {
			sm_Tcc.put(sessionId, Integer.valueOf(state));
		}
	}

	private static int state(Map<String, Integer> map, String sessionId) {
		Integer state = (sessionId != null) ? map.get(sessionId) : null;
		return (state != null) ? state.intValue() : STATE_UNKNOWN;
	}
}
