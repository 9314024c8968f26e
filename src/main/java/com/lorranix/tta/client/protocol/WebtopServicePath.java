/*
 * Builds webtop service paths under a host on fixed port 1009, optionally appending the object
 * name without quoting it.
 */
package com.lorranix.tta.client.protocol;

public class WebtopServicePath extends ObjectPath {
	
	public WebtopServicePath(String host) {
		super(host, 1009);
		path += separator + "_service/sco/tta/webtop";
	}

	public WebtopServicePath(String host, String objectName) {
		super(host, 1009);
		path += separator + "_service/sco/tta/webtop" + separator + objectName;
	}
	
}
