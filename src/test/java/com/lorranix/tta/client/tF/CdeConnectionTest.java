package com.lorranix.tta.client.tF;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.dialogs.BaseDialog;
import com.lorranix.tta.client.dialogs.SessionContext;
import com.lorranix.tta.client.dialogs.SessionState;
import com.lorranix.tta.client.platform.PageFixture;
import java.applet.Applet;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 3: the device data channel. A service launch (ASAD, AIP/L) opens it; INIT, the server's
 * CONFIG answered by the client's CONFIG and ACK, then DATA both ways, BYE at the end.
 */
class CdeConnectionTest {

    /** The caller's side, as the client-access and drive-mapping applets give it. */
    static class Device implements CdeCallback, SessionContext {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final SessionState state = new SessionState();
        final URL codeBase;

        Device(URL codeBase) {
            this.codeBase = codeBase;
            state.setApplication("XTerm");
        }

        public void onStateChanged(int state, boolean socketClosed, boolean logout) {
            events.add("state " + state);
        }

        public Applet getApplet() {
            return null;
        }

        public void onConfigured() {
            events.add("configured");
        }

        public void onData(byte[] data, int offset) {
            events.add(data.clone());
        }

        public void configure(String file, int mem, String units, int w, int h, int dw, int dh) {
        }

        public Frame getParentFrame() {
            return null;
        }

        public void showMessage(int type, String message) {
        }

        public void startSession(BaseDialog dialog) {
        }

        public String getParameter2(String key) {
            return null;
        }

        public URL getCodeBase() {
            return codeBase;
        }

        public SessionState getSessionData() {
            return state;
        }

        public void removeTimer() {
        }

        public void releaseResources() {
        }
    }

    static void write(OutputStream out, int type, int flags, byte[] data) throws IOException {
        int len = data == null ? 0 : data.length;
        out.write(new byte[] {(byte) type, (byte) flags, (byte) len, (byte) (len >> 8), 1, 0, 0, 0});
        if (len > 0) {
            out.write(data);
        }
        out.flush();
    }

    static int[] read(DataInputStream in) throws IOException {
        byte[] h = new byte[8];
        in.readFully(h);
        int len = (h[2] & 0xff) | ((h[3] & 0xff) << 8);
        in.readFully(new byte[len]);
        return new int[] {h[0], len};
    }

    @Test
    @Timeout(60)
    void carriesRecordsBothWays() throws Exception {
        final LinkedBlockingQueue<Object> server = new LinkedBlockingQueue<>();
        final byte[] record = "smb://host\uE8000\uE800//host/share".getBytes("UTF-8");
        SessionKinds.register("test", (socket, in, out, app) -> {
            DataInputStream din = new DataInputStream(in);
            server.add("init " + read(din)[0]);
            // CONFIG: size 5, server version, no compression; ask for an ack
            write(out, CdeCallback.MSG_CONFIG, CdeConnection.FLAG_ACK, new byte[] {5, 1, 0, 0, 0, 0});
            server.add("config " + read(din)[0] + " " + read(din)[0]);
            write(out, CdeCallback.MSG_DATA, CdeConnection.FLAG_ACK, record);
            server.add("ack " + read(din)[0]);
            int[] data = read(din);
            server.add("data " + data[0] + " " + data[1]);
            write(out, CdeCallback.MSG_BYE, 0, null);
        });
        PageFixture page = new PageFixture();
        try {
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals(0, t.login("alice", "alicepw", null));
            Device device = new Device(page.codeBase);
            CdeConnection cde = new CdeConnection(device, 0, t, false);
            cde.initialise();
            cde.setSessionType("cdm");
            cde.startCdeThread(0);

            assertEquals("init " + CdeCallback.MSG_INIT, server.poll(30, TimeUnit.SECONDS));
            assertEquals("config " + CdeCallback.MSG_CONFIG + " " + CdeCallback.MSG_ACK,
                         server.poll(30, TimeUnit.SECONDS));
            Object got;
            while (!((got = device.events.poll(30, TimeUnit.SECONDS)) instanceof byte[])) {
                assertNotNull(got, "no data");
            }
            assertArrayEquals(record, (byte[]) got);
            assertEquals("ack " + CdeCallback.MSG_ACK, server.poll(30, TimeUnit.SECONDS));
            cde.send(new byte[] {1, 2, 3});
            assertEquals("data " + CdeCallback.MSG_DATA + " 3", server.poll(30, TimeUnit.SECONDS));
            while (!("state " + CdeCallback.STATE_THREAD_GONE).equals(got)) {
                got = device.events.poll(30, TimeUnit.SECONDS);
                assertNotNull(got, "no end of the channel");
            }
            // a record sent after the end of the channel is refused, not lost; the channel
            // reports its end just before it closes the connection
            long deadline = System.currentTimeMillis() + 10000;
            boolean refused = false;
            while (!refused && System.currentTimeMillis() < deadline) {
                try {
                    cde.send(new byte[] {4});
                    Thread.sleep(20);
                } catch (IOException e) {
                    refused = true;
                }
            }
            assertTrue(refused, "a record sent after the end was not refused");
        } finally {
            page.close();
        }
    }
}
