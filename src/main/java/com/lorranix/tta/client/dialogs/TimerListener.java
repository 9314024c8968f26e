/*
 * Receives timer ticks carrying a millisecond value; a handler may throw IOException.
 */
package com.lorranix.tta.client.dialogs;

import java.io.IOException;

public interface TimerListener {
    void onTick(long timerMillis) throws IOException;
}
