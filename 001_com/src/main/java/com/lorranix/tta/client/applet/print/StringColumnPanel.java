package com.lorranix.tta.client.applet.print;

class StringColumnPanel extends ColumnPanelBase {
  protected StringColumnPanel(ScrollGrid owner, String[] columnNames) {
    super(owner);
    container = owner;
    int count = columnNames.length;
    ScrollGrid.ButtonCanvas[] cols = new ScrollGrid.ButtonCanvas[count];
    for (int index=0; index<count; index++) {
      // Each button is an inner instance of the owning grid, so owner must not be null. There is
      // one button per name, in the same order.
      cols[index] = owner.new ButtonCanvas(columnNames[index]);
    }
    setColumns(cols);
  }
  
  private ScrollGrid container;
}
