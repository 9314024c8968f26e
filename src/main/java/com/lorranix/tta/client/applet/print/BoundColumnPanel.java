/*
 * Builds one LabelCanvas title per column, labelled by index from the ColumnSortable bindings, and
 * hands the array to the base class, which adds each title to the owning grid.
 */
package com.lorranix.tta.client.applet.print;

class BoundColumnPanel extends ColumnPanelBase {
  protected BoundColumnPanel(ScrollGrid owner, int columnCount, ColumnSortable labels) {
    super(owner);
    container = owner;
    bindings = labels;
    LabelCanvas[] cols = new LabelCanvas[columnCount];
    for (int index=0; index<columnCount; index++) {
      cols[index] = new LabelCanvas(owner, labels.getColumn(index));
    }
    setColumns(cols);
  }

  protected final ColumnSortable getBindings() { return bindings; }

  private ScrollGrid container;
  private final ColumnSortable bindings; ///< Column name bindings
}
