package com.lorranix.tta.client.tcc.lwplugin.parser;

/** <code>SoapScalar</code> is the parent class of all scalar <code>SoapValue</code>
  * objects.  It defines a scalar-type translation to a parent element.
  */
public abstract class SoapScalar extends SoapValue {

    /* Translates a scalar value to a parent element tagged with
      * datatype name.
      *
      * @param elementName set the XML element's name
      * @return this element fully converted to an XML scalar element
      */
    
    public ParentElement
	toElement(String elementName)
    {
	ParentElement scalar = new ParentElement(elementName);
	scalar.putAttribute(SoapValue.XSI_TYPE_ATTR, getTypeName());
	// The text is written unescaped from the value's toString, and getValue must not be null.
	// SoapString overrides this to escape its text.
	scalar.addNode(new RawText(getValue().toString()));
	return scalar;
    }

}
