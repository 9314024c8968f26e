/*
 * Wraps a TerminalCanvas in an AWT panel with an optional drawn border and horizontal and vertical
 * scroll bars. setup sets the border insets, creates both bars hidden, lays canvas and bars out
 * with BorderLayout and configures the canvas with the space inside the border; most packet
 * methods just forward to the canvas. validate decides which bars are needed from the canvas's
 * preferred size, lays out, then sets bar ranges and scrolls the canvas. Cursor packets and bar
 * adjustments keep bar values and the canvas scroll offset in step. setup must run before validate
 * or cursor updates, since the bars are null until then.
 */
package com.lorranix.tta.client.font;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

public class ScreenPanel extends Panel implements AdjustmentListener {

    /**
     * Any style other than STYLE_FLAT makes the panel bordered.
     */
    public static final int STYLE_FLAT = 0;
    public static final int STYLE_BORDERED = 0x10;
    public static final int STYLE_RAISED = 0x20;
    /**
     * Border width in pixels on each side when bordered; paint also places its inner rectangle
     * from it.
     */
    private static final int BORDER_SIZE = 3;
    private static final int HORIZONTAL = 0;
    private static final int VERTICAL = 1;
    private static final int SCROLL_BOTH = 2;

    private int style;
    protected TerminalCanvas screen;
    protected Scrollbar horizontalBar;
    protected Scrollbar verticalBar;
    private boolean bordered = false;
    private Insets borderInsets = new Insets(0, 0, 0, 0);
    /**
     * Visible span in columns and rows, last computed by syncScreenToBars; syncBarsToScreen reuses
     * them to decide whether the cursor lies in the first page.
     */
    private int horizontalRange = 0;
    private int verticalRange = 0;
    private Connection connection;

    /**
     * The canvas exists from construction, so reset can run here; the bars stay null until setup.
     */
    public ScreenPanel() {
	super();
	this.screen = new TerminalCanvas();
	this.horizontalBar = null;
	this.verticalBar = null;
	this.reset();
    }

    public synchronized void setup(int width, int height,
			    int rows, int columns,
			    int style,
			    String font, int size, boolean fixedFontSize,
			    Connection connection,
			    ColorScheme colors) {
	this.reset();
	setBackground(Color.black);
	this.connection = connection;
	this.style = style;
	this.bordered = (this.style != STYLE_FLAT);
	if (this.bordered) {
	    borderInsets = new Insets(BORDER_SIZE, BORDER_SIZE,
					BORDER_SIZE, BORDER_SIZE);
	} else {
	    borderInsets = new Insets(0, 0, 0, 0);
	}
	setLayout(new BorderLayout(0, 0));
	this.horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
	this.horizontalBar.addAdjustmentListener(this);
	this.horizontalBar.setVisible(false);
	this.verticalBar = new Scrollbar(Scrollbar.VERTICAL);
	this.verticalBar.addAdjustmentListener(this);
	this.verticalBar.setVisible(false);
	this.add("Center", screen);
	this.add("South", horizontalBar);
	this.add("East", verticalBar);
	// The canvas gets the size minus the border, e.g. 646 by 406 with the 3-pixel border becomes
	// 640 by 400.
	screen.configure(width - borderInsets.left - borderInsets.right,
			height - borderInsets.top - borderInsets.bottom,
			rows, columns, font, size, fixedFontSize,
			this.connection,
			colors, this);
	screen.setVisible(true);
    }

    public void resizeScreen(int width, int height) {
	if (screen != null) {
	    screen.setVisible(false);
	    screen.resize(height, width);
	    screen.setVisible(true);
	}
    }

    /**
     * Leaves the panel detached: no connection, canvas reset and hidden, and bars hidden if they
     * exist; setup shows the canvas again.
     */
    public final synchronized void reset() {
	connection = null;
	screen.reset();
	screen.setVisible(false);
	if (horizontalBar != null) {
	    horizontalBar.setVisible(false);
	}
	if (verticalBar != null) {
	    verticalBar.setVisible(false);
	}
    }

    public final TerminalCanvas getScreen() {
	return screen;
    }

    public final void showCursor() {
	screen.showCursor();
    }

    public final void hideCursor() {
	screen.hideCursor();
    }

    public final void setCursorShape(byte startOfRange, byte endOfRange, int timeToWait) {
	screen.setCursorShape(startOfRange, endOfRange, timeToWait);
    }

