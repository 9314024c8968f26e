package com.lorranix.tta.webservices.client.views;

import java.util.EventListener;

/**
 * Receives the events an SGDEventReader or RegisterSGDEvent delivers. An event whose name, action
 * and data are all null tells that the reader has stopped.
 */
public interface SGDListener extends EventListener {

	public void onSGDEvent(SGDEvent event);
}
