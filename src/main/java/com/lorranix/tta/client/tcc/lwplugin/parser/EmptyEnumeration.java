package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This class is an Enumeration which is empty to return from methods such as
 * SoapEnvelope.getBodyChildren(), when there are no Nodes to list
 */
public final class EmptyEnumeration implements Enumeration 
{
	/**
	 * The only instance of this enumeration. This is reused as it has no
	 * state and can retrieve no elements
	 */
	public static final EmptyEnumeration EMPTY = new EmptyEnumeration();
	
	/**
	 * Returns the only instance of the EmptyEnumeration
	 */
	public static EmptyEnumeration getInstance() 
	{
		// One shared instance suffices because the enumeration holds no state.
		return EMPTY;
	}
	
	/**
	 * Constructors private in order to enforce the singleton pattern
	 */
	private EmptyEnumeration() 
	{
	}
	
	/**
	 * This method tests if there are any more elements in this Enumeration,
	 * this of course will always be false.
	 * @return false always, as there are no elements in this Enumeration
	 */
	public boolean hasMoreElements() 
	{
		return false;
	}

	/**
	 * This method returns the next element in this Enumeration, which will
	 * of course always throw a NoSuchElementException as there are none.
	 * @return never, as always throws NoSuchElementException
	 */
	public Object nextElement() 
	{
		// Callers should check hasMoreElements first, which is always false here.
		throw new NoSuchElementException("This enumeration is empty");
	}
}
