// Server stand-in (not part of the product): one AIP/L connection. Frames are "LAIP", u32 total
// length, u16 type, u16 payload length, payload (the client's MagicBlock). The logon (type 1)
// names a session made by an ASAD launch (used once) or by the data file, and carries its
// cookie (a wrong one is refused); when the application asks for credentials an auth
// dialog (type 20) is sent until the answer (type 2 or 21) matches; then end type 0 and the
// socket goes to the SessionKind of the application's kind.
package com.lorranix.stubs.server;

import com.lorranix.q.packet.TvPacket;
import com.lorranix.tta.asad.AsadRecordExtended;
import com.lorranix.tta.asad.AsadRecordPaired;
import com.lorranix.tta.asad.AsadRecordSimple;
import com.lorranix.tta.asad.BinaryValue;
import com.lorranix.tta.asad.CountedBlock;
import com.lorranix.tta.asad.ExtendedHeader;
import com.lorranix.tta.asad.MagicBlock;
import com.lorranix.tta.asad.NameValue;
import com.lorranix.tta.asad.StringValue;
import com.lorranix.tta.asad.TaggedBlock;
import com.lorranix.tta.client.platform.TextUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

class AipConnection implements Runnable {
    /** How many wrong answers to the auth dialog before the launch fails. */
    static final int MAX_TRIES = 3;

    private final ServerStandIn server;
    private final Socket socket;
    private DataInputStream in;
    private OutputStream out;

    AipConnection(ServerStandIn server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public void run() {
        try {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            MagicBlock logon = read();
            if (logon == null || logon.getType() != 1) {
                return;
            }
            ExtendedHeader hdr = new ExtendedHeader(logon.getInner());
            String id = hdr.getSessionId().getString();
            Map<String, String> session;
            synchronized (server.sessions) {
                session = server.sessions.get(id);
            }
            if (session == null) {
                end(1, "Unknown session " + id);
                return;
            }
            if (!hdr.getCookie().isEqualTo(new BinaryValue(session.get("scottasessioncookie")))) {
                ServerStandIn.log("logon refused: wrong cookie for session " + id);
                end(1, "Wrong cookie for session " + id);
                return;
            }
            if (!server.data.sessions.containsKey(id)) {
                synchronized (server.sessions) {
                    server.sessions.remove(id);
                }
            }
            if (!authenticate(session)) {
                end(1, "Authentication failed");
                return;
            }
            TaggedBlock status = new TaggedBlock();
            status.setKind((byte) 0);
            status.setPayload(new StringValue("Starting " + session.get("scottasessionappname")));
            send(4, status);
            end(0, "");
            ServerStandIn.log("session " + id + " started");
            SessionKind kind = SessionKinds.lookup(session.get("kind"));
            if (kind != null) {
                kind.serve(socket, in, out, session);
            } else {
                ServerStandIn.log("no SessionKind for kind " + session.get("kind") + ": closing");
            }
        } catch (IOException e) {
            ServerStandIn.log("AIP/L connection: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    /**
     * Asks for the application's credentials ("credentials = user:password") and, when the data
     * file says so ("aged = newpassword"), for a new password. True when no prompt is needed or
     * the answers match.
     */
    private boolean authenticate(Map<String, String> session) throws IOException {
        String credentials = session.get("credentials");
        if (credentials != null) {
            int colon = credentials.indexOf(':');
            String wantUser = credentials.substring(0, colon);
            String wantPassword = credentials.substring(colon + 1);
            String hint = "";
            boolean ok = false;
            for (int i = 0; i < MAX_TRIES && !ok; i++) {
                String[] answer = ask((short) 1, session, hint, false);
                if (answer == null) {
                    return false;
                }
                ok = wantUser.equals(answer[0]) && wantPassword.equals(answer[1]);
                hint = "The user name or password is wrong";
                if (ok) {
                    session.put("scottasessionusername", answer[0]);
                }
            }
            if (!ok) {
                return false;
            }
        }
        String aged = session.get("aged");
        if (aged != null) {
            String[] answer = ask((short) 2, session, "Your password has expired", true);
            return answer != null && aged.equals(answer[2]);
        }
        return true;
    }

    /** Sends an auth dialog and returns {user, password, new password}, or null on cancel. */
    private String[] ask(short code, Map<String, String> session, String hint, boolean aged)
            throws IOException {
        AsadRecordPaired dialog = new AsadRecordPaired();
        dialog.setCode(code);
        dialog.setFirstBlock(new StringValue(session.get("scottasessionappname")));
        dialog.setSecondBlock(new NameValue(session.getOrDefault("scottasessionusername", "")));
        dialog.setFlag((byte) 0);
        dialog.setFlag2((byte) (aged ? 1 : 0));
        dialog.setThirdBlock(new StringValue(hint));
        send(20, dialog);
        MagicBlock reply = read();
        if (reply == null || reply.getType() == 7) {
            return null;
        }
        if (reply.getType() == 21) {
            AsadRecordExtended r = new AsadRecordExtended(reply.getInner());
            return new String[] {r.getFirstBlock().getString(), unxor(r.getSecondBlock()),
                                 unxor(r.getThirdBlock())};
        }
        AsadRecordSimple r = new AsadRecordSimple(reply.getInner());
        return new String[] {r.getFirstBlock().getString(), unxor(r.getSecondBlock()),
                             unxor(r.getThirdBlock())};
    }

    private static String unxor(StringValue value) {
        byte[] b = value.getBytes();
        return b == null ? "" : new String(TextUtil.xorBytes(b), StandardCharsets.UTF_8);
    }

    private void end(int type, String message) throws IOException {
        CountedBlock end = new CountedBlock();
        end.setType((short) type);
        end.setPayload(new StringValue(message));
        end.setLength(0);
        send(6, end);
    }

    private void send(int type, TvPacket payload) throws IOException {
        MagicBlock mb = new MagicBlock();
        mb.setType((short) type);
        mb.setPayloadLength((short) payload.sizeInBytes());
        mb.setInner(payload);
        mb.sizeInBytes();
        out.write(mb.getData());
        out.flush();
    }

    private MagicBlock read() throws IOException {
        byte[] head = new byte[12];
        try {
            in.readFully(head);
        } catch (java.io.EOFException e) {
            return null;
        }
        if (head[0] != 'L' || head[1] != 'A' || head[2] != 'I' || head[3] != 'P') {
            throw new IOException("bad AIP/L magic");
        }
        int length = (head[10] & 0xff) | (head[11] & 0xff) << 8;
        byte[] packet = new byte[12 + length];
        System.arraycopy(head, 0, packet, 0, 12);
        in.readFully(packet, 12, length);
        return new MagicBlock(new TvPacket(packet));
    }
}
