package com.lorranix.tta.client.tcc.lwplugin.parser;

/**
 * The TextParser class provides basic primitives that are common to parsers
 * of all sorts.
 */
public abstract class TextParser {
    /**
     * Construct a Parser from a String.  The parser reads all of its source
     * from the given string.
     */
    public TextParser(String s) {
        // A null source is rejected here so that no other method needs its own null check. An
        // empty string is accepted and starts at end.
        if (s == null) {
            throw new IllegalArgumentException("Can't construct a Parser from a null string");
        }
        input = s;
        position = 0;
    }

    /**
     * Parse the input from current the position forward
     * and return the resultant object.  This method should not be called
     * more than once on a given Object.
     * @exception ParseException if parsing fails for any reason.
     */
    public abstract Object parse() throws ParseException;

    /**
     * Get the remainder of the parser.  This is useful when another parser
     * is required to process the remainder of the input following a
     * parse failure.
     */
    public final String getRemainder() {
        // This is everything from the current position to the end. It is the empty string once the
        // parser is at end, never null.
        return input.substring(position);
    }
    /**
     * Peek at the next character without moving the position.
     * @exception StringIndexOutOfBoundsException if parser cannot be parsed further.
     */
    protected final char peekChar() {
        // Unlike readChar and readAnyChar, this does not check the bound. Loops that call it get a
        // StringIndexOutOfBoundsException at end of input rather than a ParseException.
        return input.charAt(position);
    }
    /**
     * Return true if the parser is at the end (i.e., at the position
     * after the string), false otherwise.
     */
    protected final boolean isAtEnd() {
        if (position < input.length()) {
            return false;
        }
        return true;
    }
    /**
     * Consume one character.
     * @exception ParseFailureException if parser cannot be parsed further.
     */
    protected final void consume() throws ParseFailureException {
        // Position never passes input.length(). Consuming at end is reported as a parse failure
        // instead.
        if (isAtEnd()) {
            throw new ParseFailureException();
        }
        position += 1;
    }
    /**
     * Skip the given number of characters.
     * @exception ParseFailureException if parser cannot be advanced by
     * that many characters.
     */
    protected final void skip(int n) throws ParseFailureException {
        // Either the whole skip happens or none of it. With 2 characters left, skip(3) throws and
        // leaves the position unchanged.
        if (remaining() < n) {
            throw new ParseFailureException();
        }
        position += n;
    }
    /**
     * Return the number of characters remaining.
     */
    protected final int remaining() {
        return input.length() - position;
    }
    /**
     * Return the current line number (starting at 1) for debugging
     */
    public final int getLineNumber() {
        int r;
        int i;
        // Only '\n' before the position is counted, so "a\nb\nc" at position 4 gives 3. A lone
        // '\r' does not start a new line here.
        for (i = 0, r = 1; i < position; i += 1) {
            if (input.charAt(i) == '\n') {
                r += 1;
            }
        }
        return r;
    }
    /**
     * Return the text between the beginning and end of the current line
     * for debugging
     */
    public final String getCurrentLine() {
        int s;
        int e;
        int len;
        s = position;
        e = position;
        len = input.length();

        // Walk back to just after the previous '\n', then forward to the next one without
        // including it. For "ab\ncd\nef" at position 4 the result is "cd".
        while (s > 0) {
            if (input.charAt(s-1) == '\n') {
                break;
            }
            s -= 1;
        }
        while (e < len) {
            if (input.charAt(e) == '\n') {
                break;
            }
            e += 1;
        }
        return input.substring(s, e);
    }
    /**
     * Return the text between the beginning of the current line and the
     * current position for debugging
     */
    public final String getLinePrefix() {
        int s;
        s = position;
        // This is the same backward scan as getCurrentLine, but the text stops at the position.
        // For "ab\ncd" at position 4 the result is "c".
        while (s > 0) {
            if (input.charAt(s-1) == '\n') {
                break;
            }
            s -= 1;
        }
        return input.substring(s, position);
    }

