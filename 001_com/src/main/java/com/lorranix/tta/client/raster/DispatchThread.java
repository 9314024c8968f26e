package com.lorranix.tta.client.raster;

class DispatchThread extends Thread
{
    private XdeApplet owner;
    protected boolean running;
    /**
     * Sleeps until wake() or shutdown() notifies it; each wake-up sends all pending transfer
     * strings in one batch.
     */
    public void run() {
        running = true;
        while (running) {
            synchronized (this) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                }
            }
            // running is rechecked so that a shutdown wake-up sends nothing.
            if ( running && owner.fileTransfer.hasPending() ) {
                String[] strings = owner.fileTransfer.takePending();
                owner.connection.sendStrings(strings);
            }
        }
    }

    synchronized void wake() {
        notifyAll();
    }
    synchronized void shutdown() {
        running = false;
        notifyAll();
    }

    DispatchThread(XdeApplet applet) {
        this.owner = applet;
        owner = applet;
        running = false;
    }
}
