package com.lorranix.tta.client.raster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.zip.Deflater;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The display's packet reader: plain frames pass through, compressed containers (type 128) are
 * inflated into ordinary frames, one deflate stream across all containers.
 */
class PacketReaderThreadTest {

    static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[body.length + 3];
        f[0] = (byte) type;
        f[1] = (byte) body.length;
        f[2] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, f, 3, body.length);
        return f;
    }

    static byte[] container(Deflater deflater, byte[] plain) {
        deflater.setInput(plain);
        byte[] buf = new byte[plain.length + 64];
        int n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
        byte[] body = new byte[n + 2];
        body[0] = (byte) plain.length;
        body[1] = (byte) (plain.length >> 8);
        System.arraycopy(buf, 0, body, 2, n);
        return frame(128, body);
    }

    @Test
    @Timeout(10)
    void inflatesContainersIntoFrames() throws Exception {
        byte[] rects = new byte[200];
        for (int i = 0; i < rects.length; i++) {
            rects[i] = (byte) (i % 7);
        }
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket peer = server.accept()) {
            PacketListener listener = new PacketListener() {
                public void onTick(long bytes) {
                }

                public void sendCredit(long pending) {
                }
            };
            PacketReaderThread reader = new PacketReaderThread(client, listener);
            reader.start();

            Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            first.write(frame(9, rects));
            first.write(frame(4, new byte[0]));
            OutputStream out = peer.getOutputStream();
            out.write(frame(20, new byte[] {1}));
            out.write(container(deflater, first.toByteArray()));
            // the same frame again: the second container refers back into the first
            out.write(container(deflater, frame(9, rects)));
            out.write(frame(43, new byte[] {1, 2, 3}));       // skipped by the reader
            out.write(frame(21, new byte[] {2}));
            out.flush();

            byte[] header = new byte[3];
            byte[] body = new byte[65536];
            int[] types = {20, 9, 4, 9, 21};
            byte[][] bodies = {{1}, rects, {}, rects, {2}};
            for (int k = 0; k < types.length; k++) {
                int n = reader.readPacket(header, 3, body, body.length);
                assertEquals(types[k], header[0], "frame " + k);
                assertEquals(bodies[k].length + 3, n, "frame " + k);
                assertArrayEquals(bodies[k], Arrays.copyOf(body, n - 3), "frame " + k);
            }
            reader.restart();
        }
    }
}
