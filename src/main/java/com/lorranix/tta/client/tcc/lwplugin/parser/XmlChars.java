package com.lorranix.tta.client.tcc.lwplugin.parser;

import org.apache.xerces.util.XMLChar;

/**
 * Character classes of the XML 1.0 grammar used by the parser and by the
 * name checks in Node: white space, name start characters, name characters
 * and the digits of character references.
 */
final class XmlChars {

    private XmlChars() {
    }

    /** S: space, tab, carriage return or line feed. */
    static boolean isWhitespace(char c) {
        return XMLChar.isSpace(c);
    }

    /** A character that may start an XML name. */
    static boolean isNameStartChar(char c) {
        return XMLChar.isNameStart(c);
    }

    /** A character that may appear in an XML name after the first one. */
    static boolean isNameChar(char c) {
        return XMLChar.isName(c);
    }

    /** A digit of a decimal character reference. */
    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /** A digit of a hexadecimal character reference. */
    static boolean isHexDigit(char c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
