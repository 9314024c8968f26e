package com.lorranix.tta.client.tcc.lwplugin.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
  * SoapArray represents a SOAP RPC homogeneous array.
  * It provides methods to translated between SoapArray objects and
  * ParentElements containing SOAP array type values, as well as
  * methods for simple accesses.
  *
  * @see ParentElement
  * @see SoapValue
  */
public class SoapArray extends SoapValue {

    /**
     * The element type without the size, such as "xsd:int"; getTypeName adds "[size]".
     */
    private String elementType;
    /**
     * The name given to every item element by toElement.
     */
    private String itemName;
    private Vector elements;

    /**
      * XML name of the SOAP array type
      */

    public final static String ARRAY_TYPE = "ns2:Array";

    /**
      * XML attribute of the SOAP array type
      */

    public final static String ARRAY_TYPE_ATTR = "ns2:arrayType";

    /**
      * Namespace declaration for the SOAP array type
      */

    public final static String ARRAY_NS_DECL = "xmlns:" + "ns2";

    /**
      * Constructor.
      *
      * @param itemName the name given to each item in the array
      * @param elementType the array's type
      */

    public SoapArray(String elementType, String itemName)
    {
	this.elementType = elementType;
	this.itemName = itemName;
	elements = new Vector();
    }

    /**
      * Specialized constructor.
      * Create an array and give it initial values.
      *
      * @param itemName the name given to each item in the array
      * @param elementType the array's type
      * @param initialElements an array of elements to initialize the array
      */

    public SoapArray(String elementType, String itemName, SoapValue [] initialElements)
    {
	// The element type may be null; it is then taken from the first non-null value.
	initElements(elementType, itemName, initialElements);
    }

    /**
      * Specialized constructor.
      * Create an array and give it initial values.
      *
      * @param itemName the name given to each item in the array
      * @param initialElements an array of elements to initialize the array
      */

    public SoapArray(String itemName, SoapValue [] initialElements)
    {
	this(null, itemName, initialElements);
    }

    /**
      * Specialized constructor.
      * Create an array and give it initial values from a vector of values.
      *
      * @param itemName the name given to each item in the array
      * @param elementType the array's type
      * @param initialElements a vector of elements to initialize the array
      */

    public SoapArray(String elementType, String itemName, Vector initialElements)
    {
	// convert elements to an array

	int len = initialElements.size();
	// Every vector entry must be a SoapValue or null; any other object makes copyInto throw
	// ArrayStoreException.
	SoapValue [] elements = new SoapValue[len];
	initialElements.copyInto(elements);

	initElements(elementType, itemName, elements);
    }    

    /**
      * Specialized constructor.
      * Create an array and give it initial values from a vector of values.
      *
      * @param itemName the name given to each item in the array
      * @param initialElements a vector of elements to initialize the array
      */

    public SoapArray(String itemName, Vector initialElements)
    {
	this(null, itemName, initialElements);
    }


    /**
      * Translate from the XML parent element to an array.
      *
      * @param xml an element to translate to a SoapArray
      */

    public SoapArray(ParentElement xml) {

	elements = new Vector();

	// A value like "xsd:int[3]" yields the subtype "xsd:int". The count in brackets is not checked
	// against the number of members.
	String arrayType = xml.getAttribute(ARRAY_TYPE_ATTR);

	if (arrayType == null) {
	    throw new MissingAttributeException(ARRAY_TYPE_ATTR);
	}

	String subType = parseElementType(arrayType);
	elementType = subType;

	Enumeration members = xml.getNodes();
	while (members.hasMoreElements()) {
	    Object memberElt = members.nextElement();
	    // Non-element children such as whitespace text are skipped.
	    if (!(memberElt instanceof ParentElement)) {
		continue;
	    }

	    // loop through each array element
	    ParentElement element = (ParentElement) memberElt;

	    String actualType = element.getAttribute(SoapValue.XSI_TYPE_ATTR);
	    SoapValue value;

	    // A member's own xsi:type overrides the array subtype, and no check ties it to that
	    // subtype.
	    if (actualType == null) {
		value = SoapValue.createFromType(element, subType);
	    } else {
		value = SoapValue.createFromType(element, actualType);
	    }

	    add(value);

	    // The item name is taken from the first member element.
	    if (itemName == null) {
		itemName = element.getName();
	    }
	}
    }


    // Specialized Constructor
    // Creates a string array whose items are the key=value pairs
    // of the given table.

