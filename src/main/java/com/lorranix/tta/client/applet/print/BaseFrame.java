package com.lorranix.tta.client.applet.print;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

/**
 * Frame of the console's table windows: a ScrollGrid fills its centre and the frame listens to
 * its own window events. Subclasses decide what closing does.
 */
abstract class BaseFrame extends Frame implements WindowListener {

    private final ScrollGrid grid;

    protected BaseFrame(String title, ScrollGrid grid) {
        super(title);
        this.grid = grid;
        setLayout(new BorderLayout());
        add(grid, BorderLayout.CENTER);
        addWindowListener(this);
    }

    protected final ScrollGrid getGrid() {
        return grid;
    }

    public void addRow(ColumnSortable row) {
        grid.addRow(row);
        validate();
    }

    public void addEntry(LogEntry entry) {
        addRow(entry);
    }

    /** Shows every entry of the vector, each a ColumnSortable. */
    public void setEntries(Vector entries) {
        grid.addRows(entries);
        validate();
    }

    public void windowActivated(WindowEvent e) { }
    public void windowClosed(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }
}
