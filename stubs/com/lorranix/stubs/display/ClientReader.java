// Display stand-in (not part of the product): reads the frames the display client sends back
// ([type u8][length u16 little-endian][body]) and prints one line for each, named by the
// session's kind; the script waits on it for a given type.
package com.lorranix.stubs.display;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

class ClientReader implements Runnable {
    private final DataInputStream in;
    private final DisplaySession session;
    private final PrintStream log;
    private final Set<Integer> seen = new HashSet<>();
    private boolean closed;

    ClientReader(InputStream in, DisplaySession session, PrintStream log) {
        this.in = new DataInputStream(in);
        this.session = session;
        this.log = log;
    }

    public void run() {
        try {
            while (true) {
                int type = in.readUnsignedByte();
                int len = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] body = new byte[len];
                in.readFully(body);
                log.println("client " + session.describe(type, body));
                synchronized (this) {
                    seen.add(type);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            log.println("client closed the session");
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    /** Blocks until a frame of the type has come (or the client has gone). */
    synchronized void awaitType(int type) throws InterruptedException, IOException {
        while (!seen.contains(type)) {
            if (closed) {
                throw new IOException("client closed before sending type " + type);
            }
            wait();
        }
        seen.remove(type);
    }

    synchronized void awaitClose() throws InterruptedException {
        while (!closed) {
            wait();
        }
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) | ((b[i + 1] & 0xff) << 8);
    }

    static int s16(byte[] b, int i) {
        return (short) u16(b, i);
    }
}