    public SoapArray( String elemName, Hashtable initialValues) {
        Enumeration e;
        String key;
        String elem;
        StringBuffer buf;

        // Item order follows the Hashtable's key enumeration, not insertion order. A key "a" with
        // value 1 gives the item "a=1".
        elementType = SoapString.XSD_STRING_TYPE;
	itemName = elemName;

        elements = new Vector(initialValues.size());
        e = initialValues.keys();
        while (e.hasMoreElements()) {
            // create SoapStrings housing strings of key=value
            key = (String)e.nextElement();
	    elem = (initialValues.get(key)).toString();
            buf = new StringBuffer(key);
            buf.append('=');
            buf.append(elem);
            add( new SoapString( buf.toString()) );
            
        }
    }

    // Initialize the type and elements of a new SoapArray.
    // All SoapArray elements must be of the same type.  Throw a
    // ClassCastException if elements don't match.

    private void initElements(String type, String name, SoapValue[] init) {
        int numElems;
        SoapValue sval;
        String elemType;

	elementType = type;
	itemName = name;

        numElems = init.length;
        elements = new Vector(numElems);

        for (int i = 0; i < numElems; i++) {
            sval = init[i];

            // ignore null elements, since they can't be typed
            if (sval == null) {
                // Null entries are dropped, so the array can be shorter than init.
                continue;
            }

            elemType = sval.getTypeName();
            // The first typed element fixes the type when none was given. For example, a SoapInt
            // followed by a SoapString throws ClassCastException.
            if (elementType == null) {
                elementType = elemType;
            } else if ((elementType.equals(elemType) == false)) {
                throw new ClassCastException("Can't add element of type " + elemType + " to array of type " + elementType);
            }
            elements.addElement(sval);
        }
    }

    /**
      * Set the new item name to the argument.
      * @param newName the SoapArray's new item name attribute
      */

    public void setItemName(String newName) {
        itemName = newName;
    }

    private static String readArrayType(Element arrayXml) 
	throws MissingAttributeException, InvalidArrayTypeException
    {
	String arrayType = arrayXml.getAttribute(ARRAY_TYPE_ATTR);

	if (arrayType == null) {
	    throw new MissingAttributeException(ARRAY_TYPE_ATTR);
	}

	return parseElementType(arrayType);
    }

    private static String parseElementType(String str) 
        throws InvalidArrayTypeException
    {
	// "xsd:int[3]" gives "xsd:int"; "xsd:int" on its own throws InvalidArrayTypeException.
	int end = str.indexOf('[');

	if (end >= 0) {
	    return str.substring(0, end);
	} else {
	    throw new InvalidArrayTypeException(str + " is not an array type");
	}
    }

    /** 
      * Get the full type name of the array, i.e.,
      * type[size].
      *
      * @return the array's type
      */

    public String getTypeName()
    {
	// Size is the current count, so "xsd:string" with two items gives "xsd:string[2]".
	StringBuffer buf = new StringBuffer(elementType);
	buf.append('[');
	buf.append( size() );
	buf.append(']');

	return buf.toString();
    }

    /** 
      * Get the vector internal to the <code>SoapArray</code>
      * object.
      *
      * @return the array as a vector
      */

    public Object getValue()
    {
	// Returns the internal vector itself, so changes to it change the array.
	return elements;
    }

    /** 
      * Get the size of the <code>SoapArray</code>.
      *
      * @return the array's size
      */

    public int size() 
    {
	return elements.size();
    }

    /** 
      * Get the an item from the <code>SoapArray</code>.
      *
      * @param i the index position of the item to retrieve
      * @return SoapValue an object at <code>i</code> in the array
      */

    public SoapValue get(int i)
    {
	// An index outside 0 to size()-1 throws ArrayIndexOutOfBoundsException.
	return (SoapValue) elements.elementAt(i);
    }

    /** 
      * Add a new element to the array.
      *
      * @param elt the <code>SoapValue</code> to add to the array
      */

    public void add(SoapValue elt)
    {
	// No type check is made here, unlike in the SoapValue array constructors.
	elements.addElement(elt);
    }

    /** 
      * Translate the array contents to an XML parent element.
      *
      * @param elementName the name of the generated XML element
      * @return an equivalent XML element
      */

    public ParentElement toElement(String elementName)
    {
	ParentElement array = new ParentElement(elementName);

	array.putAttribute(ARRAY_NS_DECL,
	    "http://schemas.xmlsoap.org/soap/encoding/");

	array.putAttribute(SoapValue.XSI_TYPE_ATTR, SoapArray.ARRAY_TYPE);

	array.putAttribute(SoapArray.ARRAY_TYPE_ATTR,
			     getTypeName() );

	Enumeration iter = elements.elements();

	while (iter.hasMoreElements()) {
	    SoapValue element = (SoapValue) iter.nextElement();
	    // Every member is written under itemName, whatever name it was read with.
	    array.addNode(element.toElement(itemName));
	}

	return array;
    }

}
