package com.lorranix.tta.client.applet.print;

class StringColumnPanel extends ColumnPanelBase {
  protected StringColumnPanel(ScrollGrid owner, String[] columnNames) {
    super(owner);
    container = owner;
    int count = columnNames.length;
    ButtonCanvas[] cols = new ButtonCanvas[count];
    for (int index=0; index<count; index++) {
      // There is one button per name, in the same order.
      cols[index] = new ButtonCanvas(owner, columnNames[index]);
    }
    setColumns(cols);
  }
  
  private ScrollGrid container;
}