    /**
     * Passes the packet to the screen and then brings the
     * scroll bars in line with the screen's cursor.
     */
    public final void setCursorFromMessage(Packet buffer) {
	// The canvas updates first so the bars then read its new cursor position.
	screen.setCursorFromMessage(buffer);
	this.syncBarsToScreen();
    }

    public final void handleCursorShape(Packet buffer) {
	screen.handleCursorShape(buffer);
    }

    public final void defineGlyph(Packet buffer) {
	screen.defineGlyph(buffer);
    }

    public final void handleCursorVisibility(Packet buffer) {
	screen.handleCursorVisibility(buffer);
    }

    public final void clearRegion(Packet buffer) {
	screen.clearRegion(buffer);
    }

    public final void copyRegion(Packet buffer) {
	screen.copyRegion(buffer);
    }

    public final void setForegroundIndex(Packet buffer) {
	screen.setForegroundIndex(buffer);
    }

    public final void setBackgroundIndex(Packet buffer) {
	screen.setBackgroundIndex(buffer);
    }

    public final void setLineAttributes(Packet buffer) {
	screen.setLineAttributes(buffer);
    }

    public final void writeSingleByteText(Packet buffer) {
	screen.writeSingleByteText(buffer);
    }

    public final void writeDoubleByteText(Packet buffer) {
	screen.writeDoubleByteText(buffer);
    }

    public final void setGlyphLayer(Packet buffer) {
	screen.setGlyphLayer(buffer);
    }

    public final void setTextAttributes(Packet buffer) {
	screen.setTextAttributes(buffer);
    }

    /**
     * Determines the preferred size of this panel.
     */
    public Dimension getPreferredSize() {
	// Adds the border to the canvas's preferred size, e.g. a 640 by 400 canvas with a 3-pixel
	// border gives 646 by 406.
	Dimension screenDim = screen.getPreferredSize();
	screenDim.width += borderInsets.left + borderInsets.right;
	screenDim.height += borderInsets.top + borderInsets.bottom;
	return screenDim;
    }

    /**
     * Returns the current insets, which setBounds may replace with centering offsets.
     */
    public Insets getInsets() {
	return borderInsets;
    }

    /**
     * Dynamically adds or removes a scrollbar(s) if necessary
     * and then performs all calculations
     * to layout the components contained in this panel.
     */
    public void validate() {
	// Bar visibility is settled before the layout pass so BorderLayout sizes the canvas around the
	// visible bars; bar ranges are computed afterwards from the new sizes.
	this.updateScrollbars();
	super.validate();
	if (screen != null) {
	    screen.validate();
	}
	this.syncScreenToBars();
    }

    /**
     * Centers the screen inside the panel when the panel is larger
     * than the screen's preferred size.
     */
public void setBounds(int x, int y, int width, int height) {
	// When the panel differs from the canvas's preferred size and is at least as large both ways,
	// the insets become a top and left offset of half the spare space, e.g. panel 700 by 500 and
	// canvas 640 by 400 gives left 30 and top 50, with right and bottom 0; a smaller panel keeps
	// the previous insets.
	Dimension boundDim = this.screen.getPreferredSize();
	if (height != boundDim.height ||
	    width != boundDim.width) {
		int dy = (height - boundDim.height) / 2;
		int dx = (width - boundDim.width) / 2;
		if (dy >= 0 && dx >= 0) {
		    borderInsets = new Insets(dy, dx, 0, 0);
		}
	}
	super.setBounds(x, y, width, height);
	// The canvas fills the space inside the insets; with the offsets above it starts at (30, 50)
	// and is 670 by 450.
	this.screen.setBounds(borderInsets.left,
			      borderInsets.top,
			      width - borderInsets.left - borderInsets.right,
			      height - borderInsets.top - borderInsets.bottom);
    }