    /**
     * Return a position state for the parser.  This is used when
     * Scanning the input and backtracking is required.  If a parser has
     * a method that recognizes something, then its signature should be
     * <CODE>SomeType foo() throws ParseException</CODE>.  Note the use of a return
     * value to instantiate an instance of <CODE>SomeType</CODE> for returning.  When
     * parsing a composite object where backtracking is used:
     * <CODE>
     * int pos;
     * pos = getPosition();
     * SomeType s;
     * try {
     *     s = foo();
     * } catch (ParseException e) {
     *     setPosition(pos);
     * }
     * </CODE>
     */
    protected final int getPosition() {
        return position;
    }
    /**
     * Set the parser to the given position.
     * @exception IllegalArgumentException if s isn't a valid position.
     */
    protected final void setPosition(int s) throws IllegalArgumentException {
        // Only positions already passed are accepted. This can rewind for backtracking but never
        // jump ahead, and restoring the current position changes nothing.
        if (s < 0 || s > position) {
            throw new IllegalArgumentException("Invalid stream mark "+s);
        }
        position = s;
    }
    /**
     * Get a substring.
     */
    protected final String getSubstring(int start, int end) throws IllegalArgumentException {
        // Both ends must lie within text already consumed, so a substring can only be taken of
        // what a parse step has read.
        if (start < 0 || start > end || end > position) {
            throw new IllegalArgumentException("Can't get string between "+start+" and "+end);
        }
        return input.substring(start, end);
    }
    /**
     * Get a substring from a given point to the current position.
     * @exception IllegalArgumentException if start isn't a valid position.
     */
    protected final String getSubstringFrom(int start) throws IllegalArgumentException {
        if (start < 0 || start > position) {
            throw new IllegalArgumentException("Can't get string from "+start);
        }
        return input.substring(start, position);
    }
    /**
     * Try to read a literal string.  If the input at the current
     * position matches the given string, then the position is
     * advanced beyond it and the method returns successfully;
     * if the input doesn't match, the position is not advanced.
     * @return <CODE>s</CODE> if this succeeds and null if it fails.
     */
    protected final String readLiteral(String s) {
        int len;
        len = s.length();
        // An empty literal always matches and returns the empty string without moving.
        if (remaining() >= len && input.startsWith(s, position)) {
            position += len;
            return s;
        }
        return null;
    }
    /**
     * Advance the position by one character unless the next
     * characters are equal to the argument.
     * @return true if advance succeeded, false otherwise
     * @exception ParseFailureException if the end of the input is reached.
     */
    protected final boolean advanceUnlessPrefix(String s) throws ParseException {
        // Returns false without moving when s starts at the position. Otherwise one character is
        // consumed, which throws ParseFailureException at end of input. A loop such as while
        // (advanceUnlessPrefix("-->")) therefore stops either just before the terminator or with
        // that exception.
        if (remaining() < s.length() || input.startsWith(s, position) == false) {
            consume();
            return true;
        }
        return false;
    }
    /**
     * Try to read any literal from an array of literal.
     * If the input at the current position matches one of the given strings,
     * then the position is advanced beyond it and the method returns
     * successfully; if the input doesn't match any of the strings,
     * the position is not advanced.
     * @return the matching string if this succeeds and null if it fails.
     */
    protected final String readAnyLiteral(String[] alist) {
        int i;
        // The first entry that matches wins, in array order. With {"ID", "IDREF"} on input "IDREF"
        // the result is "ID" and only two characters are consumed.
        for (i = 0; i < alist.length; i += 1) {
            String found;
            found = readLiteral(alist[i]);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    /**
     * If the next character is one of the members of <CODE>s</CODE>,
     * it is consumed and returned, otherwise -1 is returned and the
     * parser is not advanced.
     * @exception StringIndexOutOfBoundsException if the end of the input is reached.
     */
    protected final int readOneOf(String s) throws ParseException {
        int i;
        int len;
        char c;
        len = s.length();
        // The next character is read before any match is tried, so at end of input this throws
        // instead of returning -1. The char is widened to int so -1 cannot clash with a real
        // character.
        c = peekChar();
        for (i = 0; i < len; i += 1) {
            if (c == s.charAt(i)) {
                consume();
                return c;
            }
        }
        return -1;
    }

    /**
     * Advance one character unless the next character is one
     * of these indicated in the given string.
     * @exception ParseFailureException if the end of the input is reached.
     */
    protected final boolean consumeUnlessIn(String s) throws ParseException {
        int i;
        int len;
        // At end of input the membership test is skipped and consume throws ParseFailureException.
        // A run of text therefore has to be followed by one of the stop characters.
        if (remaining() >= 1) {
            char c;
            len = s.length();
            c = peekChar();
            for (i = 0; i < len; i += 1) {
                if (s.charAt(i) == c) {
                    return false;
                }
            }
        }
        consume();
        return true;
    }
    /**
     * Advance one character unless the next characters are one
     * of these indicated in the given list of strings.
     * @exception ParseFailureException if the end of the input is reached.
     */
    protected final boolean advanceUnlessAnyPrefix(String[] alist) throws ParseException {
        int i;
        for (i = 0; i < alist.length; i += 1) {
            String s;
            s = alist[i];
            // A match of any prefix stops the advance. Otherwise one character is consumed, which
            // throws at end of input.
            if (remaining() >= s.length() && input.startsWith(s, position)) {
                return false;
            }
        }
        consume();
        return true;
    }
    /**
     * If the next character is value, it is consumed and returned,
     * otherwise -1 is returned and the parser is not advanced.
     */
    protected final int readChar(char c) {
        // Never throws. End of input and a mismatch both give -1.
        if (remaining() >= 1 && input.charAt(position) == c) {
            position += 1;
            return c;
        }
        return -1;
    }
    /**
     * If the next character is one of the members of <CODE>s</CODE>,
     * it is consumed and returned, otherwise -1 is returned and the
     * parser is not advanced.
     */
    protected final int readAnyChar(String s) {
        int i;
        int len;
        char c;
        if (remaining() >= 1) {
            c = input.charAt(position);
        } else {
            return -1;
        }
        len = s.length();
        for (i = 0; i < len; i += 1) {
            if (s.charAt(i) == c) {
                position += 1;
                return c;
            }
        }
        return -1;
    }
    /**
     * Advance one character unless the next character is the same as
     * the one supplied.
     */
    protected final boolean advanceUnlessChar(char c) {
        // Returns false both on a match and at end of input. A loop on this stops quietly at end,
        // and the caller must check what it stopped on.
        if (remaining() >= 1) {
            if (input.charAt(position) == c) {
                return false;
            }
            position += 1;
            return true;
        }
        return false;
    }
    /**
     * Advance the parser until the specified character is encountered
     * and return the string that was skipped.
     */
    protected final String readUntilChar(char c) {
        int start;
        int len;
        len = input.length();
        start = position;
        // The terminator itself is left unread. If c never occurs, the rest of the input is
        // consumed and returned, and the parser is at end.
        while (position < len) {
            if (input.charAt(position) == c) {
                return input.substring(start, position);
            }
            position += 1;
        }
        return input.substring(start);
    }
    /**
     * Advance the parser until any of a set of characters is encountered
     * and return the string that was skipped.
     */
    protected final String readUntilAnyChar(String s) {
        int i;
        int start;
        int len;
        int slen;
        len = input.length();
        start = position;
        slen = s.length();
        // This works as readUntilChar does, but for any character in s. For s "<&" on "ab&c" the
        // result is "ab", with the position on '&'.
        while (position < len) {
            char c;
            c = input.charAt(position);
            for (i = 0; i < slen; i += 1) {
                if (s.charAt(i) == c) {
                    return input.substring(start, position);
                }
            }
            position += 1;
        }
        return input.substring(start);
    }

    /**
     * If the current string is a new line, it is consumed and true
     * is returned, otherwise false.
     */
    protected final boolean readNewline() {
        // The current character is read without a bound check, so calling this at end of input
        // throws StringIndexOutOfBoundsException.
        switch (input.charAt(position)) {
        case '\r':
            // A "\r\n" pair counts as one newline and a lone '\r' as another. A '\r' that is the
            // last character is consumed on its own.
            if (remaining() > 1) {
                position += 1;
                if (input.charAt(position) == '\n') {
                    position += 1;
                }
            } else {
                position += 1;
            }
            return true;
        case '\n':
            position += 1;
            return true;
        default:
            return false;
        }
    }
    /**
     * Read until the end of the current line and returns the line
     * without any line terminator.
     */
    protected String readLine() {
        int len;
        int start;
        len = input.length();
        start = position;
        while (true) {
            // At end of input the rest is returned without a terminator. If the parser is already
            // at end, the result is the empty string.
            if (position >= len) {
                return input.substring(start);
            }
            switch (input.charAt(position)) {
            case '\r':
                String s;
                s = input.substring(start, position);
                // The terminator is consumed but not returned. On "ab\r\ncd" from 0 this returns
                // "ab" and leaves the position on 'c' at index 4.
                if (position < len - 1) {
                    position += 1;
                    if (input.charAt(position) == '\n') {
                        position += 1;
                    }
                } else {
                    position += 1;
                }
                return s;
            case '\n':
                s = input.substring(start, position);
                position += 1;
                return s;
            default:
                position += 1;
                break;
            }
        }
    }

    /**
     * The string being parsed.
     */
    private String input;     // "input" being parsed
    /**
     * The current position.
     */
    private int position;
}
