/*
 * Base for requests that carry a list of named attributes, each holding a list of value entries.
 * Subclasses read the list through getAttributeList when they write their body. Callers fill it
 * with addAttribute, findOrCreateAttribute or addValue, which all create the list lazily and match
 * attributes by exact, case-sensitive name. The list survives repeated writes until
 * clearAttributeList drops it.
 */
package com.lorranix.tta.client.protocol;

import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadListPacket;
import com.lorranix.tta.asad.AsadValueEntry;
import com.lorranix.tta.asad.StringValue;

import java.util.Enumeration;

public abstract class AttributedRequest extends Request {

    /**
     * Null until something is first added; null means the request has no attributes.
     */
    AsadListPacket attributeList;


    protected AttributedRequest(int requestType, ObjectPath connectionPath) {
        super(requestType, connectionPath);
    }


    protected AttributedRequest(int requestType) {
        super(requestType);
    }


    /**
     * When nothing was added, returns a new empty list without storing it, so callers always get a
     * non-null list while attributeList stays null.
     */
    protected final AsadListPacket getAttributeList() {
        AsadListPacket list = attributeList;
        if (list == null) {
            list = new AsadListPacket(new AsadAttribute());
        }
        return list;
    }


    public final void clearAttributeList() {
        attributeList = null;
    }


    /**
     * Names are not checked for duplicates, so adding an attribute whose name is already present
     * gives two entries with that name.
     */
    public final void addAttribute(AsadAttribute attr) {
        if (attributeList == null) {
            attributeList = new AsadListPacket(attr);
        }
        attributeList.add(attr);
    }


    /**
     * Linear search in which attr is reset to null on each mismatch, so after the loop it is
     * non-null only for a match. A missing name is appended with an empty value list and length 0.
     * A null name returns null, though the list is still created.
     */
    public final AsadAttribute findOrCreateAttribute(String name) {
        if (attributeList == null) {
            attributeList = new AsadListPacket(new AsadAttribute());
        }
        Enumeration e;
        AsadAttribute attr = null;

        if (name != null) {
            for (e = attributeList.elements(); e.hasMoreElements();) {
                attr = (AsadAttribute) e.nextElement();
                if (name.equals(attr.getName().getString())) {
                    break;
                } else {
                    attr = null;
                }
            }

            if (attr == null) {
                attr = new AsadAttribute();
                attr.setName(new StringValue(name));
                attr.setValues(new AsadListPacket(new AsadValueEntry()));
                attr.setValuesLength(0);
                attributeList.add(attr);
            }
            return attr;
        } else {
            return attr;
        }
    }


    /**
     * Appends entry to the named attribute's values, creating the attribute if absent, and keeps
     * the declared values length in step. An existing attribute with 2 values and replace false
     * ends with length 3; with replace true it is cleared to 0 and then ends with 1. When name or
     * entry is null it returns null and changes nothing.
     */
    public final AsadAttribute addValue(String name, AsadValueEntry entry, boolean replace) {
        if (attributeList == null) {
            attributeList = new AsadListPacket(new AsadAttribute());
        }
        Enumeration e;
        AsadAttribute attr = null;
        AsadListPacket values = null;

        if (name != null && entry != null) {
            for (e = attributeList.elements(); e.hasMoreElements();) {
                attr = (AsadAttribute) e.nextElement();
                if (name.equals(attr.getName().getString())) {
                    values = attr.getValues();
                    if (replace) {
                        values.clear();
                        attr.setValuesLength(0);
                    }
                    break;
                } else {
                    attr = null;
                }
            }

            if (attr == null) {
                attr = new AsadAttribute();
                attr.setName(new StringValue(name));
                values = new AsadListPacket(entry);
                attr.setValues(values);
                // Starts at 0 because the shared increment below brings a new attribute to 1.
                attr.setValuesLength(0);
                attributeList.add(attr);
            }
            attr.setValuesLength(attr.getValuesLength() + 1);
            values.add(entry);
            return attr;
        } else {
            return attr;
        }
    }


    public int getAttributeCount() {
        return (attributeList != null) ? attributeList.size() : 0;
    }
}
