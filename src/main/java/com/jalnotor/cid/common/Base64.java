package com.jalnotor.cid.common;

/**
 * Base64 text of bytes and back, over java.util.Base64. Decoding is lenient about line breaks.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
