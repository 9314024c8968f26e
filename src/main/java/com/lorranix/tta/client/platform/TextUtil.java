/*
 * Static text helpers: a reversible byte XOR with a fixed key, form-style URL encoding and
 * decoding, decoding of URL-encoded applet parameters, and a digits-only test. urlEncode and
 * urlDecode both build their result in one shared StringBuffer and hold its lock for the whole
 * call, so concurrent calls run one at a time. decodeEncodedText chains urlDecode with a byte
 * conversion and BinaryValue, and getAppletParameter applies it to a parameter value.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.asad.BinaryValue;

import java.applet.Applet;

/**
 * TextUtil Support methods for text encoding/decoding.
 */
public class TextUtil {
    private static StringBuffer sharedBuffer = new StringBuffer();
    // Key for a simple XOR obfuscation, NOT meant to be really secure.
    private static String xorKey = "java.lang.string";

    /** 
     * Returns an XOR-obfuscated copy of a byte array.
     * Feeding this function with a previously obfuscated byte array restores
     * the original data.
     */
    public static final byte[] xorBytes(byte[] data) {
        // Null input gives null. Otherwise byte i is XORed with key character i mod the key
        // length, so the key repeats every 16 bytes.
        byte[] inOrOutBytes = null;
        if (data != null) {
            // Create new array, so that we leave the original data intact
            inOrOutBytes = new byte[data.length];
            System.arraycopy(data, 0, inOrOutBytes, 0, data.length);
            int keyLen = xorKey.length();
            for (int i = 0; i < inOrOutBytes.length; i++) {
                inOrOutBytes[i] ^= xorKey.charAt(i % keyLen);
            }
        }
        return inOrOutBytes;
    }
    
    public static final String urlDecode(String encodedString) {
        synchronized(sharedBuffer) {
            StringBuffer sb = sharedBuffer;
            sb.setLength(0);
            for (int i = 0; i < encodedString.length(); i++) {
                char ch = encodedString.charAt(i);
                // A '+' becomes a space and '%XY' becomes the character with hex value XY, so
                // "a+b%41" decodes to "a bA".
                if (ch == '+') {
                    sb.append(' ');
                    continue;
                }
                if (ch != '%') {
                    sb.append(ch);
                    continue;
                }
                // A '%' with fewer than two characters after it is kept as is, and the characters
                // after it are then copied unchanged.
                if (i + 2 >= encodedString.length()) {
                    sb.append(ch);
                    continue;
                }
                char a = encodedString.charAt(i + 1);
                char b = encodedString.charAt(i + 2);
                // Each escape yields one char from 0 to 255, not a decoded multi-byte sequence;
                // decodeEncodedText does that later step.
                a = (char) ((Character.digit(a, 16) << 4) + Character.digit(b, 16));
                sb.append(a);
                i += 2;
            }
            return sb.toString();
        }
    }
    
    public static final String urlEncode(String inputString) {
        byte[] ucsrcBytes = BinaryValue.toUtf8Bytes(inputString);
        synchronized(sharedBuffer) {
            StringBuffer sb = sharedBuffer;
            sb.setLength(0);
            for (int i = 0; i < ucsrcBytes.length; i++) {
                // Works on the encoded bytes masked to 0..255. Letters, digits and - _ . * pass
                // through, a space becomes '+', and any other byte becomes %XY in upper-case hex.
                // For '/' (47), 47/16=2 and 47%16=15, giving "%2F".
                int c = ucsrcBytes[i] & 0xff;
                if (((c >= 'a') && (c <= 'z')) ||
                    ((c >= 'A') && (c <= 'Z')) ||
                    ((c >= '0') && (c <= '9')) ||
                    (c == '-') ||
                    (c == '_') ||
                    (c == '.') ||
                    (c == '*')) {
                    sb.append((char) c);
                }
                else if (c == ' ') {
                    sb.append('+');
                }
                else {
                    sb.append('%');
                    sb.append(Character.toUpperCase(Character.forDigit(c / 16, 16)));
                    sb.append(Character.toUpperCase(Character.forDigit(c % 16, 16)));
                }
            }
            return sb.toString();
        }
    }
    
    public static final String decodeEncodedText(String value)
    {
        String latin1Decoded = null;
        String urlDecoded = TextUtil.urlDecode(value);
        // Each char's low 8 bits become one byte, which turns urlDecode's one-char-per-escape
        // output back into bytes for BinaryValue.
        byte[] utf8Array = new byte[urlDecoded.length()];
        for (int j = 0; j < urlDecoded.length(); j++) {
            char c = urlDecoded.charAt(j);
            utf8Array[j] = (byte) (c & 0xff);
        }
        latin1Decoded = new BinaryValue(utf8Array).getString();
        return latin1Decoded;
    }
    
    public static final String getAppletParameter(Applet applet, String value) {
        String decodedValue = null;
        String encodedValue = applet.getParameter(value);
        // A missing parameter yields null. An IllegalArgumentException during decoding falls back
        // to the raw parameter value.
        if (encodedValue != null) {
            try {
                decodedValue = decodeEncodedText(encodedValue);
            }
            catch (IllegalArgumentException e) {
                decodedValue = encodedValue;
            }
        } else {
            decodedValue = encodedValue;
        }
        return decodedValue;
    }
    
		/**
		 * <p>This method checks to see if a string consists of digits only
		 * or not.</p>
		 *
		 * @method boolean isDigitsOnly(String s)
		 * @param s String to test to determine if it is digits only
		 * @return boolean
		 */
		public static final boolean isDigitsOnly(String s) {
		    boolean digitsOnly;
		    
		    // Starts true, so an empty string counts as digits only. The loop stops at the first
		    // character outside '0'..'9' and leaves digitsOnly false.
		    digitsOnly = true;
		    
		    int sLength = s.length();
		    
		    char[] charArray = new char[sLength];
		    s.getChars(0,sLength,charArray,0);
		    
		    char c = ' ';
		    int i = 0;
		    
		    while ((i<sLength) && (digitsOnly = (((c = charArray[i]) >= '0') && (c <= '9')))) i++;
		    
		    return digitsOnly;
		}
		
}