    public synchronized void paint(Graphics g) {
	// Draws only when bordered: an outer rectangle, an inner one BORDER_SIZE-1 pixels in, and
	// lines one pixel inside the outer edge; a flat panel paints nothing.
	if (bordered) {
	    Dimension dim = getSize();
	    int bottom = dim.height - 1;
	    int right = dim.width - 1;
	    Color highlight = Color.lightGray;
	    Color shadow = Color.darkGray;
	    Color dark, light;
	    if (style == STYLE_RAISED) {
		light = highlight;
		dark = shadow;
	    } else {
		dark = shadow;
		light = highlight;
	    }
	    Color fg = Color.yellow;
	    Color bg = Color.yellow;
	    g.setPaintMode();
	    g.setColor(shadow);
	    g.drawRect(0, 0, right, bottom);
	    g.setColor(highlight);
	    g.drawRect(BORDER_SIZE - 1, BORDER_SIZE - 1,
			    right - 2 * (BORDER_SIZE - 1),
			    bottom - 2 * (BORDER_SIZE - 1));
	    g.setColor(fg);
	    g.drawLine(1, 1, right - 1, 1);
	    g.drawLine(1, 1, 1, bottom - 1);
	    g.setColor(bg);
	    g.drawLine(1, bottom - 1, right - 1, bottom - 1);
	    g.drawLine(right - 1, 1, right - 1, bottom - 1);
	}
    }

    /**
     * Space inside the insets, used by the bar decisions and range sums.
     */
    private final int getContentHeight() {
	return (this.getSize().height -
	borderInsets.top - borderInsets.bottom);
    }

    private final int getContentWidth() {
	return (this.getSize().width -
	borderInsets.left - borderInsets.right);
    }

    private final void updateScrollbars() {
	if (horizontalBar != null && verticalBar != null) {
	    Dimension screenDim = screen.getPreferredSize();
	    int hHeight = horizontalBar.getPreferredSize().height;
	    int wWidth = verticalBar.getPreferredSize().width;
	    // Each switch is 1 when the canvas fits that way even with the other bar showing (bar
	    // hidden), 2 when it fits only if the other bar is hidden, and 0 when it does not fit (bar
	    // shown).
	    int switchHoriz, switchVert;
	    switchHoriz = switchVert = 0;
	    // Test if the screen width needs a horizontal scroll bar
	    int dx = getContentWidth() - wWidth - screenDim.width;
	    if (dx >= 0) {
		switchHoriz = 1;
	    } else if (wWidth + dx >= 0) {
		switchHoriz = 2;
	    }
	    // Test if the screen height needs a vertical scroll bar
	    int dy = getContentHeight() - hHeight - screenDim.height;
	    if (dy >= 0) {
		switchVert = 1;
	    } else if (hHeight + dy >= 0) {
		switchVert = 2;
	    }
	    // Perform final tests and decide what to do
	    if (switchHoriz == 2) {
		if (switchVert == 0) {
		    switchHoriz = 0;
		} else {
		    switchHoriz = 1;
		}
	    }
	    if (switchVert == 2) {
		if (switchHoriz == 0) {
		    switchVert = 0;
		} else {
		    switchVert = 1;
		}
	    }
	    // Apply scroll bar switching
	    if (switchHoriz == 0 && horizontalBar.isVisible() == false) {
		   horizontalBar.setVisible(true);
		   horizontalBar.invalidate();
		   screen.invalidate();
	    } else if (switchHoriz == 1 && horizontalBar.isVisible() == true) {
		   horizontalBar.setVisible(false);
		   horizontalBar.invalidate();
		   screen.invalidate();
	    }
	    if (switchVert == 0 && verticalBar.isVisible() == false) {
		verticalBar.setVisible(true);
		verticalBar.invalidate();
		screen.invalidate();
	    } else if (switchVert == 1 && verticalBar.isVisible() == true) {
		verticalBar.setVisible(false);
		verticalBar.invalidate();
		screen.invalidate();
	    }
	}
    }

