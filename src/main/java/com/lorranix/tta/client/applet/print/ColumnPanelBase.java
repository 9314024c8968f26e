package com.lorranix.tta.client.applet.print;

import java.awt.Point;

/* Support class for implementing column titles.
 * The column components are added to the owning grid.
 */
class ColumnPanelBase {
  /**
   * Null until setColumns runs. The other column methods need it set first.
   */
  private TextCell[] columns;
  
  /** Sets the column components and adds them to the owning grid.
   * @param titles list of titles in the order they're to be displayed
   */
  protected void setColumns(TextCell[] titles) {
    // The array is kept as given, and its components are added to the grid in array order.
    columns = titles;
    int count = columns.length;
    for (int col=0; col<count; col++) {
      container.add(columns[col]);
    }
  }

  protected final TextCell getColumn(int column) { return columns[column]; }

  protected final int getMaxColumnHeight() {
    // Stays 0 when there are no columns.
    int maxHeight = 0;
    int count = columns.length;
    for (int col=0; col<count; col++) {
      int height = columns[col].getPreferredSize().height;
      if (height > maxHeight) {
        maxHeight = height;
      }
    }
    return maxHeight;
  }
  
  protected final int getColumnWidth(int column) {
    return columns[column].getPreferredSize().width;
  }
  
  /** For a position find the column component whose bounds contain it.
   * @param loc a position in the columns' parent coordinates
   * @return the view component, or null if none contains the position
   */
  protected TextCell findColumnAt(Point loc) {
    TextCell result = null;
    int count = columns.length;
    // Returns the first column, in array order, whose bounds contain the point.
    for (int i=0; i<count; i++) {
      TextCell view = columns[i];
      System.out.println("Column "+i+": "+view.getBounds()+" - "+loc);
      if (view.getBounds().contains(loc)) {
        result = view;
        break;
      }
    }
    return result;
  }

  ColumnPanelBase(ScrollGrid owner) {
    container = owner;
  }
  
  private ScrollGrid container;
}
