package com.lorranix.tta.client.clientaccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lorranix.tta.client.appletsF.IClientAccessServer;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client-access channel as the server drives it: a start frame names a service class, data
 * frames reach the service's input, and what the service writes goes back with its id.
 */
@Timeout(20)
class ClientAccessReaderTest {

    /** A service that answers each line it reads in upper case, and ends on "bye". */
    public static class UpperService implements ServiceStarter {
        public void start(Applet applet, IClientAccessServer server) {
            try {
                InputStream in = server.getInputStream();
                OutputStream out = server.getOutputStream();
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int c;
                while ((c = in.read()) >= 0) {
                    if (c != '\n') {
                        line.write(c);
                        continue;
                    }
                    String text = line.toString("UTF-8");
                    line.reset();
                    if (text.equals("bye")) {
                        break;
                    }
                    out.write((text.toUpperCase() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                out.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The applet side: what it would send to the server is kept instead. */
    static class Channel extends ClientAccessApplet {
        final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

        public void sendData2(byte[] bytes) {
            sent.add(bytes);
        }
    }

    private static byte[] frame(int type, int id, byte[] body) {
        int len = 9 + body.length;
        byte[] b = new byte[len];
        b[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            b[1 + i] = (byte) (len >> (8 * i));
            b[5 + i] = (byte) (id >> (8 * i));
        }
        System.arraycopy(body, 0, b, 9, body.length);
        return b;
    }

    @Test
    void startsServiceByNameAndRelaysBothWays() throws Exception {
        Channel applet = new Channel();
        ClientAccessReader reader = new ClientAccessReader(applet);
        int id = 0x190; // low byte above 0x7f
        reader.processData(frame(0, id, UpperService.class.getName().getBytes(StandardCharsets.UTF_8)));
        reader.processData(frame(1, id, "hello\n".getBytes(StandardCharsets.UTF_8)));

        byte[] reply = applet.sent.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply, "the service's answer");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[] {(byte) 0x90, 0x01, 0, 0, 0});
        expected.write("HELLO\n".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), reply);

        // the service ends: its input thread sends the stop frame and stops reading
        reader.processData(frame(1, id, "bye\n".getBytes(StandardCharsets.UTF_8)));
        byte[] stop = applet.sent.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x01, 0, 0, 1}, stop);
        assertEquals(null, applet.sent.poll(500, TimeUnit.MILLISECONDS), "nothing more once the service closed");
    }
}
