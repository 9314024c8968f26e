package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parse an XML document to form an Item.  This parser uses recursive descent
 * to parse suitably limited XML documents.  The resultant item is returned as
 * a Document instance.
 *
 * Most Parsers are directly derived from the <A HREF="http://www.w3.org/TR/REC-xml">XML
 * specification</A>.  This is why the code tends to look a bit strange.
 */
public final class XmlParser extends TextParser {

    /**
     * Construct a Parser
     */
    public XmlParser(String s) {
        super(s);
    }
    /**
     * Parse the input.
     * @exception ParseException if parsing fails for any reason.
     */
    public Object parse() throws ParseException {
        Node prolog;
        Element root;
        // The document is an optional declaration and prolog, then the root element. parseNode
        // returns null when no element follows (an empty body): there is no document then.
        prolog = parseProlog();
        root = parseNode();
        if (root == null) {
            return null;
        }
        // Trailing comments, processing instructions and whitespace are dropped. Parsing stops at
        // the first other construct, and that text is left unread without an error.
        while (parseMisc()) {
            // Parse the misc data and discard.
        }
        return new Document(prolog, root);

    }
    /**
     * Skip any zero or more characters that are deemed whitespace.
     */
    private boolean skipWhitespace() throws ParseException {
        int start;
        start = getPosition();
        // isAtEnd is tested first because peekChar does not check the bound.
        while (isAtEnd() == false && XmlChars.isWhitespace(peekChar())) {
            consume();
        }
        // The result reports whether anything was skipped. Callers that require whitespace treat
        // false as a syntax error.
        if (start >= getPosition()) {
            return false;
        }
        return true;
    }
    /**
     * If the next part of the input is a comment, skip it and return true;
     * return false if there is no comment next.
     */
    private boolean skipComment() throws ParseException {
        if (readLiteral("<!--") == null) {
            return false;
        }
        while (advanceUnlessPrefix("-->"));
        skip(3);

        return true;
    }
    /**
     * If the next part of the input is an xml equals, skip it and return true;
     * return false if there is no Equals next.
     */
    private boolean parseEquals() throws ParseException {
        int start;
        start = getPosition();
        skipWhitespace();
        if (peekChar() != '=') {
            // Any whitespace skipped before the missing '=' is given back, so a failed check
            // leaves the input as the caller found it.
            setPosition(start);
            return false;
        }
        consume();
        skipWhitespace();
        return true;
    }
    /**
     * Parse an XML name which consists of a start character, as specified
     * by <A HREF="http://www.w3.org/TR/REC-xml">XML specification</A>,
     * followed by zero more characters that comply with the
     * follow-up rule.  Returns the name or null if no name found.
     */
    private String parseName() throws ParseException {
        char c;
        int start;
        start = getPosition();
        c = peekChar();
        // ':' and '_' are accepted as first characters in addition to what XmlChars allows.
        // Because peekChar has no bound check, a name that runs to end of input throws.
        if (XmlChars.isNameStartChar(c) == false && c != ':' && c != '_') {
            return null;
        }
        consume();
        while (XmlChars.isNameChar(peekChar())) {
            consume();
        };
        return getSubstringFrom(start);
    }
    /**
     * Parse an XML attribute value.
     * Returns the value or null if no value is found.
     */
    private String parseQuotedValue() throws ParseException {
        int quote;
        quote = readAnyChar("'\"");
        if (quote == -1) {
            return null;
        }
        char closingQuote;
        int start;
        // The value ends at the same quote that opened it, so the other kind may appear inside:
        // 'a"b' gives a"b. No references are expanded.
        closingQuote = (char)quote;
        start = getPosition();
        while (advanceUnlessChar(closingQuote));
        String value;
        value = getSubstringFrom(start);
        // This consumes the closing quote. advanceUnlessChar also stops at end of input, and in
        // that case this consume throws ParseFailureException.
        consume();
        return value;
    }
    /**
     * Parse an individual attribute, adding it to the supplied
     * attributes.
     */
    private boolean parseAttribute(Dictionary attribs) throws ParseException {
        return parseNamedAttribute(attribs, null);
    }
    /**
     * Parse an individual attribute, adding it to the supplied
     * attributes.
     * If the name is null, any name is parsed.  If a name is given, that and
     * only that name is parsed.
     */
    private boolean parseNamedAttribute(Dictionary attribs, String aname) throws ParseException {
        int start;
        start = getPosition();
        String name;
        name = parseName();
        if (name == null) {
            return false;
        } if (aname != null && name.equals(aname) == false) {
            // A different name is not an error. The name is unread so another caller can try it.
            setPosition(start);
            return false;
        }
        String value;
        if (parseEquals() == false || (value = parseQuotedValue()) == null) {
            // A name without '=' and a quoted value is rewound to its start rather than left half
            // consumed.
            setPosition(start);
            return false;
        }
        attribs.put(name, value);
        return true;
    }
    /**
     * Parse a reference, which may be a character or entity reference,
     * returning null if the construct does not appear next.
     */
    private Reference parseReference() throws ParseException {
        // "&#" is tested before "&" because "&" alone would also match the start of a character
        // reference.
        if (readLiteral("&#") != null) {
            String value;
            char c;
            int radix;
            int pval;
            radix = -1;
            c = peekChar();
            // Only a lowercase 'x' introduces the hex form.
            if (c == 'x') {
                consume();
                int start;
                start = getPosition();
                while (XmlChars.isHexDigit(peekChar())) {
                    consume();
                }
                value = getSubstringFrom(start);
                radix = 16;
            } else if (XmlChars.isDigit(c)) {
                int start;
                start = getPosition();
                consume();
                while (XmlChars.isDigit(peekChar())) {
                    consume();
                }
                value = getSubstringFrom(start);
                radix = 10;
            } else {
                throw new ParseException(this, "Expected 'x' or digit to start CharRef");
            }
            try {
                pval = Integer.parseInt(value, radix);
            } catch (NumberFormatException e) {
                throw new ParseException(this, "Invalid number in CharRef");
            }
            if (readLiteral(";") == null) {
                throw new ParseException(this, "Expected ';' at end of CharRef");
            }
            // The value is stored as a single char: "&#65;" and "&#x41;" both give 'A'.
            return new CharReference((char)pval);
        } else if (readLiteral("&") != null) {
            String name = parseName();
            if (name == null) {
                throw new ParseException(this, "Expected name in EntityRef");
            }
            if (readLiteral(";") == null) {
                throw new ParseException(this, "Expected ';' at end of CharRef");
            }
            // The entity is not resolved here. Only its name is kept.
            return new EntityReference(name);
        } else {
            return null;
        }
    }
    /**
     * Parse a CDATA section, returning null if the construct does not
     * appear next.
     */
    private CDataSection parseCData() throws ParseException {
        if (readLiteral("<![CDATA[") == null) {
            return null;
        }
        int start;
        start = getPosition();
        while (advanceUnlessPrefix("]]>"));
        String datapart;
        datapart = getSubstringFrom(start);
        skip("]]>".length());

        return new CDataSection(datapart);
    }
    /**
     * Parse an XML element, which may be an empty element or a normal element.
     * Returns null if the construct does not appear next.
     */
    private Element parseElement() throws ParseException {
        int start;
        start = getPosition();
        if (readLiteral("<") == null) {
            return null;
        }
        String name;
        name = parseName();
        if (name == null) {
            // A '<' not followed by a name is given back. That leaves "</", "<!" and "<?" for
            // matchEndTag, parseCData, skipComment and parsePI.
            setPosition(start);
            return null;
        }
        Hashtable attribs = new Hashtable();
        while (true) {
            // Attributes go into a Hashtable, so their order is not kept and a repeated name keeps
            // the last value.
            if (parseAttribute(attribs)) {
                continue;
            }
            if (readLiteral("/>") != null){
                return new EmptyElement(name, attribs);
            }
            if (readLiteral(">") != null) {
                Vector content;
                content = parseContent();
                // parseContent has already consumed all children, so the next thing must be the
                // end tag with exactly the same name.
                if (matchEndTag(name) == false) {
                    throw new ParseException(this, "Missing close tag for "+name);
                }
                return new ParentElement(name, attribs, content);
            }
            // Whitespace between attributes is skipped here. Any other character that is not an
            // attribute, "/>" or ">" is a syntax error.
            if (skipWhitespace() == false) {
                throw new ParseException(this, "Illegal tag syntax");
            }
        }
    }
    /**
     * If the next items are an end tag with a name supplied, then it
     * is skipped and true is returned, otherwise, false is returned
     * and the position is restored.
     */
    private boolean matchEndTag(String etag) throws ParseException {
        int start;
        start = getPosition();
        if (readLiteral("</") == null) {
            return false;
        }
        String name;
        name = parseName();
        if (name == null || name.equals(etag) == false) {
            // A different name rewinds to before "</" and returns false. The caller then reports
            // the missing close tag.
            setPosition(start);
            return false;
        }
        skipWhitespace();
        if (readLiteral(">") == null) {
            throw new ParseException(this, "Missing '>' at of close tag " + name);
        }
        return true;
    }
    /**
     * Parse a block of raw text up to the next '<' or '&',
     * returning null if the item is not present.
     */
    private RawText parseText() throws ParseException {
        int start;
        start = getPosition();
        while (true) {
            // Text runs until '<' or '&'. At end of input consumeUnlessIn throws
            // ParseFailureException, so character data must be followed by markup.
            if (consumeUnlessIn("<&") == false) {
                break;
            }
        }
        // No empty RawText node is ever added.
        if (start == getPosition()) {
            return null;
        }
        return new RawText(getSubstringFrom(start), false);
    }

