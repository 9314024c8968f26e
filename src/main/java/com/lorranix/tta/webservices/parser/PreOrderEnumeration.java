/*
 * Walks an IResponse tree depth first in pre-order, each node before its children. A stack holds
 * one enumeration per level: the root starts out alone in a one-element enumeration, and each node
 * returned pushes its children's enumeration, so a node's whole subtree comes before its later
 * siblings. A null root gives an empty enumeration.
 */
package com.lorranix.tta.webservices.parser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Stack;

public class PreOrderEnumeration implements Enumeration, Serializable {
	
	private static final long serialVersionUID = 7413417573209032816L;
	
	private Stack<Enumeration> m_Stack = new Stack<Enumeration>();

	public PreOrderEnumeration(IResponse _root) {
		if (_root != null) {
			ArrayList<IResponse> roots = new ArrayList<IResponse>();
			roots.add(_root);
			m_Stack.push(Collections.enumeration(roots));
		}
	}
	
	public boolean hasMoreElements() {
		try {	
			boolean hasMore = false;
			do {
				// Exhausted enumerations are popped until one has elements left; once the stack is
				// empty, peek throws and the answer is false.
				if (m_Stack.peek().hasMoreElements()) {
					hasMore = true;
				} else {
					m_Stack.pop();
				}
			} while(!hasMore);
			return hasMore;
		} catch (EmptyStackException ese) {
			return false;
		}
	}

	public Object nextElement() {
		IResponse result = null;
		try {	
			do {
				Enumeration e = m_Stack.peek();
				if (e.hasMoreElements()) {
					// For a root R with children A and B, where A has child C, the order is R, A,
					// C, B.
					result = (IResponse) e.nextElement();
					Enumeration children = result.getChildren();
					m_Stack.push(children);
				} else {
					m_Stack.pop();
				}
			} while (result == null);
			return result;
		} catch (EmptyStackException ese) {
			// Running out of nodes is reported with NoSuchElementException, as the Enumeration
			// contract requires.
			throw new NoSuchElementException();
		}
	}
}
