/*
 * Builds an object path from the host, a separator and the fixed print-service path, on the given
 * port.
 */
package com.lorranix.tta.client.protocol;

public class PrintServicePath extends ObjectPath {
	protected final static String PRINT_SERVICE_PATH = "_service/sco/tta/print";

	public PrintServicePath(String host, int port) {
		super(host + separator + PRINT_SERVICE_PATH, port);
	}

}
