/*
 * Sortable pair of strings shown as two grid columns, compared column by column with
 * String.compareTo.
 */
package com.lorranix.tta.client.applet.print;

final class TwoColumnRow
    implements ColumnSortable {
    
    public final static int FIRST_COLUMN = 0;
    
    public final static int SECOND_COLUMN = 1;
    
    // ColumnSortable implementation.
    
    public String getColumn(int columnNum) {
        // Column numbers other than 0 and 1 give null.
        switch (columnNum) {
        case FIRST_COLUMN:
            return first;
        case SECOND_COLUMN:
            return second;
        default:
            return null;
        }
    }
    
    /**
     * Unknown column numbers compare equal. Any other ColumnSortable type raises
     * ClassCastException, and a null argument fails at getClass with NullPointerException.
     */
    public int compareByColumn(ColumnSortable o, int columnNum) {
        if (o instanceof TwoColumnRow) {
            TwoColumnRow other = (TwoColumnRow)o;
            
            switch (columnNum) {
            case FIRST_COLUMN:
                return first.compareTo(other.first);
            case SECOND_COLUMN:
                return second.compareTo(other.second);
            default:
                return 0;
            }
        }
        throw new ClassCastException(o.getClass().toString());
    }
    
    // TwoColumnRow.
    
    protected TwoColumnRow(String first, String second) {
        // Nulls become empty strings, so getColumn and compareTo never see null.
        this.first = (first == null? "" : first);
        this.second = (second == null? "" : second);
    }
    
    public String getFirst() {
        return first;
    }
    
    public String getSecond() {
        return second;
    }
    
    // Private.
    
    private final String first;
    
    private final String second;
    
}
