/*
 * Called by TimerThread each time its delay elapses while it is still active.
 */
package com.lorranix.tta.client.platform;

public interface TimerCallback {
    void onTimerFired(TimerThread timer);
}
