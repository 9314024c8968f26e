package com.lorranix.tta.client.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.PageFixture;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 2: the TDE applet is launched on a page and, on the socket the launch leaves, gets the
 * startup and then terminal text from the server; the screen text is read back and typed keys
 * go to the server. An order of an unknown type ends the session.
 */
class TdeAppletTest {

    static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[body.length + 3];
        f[0] = (byte) type;
        f[1] = (byte) body.length;
        f[2] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, f, 3, body.length);
        return f;
    }

    static byte[] bytes(Object... fields) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object f : fields) {
            if (f instanceof String) {          // u16 length + text
                byte[] s = ((String) f).getBytes(StandardCharsets.US_ASCII);
                b.write(s.length);
                b.write(s.length >> 8);
                b.write(s);
            } else if (f instanceof byte[]) {
                b.write((byte[]) f);
            } else {
                b.write((Integer) f);
            }
        }
        return b.toByteArray();
    }

    /** The startup: version 0, 24 lines of 80, cursor rows 0..15 blinking, Courier 12. */
    static byte[] startup() throws IOException {
        return frame(6, bytes(0, 0, 0, 0, 24, 80, "", 0, 15, 0xf4, 1, "Courier", 12, 0, 1,
                              "Normal", ""));
    }

    static byte[] text(int col, int row, String s) throws IOException {
        return frame(19, bytes(col, row, s.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    @Timeout(60)
    void showsTheTextScrollsAndSendsKeys() throws Exception {
        final LinkedBlockingQueue<int[]> sent = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<OutputStream> sessions = new LinkedBlockingQueue<>();
        SessionKinds.register("test", (socket, in, out, app) -> {
            sessions.add(out);
            DataInputStream din = new DataInputStream(in);
            try {
                while (true) {
                    int type = din.readUnsignedByte();
                    int len = din.readUnsignedByte() | (din.readUnsignedByte() << 8);
                    byte[] body = new byte[len];
                    din.readFully(body);
                    sent.add(new int[] {type, len > 0 ? body[0] & 0xff : -1});
                }
            } catch (IOException e) {
                // the session is over
            }
        });
        PageFixture page = new PageFixture();
        try {
            Transport t = Transport.getTransport(page.codeBase, "127.0.0.1",
                page.server.getAsadPort(), null, -1, false, true);
            assertEquals(0, t.login("alice", "alicepw", null));
            TdeApplet applet = (TdeApplet) page.open(TdeApplet.class.getName(),
                page.params("Objectxfn", "XTerm", "width", "600", "height", "400"));
            OutputStream out = sessions.poll(30, TimeUnit.SECONDS);
            assertEquals(4, next(sent, 4)[0]);                     // client info
            out.write(startup());
            out.flush();
            next(sent, 2);                                          // start
            out.write(text(0, 0, "hello"));
            out.write(text(3, 5, "world"));
            // scroll rows 2..5 up to 1..4: dx 0, dy -1, left 0, top 2, right 80, bottom 6
            out.write(frame(34, bytes(0, 0xff, 0, 2, 80, 6)));
            out.flush();
            while (!applet.getText("4", "3", "5").equals("world")) {
                Thread.sleep(20);
            }
            assertEquals("hello", applet.getText("0", "0", "5"));

            Component screen = find(applet, TerminalCanvas.class);
            screen.dispatchEvent(new KeyEvent(screen, KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, KeyEvent.VK_Q, 'q'));
            int[] key = next(sent, 9);
            assertEquals('q', key[1]);

            // past startup, each 4096 bytes read are acknowledged (type 44)
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < 80; i++) {
                line.append((char) ('a' + i % 26));
            }
            for (int i = 0; i < 60; i++) {
                out.write(text(0, 10, line.toString()));
            }
            out.flush();
            assertEquals(44, next(sent, 44)[0]);

            // scroll rows 12..13 down to 13..14; clear columns 0..4 of rows 15..16; shift row 17
            // right by 2; shift row 18, a double-width line, right by 1 and write on a green background
            out.write(text(0, 12, "one"));
            out.write(text(0, 13, "two"));
            out.write(frame(34, bytes(0, 1, 0, 12, 80, 14)));
            out.write(text(0, 16, "stale text"));
            out.write(frame(31, bytes(0, 15, 5, 17)));
            out.write(text(0, 17, "abcdef"));
            out.write(frame(34, bytes(2, 0, 0, 17, 6, 18)));
            out.write(frame(42, bytes(2, 18)));
            out.write(frame(34, bytes(1, 0, 0, 18, 10, 19)));
            out.write(frame(41, bytes(2)));
            out.write(text(10, 18, "x"));
            out.flush();
            while (!applet.getText("18", "10", "1").equals("x")) {
                Thread.sleep(20);
            }
            assertEquals("one", applet.getText("13", "0", "3"));
            assertEquals("two", applet.getText("14", "0", "3"));
            TerminalCanvas canvas = (TerminalCanvas) screen;
            int cw = canvas.getPreferredSize().width / 80;
            int lh = canvas.getPreferredSize().height / 24;
            BufferedImage image = new BufferedImage(80 * cw, 24 * lh, BufferedImage.TYPE_INT_RGB);
            canvas.paint(image.getGraphics());                      // the cell stays double width
            assertEquals(canvas.getBackgroundColor(null).getRGB(), image.getRGB(20 * cw + 1, 18 * lh + 1));
            // a selection of rows 16..17 copies the text the screen shows
            long when = System.currentTimeMillis();
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED,
                when, InputEvent.BUTTON1_MASK, 1, 16 * lh + 1, 1, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED,
                when, InputEvent.BUTTON1_MASK, 8 * cw + 1, 17 * lh + 1, 0, false));
            canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED,
                when, InputEvent.BUTTON1_MASK, 8 * cw + 1, 17 * lh + 1, 1, false));
            assertEquals("      text" + System.lineSeparator() + "ababcdef", canvas.getSelectedText());

            // a glyph of layer 5 stays on layer 5 when layer 4 is defined after it
            byte[] ones = new byte[16];
            java.util.Arrays.fill(ones, (byte) 0xff);
            out.write(frame(33, bytes(5, 0x41, 1, 16, ones)));
            out.write(frame(33, bytes(4, 0x42, 1, 16, ones)));
            out.write(frame(35, bytes(5)));
            out.write(text(0, 20, "A"));
            out.flush();
            while (!applet.getText("20", "0", "1").equals("A")) {
                assertNotNull(find(applet, ScreenPanel.class));
                Thread.sleep(20);
            }
            canvas.paint(image.getGraphics());
            assertEquals(canvas.getTextColor(null).getRGB(), image.getRGB(1, 20 * lh + 1));

            // blinking text, then a smaller screen: the blink thread goes on
            out.write(frame(50, bytes(4, 0, 0, 0)));
            out.write(text(70, 22, "blink"));
            out.write(frame(22, bytes(40, 10)));
            out.flush();
            Thread.sleep(2500);
            assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(th -> th.getName().equals("TDE Idle")));

            out.write(frame(99, new byte[0]));                     // an unknown type
            out.flush();
            while (find(applet, ScreenPanel.class) != null) {      // ends the session:
                Thread.sleep(20);                                   // the screen goes
            }
        } finally {
            page.close();
        }
    }

    @Test
    void screenPanelValidatesBeforeSetup() {
        new ScreenPanel().validate();   // laid out in the page before the startup sets it up
    }

    /** The next frame of the given type the client sent, skipping others. */
    static int[] next(LinkedBlockingQueue<int[]> sent, int type) throws InterruptedException {
        while (true) {
            int[] f = sent.poll(30, TimeUnit.SECONDS);
            assertNotNull(f, "no frame of type " + type);
            if (f[0] == type) {
                return f;
            }
        }
    }

    static Component find(java.awt.Container c, Class<?> type) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x)) {
                return x;
            }
            if (x instanceof java.awt.Container) {
                Component y = find((java.awt.Container) x, type);
                if (y != null) {
                    return y;
                }
            }
        }
        return null;
    }
}
