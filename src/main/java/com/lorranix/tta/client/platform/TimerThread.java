/*
 * A thread that starts itself on construction, waits the delay, then calls the callback once or
 * repeatedly. cancel clears both flags and wakes the wait, so a pending callback is skipped and
 * the loop ends.
 */
package com.lorranix.tta.client.platform;

public class TimerThread extends Thread  {
  private boolean active;
  private boolean repeating;
  private long delayMillis;
  private TimerCallback callback;

  public TimerThread(TimerCallback timerCallback, long delay, boolean repeat) {
    this(timerCallback, delay, repeat, null);
  }

  public TimerThread(TimerCallback callback, long delay, boolean repeat, String name) {
    if (name == null) {
      name = "UtilTimer";
    }
    setName(name);
    this.active = true;
    this.repeating = repeat;
    this.delayMillis = delay;
    this.callback = callback;
    start();
  }

  public synchronized TimerThread cancel() {
    this.active = false;
    this.repeating = false; 
    notifyAll();
    return null;
  }

  public void run() {
    try {
      do {
        synchronized(this) {
          if (active) {
            // The wait and the callback run under the same lock that cancel takes, so cancel
            // blocks while a callback is running. A delay of 0 waits until notified.
            wait(delayMillis);
          }
          if (active) {
            callback.onTimerFired(this);
          }
        }
      } while (repeating);
    }
    catch (InterruptedException ex) {
      return;
    }
  }
}
