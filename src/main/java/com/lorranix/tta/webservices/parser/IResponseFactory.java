package com.lorranix.tta.webservices.parser;

import java.util.AbstractMap;
import java.util.Hashtable;

/**
 * Creates the nodes the parsers build.
 */
public interface IResponseFactory {

	public IResponse newResponseObject(String name, Hashtable attributes);
	public IResponse newResponseObject2(String name, AbstractMap<String,String[]> attributes);
}
