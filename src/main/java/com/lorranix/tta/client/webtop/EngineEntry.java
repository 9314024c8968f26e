/*
 * Holds one engine's name, its path state ("UNSET" until given), its connection and its object
 * panels, and lets the registry tear the connection down before an entry is dropped or replaced.
 */
package com.lorranix.tta.client.webtop;

public class EngineEntry {
	private String name;
	private String state = new String("UNSET");
	private WebtopConnection2 connection;
	private ObjectPanel[] objects;

	public EngineEntry(String name) {
		this.name = name;
	}

	public EngineEntry(String name, String state) {
		this.name = name;
		this.state = state;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public WebtopConnection2 getConnection() {
		return connection;
	}

	public void setConnection(WebtopConnection2 connection) {
		this.connection = connection;
	}

	public ObjectPanel[] getObjects() {
		return objects;
	}

	public void setObjects(ObjectPanel[] objects) {
		this.objects = objects;
	}
	public void release() {
		closeConnection();
		objects = null;
	}

	/**
	 * Releases, resets and detaches the host from the connection but keeps the reference; a null
	 * connection is skipped.
	 */
	public void closeConnection() {
		if (connection != null) {
			connection.release();
			connection.reset();
			connection.setScriptEngine((WebtopHost)null);
		}
	}

	public String toString() {
		return name;
	}
}
