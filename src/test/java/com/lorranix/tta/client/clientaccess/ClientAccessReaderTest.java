package com.lorranix.tta.client.clientaccess;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorranix.stubs.clientaccess.ClientAccessSession;
import com.lorranix.stubs.clientaccess.UpperService;
import com.lorranix.stubs.server.SessionKinds;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.platform.PageFixture;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client-access channel as the server drives it: a start frame names a service class, data
 * frames reach the service's input, and what the service writes goes back with its id. The applet
 * on a page does the same over the device channel of its service launch.
 */
@Timeout(20)
class ClientAccessReaderTest {

    /** The applet side: what it would send to the server is kept instead. */
    static class Channel extends ClientAccessApplet {
        final LinkedBlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();

        public void sendData2(byte[] bytes) {
            sent.add(bytes);
        }
    }

    /** A service whose start fails. */
    public static class FailingService implements ServiceStarter {
        public void start(java.applet.Applet applet, com.lorranix.tta.client.appletsF.IClientAccessServer server) {
            throw new IllegalStateException("cannot start");
        }
    }

    /** A service that writes its answer and returns. */
    public static class AnswerService implements ServiceStarter {
        public void start(java.applet.Applet applet, com.lorranix.tta.client.appletsF.IClientAccessServer server) {
            try {
                server.getOutputStream().write("done\n".getBytes(StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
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

        // a class that is not there: its loader ends at once and sends the stop frame
        reader.processData(frame(0, id + 1, "com.example.NoSuchService".getBytes(StandardCharsets.UTF_8)));
        byte[] stop = applet.sent.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] {(byte) 0x91, 0x01, 0, 0, 1}, stop);
        assertEquals(null, applet.sent.poll(500, TimeUnit.MILLISECONDS), "nothing more once the loader ended");

        // a service whose start fails ends the same way
        reader.processData(frame(0, id + 2, FailingService.class.getName().getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new byte[] {(byte) 0x92, 0x01, 0, 0, 1}, applet.sent.poll(10, TimeUnit.SECONDS));

        // a service that writes its answer and returns: the answer goes back, then the stop frame
        reader.processData(frame(0, id + 3, AnswerService.class.getName().getBytes(StandardCharsets.UTF_8)));
        assertArrayEquals(new byte[] {(byte) 0x93, 0x01, 0, 0, 0, 'd', 'o', 'n', 'e', '\n'},
                applet.sent.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {(byte) 0x93, 0x01, 0, 0, 1}, applet.sent.poll(10, TimeUnit.SECONDS));
    }

    @Test
    void frameThatEndsInsideAChunkKeepsTheNextOne() throws Exception {
        Channel applet = new Channel();
        ClientAccessReader reader = new ClientAccessReader(applet);
        int id = 7;
        reader.processData(frame(0, id, UpperService.class.getName().getBytes(StandardCharsets.UTF_8)));
        // a stop for a service that is not running is passed over
        reader.processData(frame(2, id + 1, new byte[0]));
        // one chunk holds the first data frame and the head of the second
        byte[] first = frame(1, id, "one\n".getBytes(StandardCharsets.UTF_8));
        byte[] second = frame(1, id, "two\n".getBytes(StandardCharsets.UTF_8));
        byte[] chunk = new byte[first.length + 5];
        System.arraycopy(first, 0, chunk, 0, first.length);
        System.arraycopy(second, 0, chunk, first.length, 5);
        reader.processData(chunk);
        reader.processData(java.util.Arrays.copyOfRange(second, 5, second.length));

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] reply;
        while (answer.size() < 8 && (reply = applet.sent.poll(5, TimeUnit.SECONDS)) != null) {
            answer.write(reply, 5, reply.length - 5);
        }
        assertEquals("ONE\nTWO\n", answer.toString("UTF-8"));
    }

    @Test
    @Timeout(60)
    void appletOnAPageAnswersTheServersSession() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final LinkedBlockingQueue<String> served = new LinkedBlockingQueue<String>();
        SessionKinds.register("test", (socket, in, out, app) -> {
            app.put("service1", UpperService.class.getName());
            app.put("data1.1", "hello");
            new ClientAccessSession(new PrintStream(log, true)).serve(socket, in, out, app);
            served.add(log.toString("UTF-8"));
        });
        PageFixture page = new PageFixture();
        try {
            assertEquals(0, Transport.getTransport(page.codeBase, "127.0.0.1", page.server.getAsadPort(),
                    null, -1, false, true).login("alice", "alicepw", null));
            page.open(ClientAccessApplet.class.getName(), page.params("objectxfn", "XTerm", "Instance", "ca"));
            String got = served.poll(30, TimeUnit.SECONDS);
            assertTrue(got != null && got.contains("[clientaccess] data id=1 \"HELLO\\n\""), got);
        } finally {
            page.close();
        }
    }
}
