package com.lorranix.q.pkginfo;

/**
 * Base64 text of a byte array, as used in HTTP Basic credentials.
 */
public class Base64Encoder {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
