// Display stand-in (not part of the product): a script of the frames a display server sends,
// read from a text file the user gives. Both display protocols frame each message as
// [type u8][length u16 little-endian][body]. One line per step:
//
//   # comment
//   wait 10                 wait until the client has sent a frame of type 10
//   sleep 500               pause 500 ms
//   48 w0 w100 w640 w480 b8 a frame: type, then the body's fields
//   compress                the frames up to "end" go out in one compressed container
//   end                     (type 128: u16 inflated length, raw deflate data, flushed)
//
// Body fields: bN one byte, wN 16 bits, dN 32 bits (all little-endian; N decimal or 0x..),
// "text" the text's UTF-8 bytes, lw"text" the same behind a 16-bit length, xHEX raw bytes;
// a field followed by *N is repeated N times (b1*64).
package com.lorranix.stubs.display;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

public class OrderScript {
    /** One step: a frame to send (type >= 0), a wait for a client type, or a pause. */
    static final class Step {
        int type = -1;
        byte[] body;
        int waitFor = -1;
        long sleep;
        List<Step> compressed;
    }

    final List<Step> steps = new ArrayList<>();

    public static OrderScript load(String file) throws IOException {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            OrderScript script = new OrderScript();
            List<Step> target = script.steps;
            Step container = null;
            String line;
            int lineNo = 0;
            while ((line = r.readLine()) != null) {
                lineNo++;
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                List<String> words = split(line);
                String head = words.get(0);
                Step step = new Step();
                if (head.equals("wait")) {
                    step.waitFor = Integer.decode(words.get(1));
                } else if (head.equals("sleep")) {
                    step.sleep = Long.parseLong(words.get(1));
                } else if (head.equals("compress")) {
                    container = step;
                    step.compressed = new ArrayList<>();
                    script.steps.add(step);
                    target = step.compressed;
                    continue;
                } else if (head.equals("end")) {
                    if (container == null) {
                        throw new IOException(file + ":" + lineNo + ": end without compress");
                    }
                    container = null;
                    target = script.steps;
                    continue;
                } else {
                    try {
                        step.type = Integer.decode(head);
                        step.body = body(words.subList(1, words.size()));
                    } catch (RuntimeException e) {
                        throw new IOException(file + ":" + lineNo + ": " + e.getMessage());
                    }
                }
                target.add(step);
            }
            return script;
        }
    }

    /** Splits at blanks, keeping quoted text (which may hold blanks) in one word. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (!quoted && (c == ' ' || c == '\t')) {
                if (word.length() > 0) {
                    words.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(c);
            }
        }
        if (word.length() > 0) {
            words.add(word.toString());
        }
        return words;
    }

    static byte[] body(List<String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String field : fields) {
            int repeat = 1;
            int star = field.lastIndexOf('*');
            if (star > 0 && field.indexOf('"', star) < 0) {
                repeat = Integer.decode(field.substring(star + 1));
                field = field.substring(0, star);
            }
            byte[] bytes = field(field);
            for (int k = 0; k < repeat; k++) {
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    private static byte[] field(String f) {
        if (f.startsWith("\"")) {
            return f.substring(1, f.length() - 1).getBytes(StandardCharsets.UTF_8);
        }
        if (f.startsWith("lw\"")) {
            byte[] text = f.substring(3, f.length() - 1).getBytes(StandardCharsets.UTF_8);
            byte[] b = new byte[text.length + 2];
            b[0] = (byte) text.length;
            b[1] = (byte) (text.length >> 8);
            System.arraycopy(text, 0, b, 2, text.length);
            return b;
        }
        char kind = f.charAt(0);
        String v = f.substring(1);
        switch (kind) {
            case 'b':
                return new byte[] {(byte) (long) Long.decode(v)};
            case 'w': {
                int n = (int) (long) Long.decode(v);
                return new byte[] {(byte) n, (byte) (n >> 8)};
            }
            case 'd': {
                long n = Long.decode(v);
                return new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)};
            }
            case 'x': {
                byte[] b = new byte[v.length() / 2];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) Integer.parseInt(v.substring(2 * i, 2 * i + 2), 16);
                }
                return b;
            }
            default:
                throw new IllegalArgumentException("bad field " + f);
        }
    }

    static byte[] frame(int type, byte[] body) {
        byte[] f = new byte[body.length + 3];
        f[0] = (byte) type;
        f[1] = (byte) body.length;
        f[2] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, f, 3, body.length);
        return f;
    }

    /**
     * Plays the script on out. waiter is asked to block until the client has sent a given type.
     * One deflater serves all containers of the session, so they form one stream.
     */
    void play(OutputStream out, ClientReader waiter) throws IOException, InterruptedException {
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        for (Step step : steps) {
            if (step.waitFor >= 0) {
                waiter.awaitType(step.waitFor);
            } else if (step.sleep > 0) {
                out.flush();
                Thread.sleep(step.sleep);
            } else if (step.compressed != null) {
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                for (Step s : step.compressed) {
                    plain.write(frame(s.type, s.body));
                }
                byte[] in = plain.toByteArray();
                deflater.setInput(in);
                byte[] buf = new byte[in.length + 64];
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                int n;
                while ((n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
                    packed.write(buf, 0, n);
                    if (n < buf.length) {
                        break;
                    }
                }
                byte[] data = packed.toByteArray();
                byte[] body = new byte[data.length + 2];
                body[0] = (byte) in.length;
                body[1] = (byte) (in.length >> 8);
                System.arraycopy(data, 0, body, 2, data.length);
                out.write(frame(128, body));
                out.flush();
            } else {
                out.write(frame(step.type, step.body));
                out.flush();
            }
        }
        out.flush();
    }
}
