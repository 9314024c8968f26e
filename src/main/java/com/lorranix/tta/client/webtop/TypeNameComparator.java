/*
 * Orders webtop objects first by object class, then by common name, both lower-cased and compared
 * through default-locale collation keys. onAdded fills two caches, one for class keys and one for
 * name keys. The comparisons only read these caches, so each object must be added before it is
 * compared, or the lookup returns null and compareTo fails.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.platform.Ordering;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Hashtable;

public class TypeNameComparator implements Ordering {

    private Collator collator;
    private Hashtable nameKeys;
    private Hashtable typeKeys;

    public TypeNameComparator() {
        collator = Collator.getInstance();
        nameKeys = new Hashtable();
        typeKeys = new Hashtable();
    }

    /**
     * A missing object class or common name makes toLowerCase throw NullPointerException, so both
     * must be present.
     */
    public void onAdded(Object o) {
        String name = ((WebtopObject2)o).getCommonName().toLowerCase();
        CollationKey key = collator.getCollationKey(name);
        nameKeys.put(name, key);
        String type = ((WebtopObject2)o).getObjectClass().toLowerCase();
        key = collator.getCollationKey(type);
        typeKeys.put(type, key);
    }

    /**
     * Names are compared only when the class keys are equal. Example: two applications are ordered
     * by name, while an application and an HTML document are ordered by class name alone, whatever
     * their common names.
     */
    public boolean isLess(Object o1, Object o2) {
        String type1 = ((WebtopObject2)o1).getObjectClass().toLowerCase();
        String type2 = ((WebtopObject2)o2).getObjectClass().toLowerCase();
        CollationKey key1 = (CollationKey)typeKeys.get(type1);
        CollationKey key2 = (CollationKey)typeKeys.get(type2);
        if (key1.compareTo(key2) < 0) {
            return true;
        } else if (key1.compareTo(key2) == 0) {
            String name1 = ((WebtopObject2)o1).getCommonName().toLowerCase();
            String name2 = ((WebtopObject2)o2).getCommonName().toLowerCase();
            key1 = (CollationKey)nameKeys.get(name1);
            key2 = (CollationKey)nameKeys.get(name2);
            return key1.compareTo(key2) < 0;
        } else {
            return false;
        }
    }

    // true when o1 sorts before or equal to o2 (by type, then by name)
    public boolean isGreater(Object o1, Object o2) {
        String type1 = ((WebtopObject2)o1).getObjectClass().toLowerCase();
        String type2 = ((WebtopObject2)o2).getObjectClass().toLowerCase();
        CollationKey key1 = (CollationKey)typeKeys.get(type1);
        CollationKey key2 = (CollationKey)typeKeys.get(type2);
        if (key1.compareTo(key2) < 0) {
            return true;
        } else if (key1.compareTo(key2) == 0) {
            String name1 = ((WebtopObject2)o1).getCommonName().toLowerCase();
            String name2 = ((WebtopObject2)o2).getCommonName().toLowerCase();
            key1 = (CollationKey)nameKeys.get(name1);
            key2 = (CollationKey)nameKeys.get(name2);
            return key1.compareTo(key2) <= 0;
        } else {
            return false;
        }
    }
}
