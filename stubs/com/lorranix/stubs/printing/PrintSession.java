// Server stand-in (not part of the product): the print service's session, AIPP, after the
// AIP/L logon of a print launch. Registered in SessionKinds as kind "print". The client asks for
// jobs by their full names; the data of a job is the file <jobdir>/<last part of the job's name>,
// jobdir being an attribute of the print service object in the data file:
//
//   [object PRINT]
//   kind = print
//   jobdir = /path/of/job/files
//
// Packets: type u8, length u16 LE (payload + 7), subtype u8 (bit 0: ACK wanted), sequence u16 LE,
// flags u32 LE, payload. The stand-in answers INIT with CONFIG, each REQUESTJOB with STARTJOB,
// the job's DATA in pieces and ENDJOB; STOP holds the data until RESTART, CANCEL drops the job.
// DATA asks for an ACK, so a STOP (pause) or CANCEL answers the packet it stopped at. Each packet
// the client sends is printed as "[print] <name> <payload>" (DATA acknowledgements are not).
package com.lorranix.stubs.printing;

import com.lorranix.stubs.server.SessionKind;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class PrintSession implements SessionKind {
    static final int CONFIG = 1, STARTJOB = 2, ENDJOB = 3, DATA = 4, ACK = 5, NAK = 6,
            RESTART = 7, STOP = 8, BYE = 9, PING = 10, CANCEL = 11, STATUS = 12, REQUESTJOB = 13,
            INIT = 14;
    static final String[] NAMES = {"?", "CONFIG", "STARTJOB", "ENDJOB", "DATA", "ACK", "NAK",
            "RESTART", "STOP", "BYE", "PING", "CANCEL", "STATUS", "REQUESTJOB", "INIT"};
    /** The server version sent in CONFIG; above 330000 the client sends its printer list. */
    static final int SERVER_VERSION = 420983;
    /** Bytes per DATA packet, and the pause between two, so that a person can pause or cancel. */
    static final int CHUNK = 1024;
    static final long CHUNK_MILLIS = 20;

    private DataInputStream in;
    private OutputStream out;
    private int sequence;

    public void serve(Socket socket, InputStream input, OutputStream output,
                      Map<String, String> application) throws IOException {
        in = new DataInputStream(input);
        out = output;
        String jobDir = application.getOrDefault("jobdir", ".");
        while (true) {
            Packet p = read();
            if (p == null || p.type == BYE) {
                return;
            }
            if ((p.subtype & 1) != 0) {
                send(ACK, 0, new byte[0]);
            }
            switch (p.type) {
            case INIT:
                send(CONFIG, 1, new byte[] {7, 1, 0, 0, (byte) SERVER_VERSION,
                        (byte) (SERVER_VERSION >> 8), (byte) (SERVER_VERSION >> 16),
                        (byte) (SERVER_VERSION >> 24)});
                break;
            case REQUESTJOB:
                String name = new String(p.payload, StandardCharsets.UTF_8);
                if (!sendJob(name, new File(jobDir, name.substring(name.lastIndexOf('/') + 1)))) {
                    return;
                }
                break;
            default:
                break;
            }
        }
    }

    /** Sends one job; false when the client ended the session meanwhile. */
    private boolean sendJob(String name, File file) throws IOException {
        byte[] data = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        ByteArrayOutputStream start = new ByteArrayOutputStream();
        start.write(0); // not compressed
        start.write(1); // copies
        start.write(file.getName().getBytes(StandardCharsets.UTF_8));
        start.write(0);
        start.write(0); // no printer named: the client's own
        start.write(new byte[] {(byte) data.length, (byte) (data.length >> 8),
                (byte) (data.length >> 16), (byte) (data.length >> 24)});
        send(STARTJOB, 0, start.toByteArray());
        // one DATA at a time, each acknowledged: STOP instead of the ACK means the client dropped
        // that packet and holds; after RESTART it is sent again
        for (int off = 0; off < data.length; ) {
            byte[] piece = new byte[Math.min(CHUNK, data.length - off)];
            System.arraycopy(data, off, piece, 0, piece.length);
            send(DATA, 1, piece);
            Packet p = read();
            while (p != null && p.type == STOP) {
                do {
                    p = read();
                } while (p != null && p.type != RESTART && p.type != CANCEL && p.type != BYE);
                if (p != null && p.type == RESTART) {
                    send(DATA, 1, piece);
                    p = read();
                }
            }
            if (p == null || p.type == BYE) {
                return false;
            }
            if (p.type == CANCEL) {
                log("job " + name + " cancelled");
                return true;
            }
            off += piece.length;
            sleep(CHUNK_MILLIS);
        }
        send(ENDJOB, 1, new byte[0]);
        log("job " + name + " sent, " + data.length + " bytes");
        return true;
    }

    private void send(int type, int subtype, byte[] payload) throws IOException {
        int len = payload.length + 7;
        int seq = ++sequence;
        byte[] head = {(byte) type, (byte) len, (byte) (len >> 8), (byte) subtype,
                (byte) seq, (byte) (seq >> 8), 0, 0, 0, 0};
        synchronized (this) {
            out.write(head);
            out.write(payload);
            out.flush();
        }
    }

    private Packet read() throws IOException {
        byte[] head = new byte[10];
        try {
            in.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        Packet p = new Packet();
        p.type = head[0] & 0xff;
        p.subtype = head[3] & 0xff;
        int len = (head[1] & 0xff) | (head[2] & 0xff) << 8;
        p.payload = new byte[Math.max(0, len - 7)];
        in.readFully(p.payload);
        if (p.type != ACK) {
            String text = p.type == REQUESTJOB ? new String(p.payload, StandardCharsets.UTF_8)
                    : p.type == CONFIG && p.payload.length > 10
                    ? new String(p.payload, 10, p.payload.length - 10, StandardCharsets.UTF_8)
                            .replace("\n", "\\n")
                    : Integer.toString(p.payload.length) + " bytes";
            log((p.type < NAMES.length ? NAMES[p.type] : "type " + p.type) + " " + text);
        }
        return p;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void log(String line) {
        System.out.println("[print] " + line);
    }

    static class Packet {
        int type;
        int subtype;
        byte[] payload;
    }
}
