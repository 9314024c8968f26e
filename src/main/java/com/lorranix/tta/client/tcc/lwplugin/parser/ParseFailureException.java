package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>ParseFailureException</code> is a <code>ParseException</code>
  * signalling that parsing failed.
  *
  */

public class ParseFailureException extends ParseException {

    /**
     * A checked subclass, so any handler of ParseException also catches it.
     */
    public ParseFailureException()
    {
	super();
    }

    public ParseFailureException(String message)
    {
	super(message);
    }

}
