package com.lorranix.tta.client.raster;

/**
 * Base of the display connections: a connection the packet reader reports to and that can be
 * dropped as a whole.
 */
abstract class BaseConnection implements PacketListener {
    public abstract void close();

    public void disconnect() {
        close();
    }
}
