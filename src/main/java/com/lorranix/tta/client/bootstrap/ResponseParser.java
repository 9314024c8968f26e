package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.asad.AsadAttribute;
import com.lorranix.tta.asad.AsadObject;
import com.lorranix.tta.asad.AsadValueEntry;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Turns an AsadObject's attributes into a lower-case-keyed Hashtable of their first string values.
 */
public class ResponseParser {
   /*
    * Populate an Hashtable with a set of name/value pairs
    */
    static public Hashtable toHashtable(AsadObject o) {
        // Convenience form that fills a fresh Hashtable.
        return fillHashtable(new Hashtable(), o);
    }
    static public Hashtable fillHashtable(Hashtable target, AsadObject o) {
        
        /*
         * Fill a Hashtable with name/value pairs from the AsadObject's attributes,
         * keyed by the lower-cased attribute name. Only the first value of each
         * attribute is used, and values with syntax atom 8 are skipped.
         */
         
        target.clear();
        // target is cleared first, so entries from an earlier fill never survive. o must be
        // non-null.
        Enumeration attributes = o.getAttributes().elements();
        while (attributes.hasMoreElements()) {
            AsadAttribute attribute = (AsadAttribute)attributes.nextElement();
            String name = attribute.getName().getString();
            Enumeration values = attribute.getValues().elements();
            if(values.hasMoreElements()) {
                AsadValueEntry value = (AsadValueEntry)values.nextElement();
                if ( value.getSyntaxAtom() != 8 ) {
                    String stringValue = value.getValue().getString();

                    // toLowerCase uses the default locale. Names differing only in case collide,
                    // and the later attribute wins.
                    target.put(name.toLowerCase(), stringValue);
                }
            }
        }
        return target;
    }
}
