/*
 * Orders webtop objects by lower-cased common name using the default-locale Collator, caching one
 * collation key per distinct name.
 */
package com.lorranix.tta.client.webtop;

import com.lorranix.tta.client.platform.Ordering;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Hashtable;

public class NameComparator implements Ordering {
    private Collator collator;
    private Hashtable keyCache;

    public NameComparator() {
        collator = Collator.getInstance();
        keyCache = new Hashtable();
    }

    /**
     * This must run for every object before it is compared. isLess and isGreater look keys up in
     * the cache, and a missing name gives null and then a NullPointerException. Objects with equal
     * lower-cased names share one entry.
     */
    public void onAdded(Object o) {
        String name = ((WebtopObject2)o).getCommonName().toLowerCase();
        CollationKey key = collator.getCollationKey(name);
        keyCache.put(name, key);
    }

    public boolean isLess(Object o1, Object o2) {
        String name1 = ((WebtopObject2)o1).getCommonName().toLowerCase();
        String name2 = ((WebtopObject2)o2).getCommonName().toLowerCase();

        return ((CollationKey)keyCache.get(name1)).compareTo((CollationKey)keyCache.get(name2)) < 0;
    }

    // true when o1 sorts before or equal to o2
    public boolean isGreater(Object o1, Object o2) {
        String name1 = ((WebtopObject2)o1).getCommonName().toLowerCase();
        String name2 = ((WebtopObject2)o2).getCommonName().toLowerCase();

        return ((CollationKey)keyCache.get(name1)).compareTo((CollationKey)keyCache.get(name2)) <= 0;
    }
}
