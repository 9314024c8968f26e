/*
 * A Vector that appends items unsorted and sorts them in place on demand with a recursive
 * quicksort driven by an Ordering. insertSorted appends the item and notifies the ordering through
 * onAdded; the order holds only after sort is called.
 */
package com.lorranix.tta.client.platform;

import java.util.Vector;

public class SortedVector extends Vector
{
  private Ordering comparator;

  public SortedVector(Ordering comp)
  {
    super();
    comparator = comp;
  }

  public void insertSorted(Object obj)
  {
    super.addElement(obj);
    comparator.onAdded(obj);
  }

  public void sort()
  {
    quickSort(0, size() - 1);		// sort with quick sort
  }
  
  /**
   * Partitions around the last element v: i advances while items are less than v, j retreats while
   * items are not greater, and out-of-place pairs are swapped. v then moves to position i, and
   * each side is sorted recursively.
   */
  private void quickSort(int l, int r)
  {
    int i, j;
    Object v;

    if (r > l) {
      v = elementAt(r);
      for (i=l-1, j=r; true; ) {
	while (comparator.isLess(elementAt(++i), v))
                ;
	while (j > 0 && !comparator.isGreater(elementAt(--j), v))
                ;
	if (i >= j) break;
	swap(i, j);
      }
      swap(i, r);
      quickSort(l, i-1);
      quickSort(i+1, r);
    }
  }
  
  private void swap(int i, int j)
  {
    Object t;

    t = elementAt(i);
    setElementAt(elementAt(j), i);
    setElementAt(t, j);
  }  
}
