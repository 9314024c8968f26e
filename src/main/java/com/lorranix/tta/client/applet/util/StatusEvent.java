package com.lorranix.tta.client.applet.util;

import java.util.EventObject;

/**
 * The answer to a question, from the window that asked it.
 */
public class StatusEvent extends EventObject {
    public StatusEvent(Object source) {
        super(source);
    }
}
