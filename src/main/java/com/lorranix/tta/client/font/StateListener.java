/*
 * Callback interface taking a single boolean when a state changes.
 */
package com.lorranix.tta.client.font;

public interface StateListener {
    void onStateChanged(boolean state);
}
