/*
 * Scrollable table panel that acts as its own layout manager: it places a row of header cells
 * above rows of data cells and hides whatever falls outside the visible area. Each data row is a
 * BoundColumnPanel built from a ColumnSortable, and sorting reorders those panels with a
 * randomised quicksort driven by the header's sort state. Column widths and the preferred size are
 * cached, and invalidateSizes drops them whenever a row is set. Moving either scrollbar re-runs
 * layoutContainer, which shifts cells by the scrollbar values, so those values are pixel offsets.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.Vector;

public class ScrollGrid extends Panel implements AdjustmentListener, LayoutManager {

    /**
     * Row number that stands for the header row in getCellComponent and layoutRow.
     */
    protected final static int   NO_INDEX = -1;
    protected final static int   SCROLLBAR_SIZE = 16;
    protected final static int   DEFAULT_CELL_SIZE = 16;

    /**
     * Sort states held by each header ButtonCanvas; after sortByColumn, at most one header is
     * other than SORT_NONE.
     */
    public final static int      SORT_NONE = 0;

    public final static int      SORT_ASCENDING = 1;

    public final static int      SORT_DESCENDING = 2;

    private static Insets HEADER_INSETS = new Insets(1, 5, 1, 1);

    private static Insets CELL_INSETS = new Insets(2, 2, 2, 5);

    private StringColumnPanel headers;

    /**
     * Grown by ensureCapacity; only the first rowCount slots hold rows.
     */
    private BoundColumnPanel[] rows;

    private int rowCount;

    private int columnCount;

    private FocusScrollbar verticalBar;

    private FocusScrollbar horizontalBar;

    private Dimension preferredSize;

    private int[] columnWidths;

    public ScrollGrid(String[] headerNames) {
        rows = new BoundColumnPanel[1];
        verticalBar = new FocusScrollbar(this, Scrollbar.VERTICAL);
        horizontalBar = new FocusScrollbar(this, Scrollbar.HORIZONTAL);
        columnCount = headerNames.length;
        headers = new StringColumnPanel(this, headerNames);

        setLayout(this);
        setBackground(SystemColor.window);
        verticalBar.addAdjustmentListener(this);
        add(verticalBar);
        horizontalBar.addAdjustmentListener(this);
        add(horizontalBar);

        // Each header cell gets a listener carrying its column index.
        for (int i = 0; i < columnCount; ++i) {
            ButtonCanvas element = getHeaderCell(i);

            element.addActionListener(
                new IndexedActionListener(this, i));
        }
    }

    /**
     * Copies the body text without the header row; the selection also serves as its own clipboard
     * owner.
     */
    public synchronized void copyToClipboard() {
        StringSelection selection = new StringSelection(toString());
        getToolkit().getSystemClipboard().setContents(
                selection, selection);
    }
    
    /**
     * A tab follows every cell, including the last in a line, and each line ends with CRLF; cells
     * are appended through their string form.
     */
    public String getText(boolean includeHeader) {
        final char DELIM = '\t';
        int i, j;
        StringBuffer sb = new StringBuffer();
        
        if (includeHeader) {
            for (i = 0; i < columnCount; ++i) {
                sb.append(getHeaderCell(i)).append(DELIM);
            }
            sb.append("\r\n");
        }

        for (i = 0; i < rowCount; ++i) {
            ColumnPanelBase row = rows[i];

            for (j = 0; j < columnCount; ++j) {    
                sb.append(row.getColumn(j)).append(DELIM);
            }
            sb.append("\r\n");
        }
         
        return sb.toString();
    }
    
    public String toString() {
        return getText(false);
    }

    /**
     * Guarantees rows.length > rowCount afterwards. Example: length 4 and rowCount 9 double 4 to 8
     * to 16, then allocate 32. Length 2 and rowCount 2 skip the loop and allocate 4. A rowCount
     * below length changes nothing.
     */
    private void ensureCapacity(int rowCount) {
        int length = rows.length;

        if (length <= rowCount) {
            while (length < rowCount) {
                length *= 2;
            }
            BoundColumnPanel[] newRows = new BoundColumnPanel[2 * length];
            System.arraycopy(rows, 0, newRows, 0, rows.length);
            rows = newRows;
        }
    }

    public final int getRowCount() {
        return rowCount;
    }

    public final int getColumnCount() {
        return columnCount;
    }

    /**
     * Width is the sum of the cached column widths, and height is the header height plus every row
     * height. Both become the scrollbar maxima in pixels. A copy is returned so callers cannot
     * alter the cache.
     */
    public Dimension getPreferredSize() {
        if (preferredSize == null) {
            int width = 0;
            int	height = 0;
            int[] columnWidths = computeColumnWidths();

            for (int i = 0; i < columnCount; ++i) {
                width += columnWidths[i];
            }
            height += getHeaderHeight();

            for (int i = 0; i < rowCount; ++i) {
                height += getRowHeight(i);
            }
            preferredSize = new Dimension(width, height);
            verticalBar.setMaximum(height);
            horizontalBar.setMaximum(width);
        }
        return new Dimension(preferredSize);
    }

    public synchronized void addRow(ColumnSortable bindings) {
        // The new row's index is the old count, so the count is bumped before capacity is checked.
        final int rowNum = rowCount++;

        ensureCapacity(rowCount);
        setRow(rowNum, bindings);
        validate();
    }

    /**
     * Capacity is reserved once for the whole batch; an empty vector changes nothing and skips
     * validate. Each element must be a ColumnSortable.
     */
    public synchronized void addRows(Vector someRows) {
        int size = someRows.size();

        // Ensure that there's enough room in the display.
        if (size > 0)
        {
            ensureCapacity(rowCount + size);

            for (int i = 0; i < size; ++i) {
                ColumnSortable bindings = (ColumnSortable)someRows.elementAt(i);

                setRow(rowCount++, bindings);
            }
            validate();
        }
    }

    /**
     * Clicking toggles the sort: a header already at SORT_ASCENDING becomes SORT_DESCENDING, one
     * at SORT_NONE or SORT_DESCENDING becomes SORT_ASCENDING, and every other header resets to
     * SORT_NONE. Reordering rows leaves widths and total height unchanged, so the size caches stay
     * valid and only a relayout is forced.
     */
    public synchronized void sortByColumn(int columnNum) {
        int i;
        boolean ascending = true;
        ButtonCanvas selected = getHeaderCell(columnNum);

        for (i = 0; i < columnCount; ++i) {
            ButtonCanvas element = getHeaderCell(i);

            if (i == columnNum) {
                ascending = (element.getState() != SORT_ASCENDING);
            } else {
                element.setState(SORT_NONE);
            }
        }
        selected.setState(ascending? SORT_ASCENDING : SORT_DESCENDING);
        sortRange(0, rowCount, columnNum, ascending);
        invalidate();
        validate();
    }

    protected void invalidateSizes() {
        preferredSize = null;
        columnWidths = null;
    }

    protected final Scrollbar getVerticalScrollbar() {
        return verticalBar;
    }

    protected final Scrollbar getHorizontalScrollbar() {
        return horizontalBar;
    }

    /**
     * Each column is as wide as its widest cell, header included, and the header cell's minimum
     * width is set to that value. The array is reused until invalidateSizes clears it.
     */
    protected final int[] computeColumnWidths() {
        if (columnWidths == null) {
            columnWidths = new int[columnCount];

            for (int i = 0; i < columnCount; ++i) {
                columnWidths[i] = headers.getColumnWidth(i);
                for (int j = 0; j < rowCount; ++j) {
                    int width = rows[j].getColumnWidth(i);

                    if (width > columnWidths[i]) {
                        columnWidths[i] = width;
                    }
                }
                getHeaderCell(i).setMinWidth(columnWidths[i]);
            }
        }
        return columnWidths;
    }

    protected final int getHeaderHeight() {
        return headers.getMaxColumnHeight();
    }

    protected final int getRowHeight(int rowNum) {
        return rows[rowNum].getMaxColumnHeight();
    }

    /**
     * NO_INDEX selects the header row; any other value must be the index of a filled row.
     */
    protected final TextCell getCellComponent(int rowNum, int columnNum) {
        if (rowNum == NO_INDEX) {
            return headers.getColumn(columnNum);
        } else {
            BoundColumnPanel row = rows[rowNum];

            return row.getColumn(columnNum);
        }
    }

    /**
     * Valid only for body rows; the cell is cast to LabelCanvas.
     */
    protected final LabelCanvas getCell(int rowNum, int columnNum) {
        BoundColumnPanel row = rows[rowNum];

        return (LabelCanvas)row.getColumn(columnNum);
    }

    protected final ButtonCanvas getHeaderCell(int columnNum) {
        return (ButtonCanvas)headers.getColumn(columnNum);
    }

    private void setRow(int rowNum, ColumnSortable bindings) {
        BoundColumnPanel row = new BoundColumnPanel(
            this, columnCount, bindings);

        rows[rowNum] = row;
        // Keeps the vertical maximum at least the row index until getPreferredSize replaces it
        // with the pixel height.
        verticalBar.setMaximum(Math.max(verticalBar.getMaximum(), rowNum));
        // A new row can widen columns and always adds height, so both caches are dropped.
        invalidateSizes();
    }

    /**
     * Sorts the half-open range [first, last); ranges of zero or one row end the recursion.
     */
    private void sortRange(int first, int last, int columnNum,
                           boolean ascending) {
        if (first < last - 1) {
            int partition = partitionRows(
                first, last, columnNum, ascending);

            sortRange(first, partition, columnNum, ascending);
            sortRange(partition, last, columnNum, ascending);
        }
    }

    // Partitions rows [first, last) around a randomly chosen pivot row.
    private int partitionRows(int first, int last, int columnNum,
                              boolean ascending) {
        int i = first - 1;
        int j = last;
        int pivot = first + (int)((last - first) * Math.random());
        ColumnSortable pivotBindings;

        // The pivot row is moved to first and its bindings are kept, because later swaps move
        // panels but not this reference.
        if (first != pivot) {
            swapRows(first, pivot);
        }
        pivotBindings = rows[first].getBindings();
        // Hoare-style scan: j walks down past rows that belong after the pivot, i walks up past
        // rows that belong before it, and rows equal to the pivot stop both. Out-of-place pairs
        // are swapped until the indices meet, and j + 1 becomes the split. For descending order
        // the comparison signs are reversed.
        while (true) {
            if (ascending) {
                while (pivotBindings.compareByColumn(
                           rows[--j].getBindings(), columnNum) < 0) {
                }
                while (pivotBindings.compareByColumn(
                           rows[++i].getBindings(), columnNum) > 0) {
                }
            } else {
                while (pivotBindings.compareByColumn(
                           rows[--j].getBindings(), columnNum) > 0) {
                }
                while (pivotBindings.compareByColumn(
                           rows[++i].getBindings(), columnNum) < 0) {
                }
            }
            if (i < j) {
                swapRows(i, j);
            } else {
                return j + 1;
            }
        }
    }

    /**
     * Only panel references move; cells and their bindings stay attached to their panels.
     */
    private void swapRows(int rowNum1, int rowNum2) {
        BoundColumnPanel temp = rows[rowNum1];

        rows[rowNum1] = rows[rowNum2];
        rows[rowNum2] = temp;
    }

    /**
     * Positions one row's cells starting at currentPos and makes visible only those that overlap
     * viewportBounds; currentPos itself is not moved.
     */
    private void layoutRow(Rectangle viewportBounds, int rowNum,
                           Point currentPos, int rowHeight) {
        int top = currentPos.y;
        int viewportTop = viewportBounds.y;
        int viewportBottom = viewportTop + viewportBounds.height;
        int bottom = top + rowHeight;

        // Rows wholly above or below the viewport have every cell hidden.
        if (top < viewportBottom && (bottom >= viewportTop)) {
            int width;
            int viewportLeft = viewportBounds.x;
            int viewportRight = viewportLeft + viewportBounds.width;
            int right;

            // A row crossing the bottom edge is cut to end there; for example, top 90, height 20
            // and viewport bottom 100 give height 10.
            if (bottom <= viewportBottom) {
                // Row top and bottom within viewport.
                rowHeight = bottom - top;
            } else {
                // Row bottom beyond viewport.
                rowHeight = viewportBottom - top;
            }
            int left = currentPos.x;

            for (int i = 0; i < columnCount; ++i) {
                Component child = getCellComponent(rowNum, i);

                width = columnWidths[i];
                right = left + width;

                // Example with viewport x 0, width 300 and column widths 100 and 80: the second
                // column's right edge, 180, is inside and it is the last column, so it widens to
                // 200. A column from 250 to 350 would be cut to 50.
                if (left < viewportRight && (right >= viewportLeft)) {
                    if (right <= viewportRight) {
                        // Column right edge within viewport.
                        if (i == columnCount - 1 && right < viewportRight) {
                            // Rightmost column is stretched to the
                            // viewport's right edge.
                            width = viewportRight - left;
                        }
                    } else {
                        // Column right edge beyond viewport.
                        width = viewportRight - left;
                    }
                    child.setVisible(true);
                    child.setBounds(left, top, width, rowHeight);
                } else {
                    child.setVisible(false);
                }
                // Advancing by the adjusted width still hides the columns after a clipped one,
                // since they start at the right edge.
                left += width;
            }
        } else {
            for (int i = 0; i < columnCount; ++i) {
                Component child = getCellComponent(rowNum, i);

                child.setVisible(false);
            }
        }
    }

    /**
     * Children are placed from the grid's own fields, so the add and remove callbacks need do
     * nothing.
     */
    public void addLayoutComponent(String name, Component c) {
    }

    public void layoutContainer(Container parent) {
        Dimension preferred = preferredLayoutSize(parent);
        Dimension bounds = getSize();
        int headerHeight = getHeaderHeight();
        int verticalHeight;
        int horizontalWidth;
        boolean hasVBar = false;
        boolean hasHBar = false;
        Rectangle viewportBounds = new Rectangle(
            0, 0, bounds.width, bounds.height);
        Point currentPos;

        // Must run before layoutRow, which reads the columnWidths field directly.
        computeColumnWidths();
        // Each scrollbar takes SCROLLBAR_SIZE from the viewport, and adding the horizontal bar can
        // force a vertical one. For example, bounds 200x100 with preferred 190x150 get a vertical
        // bar, which leaves width 184 < 190, so a horizontal bar follows and the height drops to
        // 84.
        if (viewportBounds.height < preferred.height) {
            hasVBar = true;
            viewportBounds.width -= SCROLLBAR_SIZE;
        }
        if (viewportBounds.width < preferred.width) {
            hasHBar = true;
            viewportBounds.height -= SCROLLBAR_SIZE;
            if (!hasVBar && viewportBounds.height < preferred.height) {
                hasVBar = true;
                viewportBounds.width -= SCROLLBAR_SIZE;
            }
        }

        if (hasVBar) {
            verticalBar.setVisible(true);
            verticalBar.setVisibleAmount(viewportBounds.height);
            verticalHeight = viewportBounds.height;
            verticalBar.setBounds(
                (viewportBounds.x + viewportBounds.width),
                viewportBounds.y, SCROLLBAR_SIZE, verticalHeight);
        } else {
            verticalBar.setVisible(false);
        }

        if (hasHBar) {
            horizontalBar.setVisible(true);
            horizontalBar.setVisibleAmount(viewportBounds.width);
            horizontalWidth = viewportBounds.width;
            horizontalBar.setBounds(
                viewportBounds.x,
                (viewportBounds.y + viewportBounds.height),
                horizontalWidth, SCROLLBAR_SIZE);
        } else {
            horizontalBar.setVisible(false);
        }

        // Scrolling right shifts every cell left by the scrollbar value.
        int x = 0;

        if (hasHBar) {
            x -= horizontalBar.getValue();
        }
        currentPos = new Point(x, viewportBounds.y);
        // The header is laid out before the vertical offset is applied, so it stays at the top
        // while rows scroll; the viewport then shrinks to the area below it.
        layoutRow(viewportBounds, NO_INDEX, currentPos, headerHeight);
        viewportBounds.height -= headerHeight;
        viewportBounds.y += headerHeight;
        currentPos.y += headerHeight;

        if (hasVBar) {
            currentPos.y -= verticalBar.getValue();
        }
        for (int i = 0; i < rowCount; ++i) {
            int rowHeight = getRowHeight(i);

            layoutRow(viewportBounds, i, currentPos, rowHeight);
            currentPos.y += rowHeight;
        }
    }

    public void removeLayoutComponent(Component c) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        return getPreferredSize();
    }

    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * Moving either scrollbar forces a relayout at the new offsets.
     */
    public void adjustmentValueChanged(AdjustmentEvent event) {
        invalidate();
        validate();
    }

    static Insets getCellInsets() {
        return CELL_INSETS;
    }

    static Insets getHeaderInsets() {
        return HEADER_INSETS;
    }

}
