/*
 * Holds a debug constant that is fixed off; both setters ignore their arguments.
 */
package app.tls;

class ProtocolOptions {

	static final boolean DEBUG_ENABLED = false;

	void setDebug(boolean b) {
	}

	void setServerMode(boolean b) {
	}
}
