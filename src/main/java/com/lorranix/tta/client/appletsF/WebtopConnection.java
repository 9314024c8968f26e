package com.lorranix.tta.client.appletsF;

import com.lorranix.tta.client.bootstrap.Transport;

/**
 * The WebtopConnection object allows access to login status and to features of
 * the session.
 */

public class WebtopConnection {

	/**
	 * Never null once the constructor returns.
	 */
	private Transport connection;
	
	/**
	 * Rejects a null Transport at once so every accessor can use it without checks.
	 */
	public WebtopConnection(Transport connection){
		this.connection = connection;
		if (this.connection == null) {
			throw new NullPointerException();
		}
	}    
    
	/**
	 * Returns the Transport's state value unchanged.
	 */
	public final int getLoginState(){
		return connection.getState();
	}    
    
	/**
	 * Returns the Transport's session token as the extended error text.
	 */
	public final String getLoginExtendedError(){
		return connection.getSessionToken();
	}	

	/**
	 * Set single string feature on the session.
	 */
	public final void setFeature(String feature, String value){
		connection.getSessionInfo().put(feature, value);
	}
	
	/**
	 * Query single string feature from the session.
	 */
	public final String getFeature(String feature, String defaultValue){
		// Both arguments go to the session info exactly as given.
		return connection.getSessionInfo().getSetting(feature, defaultValue);
	}
	
	
	
}