    private final void syncScreenToBars() {
	int delta_x = 0;
	int delta_y = 0;
	if (this.horizontalBar == null || this.verticalBar == null ||
	    (!this.horizontalBar.isVisible() &&
	     !this.verticalBar.isVisible())) {
	    // With no visible bar the canvas gets offsets 0 and 0.
	    screen.scrollBy(0, 0);
	} else {
	    Dimension screenDim = screen.getPreferredSize();
	    Point p = screen.getCursorPosition();
	    if (horizontalBar.isVisible()) {
		int hThickness = (verticalBar.isVisible() ? verticalBar.getSize().width : 0);
		int columns = screen.getColumns();
		// Range is the number of columns that fit beside the vertical bar, e.g. content width 400,
		// a 16-pixel bar and 80 columns over 640 pixels gives (400-16)*80/640 = 48.
		horizontalRange = (getContentWidth() - hThickness) * columns / screenDim.width;
		// The value stays 0 while the cursor column is inside the first page; otherwise AWT clamps
		// it to columns minus range, so cursor 60 with range 48 and 80 columns yields 32.
		int curX = p.x < this.horizontalRange ? 0 : p.x;
		horizontalBar.setValues(curX, horizontalRange, 0, columns);
		horizontalBar.setUnitIncrement(1);
		horizontalBar.setBlockIncrement(horizontalRange);
		delta_x = horizontalBar.getValue();
	    }
	    if (verticalBar.isVisible()) {
		int vThickness = (horizontalBar.isVisible() ? horizontalBar.getSize().height :
									     0);
									      int rows = screen.getRows();
									      verticalRange = (getContentHeight() - vThickness) * rows / screenDim.height;
									      int curY = p.y < this.verticalRange ? 0 : p.y;
									      verticalBar.setValues(curY, this.verticalRange, 0, rows);
									      verticalBar.setUnitIncrement(1);
									      verticalBar.setBlockIncrement(verticalRange);
									      delta_y = verticalBar.getValue();
	    }
	    // scrollBy takes the row offset first and the column offset second.
	    screen.scrollBy(delta_y, delta_x);
	}
    }

    /**
     * Moves the bars to the cursor using the ranges from the last syncScreenToBars, and scrolls
     * the canvas only when a bar value actually changed.
     */
    private final void syncBarsToScreen() {
	boolean repaint = false;
	int delta_x = 0;
	int delta_y = 0;
	if (!horizontalBar.isVisible() &&
	    !verticalBar.isVisible()) {
		screen.scrollBy(0, 0);
	} else {
	    Point p = screen.getCursorPosition();
	    if (horizontalBar.isVisible()) {
		int curX = p.x < this.horizontalRange ? 0 : p.x;
		int old_curX = horizontalBar.getValue();
		horizontalBar.setValue(curX);
		delta_x = horizontalBar.getValue();
		if (delta_x != old_curX)
		    repaint = true;
	    }
	    if (verticalBar.isVisible()) {
		int curY = p.y < this.verticalRange ? 0 : p.y;
		int old_curY = verticalBar.getValue();
		verticalBar.setValue(curY);
		delta_y = verticalBar.getValue();
		if (delta_y != old_curY)
		    repaint = true;
	    }
	    if (repaint) {
		screen.scrollBy(delta_y, delta_x);
	    }
	}
    }

    /**
     * Only visible bars move; AWT's setValue fires no adjustment event, so the canvas is not
     * scrolled here.
     */
    public synchronized void setScrollPosition(int x, int y) {
	if (horizontalBar != null && horizontalBar.isVisible())
	    horizontalBar.setValue(x);
	if (verticalBar != null && verticalBar.isVisible())
	    verticalBar.setValue(y);
    }

    public void requestFocus() {
	if (screen != null) {
	    screen.requestFocus();
	} else {
	    super.requestFocus();
	}
    }

    /**
     * Passes the text to the screen.
     */
    public void typeText(String text) {
	if (screen != null) {
	    screen.typeText(text);
	}
    }

    public void sendKey(String keyName, int modifiers) {
	if (screen != null) {
	    screen.sendKey(keyName, modifiers);
	}
    }

    /**
     * Returns an empty string instead of null when there is no canvas.
     */
    public String readCursorText(int length) {
	if (screen != null) {
	    return screen.readCursorText(length);
	}
	return new String("");
    }

    public String getText(int r, int c, int l) {
	if (screen != null) {
	    return screen.getTextAt(r, c, l);
	}
	return new String("");
    }

    /**
     * adjustmentValueChanged - implementation of AdjustmentListener
     *
     * Scrolls based on the new data from the scrollbar
     *
     */
    public void adjustmentValueChanged (AdjustmentEvent evt) {
	evt.getAdjustable();
	evt.getValue();
	evt.getAdjustmentType ();

	    // Either bar's event scrolls by both bars' current values, so one handler serves both
	    // directions, rows first.
	    screen.scrollBy(verticalBar.getValue(),
			   horizontalBar.getValue());

	// Update the scrollbar so that it is in sync with the display
	verticalBar.setValue(verticalBar.getValue());
	horizontalBar.setValue(horizontalBar.getValue());
    }
}
