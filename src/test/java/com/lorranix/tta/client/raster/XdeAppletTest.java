package com.lorranix.tta.client.raster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.PageFixture;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 1: the XDE applet is launched on a page (ASAD create, AIP/L) and, on the socket the launch
 * leaves, gets display-ready and drawing orders from the server; the window's pixels and the
 * frames the client sends back are read.
 */
class XdeAppletTest {

    static byte[] frame(int type, int... body) {
        byte[] f = new byte[body.length + 3];
        f[0] = (byte) type;
        f[1] = (byte) body.length;
        f[2] = (byte) (body.length >> 8);
        for (int i = 0; i < body.length; i++) {
            f[3 + i] = (byte) body[i];
        }
        return f;
    }

    static byte[] container(byte[] plain) {
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        d.setInput(plain);
        byte[] buf = new byte[plain.length + 64];
        int n = d.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(128);
        c.write(n + 2);
        c.write(0);
        c.write(plain.length);
        c.write(0);
        c.write(buf, 0, n);
        return c.toByteArray();
    }

    static void await(List<Integer> types, int type) throws InterruptedException {
        while (!types.contains(type)) {
            Thread.sleep(20);
        }
    }

    static FrameSource window(XdeApplet applet) {
        UpdateBatch w = applet.windows;
        return w == null || w.tiles[0] == null ? null : w.tiles[0].getSurface();
    }

    @Test
    @Timeout(60)
    void drawsTheOrdersAndSendsInputBack() throws Exception {
        final List<Integer> sent = Collections.synchronizedList(new ArrayList<Integer>());
        final LinkedBlockingQueue<OutputStream> sessions = new LinkedBlockingQueue<>();
        SessionKinds.register("test", (socket, in, out, app) -> {
            sessions.add(out);
            DataInputStream din = new DataInputStream(in);
            try {
                while (true) {
                    int type = din.readUnsignedByte();
                    int len = din.readUnsignedByte() | (din.readUnsignedByte() << 8);
                    din.readFully(new byte[len]);
                    sent.add(type);
                }
            } catch (IOException e) {
                // the client ended the session
            }
        });
        PageFixture page = new PageFixture();
        try {
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals(0, t.login("alice", "alicepw", null));
            XdeApplet applet = (XdeApplet) page.open(XdeApplet.class.getName(),
                page.params("Objectxfn", "XTerm", "width", "360", "height", "240"));
            OutputStream out = sessions.poll(30, TimeUnit.SECONDS);
            await(sent, 10);                                        // the handshake comes first
            out.write(frame(48, 0, 0, 100, 0, 64, 1, 200, 0, 8));   // 320 x 200, depth 8
            out.write(frame(3, 2, 0, 1, 255, 0, 0, 2, 0, 0, 255));  // palette 1 red, 2 blue
            out.write(frame(20, 1));
            out.write(frame(9, 1, 0, 10, 0, 10, 0, 50, 0, 20, 0));  // fill 10,10 50x20
            out.write(frame(2, 100, 0, 5, 0, 2, 0, 2, 0, 0, 0, 2, 1, 1, 2));  // raw 2x2 image
            ByteArrayOutputStream plain = new ByteArrayOutputStream();  // in a container:
            plain.write(frame(20, 2));
            plain.write(frame(9, 1, 0, 200, 0, 100, 0, 4, 0, 4, 0));  // fill 200,100 4x4
            out.write(container(plain.toByteArray()));
            out.flush();

            FrameSource window = null;
            while (window == null || PixelStoreTest.pixel(window, 203, 103) != 2) {
                Thread.sleep(20);
                window = window(applet);
            }
            assertEquals(1, PixelStoreTest.pixel(window, 10, 10));
            assertEquals(1, PixelStoreTest.pixel(window, 59, 29));
            assertEquals(0, PixelStoreTest.pixel(window, 60, 30));
            assertEquals(2, PixelStoreTest.pixel(window, 100, 5));
            assertEquals(1, PixelStoreTest.pixel(window, 101, 5));
            assertTrue(sent.contains(29) && sent.contains(11), "sizes and refresh after op 48");

            // input on the window goes back as the window layer's orders
            RemoteCanvas canvas = (RemoteCanvas) window;
            canvas.sendPointerMove(7, 8);
            canvas.sendPointerPress(7, 8);
            canvas.sendPointerRelease(7, 8);
            await(sent, Tile.POINTER_MOTION);
            await(sent, Tile.BUTTON_PRESS);
            await(sent, Tile.BUTTON_RELEASE);

            // a pixmap window image keeps its two-byte width
            out.write(frame(15, 1, 0, 0, 0, 0, 40, 0, 30, 0, 0, 8, 0));  // window 1, 40x30
            int[] pixmap = new int[7 + 300];                        // window 1's image, 300x1, raw
            pixmap[0] = 1;
            pixmap[1] = 300 & 0xff;
            pixmap[2] = 300 >> 8;
            pixmap[3] = 1;
            pixmap[5] = 8;
            out.write(frame(54, pixmap));
            out.flush();

            java.awt.Frame frame = null;
            while (frame == null || frame.getIconImage() == null
                || frame.getIconImage().getWidth(null) < 0) {
                Thread.sleep(20);
                Tile tile = applet.windows == null ? null : applet.windows.tiles[1];
                frame = tile == null ? null
                    : (java.awt.Frame) javax.swing.SwingUtilities.getWindowAncestor(tile.getPanel());
            }
            assertEquals(300, frame.getIconImage().getWidth(null));

            // a command byte of 128 or more that is no container ends the session
            out.write(frame(200));
            out.flush();
            while (applet.viewActive) {
                Thread.sleep(20);
            }
        } finally {
            page.close();
        }
    }

