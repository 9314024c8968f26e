// Display stand-in (not part of the product): the TDE (character terminal) session; names the
// client's frames: client info, start/stop, keys, pasted text and acks.
package com.lorranix.stubs.display;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class TdeSession extends DisplaySession {
    public TdeSession(PrintStream log) {
        super(log);
    }

    public TdeSession() {
        this(System.out);
    }

    String describe(int t, byte[] b) {
        switch (t) {
            case 4:
                return "client info version=" + ClientReader.u16(b, 0);
            case 2:
                return "start";
            case 7:
                return "stop";
            case 3:
                return "reset";
            case 9:
            case 15: {
                int c = ClientReader.u16(b, 0);
                return (t == 9 ? "key down" : "key up") + " char=" + c
                    + (c >= 32 && c < 127 ? " '" + (char) c + "'" : "")
                    + " code=" + ClientReader.u16(b, 2) + " modifiers=" + (b[4] & 0xff);
            }
            case 49: {
                int n = ClientReader.u16(b, 0);
                return "paste \"" + new String(b, 2, 2 * n, StandardCharsets.UTF_16LE) + "\"";
            }
            case 44:
                return "ack";
            case 45:
                return "idle";
            case 52:
                return "refresh reply";
            default:
                return "type " + t + " [" + hex(b, 0) + "]";
        }
    }
}
