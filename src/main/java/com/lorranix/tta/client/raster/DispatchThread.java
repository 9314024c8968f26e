/*
 * Background sender that waits on its own monitor until wake() is called, then takes any pending
 * strings from the owner's file transfer and sends them over the owner's connection. shutdown()
 * clears running and wakes the thread so the loop ends. If shutdown comes before run() starts, the
 * loop never runs.
 */
package com.lorranix.tta.client.raster;

class DispatchThread extends Thread
{
    private XdeApplet owner;
    protected boolean running;
    private boolean wakeRequested;
    private boolean shutdownRequested;
    public void run() {
        synchronized (this) {
            running = !shutdownRequested;
        }
        while (running) {
            synchronized (this) {
                try {
                    while (running && !wakeRequested) {
                        this.wait();
                    }
                } catch (InterruptedException e) {
                }
                // Clearing the flag after waking merges several wake() calls made during one send
                // into a single extra pass.
                wakeRequested = false;
            }
            if ( running && owner.fileTransfer.hasPending() ) {
                String[] strings = owner.fileTransfer.takePending();
                owner.connection.sendStrings(strings);
            }
        }
    }

    synchronized void wake() {
        wakeRequested = true;
        notifyAll();
    }
    synchronized void shutdown() {
        running = false;
        shutdownRequested = true;
        notifyAll();
    }

    DispatchThread(XdeApplet applet) {
        this.owner = applet;
        owner = applet;
        running = false;
    }
}
