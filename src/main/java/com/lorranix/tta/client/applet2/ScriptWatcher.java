/*
 * Runs a state machine over Mediator's state codes. run holds Mediator.lock for its whole loop and
 * releases it only inside wait calls, which is when Mediator's setState calls can land. The
 * Started state polls the window every 200 ms for ttaRestarting, then calls it and moves to
 * Running. Running evaluates the pending script each time the counter has changed since the last
 * wake-up.
 */
package com.lorranix.tta.client.applet2;

class ScriptWatcher implements Runnable {

    private Mediator mediator;
    int        pollCount;
    /**
     * Written under the lock, but getState reads it without locking.
     */
    int        state;

    public ScriptWatcher(Mediator mediator) {
        this.mediator = mediator;
        this.state = Mediator.stateStopped;
    }

    public void setState(int s) {
        synchronized (mediator.lock) {
            state = s;
        }
    }

    public int getState() {
        return state;
    }

    public void run() {
        // Starts equal to the counter's initial 0, so nothing runs until the counter changes. For
        // example, a bump from 0 to 1 gives 0 != 1, which evaluates the script and sets seen to 1.
        int seen = 0;
        synchronized (mediator.lock) {
            while (state != Mediator.stateStopped) {
                switch (state) {
                case Mediator.stateCreated:
                    state = Mediator.stateStarted;
                    pollCount = 0;
                    waitForStateChange(2);
                    continue;
                case Mediator.stateStarted:
                    System.out.println("Detecting if js loaded:");
                    Object ttaRestarting = mediator.window
                            .getMember("ttaRestarting");
                    if (!ttaRestarting.toString().equals("undefined")) {
                        mediator.evalScript("ttaRestarting()");
                        state = Mediator.stateRunning;
                    } else {
                        pollCount++;
                        // With 100 attempts, the 101st failed poll shows the page and stops the
                        // worker.
                        if (pollCount > Mediator.maxPollAttempts) {
                            // show main page
                            mediator.showPage();
                            state = Mediator.stateStopped;
                            // This break leaves only the switch; the while condition then sees
                            // Stopped and ends run.
                            break;
                        }
                        try {
                            mediator.lock.wait(200);
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                    continue;
                case Mediator.stateRunning:
                    if (seen != mediator.updateCounter[0])
                        mediator.evalPendingScript();
                    seen = mediator.updateCounter[0];
                    try {
                        // There is no timeout, so only a notifyAll on lock, from Mediator or a
                        // registered component, wakes this.
                        mediator.lock.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    continue;
                case Mediator.stateWaiting:
                    // Marking Stopped first makes Mediator.start() create a new worker, while this
                    // thread lingers up to 2 s before its loop ends.
                    state = Mediator.stateStopped;
                    waitForStateChange(1000 * 2);
                    continue;
                }
            }
        }
    }

    /**
     * Waits until timeMs has passed or the state differs from its value at entry; interrupts are
     * ignored. For example, with 2000 ms and an early wake-up at 500 ms with the same state, it
     * waits again for about 1500 ms.
     */
    void waitForStateChange(int timeMs) {
        int localState = state;
        long current = System.currentTimeMillis();
        long limit = current + timeMs;
        while (limit > current) {
            try {
                mediator.lock.wait(limit - current);
            } catch (InterruptedException e) {
            }
            if (state != localState)
                break;
            current = System.currentTimeMillis();
        }
    }
}
