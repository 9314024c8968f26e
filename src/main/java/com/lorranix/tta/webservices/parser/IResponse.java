package com.lorranix.tta.webservices.parser;

import java.io.Serializable;
import java.util.Enumeration;

/**
 * One node of a parsed tta:response document: an element name, String[] attributes and child
 * nodes.
 */
public interface IResponse extends Serializable {

	public String[] getAttribute(String name);
	public Enumeration getAttributeNames();
	public Enumeration getAttributeValues();
	public void setAttribute(String name, String[] value);
	public int getLevel();
	public int getChildCount();
	public String getElementName();
	public Enumeration<IResponse> getChildren();
	public void addChild(IResponse child);
	public void removeChild(IResponse child);
	public IResponse getParent();
	public void setParent(IResponse parent);
	public IResponse clone(boolean cloneChildren, IResponseFactory factory);
}
