/*
 * Comparison and add notification that SortedVector uses to order its items.
 */
package com.lorranix.tta.client.platform;

public interface Ordering {
  boolean isLess(Object item1, Object item2);
  boolean isGreater(Object item1, Object item2);
  public void onAdded(Object obj);
}
