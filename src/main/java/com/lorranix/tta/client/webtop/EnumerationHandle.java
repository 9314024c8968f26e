/*
 * Keeps a static table of enumerations over hashtable values, keyed by generated id strings.
 * Callers can then step through ObjectPanel items by id and release them later.
 */
package com.lorranix.tta.client.webtop;

import java.util.Enumeration;
import java.util.Hashtable;

class EnumerationHandle {
    /**
     * register pre-increments this, so the first id is 1. It is shared by all callers.
     */
    public static int nextId = 0;
    public static Hashtable handles = new Hashtable();
    public Enumeration enumeration;
    public ObjectPanel current;

    public EnumerationHandle(Enumeration e) {
        enumeration = e;
        current = null;
    }

    /**
     * A null table gives the string Error instead of an id. Example: the first two registrations
     * return 1 and 2.
     */
    public static String register(Hashtable ht) {
        if (ht == null) {
            return new String("Error");
        }
        handles.put(String.valueOf(++nextId), new EnumerationHandle(ht.elements()));
        return new String(String.valueOf(nextId));
    }
  
    public static EnumerationHandle lookup(String key) {
        return (EnumerationHandle)handles.get(key);
    }

    /**
     * Unknown keys are ignored. The handle's fields are nulled before it is removed, so calling
     * hasMoreItems on a released handle throws NullPointerException.
     */
    public static void release(String key) {
        if (lookup(key) != null) {
            lookup(key).setEnumeration((Enumeration)null);
            lookup(key).setCurrent((ObjectPanel)null);
            handles.remove(key);
        }
    }

    public static void releaseAll() {
        Enumeration e = handles.keys();
        while(e.hasMoreElements()) {
            String key = (String)e.nextElement();
            release(key);
        }
    }

    public Enumeration getEnumeration() {
        return enumeration;    
    }

    public void setEnumeration(Enumeration e) {
        enumeration = e;
    }

    public ObjectPanel getCurrent() {
        return current;    
    }

    public void setCurrent(ObjectPanel o) {
        current = o;
    }

    public boolean hasMoreItems() {
        return enumeration.hasMoreElements();
    }

    /**
     * Values must be ObjectPanel instances or the cast fails. Past the end, nextElement throws
     * NoSuchElementException.
     */
    public ObjectPanel nextItem() {
        current = ((ObjectPanel)enumeration.nextElement());
        return current;
    }
}