    /**
     * Parse mixed content as a set (Vector) of Nodes which appear in the
     * order of actual occurrence.  All tag elements, references and
     * CDATA sections that start with "<![CDATA[" are stored, raw text is
     * also stored interposed between them.
     */
    private Vector parseContent() throws ParseException {
        Vector content;
        content = new Vector();
        RawText rt;
        if ((rt = parseText()) != null) {
            content.addElement(rt);
        }
        while (true) {
           Node n;
            // Elements are tried first. parseElement backs off on "</", "<!" and "<?", so those
            // still reach the CDATA, comment, PI and end-tag checks.
            if ((n = parseNode()) != null ||
                    (n = parseReference()) != null ||
                    (n = parseCData()) != null) {
                content.addElement(n);
            } else if (parsePI() || skipComment()) {
                // Do nothing.
            } else {
                // Anything else, normally the end tag, ends the content and is left for the
                // caller.
                break;
            }
            if ((rt = parseText()) != null) {
                content.addElement(rt);
            }
        }
        return content;
    }
    /**
     * If the next part of the input is an XML declaration, return it
     * as an Item.
     * Return null if no XML declaration is found.
     */
    private XmlDeclaration parseXmlDecl() throws ParseException {
        if (readLiteral("<?xml") == null) {
            return null;
        }
        OrderedHashtable attributes;
        attributes = new OrderedHashtable();
        skipWhitespace();
        // The pseudo-attributes are read in the fixed order version, encoding, standalone, and
        // each is optional. One that is absent or out of order is left unread, and the "?>" check
        // below then throws.
        parseNamedAttribute(attributes, "version");
        skipWhitespace();
        parseNamedAttribute(attributes, "encoding");
        skipWhitespace();
        parseNamedAttribute(attributes, "standalone");
        skipWhitespace();
        if (readLiteral("?>") == null) {
            throw new ParseException(this, "Expected ?> at end of XML declaration");
        }
        return new XmlDeclaration(attributes);
    }
    /**
     * Parse a node.
     * Returns the node or null if no node is found.
     */
    private Element parseNode() throws ParseException {
        Element n;
        n = parseElement();
        return n;
    }

