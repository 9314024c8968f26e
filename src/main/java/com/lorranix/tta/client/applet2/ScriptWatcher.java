package com.lorranix.tta.client.applet2;

class ScriptWatcher implements Runnable {

    private Mediator o;
    int        pollCount;
    int        state;

    public ScriptWatcher(Mediator p) {
        this.o = p;
        this.state = Mediator.stateStopped;
    }

    public void setState(int s) {
        synchronized (o.lock) {
            state = s;
        }
    }

    public int getState() {
        return state;
    }

    public void run() {
        int seen = 0;
        synchronized (o.lock) {
            while (state != Mediator.stateStopped) {
                switch (state) {
                case Mediator.stateCreated:
                    state = Mediator.stateStarted;
                    pollCount = 0;
                    waitForStateChange(2);
                    continue;
                case Mediator.stateStarted:
                    System.out.println("Detecting if js loaded:");
                    Object ttaRestarting = o.window
                            .getMember("ttaRestarting");
                    if (!ttaRestarting.toString().equals("undefined")) {
                        o.evalScript("ttaRestarting()");
                        state = Mediator.stateRunning;
                    } else {
                        pollCount++;
                        if (pollCount > Mediator.maxPollAttempts) {
                            // show main page
                            o.showPage();
                            state = Mediator.stateStopped;
                            break;
                        }
                        try {
                            o.lock.wait(200);
                        } catch (InterruptedException e) {
                            continue;
                        }
                    }
                    continue;
                case Mediator.stateRunning:
                    if (seen != o.updateCounter[0])
                        o.evalPendingScript();
                    seen = o.updateCounter[0];
                    try {
                        o.lock.wait();
                    } catch (InterruptedException e) {
                        continue;
                    }
                    continue;
                case Mediator.stateWaiting:
                    state = Mediator.stateStopped;
                    waitForStateChange(1000 * 2);
                    continue;
                }
            }
        }
    }

    void waitForStateChange(int timeMs) {
        int localState = state;
        long current = System.currentTimeMillis();
        long limit = current + timeMs;
        while (limit > current) {
            try {
                o.lock.wait(limit - current);
            } catch (InterruptedException e) {
            }
            if (state != localState)
                break;
            current = System.currentTimeMillis();
        }
    }
}
