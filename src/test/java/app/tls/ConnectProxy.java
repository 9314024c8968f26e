package app.tls;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A small HTTP CONNECT proxy on loopback for the tests. It answers 407 (Basic) to a
 * request without the expected Proxy-Authorization line, otherwise 200, and then
 * relays bytes. With 'tamper' set it alters the first application-data record coming
 * back from the server: its last byte (MAC), its version byte or its 3DES padding length.
 */
class ConnectProxy implements AutoCloseable {
    enum Tamper { NONE, MAC, VERSION, PADDING }

    private final ServerSocket server;
    private final String expectedAuth;
    private final Tamper tamper;
    volatile String lastRequestLine;

    ConnectProxy(String expectedAuth, Tamper tamper) throws IOException {
        this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        this.expectedAuth = expectedAuth;
        this.tamper = tamper;
        Thread t = new Thread(this::run);
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    private void run() {
        while (true) {
            try {
                Socket client = server.accept();
                new Thread(() -> handle(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            if (c != '\r')
                b.write(c);
        return b.toString("ISO-8859-1");
    }

    private void handle(Socket client) {
        try (Socket c = client) {
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            String request = readLine(in);
            lastRequestLine = request;
            boolean authorized = expectedAuth == null;
            for (String line = readLine(in); line.length() > 0; line = readLine(in))
                if (line.equals("Proxy-Authorization: Basic " + expectedAuth))
                    authorized = true;
            if (!authorized) {
                out.write(("HTTP/1.0 407 Proxy Authentication Required\r\n"
                    + "Proxy-Authenticate: Basic realm=\"test\"\r\n\r\n").getBytes("ISO-8859-1"));
                out.flush();
                return;
            }
            String[] target = request.split(" ")[1].split(":");
            try (Socket s = new Socket(target[0], Integer.parseInt(target[1]))) {
                out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                out.flush();
                Thread up = new Thread(() -> pipe(in, socketOut(s)));
                up.setDaemon(true);
                up.start();
                relayDown(new DataInputStream(s.getInputStream()), out);
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    private static OutputStream socketOut(Socket s) {
        try {
            return s.getOutputStream();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pipe(InputStream in, OutputStream out) {
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException e) {
            // connection ended
        }
    }

    /** Relays server-to-client records, altering the first application-data record if asked. */
    private void relayDown(DataInputStream in, OutputStream out) throws IOException {
        boolean done = tamper == Tamper.NONE;
        byte[] header = new byte[5];
        while (true) {
            try {
                in.readFully(header);
            } catch (IOException e) {
                return;
            }
            byte[] body = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
            in.readFully(body);
            if (!done && header[0] == 23) {
                if (tamper == Tamper.MAC)
                    body[body.length - 1] ^= 1;
                else if (tamper == Tamper.PADDING)
                    // in the block before the last, so that the last block's padding length flips
                    body[body.length - 9] ^= (byte) 0x80;
                else
                    header[1] = 9;
                done = true;
            }
            out.write(header);
            out.write(body);
            out.flush();
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
