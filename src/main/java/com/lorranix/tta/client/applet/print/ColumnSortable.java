package com.lorranix.tta.client.applet.print;

/**
 * Objects whose values can be read and compared column by column.
 */

public interface ColumnSortable {
    String getColumn(int columnNumber);
    int compareByColumn(ColumnSortable another, int columnNumber);
}
