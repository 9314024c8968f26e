// Display stand-in (not part of the product): the XDE (remote graphics) session; names the
// client's frames: the handshake, acks, sizes, and the input orders of the window layer.
package com.lorranix.stubs.display;

import java.io.PrintStream;

public class XdeSession extends DisplaySession {
    public XdeSession(PrintStream log) {
        super(log);
    }

    public XdeSession() {
        this(System.out);
    }

    String describe(int t, byte[] b) {
        switch (t) {
            case 10: {
                int vlen = ClientReader.u16(b, 3);
                return "handshake vendor=" + new String(b, 5, vlen);
            }
            case 16:
                return "ack " + (ClientReader.u16(b, 0) | (ClientReader.u16(b, 2) << 16));
            case 11:
                return "refresh";
            case 29:
                return "buffer sizes";
            case 1:
            case 2:
                return (t == 1 ? "key press" : "key release") + " code=" + ClientReader.u16(b, 0)
                    + " char=" + ClientReader.u16(b, 2);
            case 3:
            case 4:
                return (t == 3 ? "button press" : "button release") + " window=" + (b[0] & 0xff)
                    + " button=" + b[1] + " x=" + ClientReader.s16(b, 2) + " y=" + ClientReader.s16(b, 4);
            case 5:
                return "motion window=" + (b[0] & 0xff) + " x=" + ClientReader.s16(b, 1)
                    + " y=" + ClientReader.s16(b, 3);
            case 7:
                return "modifiers " + Integer.toHexString(ClientReader.u16(b, 0));
            case 40:
                return "wheel window=" + (b[0] & 0xff) + " delta=" + ClientReader.s16(b, 1)
                    + " units=" + ClientReader.s16(b, 3) + " x=" + ClientReader.s16(b, 5)
                    + " y=" + ClientReader.s16(b, 7);
            case 34:
                return "window event window=" + (b[0] & 0xff) + " event=" + b[1] + " value=" + b[2];
            case 6:
                return "window bounds window=" + (b[0] & 0xff) + " " + ClientReader.u16(b, 1) + ","
                    + ClientReader.u16(b, 3) + "-" + ClientReader.u16(b, 5) + "," + ClientReader.u16(b, 7);
            case 20:
                return "values " + ClientReader.u16(b, 0) + " " + ClientReader.u16(b, 4) + " "
                    + ClientReader.u16(b, 8) + " " + ClientReader.u16(b, 12);
            case 42:
                return "clipboard formats " + hex(b, 0);
            case 12:
                return "abort";
            case 13:
                return "clear";
            default:
                return "type " + t + " [" + hex(b, 0) + "]";
        }
    }
}
