package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>ParseException</code> is thrown by <code>TextParser</code> object
  * when erroneous input is encountered.
  *
  * @see TextParser
  */
public class ParseException extends Exception {

    /** Constructor
      */

    public ParseException()
    {
	super();
    }

    /** Constructor
      * @param message a message describing the error
      */

    public ParseException(String message)
    {
	super(message);
    }

    /** Constructor
      * @param parser a <code>TextParser</code> object that failed
      */

    public ParseException(TextParser parser)
    {
	super("Parsing error at line " + parser.getLineNumber() + "\n"
	    + parser.getCurrentLine() + "\n");
    }

    /** Constructor
      * @param parser a <code>TextParser</code> object that failed
      * @param message a message describing the error
      */

    public ParseException(TextParser parser, String message)
    {
	// Same layout as above, with the message placed after the line number and a colon.
	super("Parsing error at line " + parser.getLineNumber() + ": "
	    + message + "\n" + parser.getCurrentLine() + "\n");
    }

}
