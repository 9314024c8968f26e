/*
 * Remembers one column index and, on each action event, asks the owning ScrollGrid to sort by that
 * column.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class IndexedActionListener implements ActionListener {
  public IndexedActionListener(ScrollGrid panel, int columnIndex) {
    owner = panel;
    index = columnIndex;
  }

  public void actionPerformed(ActionEvent ev) {
    owner.sortByColumn(index);
  }

  private ScrollGrid owner;
  private int index;
}
