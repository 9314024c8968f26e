package com.jalnotor.cid.common;

/**
 * Text helpers for the hex dumps of packet fields.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The number in upper-case hex, padded with zeros to at least 'width' digits.
     */
    public static String hexDumpNumber(int n, int width) {
        String s = Integer.toHexString(n).toUpperCase();
        StringBuffer sb = new StringBuffer(width);
        for (int i = s.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }

    /**
     * One dump line: up to 16 bytes of data from 'offset' (never past 'total') as hex pairs,
     * then the same bytes as characters ('.' for those that don't print).
     * 'indent' spaces are put in front.
     */
    public static String hexDumpLine(byte[] data, int offset, int total, int indent) {
        int end = Math.min(Math.min(total, data.length), offset + 16);
        StringBuffer hex = new StringBuffer(16 * 3 + indent);
        StringBuffer text = new StringBuffer(16);
        for (int i = 0; i < indent; i++) {
            hex.append(' ');
        }
        for (int i = offset; i < offset + 16; i++) {
            if (i < end) {
                int b = data[i] & 0xff;
                hex.append(Character.toUpperCase(Character.forDigit(b >> 4, 16)));
                hex.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                hex.append(' ');
                text.append((b >= 0x20 && b < 0x7f) ? (char)b : '.');
            } else {
                hex.append("   ");
            }
        }
        return hex.append(' ').append(text).toString();
    }
}
