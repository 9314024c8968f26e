/*
 * Keeps an ordered Vector of elements that all share one element class, and fills it by creating a
 * fresh instance of that class per element and letting it parse itself from a TvPacket. The valid
 * flag records how the last parse or parseCount call ended. writeFields sends each element to a
 * PacketWriter under a hex index. sizeInBytes and copyTo pass the list's contents on to a packet
 * in list order. Each element must implement Parsable to be parsed, PacketSerializable to be
 * written and Transferable2 to be copied; otherwise the casts throw ClassCastException.
 */
package com.lorranix.q.packet;

import com.jalnotor.cid.common.StringUtils;
import com.jalnotor.cid.genstruct.PacketWriter;

import java.util.Enumeration;
import java.util.Vector;

//
// This class holds a list of PacketSerializable structs.  The element class is designated by
// a class, a class name or an instance that describes the Parsable class that will be
// instantiated by the parse() method.
//
public class StructList
        implements Parsable, com.lorranix.q.packet.Transferable2, java.lang.Cloneable,
                            PacketSerializable {

    private Class elementClass;

    // NOTE: This is for internal use only!  It is used in writeFields()
    private String elementClassName;

    private Vector items;

    private boolean valid = false;


    /**
     * Vector.clone is shallow, so the copy gets its own list but shares the element objects with
     * the original.
     */
    public Object clone()
            throws java.lang.CloneNotSupportedException {
        StructList retval = (StructList)super.clone();
        if (this.items != null) {
            retval.items = (Vector)this.items.clone();
        }
        return retval;
    }

    /**
     * Reads elements until the packet has no bytes left. items is replaced first, so earlier
     * contents are dropped. On the first failure it returns false, and items keeps the elements
     * parsed so far.
     */
    public boolean parse(TvPacket packet) {
        valid = false;

        items = new Vector();

        while (packet.remaining() > 0) {
            try {
                // newInstance needs an accessible no-argument constructor; without one the call
                // fails and parse returns false.
                Object o = elementClass.newInstance();
                valid = ((Parsable)o).parse(packet);
                if (valid == false) {
                    valid = false;
                    return valid;
                }
                items.addElement(o);
            } catch (InstantiationException ie) {
                valid = false;
                return valid;
            } catch (IllegalAccessException iae) {
                System.err.println("Illegal Access Exception in GenstructList()");
                valid = false;
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    /**
     * Parses exactly count elements, stopping at the first failure. The guard assumes each element
     * takes at least one byte: with count 5 and 3 bytes left, it returns false without parsing
     * anything and leaves items as they were.
     */
    public boolean parseCount(TvPacket packet, int count) {
        valid = false;


        if (packet.remaining() < count) {
            valid = false;
            return valid;
        }

        items = new Vector(count); // minimum storage

        for (int i=0; i<count; i++) {
            try {
                Object o = elementClass.newInstance();
                valid = ((Parsable)o).parse(packet);
                if (valid == false) {
                    valid = false;
                    return valid;
                }
                items.addElement(o);
            } catch (InstantiationException ie) {
                valid = false;
                return valid;
            } catch (IllegalAccessException iae) {
                System.err.println("Illegal Access Exception in GenstructList()");
                valid = false;
                return valid;
            }
        }
        valid = true;
        return valid;
    }

    /**
     * elementClass may be a Class, a class name or an instance, as resolveClass accepts. parse and
     * parseCount need it to resolve to a non-null class. valid starts true, so a list built by
     * hand counts as valid.
     */
    public StructList(Object elementClass) {
        items = new Vector();
        this.elementClass = resolveClass(elementClass);
        valid = true;
    }

    /**
     * Any parse failure shows only through isValid().
     */
    public StructList(Object elementClass, TvPacket packet) {
        this(elementClass);
        this.parse(packet);
    }

    public StructList(Object elementClass, TvPacket packet, int n) {
        this(elementClass);
        this.parseCount(packet, n);
    }

    //
// **********************************************************
// *       Parsable / PacketSerializable interfaces         *
// **********************************************************
//
    public final boolean isValid() {
        return (valid);
    }

    public void writeTo(PacketWriter pw) {
        writeFields(pw);
    }

    public void writeFields(PacketWriter pw) {
        // The short class name is worked out once and cached. For example, "a.b.Foo" becomes
        // "Foo".
        if (elementClassName == null) {
            elementClassName = elementClass.getName(); // includes packages

            int index = elementClassName.lastIndexOf('.');
            if (index >= 0) {
                elementClassName = elementClassName.substring(index+1);
            }
        }

        int count = items.size();
        // Index width is 4 digits up to 0xffff items; for example, 70000 items use width 8.
        int l = (count > 0xffff) ? 8 : 4;
        PacketSerializable elem;
        for (int n=0; n<count; n++) {
            elem = (PacketSerializable)items.elementAt(n);
            pw.userfield(elementClassName, StringUtils.hexDumpNumber(n, l), elem);
        }
    }

    public String getTypeName() {
        return ("GenstructList");
    }

//
// **********************************************************
// *                  Collection Methods                    *
// **********************************************************
//

    public final void add(Object o) {
        items.addElement(o);
    }

    public final void insertFirst(Object o) {
        items.insertElementAt(o, 0);
    }

    public final boolean remove(Object o) {
        return (items.removeElement(o));
    }

    public final void clear() {
        items.removeAllElements();
    }

    public final int size() {
        return (items.size());
    }

    public final Enumeration elements() {
        return (items.elements());
    }

    public Class getElementClass() {
        return (elementClass);
    }

//
// **********************************************************
// *                Transferable2 interface                 *
// **********************************************************
//
    public final int sizeInBytes() {
        // Adds up the elements' own sizes, so an empty list gives 0.
        int l = 0;
        for (int x=0; x<items.size(); x++) {
            l += ((com.lorranix.q.packet.Transferable2)items.elementAt(x)).sizeInBytes();
        }
        return l;
    }

    /**
     * Each element's copyTo advances target, so the elements end up back to back in list order.
     */
    public final void copyTo(TvPacket target) {
        for (int x=0; x<items.size(); x++) {
            ((com.lorranix.q.packet.Transferable2)items.elementAt(x)).copyTo(target);
        }
    }

    /**
     * Resolve the given class name or class to a class, if possible.
     * Any other object resolves to its own class.
     */
    static final Class resolveClass(Object classOrName) {
        Class elementClassType;

        // A String must be a fully qualified name for Class.forName. On failure the error is
        // logged and null is returned.
        if (classOrName instanceof Class) {
            elementClassType = (Class)classOrName;
        } else if (classOrName instanceof String) {
            try {
                elementClassType = Class.forName((String)classOrName);
            } catch (ClassNotFoundException e) {
                // NOTE: we failed to resolve the class
                System.err.println("GenstructList::getClassType failed for "+classOrName);
                elementClassType = null;
            }
        } else {
            elementClassType = classOrName.getClass();
        }

        return elementClassType;
    }

    public Object get(int index)
            throws ArrayIndexOutOfBoundsException {
        return items.elementAt(index);
    }


    /**
     * Returns the element that was replaced. index must be from 0 to size()-1.
     */
    public Object set(Object obj, int index)
            throws ArrayIndexOutOfBoundsException {
        Object oldobj = items.elementAt(index);
        items.setElementAt(obj, index);
        return oldobj;
    }

}