    /**
     * Parse a Miscellaneous object - whitespace, comment, or pi.
     * Returns true if a Misc if found and false otherwise.
     */
    private boolean parseMisc() throws ParseException {
        // End of input ends the misc loops in parse and parseProlog.
        if (isAtEnd()) {
            return false;
        }
        // Any one of the three counts as progress, so the loops calling this end only when none of
        // them applies.
        if (skipComment() == false && parsePI() == false && skipWhitespace() == false) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The XML prolog as specified by the XML standard consists of an optional
     * XML declaration, followed by zero or more Misc instances, optionally
     * followed by a doctype declaration and then more Miscellaneous
     * instances.  This method parses these elements, returns the XML
     * declaration, if any, and drops the rest.
     */
    private Node parseProlog() throws ParseException {
        XmlDeclaration xd;
        // The declaration is tried before any misc. Otherwise parseMisc's call to parsePI would
        // consume "<?xml" as an ordinary processing instruction.
        xd = parseXmlDecl();
        while (parseMisc()) {
            // Parse the misc data and discard.
        }
        // At most one doctype is accepted, and only after the first run of misc.
        if (parseDoctype()) {
            while (parseMisc()) {
                // Parse the misc data and discard.
            }
        }
        return xd;
    }

    /**
     * Parse a doctype declaration.
     * Returns true if a doctype found and is parsed correctly.
     */
    private boolean parseDoctype() throws ParseException {
        if (readLiteral("<!DOCTYPE") == null) {
            return false;
        }
        // The doctype is skipped, not kept. The name after !DOCTYPE must be preceded by
        // whitespace.
        if (skipWhitespace() == false || parseName() == null) {
            throw new ParseException(this, "Missing name after !DOCTYPE");
        }
        skipWhitespace();
        parseExternalId();
        skipWhitespace();
        if (readChar('[') >= 0) {
            while (parseMarkupDecl() || parseDeclSeparator()) ;
            if (readChar(']') < 0) {
                throw new ParseException(this, "Missing ']' in !DOCTYPE");
            }
            skipWhitespace();
        }
        skipWhitespace();
        if (readChar('>') < 0) {
            throw new ParseException(this, "Missing '>' in !DOCTYPE");
        }
        return true;
    }

    /**
     * Parse a PI item, beginning with '<?'.
     * Returns true if a PI item is found and false otherwise.
     */
    private boolean parsePI() throws ParseException {
        if (readLiteral("<?") == null) {
            return false;
        }
        String name;
        name = parseName();
        if (name == null) {
            // A processing instruction needs a target name after "<?".
            throw new ParseException(this, "Expected target for processing instruction");
        }
        skipWhitespace();
        while (advanceUnlessPrefix("?>"));
        skip(2);
        return true;
    }

    /**
     * Parse an external ID (SYSTEM or PUBLIC form) and discard it.
     */
    private boolean parseExternalId() throws ParseException {
        if (readLiteral("SYSTEM") != null) {
            skipWhitespace();
            if (parseQuotedValue() == null) {
                throw new ParseException(this, "Expected quoted value after SYSTEM");
            }
            return true;
        }
        if (readLiteral("PUBLIC") != null) {
            skipWhitespace();
            if (parseQuotedValue() == null) {
                throw new ParseException(this, "Expected quoted value after PUBLIC");
            }
            skipWhitespace();
            if (parseQuotedValue() == null) {
                throw new ParseException(this, "Expected quoted value after PUBLIC <value>");
            }
            return true;
        }
        return false;
    }

    /**
     * Parse a declaration separator and discard it.
     */
    private boolean parseDeclSeparator() throws ParseException {
        // Whitespace or a parameter entity reference counts as one separator.
        if (skipWhitespace() == false && parsePERef() == false) {
            return false;
        }
        return true;
    }
    /**
     * Parse a PERef and discard it.
     */
    private boolean parsePERef() throws ParseException {
        if (readChar('%') < 0) {
            return false;
        }
        String name;
        if ((name = parseName()) == null) {
            throw new ParseException(this, "Expected name in PE ref");
        }
        if (readChar(';') < 0) {
            throw new ParseException(this, "Expected ';' to terminate PE ref");
        }
        return true;
    }

    /**
     * Parse a "markupDecl" and discard it.
     */
    private boolean parseMarkupDecl() throws ParseException {
        if (parseElementDecl() == false &&
            parseAttlistDecl() == false &&
            parseEntityDecl() == false &&
            parseNotationDecl() == false &&
            parsePI() == false &&
            skipComment() == false) {
            return false;
        }
        return true;
    }
    /**
     * Parse an "elementDecl" and discard it.
     */
    private boolean parseElementDecl() throws ParseException {
        if (readLiteral("<!ELEMENT") == null) {
            return false;
        }
        if (skipWhitespace() == false || parseName() == null) {
            throw new ParseException(this, "Expected name after !ELEMENT");
        }
        if (skipWhitespace() == false || parseContentSpec() == false) {
            throw new ParseException(this, "Expected content  after !ELEMENT");
        }
        skipWhitespace();
        if (readChar('>') < 0) {
            throw new ParseException(this, "Missing '>' in !ELEMENT");
        }
        return true;
    }
    /**
     * Parse a "contentSpec" and discard it.
     */
    private boolean parseContentSpec() throws ParseException {
        if (readLiteral("EMPTY") == null &&
            readLiteral("ANY") == null &&
            parseMixed() == false &&
            parseChildren() == false) {
            return false;
        }
        return true;
    }
    /**
     * Parse a "mixed" and discard it.
     */
    private boolean parseMixed() throws ParseException {
        if (readLiteral("(#PCDATA") == null) {
            return false;
        }
        boolean names = false;
        while (true) {
            skipWhitespace();
            if (readChar('|') < 0) {
                break;
            }
            names = true;
            if (parseName() == null) {
                throw new ParseException(this, "Expected name after '|' in PCDATA");
            }
        }
        skipWhitespace();
        if (readLiteral(")*") == null && (names || readChar(')') < 0)) {
            throw new ParseException(this, "Expected ')*' to terminate PCDATA");
        }
        return true;
    }
    /**
     * Parse a "children" and discard it.
     */
    private boolean parseChildren() throws ParseException {
        if (parseChoice() == false && parseSeq() == false) {
            return false;
        }
        // This reads an optional occurrence suffix. readOneOf reads the next character first and
        // so throws at end of input.
        readOneOf("?*+");
        return true;
    }
    /**
     * Parse a "cp" and discard it.
     */
    private boolean parseCp() throws ParseException {
        if (parseName() == null && parseChoice() == false && parseSeq() == false) {
            return false;
        }
        readOneOf("?*+");
        return true;
    }
    /**
     * Parse a "choice" and discard it.
     */
    private boolean parseChoice() throws ParseException {
        int start;
        start = getPosition();
        if (readChar('(') < 0) {
            return false;
        }
        skipWhitespace();
        parseCp();
        while (true) {
            skipWhitespace();
            if (readChar(',') >= 0) {
                // A ',' makes this a seq, so the '(' is given back for parseSeq.
                setPosition(start);
                return false;
            }
            if (readChar('|') < 0) {
                break;
            }
            skipWhitespace();
            parseCp();
        }
        skipWhitespace();
        if (readChar(')') < 0) {
            throw new ParseException(this, "Expected ')' at end of choice");
        }
        return true;
    }
    /**
     * Parse a "seq" and discard it.
     */
    private boolean parseSeq() throws ParseException {
        if (readChar('(') < 0) {
            return false;
        }
        skipWhitespace();
        parseCp();
        while (true) {
            skipWhitespace();
            if (readChar(',') < 0) {
                break;
            }
            skipWhitespace();
            parseCp();
        }
        skipWhitespace();
        if (readChar(')') < 0) {
            throw new ParseException(this, "Expected ')' at end of seq");
        }
        return true;
    }
    /**
     * Parse an "attlistDecl" and discard it.
     */
    private boolean parseAttlistDecl() throws ParseException {
        if (readLiteral("<!ATTLIST") == null) {
            return false;
        }
        if (skipWhitespace() == false || parseName() == null) {
            throw new ParseException(this, "Expected name after !ATTLIST");
        }
        while (parseAttDef()) ;
        skipWhitespace();
        if (readChar('>') < 0) {
            throw new ParseException(this, "Missing '>' in !ATTLIST");
        }
        return true;
    }
    /**
     * Parse an "attdef" and discard it.
     */
    private boolean parseAttDef() throws ParseException {
        int start;
        start = getPosition();
        // Each part of a definition must be preceded by whitespace. A partial match is rewound so
        // the loop in parseAttlistDecl stops, and its own whitespace skip and '>' check see the
        // original input.
        if (skipWhitespace() == false || parseName() == null || skipWhitespace() == false || parseAttType() == false || skipWhitespace() == false || parseDefaultDecl() == false) {
            setPosition(start);
            return false;
        }
        return true;
    }
    /**
     * Parse an "attType" and discard it.
     */
    private boolean parseAttType() throws ParseException {
        if (readLiteral("CDATA") == null &&
                readLiteral("IDREFS") == null &&
                readLiteral("IDREF") == null &&
                readLiteral("ID") == null &&
                readLiteral("ENTITY") == null &&
                readLiteral("ENTITIES") == null &&
                readLiteral("NMTOKENS") == null &&
                readLiteral("NMTOKEN") == null &&
                parseNotationType() == false &&
                parseEnumeration() == false) {
            return false;
        }
        return true;
    }
    /**
     * Parse a "notationType" and discard it.
     */
    private boolean parseNotationType() throws ParseException {
        if (readLiteral("NOTATION") == null) {
            return false;
        }
        skipWhitespace();
        if (readChar('(') < 0) {
            throw new ParseException(this, "Expected '(' after NOTATION");
        }
        if (parseName() == null) {
            throw new ParseException(this, "Expected name after NOTATION");
        }
        while (true) {
            skipWhitespace();
            if (readChar('|') < 0) {
                break;
            }
            skipWhitespace();
            if (parseName() == null) {
                throw new ParseException(this, "Expected name after '|' in NOTATION");
            }
        }
        skipWhitespace();
        if (readChar(')') < 0) {
            throw new ParseException(this, "Expected terminating ')' after NOTATION");
        }
        return true;
    }
    /**
     * Parse an "enumeration" and discard it.
     */
    private boolean parseEnumeration() throws ParseException {
        if (readChar('(') < 0) {
            return false;
        }
        if (parseNmtoken() == false) {
            throw new ParseException(this, "Expected name in enumeration");
        }
        while (true) {
            skipWhitespace();
            if (readChar('|') < 0) {
                break;
            }
            skipWhitespace();
            if (parseNmtoken() == false) {
                throw new ParseException(this, "Expected name after '|' in enumeration");
            }
        }
        skipWhitespace();
        if (readChar(')') < 0) {
            throw new ParseException(this, "Expected terminating ')' in enumeration");
        }
        return true;
    }
    /**
     * Parse an "nmtoken" and discard it.
     */
    private boolean parseNmtoken() throws ParseException {
        int start;
        start = getPosition();
        while (XmlChars.isNameChar(peekChar())) {
            consume();
        }
        // A name token needs at least one character. The start rule for names does not apply here.
        if (getPosition() <= start) {
            return false;
        }
        return true;
    }
    /**
     * Parse a "defaultDecl" and discard it.
     */
    private boolean parseDefaultDecl() throws ParseException {
        if (readLiteral("#REQUIRED") == null && readLiteral("#IMPLIED") == null) {
            int start;
            start = getPosition();
            // #FIXED is optional before the default value. If no value follows, the position goes
            // back to before #FIXED.
            readLiteral("#FIXED");
            skipWhitespace();
            if (parseAttValue() == false) {
                setPosition(start);
                return false;
            }
        }
        return true;
    }
    /**
     * Parse a "literal" and discard it.
     */
    private boolean parseLiteral() throws ParseException {
        if (parseQuotedValue() == null) {
            return false;
        }
        return true;
    }
    /**
     * Parse an "attValue" and discard it.
     */
    private boolean parseAttValue() throws ParseException {
        int quote;
        quote = readOneOf("'\"");
        if (quote < 0) {
            return false;
        }
        while (parseReference() != null ||
               consumeUnlessIn("&" + (char)quote)) ;
        if (readChar((char)quote) < 0) {
            throw new ParseException(this, "Expected " +
                            quote +
                            " at end of attValue");
        }
        return true;
    }
    /**
     * Parse an "entityDecl" and discard it.
     */
    private boolean parseEntityDecl() throws ParseException {
        if (readLiteral("<!ENTITY") == null) {
            return false;
        }
        skipWhitespace();
        // A '%' marks a parameter entity, which takes a literal or an external ID.
        if (readChar('%') >= 0) {
            if (skipWhitespace() == false || parseName() == null || skipWhitespace() == false || parseExternalDef() == false) {
                throw new ParseException(this, "Can't parse !ENITITY");
            }
            skipWhitespace();
            if (readChar('>') < 0) {
                throw new ParseException(this,
                                "Expected '>' at end of !ENTITY");
            }
            return true;
        } else {
            if (parseName() == null || skipWhitespace() == false || parseEntityDef() == false) {
                throw new ParseException(this, "Can't parse !ENITITY");
            }
            skipWhitespace();
            if (readChar('>') < 0) {
                throw new ParseException(this, "Expected '>' at end of !ENTITY");
            }
            return true;
        }
    }
    /**
     * Parse an "entityDef" and discard it.
     */
    private boolean parseEntityDef() throws ParseException {
        // A quoted literal is tried before SYSTEM or PUBLIC. Only the external form may carry
        // NDATA.
        if (parseLiteral()) {
            return true;
        } else if (parseExternalId()) {
            parseNData();
            return true;
        }
        return false;
    }
    /**
     * Parse an "externaldef" and discard it.
     */
    private boolean parseExternalDef() throws ParseException {
        if (parseLiteral() == false && parseExternalId() == false) {
            return false;
        }
        return true;
    }
    /**
     * Parse an "NData" and discard it.
     */
    private boolean parseNData() throws ParseException {
        int start;
        start = getPosition();
        skipWhitespace();
        if (readLiteral("NDATA") == null) {
            // A missing NDATA clause is not an error. The whitespace before it is unread again.
            setPosition(start);
            return false;
        }
        skipWhitespace();
        if (parseName() == null) {
            throw new ParseException(this, "Expected name after NDATA");
        }
        return true;
    }
    /**
     * Parse a "NotationDecl" and discard it.
     */
    private boolean parseNotationDecl() throws ParseException {
        if (readLiteral("<!NOTATION") == null) {
            return false;
        }
        if (skipWhitespace() == false || parseName() == null || skipWhitespace() == false || (parseExternalId() == false && parsePublicId() == false)) {
            throw new ParseException(this, "Expected name and ID after !NOTATION");
        }
        skipWhitespace();
        if (readChar('>') < 0) {
            throw new ParseException(this, "Expected '>' at end of !NOTATION");
        }
        return true;
    }
    /**
     * Parse a "PublicId" and discard it.
     */
    private boolean parsePublicId() throws ParseException {
        if (readLiteral("PUBLIC") == null) {
            return false;
        }
        if (skipWhitespace() && parseQuotedValue() == null) {
            return true;
        }
        throw new ParseException(this, "Expected value after PUBLIC");
    }
}
