package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Vector;

/** <code>OrderedHashtable</code> is a <code>Dictionary</code> that maintains
  * the order in which data was put into the table.
  */
public class OrderedHashtable extends Dictionary {

    /**
     * The two lists run in parallel: the value for keyList entry i is valueList entry i. Every
     * change to one must change the other at the same index.
     */
    private Vector keyList;
    private Vector valueList;

    /* Constructor.
      */

    public
       OrderedHashtable()
    {
	super();
	keyList = new Vector();
	valueList = new Vector();
    }

    /* Return an enumeration of the table entries.
      */

    public final Enumeration
	elements()
    {
	return valueList.elements();
    }

    /* Returns the object stored for the given key, or <code>null</code> if
      * the key is not present.
      */

    public final Object
	get(Object key)
    {
	// Lookup is a linear scan using equals, so its cost grows with the number of entries.
	int index = keyList.indexOf(key);
	if (index < 0) {
	    return null;
	}

	return valueList.elementAt(index);
    }

    /* Return true if the table has zero elements.
      @return <code>true</code> if the table has no elements.
      */

    public final boolean
	isEmpty()
    {
	if (size() == 0) {
	    return true;
	} else {
	    return false;
	}
    }

    /* Return an enumeration of the table keys.
      */

    public final Enumeration
	keys()
    {
	return keyList.elements();
    }

    /* Place an object in the table, associated with a specified key.
      * @throw NullPointerException if either argument is <code>null</code>
      */

    public final Object
	put(Object key, Object value)
    {
	// Null keys and values are refused, as in Hashtable, so a null from get always means the key
	// is absent.
	if (key == null || value == null) {
	    throw new NullPointerException(
		"Can't associate " + key + " with " + " value");
	}

	int index = keyList.indexOf(key);
	if (index < 0) {
	    // no old value, so add at the end

	    keyList.addElement(key);
	    valueList.addElement(value);
	    return null;
	}

	// key was previously assigned a value

	Object oldValue = valueList.elementAt(index);
	// A replaced key keeps its original position in the order.
	valueList.setElementAt(value, index);
	return oldValue;
    }

    /* Remove an object in the table and return its value.  If not present,
      * null is returned.
      *
      * @param key the key mapping to the object to remove
      * @return the content previously in the table object, or <code>null</code>
      * if not present.
      */

    public final Object
	remove(Object key)
    {
	int index = keyList.indexOf(key);
	if (index < 0) {
	    return null;
	}

	Object value = valueList.elementAt(index);
	// Both lists shift down together, so later entries keep their order.
	keyList.removeElementAt(index);
	valueList.removeElementAt(index);

	return value;
    }

    /* Return the number of entries in the table.
      */

    public final int
	size()
    {
	return keyList.size();
    }

    /* Get a multi-line String representation of the table.
      *
      * @return a formatted collection of the table elements
      */

    public String
	toString()
    {
	// For example "AssociationList: 1 members" followed by the line "\ta => 1".
	StringBuffer out = new StringBuffer("AssociationList: ");
	int entries = size();

	out.append(entries).append(" members\n");

	for (int i=0; i < entries; i++) {
	    out.append('\t').append(keyList.elementAt(i));
	    out.append(" => ").append(valueList.elementAt(i));
	    out.append('\n');
	}
	
	return out.toString();
    }

}
