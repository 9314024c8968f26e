// Server stand-in (not part of the product): the client-access service's session after the AIP/L
// logon of its launch, registered in SessionKinds as kind "clientaccess". It speaks the device
// channel as tF/ServerConnection frames it (u8 type, u8 flags, u16 length, u32 offset, all
// little-endian, then the data): after the client's INIT it sends CONFIG, then for each service
// the object names a START record and the DATA records of its lines, and ends with BYE:
//
//   [object CLIENTACCESS]
//   kind = clientaccess
//   service1 = some.ServiceStarter      start service id 1 with this class
//   data1.1 = hello                     its lines, each sent with a line end as one record
//
// Records to the client (in AIPC DATA): u8 type (0 start, 1 data), u32 length (header included),
// u32 service id, then the class name or the data. Records from the client: u32 service id,
// u8 kind (0 data, 1 stop), data; each is printed as [clientaccess] data id=N "text" or stop id=N.
// After a service's last record the session waits for its answer (at most ANSWER_MILLIS between
// records), and after each of its lines too, up to the answer's line end or the service's stop
// record; the records of one answer print as one line.
package com.lorranix.stubs.clientaccess;

import com.lorranix.stubs.server.SessionKind;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ClientAccessSession implements SessionKind {
    static final int CONFIG = 3, INIT = 5, BYE = 6, DATA = 7;
    static final int START_RECORD = 0, DATA_RECORD = 1;
    /** The server version sent in CONFIG (the client only logs it). */
    static final int SERVER_VERSION = 1;
    static final int ANSWER_MILLIS = 5000;

    private final PrintStream log;
    private DataInputStream in;
    private OutputStream out;

    public ClientAccessSession(PrintStream log) {
        this.log = log;
    }

    public ClientAccessSession() {
        this(System.out);
    }

    public void serve(Socket socket, InputStream input, OutputStream output,
                      Map<String, String> application) throws IOException {
        // one instance per session: the registered one serves every launch of the kind
        new ClientAccessSession(log).play(socket, input, output, application);
    }

    private void play(Socket socket, InputStream input, OutputStream output,
                      Map<String, String> application) throws IOException {
        in = new DataInputStream(input);
        out = output;
        byte[] packet;
        while ((packet = read()) != null && packet[0] != INIT) {
            // nothing comes before the client's INIT
        }
        if (packet == null) {
            return;
        }
        // CONFIG: its size, the server version, no compression
        send(CONFIG, new byte[] {5, SERVER_VERSION, 0, 0, 0, 0});
        socket.setSoTimeout(ANSWER_MILLIS);
        for (Map.Entry<String, String> e : application.entrySet()) {
            if (!e.getKey().matches("service\\d+")) {
                continue;
            }
            int id = Integer.parseInt(e.getKey().substring(7));
            send(DATA, record(START_RECORD, id, e.getValue()));
            String line;
            for (int n = 1; (line = application.get("data" + id + "." + n)) != null; n++) {
                send(DATA, record(DATA_RECORD, id, line + "\n"));
                if (!answer(id)) {
                    return;
                }
            }
            if (!application.containsKey("data" + id + ".1") && !answer(id)) {
                return;
            }
        }
        send(BYE, new byte[0]);
    }

    /**
     * Prints the client's records until the service's answer has ended (its line end, or its stop
     * record); the records of one answer print as one line. False when the client is gone.
     */
    private boolean answer(int id) throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try {
            byte[] packet;
            while ((packet = read()) != null) {
                if (packet[0] != DATA || packet.length < 13) {
                    continue;
                }
                int from = u32(packet, 8);
                boolean stop = packet[12] == 1;
                if (from != id) {
                    if (stop) {
                        log("stop id=" + from);
                    } else {
                        logData(from, new String(packet, 13, packet.length - 13, StandardCharsets.UTF_8));
                    }
                    continue;
                }
                if (!stop) {
                    text.write(packet, 13, packet.length - 13);
                    if (packet[packet.length - 1] != '\n') {
                        continue;
                    }
                }
                if (text.size() > 0) {
                    logData(id, text.toString(StandardCharsets.UTF_8));
                }
                if (stop) {
                    log("stop id=" + id);
                }
                return true;
            }
            return false;
        } catch (SocketTimeoutException e) {
            if (text.size() > 0) {
                logData(id, text.toString(StandardCharsets.UTF_8));
            }
            log("no answer from id=" + id);
            return true;
        }
    }

    private void logData(int id, String text) {
        log("data id=" + id + " \"" + text.replace("\n", "\\n") + "\"");
    }

    private static byte[] record(int type, int id, String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        b.writeBytes(le32(9 + body.length));
        b.writeBytes(le32(id));
        b.writeBytes(body);
        return b.toByteArray();
    }

    private void send(int type, byte[] data) throws IOException {
        out.write(new byte[] {(byte) type, 0, (byte) data.length, (byte) (data.length >> 8)});
        out.write(le32(1));
        out.write(data);
        out.flush();
    }

    /** One packet, header included, or null at the end of the stream. */
    private byte[] read() throws IOException {
        byte[] head = new byte[8];
        try {
            in.readFully(head);
        } catch (EOFException e) {
            return null;
        }
        byte[] packet = new byte[8 + ((head[2] & 0xff) | (head[3] & 0xff) << 8)];
        System.arraycopy(head, 0, packet, 0, 8);
        in.readFully(packet, 8, packet.length - 8);
        return packet;
    }

    private static byte[] le32(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static int u32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    private void log(String line) {
        log.println("[clientaccess] " + line);
    }
}
