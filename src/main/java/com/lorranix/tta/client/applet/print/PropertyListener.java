/*
 * Callback for a key that is set to a boolean value, removed, or requested.
 */
package com.lorranix.tta.client.applet.print;

public interface PropertyListener {
    void onPropertySet(String key, boolean value);
    void onPropertyRemoved(String key);
    void onPropertyRequested(String key);
} // PropertyListener
