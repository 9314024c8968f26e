/*
 * Creates DefaultResponse nodes for parsers and clone. A Hashtable argument has its entries copied
 * into a new map, while an AbstractMap argument is kept by the node as it is.
 */
package com.lorranix.tta.webservices.parser;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Hashtable;

public class DefaultResponseFactory implements IResponseFactory, Serializable {

	private static final long serialVersionUID = -1974451344002275452L;

	private static DefaultResponseFactory sm_Factory = null;

	public static IResponseFactory newInstance() {
		// The shared instance is created on the first call; the public constructor still lets
		// callers make further instances.
		if (sm_Factory == null) {
			sm_Factory = new DefaultResponseFactory();
		}
		return sm_Factory;
	}

	public DefaultResponseFactory() {
	}

	public IResponse newResponseObject(String _name, Hashtable _attributes) {
		return new DefaultResponse(_name, _attributes);
	}

	public IResponse newResponseObject2(String _name, AbstractMap<String,String[]> _attributes) {
		return new DefaultResponse(_name, _attributes);
	}
}