    @Test
    void aClosedWindowMovedInThePage() {
        PlanarBitmap store = new PlanarBitmap();
        store.allocate(8, 8);
        Tile tile = new Tile(null, new UpdateBatch(), null, 0);
        tile.setup(store, 8, 8, 0, false, false, false, null, true, false, false);
        RemoteCanvas canvas = tile.getPanel();
        new Panel().add(canvas);                         // embedded in the page
        tile.dispose();
        canvas.componentMoved(new ComponentEvent(canvas, ComponentEvent.COMPONENT_MOVED));
    }

    /** Waits until the thread is blocked on the monitor of lock. */
    static void awaitBlockedOn(Thread t, Object lock) throws InterruptedException {
        while (true) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
            if (info.getThreadState() == Thread.State.BLOCKED
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)) {
                return;
            }
            Thread.sleep(5);
        }
    }

    @Test
    @Timeout(60)
    void aScaledWindowShowsARectQueuedWhileItsThreadGoesToSleep() throws Exception {
        PlanarBitmap store = new PlanarBitmap();
        store.allocate(64, 64);
        Tile tile = new Tile(null, new UpdateBatch(), null, 0);
        tile.setup(store, 64, 64, 0, false, false, false, null, true, true, false);
        tile.setPalette(new ColorPalette(8));
        RemoteCanvas canvas = tile.getPanel();
        canvas.setScaleTarget(128, 128, null);              // as Tile.resize does for a full-size host
        Frame frame = new Frame();
        frame.add(canvas);
        frame.addNotify();                                  // displayable; not shown, so AWT paints nothing
        canvas.resumeUpdates();
        tile.refresh();
        Thread scaler = canvas.drawThread;
        while (canvas.graphics == null || canvas.resizeCount != 0 || canvas.dirtyCount != 0
               || scaler.getState() != Thread.State.WAITING) {
            Thread.sleep(20);
        }
        // the scaling thread is held in its next pass until it is about to sleep, and a rect is
        // queued just then
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (canvas) {
                held.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                }
            }
        }).start();
        held.await();
        canvas.setScaleTarget(96, 96, null);
        awaitBlockedOn(scaler, canvas);
        synchronized (scaler) {
            release.countDown();
            awaitBlockedOn(scaler, scaler);
            tile.markDirty(true, 0, 0, 8, 8);
        }
        for (int i = 0; i < 250 && canvas.dirtyCount != 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, canvas.dirtyCount, "the scaling thread took the queued rect");
        tile.dispose();
        frame.dispose();
    }
}
