/*
 * Renders a grid of text cells onto an AWT canvas and sends keyboard, focus and pasted text back
 * through a Connection as Packet messages. Incoming packet handlers such as writeSingleByteText,
 * clearRegion, copyRegion and the attribute setters update four things in step: the screenText
 * character grid, the ScreenBuffer, the per-row lineFlags and the offscreenImage. drawContents
 * then copies that image to the screen at the current scroll offset and XORs the mouse selection
 * over it. The mutable currentAttributes style is applied to every later write and clear. The
 * constructor ends in reset, which nulls the image, buffers and connection, so configure (or
 * resize) must run before any drawing packet arrives. Cursor blinking, bold-region toggling and
 * selection auto-scroll are driven by callbacks into onStateChanged, activate/deactivate and
 * onTimerFired.
 */
package com.lorranix.tta.client.font;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.Clipboard2;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.SystemClipboard;
import com.lorranix.tta.client.platform.SystemClipboard2;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * The canvas registers itself as its own key, focus, mouse and mouse-motion listener in the
 * constructor. onStateChanged, activate/deactivate and onTimerFired are the entry points for
 * externally timed cursor, blink and scroll work.
 */
public class TerminalCanvas
        extends Canvas
        implements StateListener, Activatable,
        KeyListener, FocusListener, MouseListener, MouseMotionListener,
        TimerCallback {
    
    /**
     * Picked in the constructor from the browser id. If the listener and clipboard setup throws,
     * it stays null; copy and paste in keyPressed then fail inside their own catch blocks and do
     * nothing.
     */
    protected Clipboard2 clipboard;
    
    /**
     * Passed as the interval to the TimerThread that beginSelection creates. That timer keeps
     * replaying lastMouse so a drag held at an edge keeps scrolling.
     */
    protected static final int SCROLL_TIMER_DELAY = 200; // delay of the selection scroll timer
    
    /**
     * Joins rows in getSelectedText. It comes from the system property, with "\n" when that is
     * unavailable.
     */
    protected String lineSeparator;
    /**
     * True once a mouse release leaves a non-empty selection highlighted. It stays true until
     * endSelection, so keys are swallowed and the copy menu item is enabled while it holds.
     */
    protected boolean selecting = false;
    /**
     * True between a selection-button press and its release. extendSelection runs only while it
     * holds.
     */
    protected boolean pressed = false;
    /**
     * Captured from the shift key at press time. It switches the selection from line-stream mode
     * to rectangular block mode for highlighting and copying.
     */
    protected boolean shiftSelect = false;
    /**
     * selectStart and selectEnd are cell coordinates clamped by clampCell to 0..columns and
     * 0..rows inclusive, so an end one past the last column means through the end of the line.
     */
    Point selectStart = new Point();
    Point selectEnd = new Point();
    /**
     * Last mouse position in canvas pixels, kept so onTimerFired can re-run extendSelection
     * without a new motion event.
     */
    Point lastMouse = new Point();
    /**
     * Created lazily by beginSelection only when the image is larger than the visible canvas.
     * onTimerFired cancels it after the button is released.
     */
    protected TimerThread scrollTimer;
    
    protected static final int MODE_NONE = 0;
    
    /**
     * KEY_NAMES, KEY_CHARS and KEY_CODES are parallel arrays of 31 entries. getKeyCodeByName and
     * getVirtualKeyCode look a name up here and read the same index in the other two, so all three
     * must keep the same order and length.
     */
    protected static final String[] KEY_NAMES = {
        "Return", "Enter", "Tab", "Escape", "CapsLock",
                "Insert", "Home", "PageUp", "Delete", "End", "PageDown", "Up", "Down",
                "Left", "Right", "NumLock", "PrintScreen", "ScrollLock", "Pause",
                "F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11",
                "F12",
    };
    /**
     * Character sent for each named key, with 0 where the key produces no character. Return and
     * Enter both send '\n', Escape sends 27 and Delete sends 127.
     */
    protected static final int[] KEY_CHARS = {
        '\n', '\n', '\t', 27, 0, // Return, Enter, Tab, Escape, CapsLock
        0, 0, 0, '\177', 0, 0, 0, 0, // Insert, Home, PageUp, Delete, End, PageDown, Up, Down
        0, 0, 0, 0, 0, 0, // Left, Right, NumLock, PrintScreen, ScrollLock, Pause
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // F1 - F12
    };
    /**
     * AWT virtual key code for each named key. Return and Enter share VK_ENTER, so only the
     * character distinguishes nothing between them.
     */
    protected static final int[] KEY_CODES = {
        KeyEvent.VK_ENTER, KeyEvent.VK_ENTER, KeyEvent.VK_TAB,
                KeyEvent.VK_ESCAPE, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_INSERT,
                KeyEvent.VK_HOME, KeyEvent.VK_PAGE_UP, KeyEvent.VK_DELETE, KeyEvent.VK_END,
                KeyEvent.VK_PAGE_DOWN, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT,
                KeyEvent.VK_NUM_LOCK, KeyEvent.VK_PRINTSCREEN, KeyEvent.VK_SCROLL_LOCK,
                KeyEvent.VK_PAUSE, KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3,
                KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7,
                KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11,
                KeyEvent.VK_F12,
    };
    
    /**
     * Fallback font size used by rebuildImage when allocating the image runs out of memory.
     */
    private static final int DEFAULT_FONT_SIZE = 12;
    /**
     * Layers 0 to 2 are the built-in renderers. defineGlyph creates a GlyphRenderer on demand only
     * for layer numbers from this value up.
     */
    private static final int FIRST_CUSTOM_LAYER = 3;
    /**
     * Index of the PlainTextRenderer. The box and horizontal-line renderers follow it at the next
     * two indices.
     */
    private static final int BASE_LAYER = 0;
    
    /** Canvas area */
    private Image offscreenImage;
    /**
     * All drawing methods paint here rather than on screen, and drawContents copies the result
     * out. Both this and offscreenImage are null from reset until configure or resize runs.
     */
    private Graphics offscreenGraphics;
    
    /** Rendering */
    private Font font;
    /**
     * GlyphRenderer objects indexed by the glyph layer stored in a CellStyle. Entries above 2 stay
     * null until defineGlyph fills them, and setSize pads any gap with nulls.
     */
    private Vector layers;
    
    /**
     * Pixel area given to configure. fitFontSize fits rows × columns inside it.
     */
    private int availableHeight;
    private int availableWidth;
    /**
     * Set false by computeFontMetrics as soon as two measured characters have different positive
     * widths. It is handed to every renderer.
     */
    private boolean monospaced;
    /**
     * lineHeight and charWidth are the pixel size of one cell. charWidth is the widest of the
     * measured characters, so proportional fonts get cells wide enough for every glyph.
     */
    protected int lineHeight;
    protected int charWidth;
    private int ascent;
    /** Visible Display */
    protected int scrollX; // visible display scroll pixel
    /**
     * scrollX and scrollY are the pixel offset of the visible window into offscreenImage. They are
     * set only through scrollToRow and scrollToColumn.
     */
    protected int scrollY;
    
    /**
     * Grid size in cells. Both are 0 after reset, until configure or resize sets them.
     */
    protected int columns;
    protected int rows;
    
    /**
     * The toolkit's spelling of the requested font, or Courier when it is not installed.
     */
    private String fontName;
    private int fontSize;
    /**
     * Always even, because configure rounds it down. It is used directly as the font size when
     * fixedFontSize is true, and as the floor for fitFontSize otherwise.
     */
    private int minFontSize;
    private boolean fixedFontSize;
    
    /**
     * Destination for key, focus and paste packets. It is null after reset, and most senders check
     * it before use.
     */
    protected Connection output;
    
    /** Cursor */
    private boolean cursorEnabled;
    /**
     * Whether the cursor is currently painted on screen. updateCursorDisplay calls drawCursor only
     * when the wanted state differs from this.
     */
    private boolean cursorDrawn;
    /**
     * Set at the end of updateCursorDisplay to cursorEnabled && focused. refreshCursor acts only
     * while it is true. Painting, scrolling and text writes clear it temporarily.
     */
    private boolean paused;
    /**
     * The visibility value most recently passed to updateCursorDisplay with drawing requested.
     * When it is false, blink callbacks keep the cursor hidden.
     */
    private boolean focused;
    
    /**
     * Cell position of the cursor. It is set only by setCursorFromMessage and reset.
     */
    private Point cursor;
    /**
     * Null until configure, and nulled again by reset. Cursor methods check for null first.
     */
    private CursorBlinker cursorBlinker;
    
    /**
     * Style applied to every write and clear. The setter handlers mutate it in place, so markDirty
     * copies it before storing.
     */
    private CellStyle currentAttributes = new CellStyle();
    
    /** Display surface size */
    protected int pixelWidth;
    /**
     * pixelWidth and pixelHeight give the size of offscreenImage, columns × charWidth by rows ×
     * lineHeight. Comparing them with getSize() decides whether selection auto-scroll is possible.
     */
    protected int pixelHeight;
    
    /**
     * CellStyle objects whose bounds are single-row cell spans written with a bold style.
     * deactivate alternately repaints and blanks these spans, and moveRegions keeps them aligned
     * when text is copied.
     */
    private Vector dirtyRegions;
    
    /** Screen contents */
    private char[] blankLine;
    /**
     * One char array per row holding the text as written. It is used for trailing-blank trimming,
     * getTextAt and the blink repaint.
     */
    protected char[][] screenText;
    /**
     * Parallel store that also records the glyph layer of each cell. readRowText reads selected
     * text from it rather than from screenText.
     */
    protected ScreenBuffer textBuffer;
    
    /**
     * One flag byte per row, set by setLineAttributes. When bit 2 is set, fillCells, paintLine and
     * updateCursorDisplay double the cell width for that row.
     */
    private byte[] lineFlags;
    
    /**
     * Chooses which half of the blink cycle deactivate paints next.
     */
    private boolean blinkPhase; // alternates on each blink cycle
    /**
     * Set by activate and cleared by deactivate.
     */
    private boolean updatePending;
    
    private boolean needsRedraw;
    
    private boolean enabledFlag;
    
    /**
     * Default scheme built in the constructor. configure replaces it only when it is given a
     * non-null one.
     */
    private ColorScheme colorScheme;
    /**
     * Told the new scroll position in cells after extendSelection auto-scrolls the view.
     */
    protected ScreenPanel scrollListener;
    /**
     * Copy of the OS family id. Branches 2 and 4 change mouse-button interpretation, and 4 also
     * adds Meta-key copy and paste.
     */
    private int platformMode;
    /**
     * Packets reused for every key and focus event, instead of allocating a new packet per event.
     */
    private Packet keyDownMessage, keyUpMessage;
    private Packet focusInMessage, focusOutMessage;
    /**
     * Five-byte key payloads: character low and high byte, key code low and high byte, then the
     * modifier bits. Access is synchronized on the array because keyPressed and sendKeyPress share
     * the down buffer and its packet.
     */
    private byte[] keyDownBytes;
    private byte[] keyUpBytes;
    /**
     * Scratch buffer for decoded text. It starts at 256 chars and only grows, through
     * ensureCharBuffer.
     */
    private char[] charBuffer;
    
    /**
     * Builds the three base renderers, the reusable packets, the listeners and the clipboard, then
     * calls reset. The new canvas therefore has no image or grid until configure is called.
     */
    public TerminalCanvas() {
        super();
        // Initial capacity 3, growing one slot at a time, matching the three built-in layers
        // inserted next.
        layers = new Vector(3, 1);
        layers.insertElementAt(new PlainTextRenderer(this), BASE_LAYER);
        layers.insertElementAt(new BoxDrawingRenderer(this), BASE_LAYER + 1);
        layers.insertElementAt(new HorizontalLineRenderer(this), BASE_LAYER + 2);
        dirtyRegions = new Vector(rows, 4);
        
        // no cursor until the screen is set up
        cursorBlinker = null;
        cursor = new Point(0,0);
        colorScheme = new ColorScheme();
        // Focus-in and focus-out packets use message types 2 and 7. Key down and key up use 9 and
        // 15.
        focusInMessage = new Packet((byte) 2);
        focusOutMessage = new Packet((byte) 7);
        
        keyDownMessage = new Packet((byte) 9);
        keyUpMessage = new Packet((byte) 15);
        keyDownBytes = new byte[5];
        keyUpBytes = new byte[5];
        charBuffer = new char[256];
        
        if(PlatformInfo.getOsFamilyId() == 1) {
            AwtHelper.disableInputMethods(this);
            
        }
        
        // Listener registration and clipboard creation share one try. A throw here can leave
        // clipboard null and later listeners unregistered, with the error ignored.
        try {
            addKeyListener(this);
            addFocusListener(this);
            addMouseListener(this);
            addMouseMotionListener(this);
            
            if(PlatformInfo.getBrowserId() == 2) {
                clipboard = new SystemClipboard2();
            }
            else {
                clipboard = new SystemClipboard();
            }
        }
        catch(Throwable t) {
            // ignored
        }
        // System.getProperty can throw a SecurityException in restricted environments. The null
        // check below then supplies a default.
        try {
            lineSeparator = System.getProperty("line.separator");
        }
        catch(Throwable t) {
            // ignored
        }
        if(lineSeparator == null) {
            lineSeparator = new String("\n");
        }
        
        platformMode = PlatformInfo.getOsFamilyId();
        // reset runs last, so every field it clears starts in its empty state whatever the lines
        // above set.
        reset();
    }

    // public methods
    public synchronized void configure(int width, int height,
            int rows, int columns,
            String fontName, int minFontSize, boolean fixedFontSize,
            Connection output, ColorScheme colorScheme,
            ScreenPanel screenPanel) {
        // Stores the geometry and connection first, because rebuildImage and allocateBuffers below
        // read rows, columns, the available area and the font settings.
        this.scrollListener = screenPanel;
        availableWidth = width;
        availableHeight = height;
        this.output = output;
        this.rows = rows;
        this.columns = columns;
        
        if(colorScheme != null) {
            this.colorScheme = colorScheme;
        }
        
        // round minFontSize down to a multiple of 2
        this.minFontSize = 2 * (minFontSize / 2);
        this.fixedFontSize = fixedFontSize;
        
        // try the requested font first
        String fonts[] = Toolkit.getDefaultToolkit().getFontList();
        // Courier is the default. A case-insensitive match in the toolkit's font list replaces it
        // with the installed name, so "courier new" would select "Courier New" if listed.
        this.fontName = new String("Courier");
        for(int i = 0; i < fonts.length; i++) {
            if (fonts[i].equalsIgnoreCase(fontName)) {
                this.fontName = fonts[i];
                break;
            }
        }
        
        // Clearing font makes computeFontMetrics build a fresh Font from the new name and size.
        font = null;
        // Must precede allocateBuffers: it sets fontSize, charWidth, lineHeight and the image size
        // from the new rows and columns. allocateBuffers then sizes the text grids and clears the
        // blink list.
        rebuildImage();
        
        allocateBuffers();
        
        // The cursor starts disabled at cell (0,0) and not drawn. A focus event or
        // handleCursorVisibility shows it later.
        cursorEnabled = false;
        cursor.y = 0;
        cursor.x = 0;
        cursorDrawn = false;
        setPaused(false);
        
        // A new blinker with range 0..15 and delay 500. handleCursorShape can change both later.
        cursorBlinker = new CursorBlinker(this);
        cursorBlinker.setRange(0, 15);
        cursorBlinker.setDelay(500);
        cursorBlinker.start();
        
        if((PlatformInfo.getOsFamilyId() == 1)
        && (PlatformInfo.isPluginJvm())) {
            setBackground(Color.lightGray);
        }
    }
    
    /** Draws the offscreen image and the selection into g, or onto the canvas if g is null. */
    protected void drawContents(Graphics g) {
        // With a null argument, the method fetches the canvas's own Graphics, disposes of it at
        // the end, and returns silently if the canvas has no Graphics yet. A caller-supplied
        // context is left for the caller to dispose.
        Graphics og = g;
        if (og == null) {
            og = getGraphics();
            if(og != null) {
                og.setPaintMode();
            }
            else {
                return;
            }
        } else {
            og.setPaintMode();
        }
        
        // Drawing at the negated offset puts image pixel (scrollX, scrollY) at the canvas origin.
        // Example: scrollY 30 hides the first two 15-pixel rows.
        og.drawImage(offscreenImage, -scrollX, -scrollY, this);
        // The selection is XORed after the image is copied. Every copy overwrites the previous
        // highlight, so re-inverting here keeps it visible exactly once.
        paintSelection(og);
        if(g == null) {
            og.dispose();
        }
    }
    
    /**
     * true marks the connection ready and sends the focus-in packet; false marks it not ready and
     * sends focus-out. The selection code brackets a mouse selection with false/true, and
     * pasteText does the same around long pastes.
     */
    protected void notifyFocusChanged(boolean b) {
        if(b) {
            if(output != null) {
                output.setReady(true);
                output.send(focusInMessage);
            }
        }
        else {
            if(output != null) {
                output.setReady(false);
                output.send(focusOutMessage);
            }
        }
    }
    
    /**
     * Stops the blinker before taking the monitor, then clears grid size, scroll, font settings,
     * image and buffers. Drawing methods need configure or resize before they are used again.
     */
    public final void reset() {
        if (cursorBlinker != null) {
            cursorBlinker.stop();
        }
        
        // The remaining fields are cleared under the canvas lock, so synchronized drawing methods
        // cannot see a half-cleared state.
        synchronized(this) {
            cursorEnabled = false;
            cursor.y = 0;
            cursor.x = 0;
            cursorDrawn = false;
            cursorBlinker = null;
            output = null;
            
            columns = 0;
            rows = 0;
            
            scrollY = 0;
            scrollX = 0;
            
            pixelWidth = 0;
            pixelHeight = 0;
            
            offscreenGraphics = null;
            offscreenImage = null;
            screenText = null;
            textBuffer = null;
            lineFlags = null;
            blankLine = null;
            
            font = null;
            minFontSize = 0;
            monospaced = true;
            fontName = null;
            fixedFontSize = true;
        }
    }
    
    /**
     * Resumes blinking and asks for keyboard focus. Before configure there is no blinker, so only
     * the focus request happens.
     */
    public final void showCursor() {
        if(cursorBlinker != null) {
            cursorBlinker.resume();
        }
        requestFocus();
    }
    
    /**
     * Pauses the blinker. Before configure this does nothing.
     */
    public final void hideCursor() {
        if(cursorBlinker != null) {
            cursorBlinker.pause();
        }
    }
    
    /**
     * Returns the largest even font size whose line height × rows and '@' width × columns fit the
     * available area, but never below minFontSize. Example: 24 rows × 80 columns in 400 × 700
     * pixels. If size 12 measures 15 × 8 (360 × 640 fits) and 14 measures 17 × 9 (408 × 720 does
     * not), the first loop stops at 14 and the second steps back to 12.
     */
    private int fitFontSize() {
        int fontSize = 0;
        
        FontMetrics fontMetrics;
        Toolkit toolKit;
        
        toolKit = Toolkit.getDefaultToolkit();
        if (this.fontName != null) {
            // Grows in steps of 2 and stops at the first size that no longer fits, so the loop
            // ends one step too large.
            do {
                fontSize += 2;
                fontMetrics = toolKit.getFontMetrics(new Font(AwtHelper.resolveFontName(this.fontName), Font.PLAIN, fontSize));
            } while ((fontMetrics.getHeight() * this.rows <= availableHeight) &&
                (fontMetrics.charWidth('@') * this.columns <= availableWidth));
            
            /* step back */
            if (fontSize > 2) {
                // Steps back until the size fits or reaches 2. A font that cannot fit even at size
                // 2 yields 2, which minFontSize then raises.
                do {
                    fontSize -= 2;
                    fontMetrics = toolKit.getFontMetrics(new Font(AwtHelper.resolveFontName(this.fontName), Font.PLAIN, fontSize));
                } while ((fontSize > 2) && ((fontMetrics.getHeight() * this.rows > availableHeight) ||
                    (fontMetrics.charWidth('@') * this.columns > availableWidth)));
            }
            
        }
        /* never go below the minimum font size */
        if (fontSize < minFontSize) {
            fontSize = minFontSize;
        }
        
        
        return fontSize;
    }
    
    /**
     * Compute the image and font used to draw the canvas.
     */
    private final synchronized void rebuildImage() {
        // Order matters: computeScreenSize fixes the font and cell size first, the image is
        // created at the resulting pixel size, and then every non-null layer receives the same
        // metrics.
        try {
            // compute font metrics and return the suitable screen size
            Dimension d = computeScreenSize();
            pixelHeight = d.height;
            pixelWidth = d.width;
            
            // allocate the image
            offscreenImage = createImage(pixelWidth, pixelHeight);
            offscreenGraphics = offscreenImage.getGraphics();
            
            // initialize its context with font and colors
            offscreenGraphics.setFont(font);
            offscreenGraphics.setPaintMode();
            offscreenGraphics.setColor(Color.black);
            GlyphRenderer gr;
            // Null slots can exist above the built-in layers when defineGlyph padded the Vector,
            // so they are skipped.
            for(int i = 0; i < layers.size(); i++) {
                gr = (GlyphRenderer) layers.elementAt(i);
                if(gr != null) {
                    gr.setFontMetrics(font, charWidth, lineHeight, ascent, monospaced);
                }
            }
        }
        catch(OutOfMemoryError err) {
            // Retries once at the default size, and only when both the current and minimum sizes
            // exceed it. Setting minFontSize to 12 makes the retried call fail this test, so it
            // cannot recurse again. Example: size 20 with minimum 16 retries at 12; minimum 10
            // does not retry and the error is dropped.
            if(fontSize > DEFAULT_FONT_SIZE && minFontSize > DEFAULT_FONT_SIZE) {
                fixedFontSize = true;
                minFontSize = DEFAULT_FONT_SIZE;
                fontSize = DEFAULT_FONT_SIZE;
                rebuildImage();
            }
        }
    }
    
    /**
     * Compute the font metrics from the width of each character.
     */
    private final synchronized void computeFontMetrics() {
        // Builds the Font from fontName and fontSize, then derives line height and ascent. The
        // cell width is the widest of the character codes 0 to 255 that have a positive width,
        // excluding 188 to 190.
        Toolkit toolKit;
        FontMetrics fontMetrics;
        toolKit = Toolkit.getDefaultToolkit();
        
        // load font and measure it
        font = new Font(AwtHelper.resolveFontName(this.fontName), Font.PLAIN, this.fontSize);
        // Reads the size back from the Font so fontSize matches what was actually created.
        fontSize = font.getSize();
        
        fontMetrics = toolKit.getFontMetrics(font);
        lineHeight = fontMetrics.getHeight();
        ascent = fontMetrics.getAscent();
        charWidth = 0;
        // monospaced starts true and is cleared the first time a positive width differs from the
        // running maximum. Example: widths 7, 7, 8 give charWidth 8 and monospaced false.
        monospaced = true;
        
        int w;
        // we skip characters 188 to 190
        for(int i = 0; i < 256; i++) {
            if((i > 187) && (i < 191)) {
                continue;
            }
            w = fontMetrics.charWidth(i);
            if(w > 0) {
                // The first positive width only seeds charWidth; later widths are compared with
                // it.
                if(charWidth != 0) {
                    if(w != charWidth) {
                        monospaced = false;
                    }
                }
                if(w > charWidth) {
                    charWidth = w;
                }
            }
        }
    }
    
    /**
     * The full image size, so a container that honors preferred size shows the whole grid without
     * scrolling. Before configure it is 0 × 0.
     */
    public Dimension getPreferredSize() {
        return new Dimension(pixelWidth,  pixelHeight);
    }
    
    /**
     * Picks the font size (fitted or fixed minimum), measures it, and returns the image size in
     * pixels.
     */
    private Dimension computeScreenSize() {
        Dimension d = new Dimension();
        
        // compute & set a font size based on the string rows & cols
        if(!fixedFontSize) {
            fontSize = fitFontSize();
        }
        else {
            fontSize = minFontSize;
        }
        computeFontMetrics();
        
        // Example: 80 columns × 8 pixels by 24 rows × 15 pixels gives 640 × 360.
        d.width = columns * charWidth;
        d.height = rows * lineHeight;
        
        return d;
    }
    
    /** Scroll */
    public final synchronized void scrollBy(int dy, int dx) {
        // skip when there is nothing to scroll
        if((dy != 0) || (scrollY != 0) || (dx != 0) || (scrollX != 0)) {
            // paused is cleared during the redraw and restored afterward. While it is false,
            // refreshCursor ignores blinker callbacks, so the cursor is not drawn into a frame
            // that is being replaced.
            boolean wasPaused = paused;
            if(wasPaused) {
                setPaused(false);
            }
            
            // The arguments are row and column counts, not pixels. Both offsets are recomputed
            // before the single redraw.
            scrollToRow(dy);
            scrollToColumn(dx);
            
            drawContents(null);
            
            if(wasPaused) {
                setPaused(wasPaused);
            }
        }
    }
    
    /**
     * Converts a row count to a pixel offset. Any positive offset is reduced by the part row left
     * over in the canvas height, so the last row lines up with the bottom edge. Example:
     * lineHeight 15, height 400 (remainder 10), 3 rows gives 45 − 10 = 35.
     */
    protected final synchronized void scrollToRow(int dy) {
        scrollY = dy * lineHeight;
        if (scrollY > 0) {
            scrollY -= getSize().height % lineHeight; // pad at end
        }
    }
    
    /**
     * Same conversion for columns. Example: charWidth 8, width 630 (remainder 6), 2 columns gives
     * 16 − 6 = 10.
     */
    protected final synchronized void scrollToColumn(int dx) {
        scrollX = dx * charWidth;
        if (scrollX > 0) {
            scrollX -= getSize().width % charWidth; // pad at right margin
        }
    }
    
    public final int getColumns() {
        return columns;
    }
    
    public final int getRows() {
        return rows;
    }
    
    /**
     * Keeps the blink list in step with a block move. Arguments are in cells.
     */
    private final synchronized void moveRegions(int left, int top, int width, int height,
            int shiftX, int shiftY) {
        CellStyle s;
        int limit = dirtyRegions.size();
        Rectangle rRect;
        Rectangle regionRect = new Rectangle(left, top, width, height);
        
        for(int i = 0; i < limit; i++) {
            s = (CellStyle) dirtyRegions.elementAt(i);
            rRect = s.getBounds();
            // Regions overlapping the moved block get the same shift as the text.
            if(regionRect.intersects(rRect)) {
                rRect.setLocation(rRect.x + shiftX, rRect.y + shiftY);
            }
            else {
                // Regions outside the block are not moved, but they are dropped when their shifted
                // position would leave the grid.
                if((rRect.x + shiftX < 0)
                || (rRect.y + shiftY < 0)
                || (rRect.x + shiftX > columns)
                || (rRect.y + shiftY > rows)) {
                    // Decrementing i and limit after the removal lets the element that slid into
                    // slot i be examined next.
                    dirtyRegions.removeElementAt(i);
                    i--;
                    limit--;
                }
            }
            
        }
    }

    /**
     * Moves a block of cells by (shiftX, shiftY) in the ScreenBuffer, screenText and lineFlags,
     * then adjusts the blink list. The offscreen pixels are moved separately by the caller,
     * copyRegion.
     */
    private final synchronized void shiftRows(int left, int top, int width, int height,
            int shiftX, int shiftY) {
        
        if((shiftY != 0) || (shiftX != 0)) {
            for(int n = 0; n < height; n++) {
                // a shift down goes from the bottom row up, so no row is overwritten before it is copied
                int i = (shiftY > 0) ? top + height - 1 - n : top + n;
                // Rows are visited bottom-up for downward shifts and top-down otherwise. A source
                // row is always read before an earlier step overwrites it.
                textBuffer.copyCells(i, left, i + shiftY, left + shiftX, width);
                
                // Copies width characters starting at column left of source row i to column
                // left+shiftX of the target row. For a purely horizontal shift this is the same
                // array, and System.arraycopy handles the overlap.
                setLineChars(left + shiftX, i + shiftY, left, width, screenText[i]);
                // Row flags travel with the row and the vacated row's flag is cleared. In a
                // downward shift, the next row copied then overwrites that cleared slot.
                if(shiftY != 0) {
                    lineFlags[i + shiftY] = lineFlags[i];
                    lineFlags[i] = 0;
                }
            }
            // Runs after all rows are moved, using the original block bounds.
            moveRegions(left, top, width, height, shiftX, shiftY);
        }
    }

    /**
     * The fourth argument is a count, not an end column. It copies to characters from row[from]
     * into screenText[top] at column left. An out-of-range copy throws
     * ArrayIndexOutOfBoundsException, which is ignored, and System.arraycopy leaves the
     * destination unchanged in that case.
     */
    private final synchronized void setLineChars(int left, int top, int from, int to, char[] row) {
        try {
            System.arraycopy(row, from, screenText[top], left, to);
            needsRedraw = false;
        }
        catch(ArrayIndexOutOfBoundsException ex) {
            // don't care
        }
    }
    
    /**
     * Records characters in the ScreenBuffer only; nothing is painted and screenText is not
     * touched.
     */
    private final synchronized void drawText(int x, int row, int firstColumn, int numChars,
            char[] characters, CellStyle attributes) {
        textBuffer.setChars(characters, firstColumn, attributes.getGlyphLayer(), row, x, numChars);
    }
    
    /**
     * Creates rows × columns grids filled with spaces, zeroes every line flag and empties the
     * blink list. All earlier text is discarded, but the offscreen image is not repainted here.
     */
    private void allocateBuffers() {
        int i;
        screenText = new char[rows][];
        lineFlags = new byte[rows];
        textBuffer = new ScreenBuffer(columns, rows);
        // the blank screen has no blinking regions left
        dirtyRegions.removeAllElements();
        
        // A columns-long row of spaces, reused as the source for every blanking copy in
        // fillRegion.
        blankLine = new char[columns];
        // fill the whole thing with blanks
        for(i = 0; i < columns; i++) {
            blankLine[i] = ' ';
        }
        
        for(i = 0; i < rows; i++) {
            lineFlags[i] = 0;
            screenText[i] = new char[columns];
            setLineChars(0, i, 0, columns, blankLine);
        }
    }
    
    public final ColorScheme getColorScheme() {
        return colorScheme;
    }

    /**
     * Rebuilds the image first so the cell size and pixel size match the new grid, then
     * reallocates the text grids. When fixedFontSize is false the font may be refitted.
     */
    public final synchronized void resize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
        rebuildImage();
        allocateBuffers();
    }
    
    /**
     * Stores the flag, then redraws once a blinker exists. Passing the flag as doDraw means
     * enabling repaints the screen and keeps the current focus value, while disabling takes the
     * non-drawing path, where the cleared flag forces the cursor hidden.
     */
    protected final void setCursorEnabled(boolean flag) {
        cursorEnabled = flag;
        if(cursorBlinker != null) {
            updateCursorDisplay(focused, cursorEnabled);
        }
    }
    
    public final int getFontSize() {
        return fontSize;
    }
    
    /**
     * Merges s into the first existing region for which overlapsSameStyle is true, otherwise
     * appends it. Example: an existing span at x 5 width 3 (columns 5–7) and a new span at x 7
     * width 4 (7–10) become x 5 width 6.
     */
    private final synchronized void addDirtyRegion(CellStyle s) {
        Rectangle sRect , rRect;
        for(int i = 0; i < dirtyRegions.size(); i++) {
            CellStyle r = (CellStyle) dirtyRegions.elementAt(i);
            
            // Only the first matching region is widened; s itself is then discarded.
            if(r.overlapsSameStyle(s)) {
                rRect = r.getBounds();
                // merge S into R
                sRect = s.getBounds();
                int rMin, rMax;
                if(sRect.x < rRect.x) {
                    rMin = sRect.x;
                }
                else {
                    rMin = rRect.x;
                }
                if((sRect.x + sRect.width) > (rRect.x + rRect.width)) {
                    rMax = sRect.x + sRect.width;
                }
                else {
                    rMax = rRect.x + rRect.width;
                }
                // The merged span takes s's row and is always one row high, so regions stay
                // single-row.
                rRect.setBounds(rMin, sRect.y, rMax - rMin, 1);
                return;
            }
        }
        dirtyRegions.addElement(s);
    }
    
    /**
     * Subtracts the span of s from every overlapping region: a fully covered region is removed, an
     * overlap at either end trims that end, and an overlap in the middle splits the region in two.
     */
    private final synchronized void removeDirtyRegion(CellStyle s) {
        Rectangle candidateRegion = s.getBounds();
        CellStyle r;
        Rectangle rRect, shrinkRect;
        for(int i = 0; i < dirtyRegions.size(); i++) {
            r = (CellStyle) dirtyRegions.elementAt(i);
            rRect = r.getBounds();
            if(candidateRegion.intersects(rRect)) {
                shrinkRect = candidateRegion.intersection(rRect);
                // The intersection equals the whole region, so the region goes away. i is stepped
                // back so the next element is not skipped.
                if(shrinkRect.equals(rRect)) {
                    dirtyRegions.removeElementAt(i);
                    i--;
                }
                else {
                    // The overlap starts at the region's left edge, so the left part is cut off.
                    if(rRect.x == shrinkRect.x) {
                        rRect.setBounds(rRect.x + shrinkRect.width, rRect.y, rRect.width - shrinkRect.width, 1);
                    }
                    else {
                        // The overlap ends at the region's right edge, so the right part is cut
                        // off.
                        if((rRect.x + rRect.width) == (shrinkRect.x + shrinkRect.width)) {
                            rRect.setBounds(rRect.x, rRect.y, rRect.width - shrinkRect.width, 1);
                        }
                        else {
                            // Middle overlap. Example: region x 2 width 10 (columns 2–11) minus x
                            // 5 width 3 leaves x 2 width 3 in place and adds x 8 width 4 as a copy
                            // of the style.
                            int originalWidth = rRect.width;
                            rRect.setBounds(rRect.x, rRect.y, shrinkRect.x - rRect.x, 1);
                            CellStyle n = new CellStyle(r);
                            n.setBounds(new Rectangle(shrinkRect.x + shrinkRect.width,rRect.y,
                                    rRect.x + originalWidth - (shrinkRect.x + shrinkRect.width), 1));
                            addDirtyRegion(n);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records or erases blink coverage for cells just written with currentAttributes. A bold style
     * adds the span; any other style removes it, so non-bold text written over a bold span stops
     * that part from toggling.
     */
    private final synchronized void markDirty(int left, int top, int width, int height) {
        CellStyle s = new CellStyle(currentAttributes);
        s.setBounds(new Rectangle(left, top, width, height));
        if(s.isBold()) {
            addDirtyRegion(s);
        }
        else {
            removeDirtyRegion(s);
        }
    }
    
    /**
     * Blanks the cells in both screenText and the ScreenBuffer, then paints the background in the
     * given style. The cell width for the whole block comes from the top row's line flags only.
     */
    private final synchronized void fillRegion(int left, int top, int width, int height,
            CellStyle attributes) {
        // clear the record
        for(int y = top; y < top + height; y++) {
            // Copies width spaces from the shared blank row. A width that runs past the right edge
            // makes setLineChars skip that row silently.
            setLineChars(left, y, 0, width, blankLine);
            textBuffer.setChars(blankLine, 0, attributes.getGlyphLayer(), y, left, width);
        }
        // Paints one rectangle for all rows at once, rather than one rectangle per row.
        fillCells(left, top, width, height, attributes, lineFlags[top]);
    }
    
    /** Draws characters into the offscreen image, filling their cells first if opaque. */
    public final synchronized void paintLine(int slackX, int row,
            int left, int width, char[] characters,
            boolean opaque, CellStyle attributes) {
        // slackX is the destination column, while left and width select the slice of characters to
        // draw.
        int y = row;
        
        // Opaque painting fills the cells with the style's background before drawing glyphs. The
        // blink repaint in deactivate uses this.
        if(opaque) {
            fillCells(slackX, row, width, 1, attributes, lineFlags[y]);
        }
        
        // Glyphs and underline are drawn only when the style's isBlink() is true.
        // setTextAttributes sets that flag when modifier bit 0x80 is clear.
        if(attributes.isBlink()) {
            // Pixel x is the column times the cell width, doubled on rows with flag bit 2.
            // Example: column 10 with charWidth 8 on such a row starts at x 160.
            int x = slackX * ((lineFlags[y] & 2) != 0 ? 2*charWidth : charWidth);
            int pixelY = row * lineHeight;
            
            offscreenGraphics.setColor(getTextColor(attributes));
            GlyphRenderer r = ((GlyphRenderer) layers.elementAt(attributes.getGlyphLayer()));
            r.drawGlyphs(offscreenGraphics, characters, left, width, x, pixelY, attributes, lineFlags[y]);
            
            // The underline is drawn when the row has no flags, has bit 1 clear, or has bit 8 set.
            if(attributes.isUnderline() &&
            (lineFlags[y] == 0 ||
            (lineFlags[y] & 1) == 0 ||
            (lineFlags[y] & 8) != 0)) {
                // underline below the baseline, twice as long on wide lines
                if((lineFlags[y] & 2) != 0) {
                    offscreenGraphics.drawLine(x, pixelY + ascent + 1, x + (2 * width) * charWidth -1, pixelY + ascent + 1);
                }
                else {
                    offscreenGraphics.drawLine(x, pixelY + ascent + 1, x + width * charWidth -1, pixelY + ascent + 1);
                }
            }
        }
    }
    
    /**
     * Byte 0 is the flag byte and byte 1 the row. Rows outside the grid, and any call before the
     * grid exists, are ignored.
     */
    public final synchronized void setLineAttributes(Packet data) {
        int attrs = data.getUnsignedByte(0);
        int y = data.getUnsignedByte(1);
        if(lineFlags == null || y < 0 || y >= lineFlags.length) {
            return;
        }
        // Only later fills, paints and cursor draws use the new flags; existing pixels on the row
        // are not redrawn.
        lineFlags[y] = (byte) attrs;
    }
    
    /**
     * Grows the shared buffer to at least minLen and never shrinks it. Characters past minLen are
     * left over from earlier messages, so callers must read only the first minLen.
     */
    private synchronized char[] ensureCharBuffer(int minLen) {
        if(charBuffer.length < minLen) {
            charBuffer = new char[minLen];
        }
        return charBuffer;
    }
    
    /**
     * Common path for both text encodings: it checks the start cell, clips the length, then fills
     * the background, paints glyphs, updates the blink list and stores the characters.
     */
    private synchronized void writeText(int x, int row, int stringLength, int glyphLayer, char[] characters) {
        // A start outside the grid drops the whole write, which also guards the array indexing
        // below.
        if(row < 0 || row >= rows || x < 0 || x >= columns) {
            return;
        }
        // Clips to the right edge. Example: column 75 in an 80-column grid with 10 characters
        // writes 5.
        if(stringLength > columns - x) {
            stringLength = columns - x;
        }
        // Clearing paused stops blinker callbacks from drawing the cursor while the cell is being
        // repainted.
        setPaused(false);
        // Blanks the target cells first so shorter glyphs do not leave earlier pixels behind.
        fillRegion(x, row, stringLength, 1, currentAttributes);
        paintLine(x, row, 0, stringLength, characters, false, currentAttributes);
        markDirty(x, row, stringLength, 1);
        setLineChars(x, row, 0, stringLength, characters);
        // fillRegion and paintLine use currentAttributes' glyph layer. Only this stored copy gets
        // the glyphLayer argument, which is 0 for double-byte text.
        textBuffer.setChars(characters, 0, glyphLayer, row, x, stringLength);
    }
    
    /**
     * Byte 0 is the column and byte 1 the row. Each remaining byte is one character 0–255.
     * Example: a 7-byte packet writes 5 characters.
     */
    public final synchronized void writeSingleByteText(Packet data) {
        byte[] rawData = data.getData();
        int offset = 2;
        int limit = data.getLength();
        // Counts bytes after the two-byte header, which is also the character count in this
        // encoding.
        int stringLength = limit - offset;
        
        int x = data.getUnsignedByte(0);
        int row = data.getUnsignedByte(1);
        
        char[] characters = ensureCharBuffer(stringLength);
        
        // This local cursor shadows the cursor field and is only the output index.
        int cursor = 0;
        for(int i = offset; i < limit; i++) {
            // Masking with 0xFF keeps bytes above 127 as 128–255 instead of negative values.
            characters[cursor] = (char) (rawData[i] & 0xFF);
            cursor++;
        }
        writeText(x, row, stringLength, currentAttributes.getGlyphLayer(), characters);
    }
    
    /**
     * Same header as the single-byte form, followed by 16-bit little-endian characters.
     */
    public final synchronized void writeDoubleByteText(Packet data) {
        byte[] rawData = data.getData();
        int offset = 2;
        int limit = data.getLength();
        // An odd trailing byte is ignored. Example: a 7-byte packet gives (7 − 2) / 2 = 2
        // characters, and the loop stops before byte 6.
        int charCount = (limit - offset) / 2;
        
        int x = data.getUnsignedByte(0);
        int row = data.getUnsignedByte(1);
        
        char[] characters = ensureCharBuffer(charCount);
        
        int cursor = 0;
        // The i + 1 < limit test stops before reading past the last full pair.
        for(int i = offset; i + 1 < limit; i += 2) {
            // little-endian
            characters[cursor] = (char) (rawData[i + 1] & 0xFF);
            // The high byte is placed first and shifted up, then the low byte is added. Example:
            // bytes 0x3A 0x30 give 0x303A.
            characters[cursor] <<= 8;
            characters[cursor] +=  (char) (rawData[i] & 0xFF);
            cursor++;
        }
        // double-byte text always uses layer 0
        writeText(x, row, charCount, 0, characters);
    }
    
    /**
     * Forwards range and delay to the blinker, and does nothing before configure.
     */
    public final void setCursorShape(byte startOfRange, byte endOfRange, int timeToWait) {
        if(cursorBlinker != null) {
            cursorBlinker.setRange(startOfRange, endOfRange);
            cursorBlinker.setDelay(timeToWait);
        }
    }
    
    /**
     * Bytes 0 and 1 give the range and a short at offset 2 gives the delay. Values above 127
     * become negative when cast back to byte.
     */
    public final void handleCursorShape(Packet data) {
        setCursorShape((byte) data.getUnsignedByte(0), (byte) data.getUnsignedByte(1), data.getShort(2));
    }
    
    /**
     * Moves the cursor without redrawing and without a range check. updateCursorDisplay guards its
     * own row lookup.
     */
    public final synchronized void setCursorFromMessage(Packet data) {
        cursor.x = data.getUnsignedByte(0);
        cursor.y = data.getUnsignedByte(1);
    }
    
    /**
     * Returns the live Point, so callers see later moves and any change they make moves the
     * cursor.
     */
    public final Point getCursorPosition() {
        return cursor;
    }
    
    /**
     * Header bytes are the layer, the glyph number, the width and the height. The bitmap starts at
     * offset 4 of the packet data and is cached with the current style.
     */
    public final void defineGlyph(Packet inputMessage) {
        int alphabet = inputMessage.getUnsignedByte(0);
        int glyphNumber = inputMessage.getUnsignedByte(1);
        int glyphWidth = inputMessage.getUnsignedByte(2);
        int glyphHeight = inputMessage.getUnsignedByte(3);
        
        // Only custom layers are created here; layers 0–2 always exist from the constructor.
        if(alphabet >= FIRST_CUSTOM_LAYER) {
            // setSize pads with nulls, so skipped layer numbers stay null until they are defined.
            if(alphabet >= layers.size()) {
                layers.setSize(alphabet + 1);
            }
            // A new renderer is given the current metrics at once. Later font changes reach it
            // through rebuildImage's loop over all layers.
            if(layers.elementAt(alphabet) == null) {
                layers.setElementAt(new GlyphRenderer(this), alphabet);
                ((GlyphRenderer) layers.elementAt(alphabet)).setFontMetrics(font, charWidth, lineHeight, ascent, monospaced);
            }
        }
        
        ((GlyphRenderer) layers.elementAt(alphabet)).cacheGlyph(glyphNumber, inputMessage.getData(), 4, glyphWidth, glyphHeight, currentAttributes);
    }
    
    /**
     * A nonzero byte shows the cursor. Passing true for doDraw stores the value as the focus state
     * and redraws the screen first.
     */
    public final void handleCursorVisibility(Packet visible) {
        updateCursorDisplay(visible.getUnsignedByte(0) != 0, true);
    }
    
    /**
     * A null style means currentAttributes. Reversed styles look up the color with their
     * intensity, and other styles use the single-argument lookup.
     */
    public final Color getBackgroundColor(CellStyle style) {
        Color backgroundColor;
        if(style == null) {
            if(currentAttributes.isReverse()) {
                backgroundColor = colorScheme.getColor(currentAttributes.getEffectiveBackgroundIndex(), currentAttributes.getIntensity());
            }
            else {
                backgroundColor = colorScheme.getColor(currentAttributes.getEffectiveBackgroundIndex());
            }
        }
        else {
            if(style.isReverse()) {
                backgroundColor = colorScheme.getColor(style.getEffectiveBackgroundIndex(), style.getIntensity());
            }
            else {
                backgroundColor = colorScheme.getColor(style.getEffectiveBackgroundIndex());
            }
        }
        return backgroundColor;
    }
    
    /**
     * Foreground lookups always include intensity, for both the given style and currentAttributes.
     */
    public final Color getTextColor(CellStyle style) {
        Color textColor;
        if(style == null) {
            textColor = colorScheme.getColor(currentAttributes.getEffectiveForegroundIndex(), currentAttributes.getIntensity());
        }
        else {
            textColor = colorScheme.getColor(style.getEffectiveForegroundIndex(), style.getIntensity());
        }
        return textColor;
    }
    
    /**
     * Converts a cell rectangle to pixels and fills it with the style's background.
     */
    private final synchronized void fillCells(int left, int top, int width, int height,
            CellStyle attributes, byte lineFlag) {
        // wide lines use double-width cells
        int cellWidth = (lineFlag & 2) != 0 ? 2*charWidth : charWidth;
        
        offscreenGraphics.setColor(getBackgroundColor(attributes));
        offscreenGraphics.setPaintMode();
        // Example: left 3, top 2, width 4, height 1 on a double-width row with charWidth 8 and
        // lineHeight 15 fills (48, 30) with size 64 × 15.
        offscreenGraphics.fillRect(left * cellWidth, top * lineHeight, width * cellWidth, height * lineHeight);
    }

    /**
     * Bytes 0 and 1 are the top-left cell. Bytes 2 and 3 are the right and bottom edges, exclusive
     * and clipped to the grid.
     */
    public final synchronized void clearRegion(Packet data) {
        setPaused(false);
        int left = data.getUnsignedByte(0);
        int top = data.getUnsignedByte(1);
        // A start outside the grid ignores the packet.
        if(top >= rows || left >= columns) {
            return;
        }
        // Example: left 10 with a right edge of 200 in an 80-column grid clears 70 cells.
        int width = Math.min(data.getUnsignedByte(2), columns) - left;
        int height = Math.min(data.getUnsignedByte(3), rows) - top;
        
        fillRegion(left, top, width, height, currentAttributes);
        // Blink regions are single-row, so each row is marked separately.
        for (int y = top; y < top + height; y++) {
            markDirty(left, y, width, 1);
        }
    }
    
    /**
     * Bytes 0 and 1 are a signed shift in cells. Bytes 2–5 are the left, top, exclusive right and
     * exclusive bottom. Example: shift (0, −1) on rows 1–24 moves text up one row; the vacated
     * bottom row is not cleared here.
     */
    public final synchronized void copyRegion(Packet data) {
        int slackX = data.getSignedByte(0);
        int slackY = data.getSignedByte(1);
        int left = data.getUnsignedByte(2);
        int top = data.getUnsignedByte(3);
        int right  = data.getUnsignedByte(4);
        int bottom = data.getUnsignedByte(5);
        // The packet is dropped unless both the source block and its shifted copy lie inside the
        // grid.
        if(bottom > rows || right > columns
        || top + slackY < 0 || bottom + slackY > rows
        || left + slackX < 0 || right + slackX > columns) {
            return;
        }
        setPaused(false);
        
        int width = (right - left);
        int height = (bottom - top);
        // Grid data moves first; the pixels follow by the same amount.
        shiftRows(left, top, width, height, slackX, slackY);
        
        // copyArea uses the plain cell width even on rows marked double-width.
        offscreenGraphics.setPaintMode();
        offscreenGraphics.copyArea(left * charWidth, top * lineHeight, width * charWidth, height * lineHeight,
                slackX * charWidth, slackY * lineHeight);
    }
    
    /**
     * Changes only the style used by later writes; nothing already drawn is touched.
     */
    public final void setForegroundIndex(Packet data) {
        currentAttributes.setForegroundIndex(data.getUnsignedByte(0));
    }
    
    public final void setBackgroundIndex(Packet data) {
        currentAttributes.setBackgroundIndex(data.getUnsignedByte(0));
    }
    
    public final void setGlyphLayer(Packet data) {
        currentAttributes.setGlyphLayer(data.getUnsignedByte(0));
    }
    
    /**
     * Maps modifier bits onto currentAttributes: 8 underline, 2 intensity 0 (taking precedence
     * over 1), 1 intensity 2, neither intensity 1, 0x40 reverse, 4 bold, and blink when 0x80 is
     * clear. Example: 0x0B gives underline at intensity 0 with blink set.
     */
    public final void setTextAttributes(Packet data) {
        int modifiers = data.getInt(0);
        currentAttributes.setUnderline((modifiers & 8) != 0);
        
        if((modifiers & 2) != 0) {
            currentAttributes.setIntensity(0);
        }
        else if((modifiers & 1) != 0) {
            currentAttributes.setIntensity(2);
        }
        else {
            currentAttributes.setIntensity(1);
        }
        // Bold decides whether markDirty records later writes for the blink toggle.
        currentAttributes.setReverse((modifiers & 0x40) != 0);
        currentAttributes.setBold((modifiers & 4) != 0);
        currentAttributes.setBlink((modifiers & 0x80) == 0);
    }
    
    /**
     * b is the wanted visibility. With doDraw true it becomes the new focus state and the screen
     * is redrawn. With doDraw false it is forced hidden when unfocused.
     */
    private final synchronized void updateCursorDisplay(boolean b, boolean doDraw) {
        int cellWidth = (cursor.y >= 0 && cursor.y < lineFlags.length
                && (lineFlags[cursor.y] & 2) != 0) ? 2*charWidth : charWidth;
        // drawContents copies the image over the whole canvas.
        if(doDraw) {
            focused = b;
            drawContents(null);
        }
        else {
            // do it hidden if the window is not focused
            if(!focused) {
                b = false;
            }
        }
        
        // is the cursor visible on screen
        if(!cursorEnabled) {
            b = false;
        }
        
        // drawCursor runs only on a change, at the cell's pixel position less the scroll offset.
        // Example: cell (5, 2) with an 8 × 15 cell and no scroll is drawn at (40, 30).
        if(cursorDrawn != b) {
            Graphics g = getGraphics();
            if(g != null) {
                cursorBlinker.drawCursor(g, b, cursor.x * cellWidth - scrollX, cursor.y * lineHeight - scrollY,
                        cellWidth, lineHeight, getTextColor(null), getBackgroundColor(null));
                g.dispose();
            }
        }
        cursorDrawn = b;
        
        // paused becomes true only when the cursor is enabled and focused, which is the state in
        // which refreshCursor reacts to blinker callbacks.
        setPaused(cursorEnabled && focused);
    }
    
    /**
     * ImageObserver contract: once any of FRAMEBITS, ERROR or ALLBITS is reported it returns false
     * to stop further updates and repaints once; otherwise it keeps receiving updates.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        boolean updateResult = true;
        int ALL_BITS = ((FRAMEBITS | ERROR | ALLBITS) & infoflags);
        
        if (ALL_BITS != 0) {
            updateResult = false;
        }
        
        if (updateResult == false) {
            repaint();
        }
        return updateResult;
    }
    
    /**
     * Skips the default background clear before paint; paint covers the canvas with the image
     * anyway.
     */
    public void update(Graphics g) {
        paint(g);
    }
    
    /**
     * Uses the same paused save-and-restore as scrollBy. The inner synchronized block re-enters
     * the monitor already held by this method.
     */
    public synchronized void paint(Graphics g) {
        boolean wasPaused = paused;
        if(wasPaused) {
            setPaused(false);
        }
        // Always paint in a stable frame
        synchronized(this) {
            drawContents(g);
        }
        
        if(wasPaused) {
            setPaused(wasPaused);
        }
    }
    
    /**
     * Paints the whole image with the current background as if no row had flags. The text grids
     * are left unchanged.
     */
    private final synchronized void clearScreen() {
        fillCells(0, 0, columns, rows, currentAttributes, (byte) 0);
    }
    
    /**
     * Forwards the state change to refreshCursor.
     */
    public void onStateChanged(boolean b) {
        refreshCursor(b);
    }
    
    /**
     * Only when paused is set: the inverted state is drawn without a full redraw, and focus and
     * enable rules can still keep the cursor hidden. Example: a state of true erases the cursor.
     */
    private synchronized void refreshCursor(boolean b) {
        if(paused) {
            updateCursorDisplay(!b, false);
        }
    }
    
    /**
     * The only writer of paused.
     */
    private synchronized void setPaused(boolean status) {
        paused = status;
    }
    
    /**
     * Only sets updatePending; deactivate does the visible work.
     */
    public void activate() {
        updatePending = true;
    }
    
    // do the blinking
    public void deactivate() {
        // Each call performs one half of the blink cycle over the blink list. The count is taken
        // once at the start.
        int count = dirtyRegions.size();
        CellStyle style;
        Rectangle rect;
        
        updatePending = false;
        
        // In the first half every span is repainted opaque with its stored style, using the text
        // from screenText.
        if(blinkPhase) {
            for(int i = 0; i < count; i++) {
                style = (CellStyle) dirtyRegions.elementAt(i);
                rect = style.getBounds();
                paintLine(rect.x, rect.y, rect.x, rect.width, screenText[rect.y], true, style);
            }
        }
        else {
            // In the second half every span is filled with its background, hiding its text.
            for(int i = 0; i < count; i++) {
                style = (CellStyle) dirtyRegions.elementAt(i);
                rect = style.getBounds();
                fillCells(rect.x, rect.y, rect.width, 1, style, lineFlags[rect.y]);
            }
        }
        blinkPhase = !blinkPhase;
        // The screen is copied only when there were spans to toggle.
        if(count > 0) {
            drawContents(null);
        }
    }
    
    /**
     * Sends each character as a key-down and key-up pair without modifiers, using normalizeKeyCode
     * for the key code. Example: 'a' sends character 97 with VK_A.
     */
    public void typeText(String text) {
        char currentChar;
        if(text != null) {
            for(int i = 0; i < text.length(); i++) {
                try {
                    currentChar = text.charAt(i);
                    sendKeyPress((int) currentChar, normalizeKeyCode((int) currentChar), 0);
                    // Thread.sleep is static, so this blocks the calling thread 25 ms per
                    // character; a 40-character string takes about a second. An interrupt only
                    // skips that one pause.
                    Thread.currentThread().sleep(25);
                }
                catch(InterruptedException ex) {
                    // don't care
                }
            }
        }
    }
    
    /**
     * Example: "Tab" sends '\t' with VK_TAB, and "x" sends 'x' with VK_X.
     */
    public void sendKey(String keyName, int modifiers) {
        if(keyName != null) {
            sendKeyPress(getKeyCodeByName(keyName), getVirtualKeyCode(keyName), modifiers);
        }
    }
    
    /**
     * Reads raw grid text at the cursor, including blanks.
     */
    public String readCursorText(int length) {
        return getTextAt(cursor.y, cursor.x, length);
    }
    
    /**
     * Returns an empty string whenever the row or span falls outside the grid, because String
     * construction throws and the exception is caught. Example: start 78 with length 5 in an
     * 80-column row.
     */
    public String getTextAt(int firstRow, int start, int stringLength) {
        String result = "";
        try {
            result = new String(screenText[firstRow], start, stringLength);
        }
        catch(Exception ex) {
            // doesn't matter
        }
        return result;
    }
    
    /**
     * Sends text as message type 49 in chunks of at most 80 characters, each ending at the first
     * newline within its window. Each chunk is a two-byte little-endian count followed by two
     * little-endian bytes per character.
     */
    protected void sendTextMessages(String pasted) {
        if(output != null) {
            int len = pasted.length();
            int start = 0;
            
            while(len != 0) {
                // A 200-character line without newlines goes out as 80, 80 and 40.
                int chunkSize = (len > 80) ? 80 : len;
                for(int j = 0; j < chunkSize; j++) {
                    // Example: "ab\ncd" is sent as "ab\n" and then "cd".
                    if(pasted.charAt(start + j) == '\n') {
                        chunkSize = j + 1;
                        break;
                    }
                }
                
                // For "ab\n" the buffer is 8 bytes: 03 00, 61 00, 62 00, 0A 00.
                byte[] buffer = new byte[2 + 2 * chunkSize];
                buffer[0] = (byte) (chunkSize & 0xFF);
                buffer[1] = (byte) ((chunkSize >> 8) & 0xFF);
                int cpos = start;
                int pos = 2;
                while(cpos < start + chunkSize) {
                    char chr = pasted.charAt(cpos);
                    buffer[pos] = (byte) (chr & 0xFF);
                    buffer[pos + 1] = (byte) ((chr >> 8) & 0xFF);
                    cpos++;
                    pos += 2;
                }
                output.send(new Packet((byte) 49, buffer));
                
                start += chunkSize;
                len -= chunkSize;
            }
        }
    }
    
    /**
     * Converts a canvas position to a cell position clamped
     * between (0, 0) and (columns, rows).
     * @param destination Receives the cell position
     * @param origin The position in the screen coordinate system to clamp
     */
    protected void clampCell(Point destination, Point origin) {
        // Adds the scroll offset and divides by the cell size. Example: x 100 with charWidth 8 and
        // no scroll gives column 12.
        destination.x = (origin.x + scrollX) / charWidth;
        destination.y = (origin.y + scrollY) / lineHeight;
        // The upper limit is columns, one past the last column, so dragging beyond the right edge
        // selects through the line end.
        if(destination.x > columns) {
            destination.x = columns;
        }
        else if(destination.x < 0) {
            destination.x = 0;
        }
        
        if(destination.y > rows) {
            destination.y = rows;
        }
        else if(destination.y < 0) {
            destination.y = 0;
        }
    }
    
    /**
     * Called when a mouse down event is received.
     * Converts the mouse event coordinates to grid indices and starts a selection there.
     * @param event The mouse event that triggered this call
     */
    protected void beginSelection(MouseEvent event) {
        // Dim the cursor
        notifyFocusChanged(false);
        // The press point becomes the anchor cell.
        clampCell(selectStart, event.getPoint());
        lastMouse.x = event.getX();
        lastMouse.y = event.getY();
        // Start and end coincide, so the selection is empty until a drag.
        selectEnd.x = selectStart.x;
        selectEnd.y = selectStart.y;
        
        // Erase any pending selection
        selecting = false;
        // Stays true until the matching release, Escape or copy.
        pressed = true;
        shiftSelect = event.isShiftDown();
        
        // Create a scroll-over timer if the visible display is limited
        Dimension visible = getSize();
        // A timer is only needed when the image is larger than the canvas, and an existing one is
        // reused.
        if((pixelWidth > visible.width || pixelHeight > visible.height)
        && (scrollTimer == null)) {
            scrollTimer = new TimerThread(this, SCROLL_TIMER_DELAY, true,"TimerScroll");
        }
    }
    
    /**
     * Computes the selection rectangle by normalizing the start and end
     * selection coordinates so that one is above / to the left of the other
     * and contains the lines one is in.
     */
    protected void computeSelectionRect(Rectangle selectRect) {
        // The result is in cells. y and height cover every row from top to bottom inclusive. x
        // comes from the upper point and width reaches the lower point, so width can be negative.
        // Example: start (10, 2) and end (4, 5) give y 2, height 4, x 10, width −6.
        selectRect.setSize(0, 0);
        // Rows differ, so the upper point supplies x.
        if(selectStart.y != selectEnd.y) {
            if(selectStart.y <= selectEnd.y) { // select down
                selectRect.y = selectStart.y;
                selectRect.height = selectEnd.y + 1 - selectRect.y;
                selectRect.x = selectStart.x;
                selectRect.width = selectEnd.x - selectRect.x;
            }
            else { // select up
                selectRect.y = selectEnd.y;
                selectRect.height = selectStart.y + 1 - selectRect.y;
                selectRect.x = selectEnd.x;
                selectRect.width = selectStart.x - selectRect.x;
            }
        }
        else if(selectStart.x != selectEnd.x) { // same line, diff position
            // Same row, so width is the distance between the two columns, never negative.
            if(selectStart.x <= selectEnd.x) {
                selectRect.x = selectStart.x;
                selectRect.width = selectEnd.x - selectRect.x;
            }
            else {
                selectRect.x = selectEnd.x;
                selectRect.width = selectStart.x - selectRect.x;
            }
            selectRect.y = selectStart.y;
            selectRect.height = 1;
        }
    }
    
    /**
     * Ends the current selection, removing its highlight.
     */
    protected void endSelection() {
        // XOR is its own inverse, so inverting the same rectangle again removes the highlight from
        // the screen.
        if(selecting) {
            // we were in the process of selecting
            if((selectStart.x != selectEnd.x) || (selectStart.y != selectEnd.y)) {
                // there is a non-empty selection to undo (invert)
                Rectangle selectRect = new Rectangle();
                computeSelectionRect(selectRect);
                // Uses the rectangle computed from the current points, which matches what
                // paintSelection last drew.
                invertSelection(null, selectRect, shiftSelect);
            }
        }
        selecting = false;
        
        // Undim the cursor
        notifyFocusChanged(true);
    }
    
    /**
     * Paints the selection rectangle into g based on its start, end and bound,
     * clipping the outside as needed.
     * Called as part of the painting loop if there is a pending selection.
     * @param g The graphics that paint was called with
     */
    protected void paintSelection(Graphics g) {
        // Runs inside drawContents after the image copy, so the highlight survives repaints and
        // scrolling.
        if(selecting || pressed) {
            Rectangle selectRect = new Rectangle();
            computeSelectionRect(selectRect);
            invertSelection(g, selectRect, shiftSelect);
        }
    }
    
    /**
     * Inverts colors in a specific rectangle.
     * @param g The graphics into which to paint
     * @param selectRect The selection rectangle as returned by computeSelectionRect
     */
    protected void invertRect(Graphics g, Rectangle selectRect) {
        // With a null argument the canvas Graphics is fetched and disposed here. If none is
        // available nothing is drawn.
        boolean releaseGraphics = (g == null);
        if(releaseGraphics) {
            g = getGraphics();
        }
        
        if(g == null) {
            return;
        }
        
        // XOR with white and black swaps those two colors and changes others reversibly, so a
        // second call restores the pixels. The rectangle is in image pixels and is shifted by the
        // scroll offset.
        g.setColor(Color.white);
        g.setXORMode(Color.black);
        g.fillRect(selectRect.x - scrollX, selectRect.y - scrollY, selectRect.width, selectRect.height);
        
        if(releaseGraphics) {
            g.dispose();
        }
    }
    
    /**
     * Inverts colors in a non-rectangular selection rectangle.
     * @param g The graphics into which to paint
     * @param selectRect The selection rectangle as returned by computeSelectionRect
     */
    protected void invertSelection(Graphics g, Rectangle selectRect, boolean cutSelect) {
        // If there's nothing to invert, don't.
        if(selectRect.width == 0
        && selectRect.height == 0) {
            // Only a 0 × 0 rectangle counts as empty.
            return;
        }
        
        // The same rectangle is reused for up to three inversions.
        Rectangle selectInterior = new Rectangle();
        
        // Invert the section of a single line selection which overlaps the screen
        if(selectRect.height == 1) {
            // A single-row selection is clipped to the grid width on both ends.
            selectInterior.y = selectRect.y * lineHeight;
            selectInterior.height = lineHeight;
            selectInterior.x = Math.min(columns * charWidth, selectRect.x * charWidth);
            // Example: x 78 with width 5 in 80 columns of 8 pixels inverts 624..640, two cells.
            selectInterior.width = Math.min((selectRect.x + selectRect.width) * charWidth,
                    columns * charWidth) - selectInterior.x;
            invertRect(g, selectInterior);
        }
        else if(cutSelect) {
            // rectangular block selection
            selectInterior.x = selectRect.x * charWidth;
            // Block mode inverts one rectangle spanning every selected row.
            selectInterior.width = selectRect.width * charWidth;
            selectInterior.y = selectRect.y * lineHeight;
            selectInterior.height = selectRect.height * lineHeight;
            invertRect(g, selectInterior);
        }
        else {
            // First row, from the start column to the right margin
            selectInterior.y = selectRect.y * lineHeight;
            // Stream mode, first row: from the start column to the right margin.
            selectInterior.height = lineHeight;
            selectInterior.x = Math.min(columns * charWidth, selectRect.x * charWidth);
            selectInterior.width = (columns - selectRect.x) * charWidth;
            invertRect(g, selectInterior);
            
            // Middle section - the remaining rows of the subject multiline selection
            if(selectRect.height > 2) {
                selectInterior.y = (selectRect.y + 1) * lineHeight;
                selectInterior.height = (selectRect.height - 2) * lineHeight;
                selectInterior.x = 0;
                selectInterior.width = columns * charWidth;
                invertRect(g, selectInterior);
            }
            
            // Last row in the subject
            selectInterior.y = (selectRect.y + selectRect.height - 1) * lineHeight;
            // Last row: from column 0 to x + width. For the computeSelectionRect example that is
            // 10 − 6 = 4 columns.
            selectInterior.height = lineHeight;
            selectInterior.x = 0;
            // The upper limit is the grid width, so an end at columns covers the whole row.
            selectInterior.width = Math.min(columns * charWidth, (selectRect.x + selectRect.width) * charWidth);
            invertRect(g, selectInterior);
        }
    }
    
    /**
     * Extends the selection to the given mouse position and scrolls the
     * view when the mouse is near an edge of the visible area.
     * @param mousePosition The mouse position in canvas coordinates
     */
    protected void extendSelection(Point mousePosition) {
        // Updates the highlight with XOR deltas instead of a full redraw, then auto-scrolls one
        // cell when the mouse is within a cell of an edge.
        Point p = new Point();
        Rectangle rect = new Rectangle();
        
        // Saved so onTimerFired can keep extending while the mouse is still.
        lastMouse.x = mousePosition.x;
        lastMouse.y = mousePosition.y;
        
        clampCell(p, mousePosition);
        // Nothing is inverted unless the end cell actually moved.
        boolean changed = (p.x != selectEnd.x) || (p.y != selectEnd.y);
        if(changed) {
            // Block mode erases the old block by inverting it again, then inverts the new block.
            if(shiftSelect) {
                // invert the old block, then the new one
                if(selectEnd.x < selectStart.x) {
                    rect.x = selectEnd.x;
                    rect.width = selectStart.x - rect.x;
                }
                else {
                    rect.x = selectStart.x;
                    rect.width = selectEnd.x - rect.x;
                }
                
                if(selectStart.y <= selectEnd.y) {
                    rect.y = selectStart.y;
                    rect.height = selectEnd.y + 1 - rect.y;
                }
                else {
                    rect.y = selectEnd.y;
                    rect.height = selectStart.y + 1 - rect.y;
                }
                
                // Inverting the old block is what erases it.
                invertSelection(null, rect, true);
                
                if(p.x < selectStart.x) {
                    rect.x = p.x;
                    rect.width = selectStart.x - rect.x;
                }
                else {
                    rect.x = selectStart.x;
                    rect.width = p.x - rect.x;
                }
                
                if(p.y < selectStart.y) {
                    rect.y = p.y;
                    rect.height = selectStart.y + 1 - rect.y;
                }
                else {
                    rect.y = selectStart.y;
                    rect.height = p.y + 1 - rect.y;
                }
                
                // New block from the anchor to p, inclusive of both rows.
                invertSelection(null, rect, true);
            }
            else {
                // invert only the part between the old and the new end
                if(p.y < selectEnd.y) {
                    // Stream mode inverts only the span between the old and new end. Cells toggled
                    // twice return to normal, so the highlight grows or shrinks. Example: an end
                    // moving from (10, 3) to (15, 3) inverts columns 10–14 of row 3.
                    rect.x = p.x;
                    rect.width = selectEnd.x - rect.x;
                }
                else {
                    if(p.y > selectEnd.y) {
                        rect.x = selectEnd.x;
                        rect.width = p.x - rect.x;
                    }
                    else {
                        if(p.x >= selectEnd.x) {
                            rect.x = selectEnd.x;
                            rect.width = p.x - rect.x;
                        }
                        else {
                            rect.x = p.x;
                            rect.width = selectEnd.x - rect.x;
                        }
                    }
                }
                
                // The rows of the delta span run from the higher of the two end points to the
                // lower.
                if(p.y < selectEnd.y) {
                    rect.y = p.y;
                    rect.height = selectEnd.y + 1 - rect.y;
                }
                else {
                    rect.y = selectEnd.y;
                    rect.height = p.y + 1 - rect.y;
                }
                
                // Passing false treats the delta as a stream selection across rows.
                invertSelection(null, rect, false);
            }
            
            // The end is updated before any scroll, so the redraw in scrollBy paints the new
            // selection.
            selectEnd.x = p.x;
            selectEnd.y = p.y;
            
        }
        
        // Scroll window coordinates only if possible
        Dimension visibleSize = getSize();
        // Scrolling is only possible when the image exceeds the visible canvas.
        if(pixelWidth > visibleSize.width
        || pixelHeight > visibleSize.height) {
            // Rounds the pixel offsets up to cells. Example: scrollY 35 with lineHeight 15 gives
            // (35 + 14) / 15 = 3.
            int dx = (scrollX + charWidth - 1) / charWidth;
            int dy = (scrollY + lineHeight - 1) / lineHeight;
            int ox = dx;
            int oy = dy;
            
            // Moves at most one cell per axis per call, and never past either end of the image.
            if((mousePosition.x < charWidth) && (scrollX > 0)) {
                dx--;
            }
            else if((mousePosition.x > visibleSize.width - charWidth)
            && (scrollX < (pixelWidth - visibleSize.width))) {
                dx++;
            }
            
            // Example: mouse y 5 with lineHeight 15 and scrollY 35 steps the row count from 3 to
            // 2.
            if(mousePosition.y < lineHeight && scrollY > 0) {
                dy--;
            }
            else
            if((mousePosition.y > (visibleSize.height - lineHeight)) &&
            (scrollY < (pixelHeight - visibleSize.height))) {
                dy++;
            }
            
            // did we really scroll?
            if((oy != dy) || (ox != dx)) {
                // Applies the new offsets and redraws, including the selection.
                scrollBy(dy, dx);
                // Reports the new position in cells, rounded up the same way as above.
                scrollListener.setScrollPosition((scrollX + charWidth - 1) / charWidth,
                        (scrollY + lineHeight - 1) / lineHeight);
            }
        }
    }

    /**
     * Clicks are handled through press and release instead.
     */
    public void mouseClicked(MouseEvent e) {
        
    }
    
    public void mouseEntered(MouseEvent e) {
        
    }
    
    public void mouseExited(MouseEvent e) {
        
    }
    
    /**
     * In mode 4 the menu opens on press when modifier bit 4 is set; other modes request focus here
     * and open the menu on release.
     */
    public void mousePressed(MouseEvent e) {
        
        switch(platformMode) {
        case 4:
            // button 3 opens the context menu on press
            if ((e.getModifiers() & 4) == 4) {
                showContextMenu(e);
            }
            else {
                requestFocus();
            }
            break;
        default:
            requestFocus();
            break;
        }
        
        // Ignored while a press is already active. A new press first ends any highlighted
        // selection so its XOR highlight is removed before a new anchor is set.
        if(!pressed) {
            if(isSelectionButton(e)) {
                // a press before the release of the previous one ends the old selection
                if(selecting) {
                    endSelection();
                }
                beginSelection(e);
            }
        }
    }
    
    /**
     * In modes other than 4 a release with modifier bit 4 opens the menu and returns, leaving any
     * press or selection state as it was.
     */
    public void mouseReleased(MouseEvent e) {
        switch(platformMode) {
        case 4:
            break;
        default:
            // button 3 opens the context menu on release
            if((e.getModifiers() & 4) == 4) {
                showContextMenu(e);
                return;
            }
            break;
        }
        
        /* first ensure that a drag operation was involved: */
        if(pressed && isSelectionButton(e)) {
            // A release after a drag keeps the highlight and sets selecting. A release without
            // movement ends the selection, which also sends the focus-in message.
            pressed = false;
            if((selectStart.x != selectEnd.x) || (selectStart.y != selectEnd.y)) { // non-empty selection
                selecting = true;
            }
            else {
                endSelection();
            }
        }
    }
    
    /**
     * Mode 2 needs modifier bit 16. Mode 4 needs bit 16 with bits 8 and 4 clear. Other modes
     * accept bit 16, or no modifier bits at all.
     */
    private final boolean isSelectionButton(MouseEvent e) {
        if(platformMode == 2) {
            // button 1 only
            if((e.getModifiers() & 16) != 16) {
                return false;
            }
            return true;
        }
        if(platformMode == 4) {
            int modifiers = e.getModifiers();
            // button 1 without the 8 and 4 modifier masks
            if(((modifiers & 16) == 16)
            && ((modifiers & 8) != 8)
            && ((modifiers & 4) != 4)) {
                return true;
            }
            return false;
        }
        // Example for other modes: modifiers 0 or 16 select, while 4 alone does not.
        if((e.getModifiers() != 0)
        &&
        ((e.getModifiers() & 16) != 16)) {
            return false;
        }
        return true;
    }
    
    /**
     * After the release the timer is cancelled and the field takes whatever cancel returns. Until
     * then each tick re-extends from the last mouse position, so scrolling continues while the
     * mouse is still.
     */
    public synchronized void onTimerFired(TimerThread source) {
        if(!pressed) {
            scrollTimer = scrollTimer.cancel();
            return;
        }
        
        // Uses the pixel position saved by extendSelection or beginSelection.
        extendSelection(lastMouse);
    }
    
    /**
     * Motion while the button is held extends the selection; motion without a press is ignored.
     */
    public void mouseDragged(MouseEvent e) {
        if(pressed) {
            extendSelection(e.getPoint());
        }
    }
    
    public void mouseMoved(MouseEvent e) {
        
    }
    
    /* key events */
    private void encodeKeyEvent(byte[] charAndCode, KeyEvent e) {
        // Packs the event into five bytes: character low and high, key code low and high, then
        // modifiers (shift 1, control 2, alt 4, meta 8). Example: Ctrl+C gives 03 00 43 00 02.
        char c = e.getKeyChar();
        int code = e.getKeyCode();
        int mod = 0;
        // undefined characters are sent as 0
        if(((int) c & 0xFFFF) == 0xFFFF) {
            // KeyEvent.CHAR_UNDEFINED (0xFFFF) is sent as 0.
            c = 0;
        }
        else if(c == '\0') {
            c = 0;
        }
        
        if(e.isAltDown()) {
            mod |= 4;
        }
        if(e.isControlDown()) {
            mod |= 2;
        }
        if(e.isMetaDown()) {
            mod |= 8;
        }
        if(e.isShiftDown()) {
            mod |= 1;
        }
        
        charAndCode[0] = (byte) (c & 0xFF);
        charAndCode[1] = (byte) ((c >> 8) & 0xFF);
        charAndCode[2] = (byte) (code & 0xFF);
        charAndCode[3] = (byte) ((code >> 8) & 0xFF);
        charAndCode[4] = (byte) (mod & 0xFF);
    }
    
    /**
     * While a selection is pressed or shown, keys are swallowed and not sent. In mode 4 with Meta
     * held, V pastes and any other key is swallowed.
     */
    public void keyPressed(KeyEvent e) {
        if(selecting || pressed) {
            // 27 is VK_ESCAPE. It clears the press flag before endSelection so the highlight is
            // removed and focus-in is sent.
            if(e.getKeyCode() == 27) {
                // Escape
                pressed = false;
                endSelection();
            }
            else
            if(platformMode == 4
            && e.isMetaDown()) {
                try {
                    switch(e.getKeyCode()) {
                    case 'C':
                        // copy here
                        if(!selecting) {
                            break;
                        }
                        // 'C' equals VK_C. Copying needs a finished selection and then ends it.
                        String s = getSelectedText();
                        clipboard.setText(s);
                        pressed = false;
                        endSelection();
                        break;
                    default:
                    }
                }
                catch(Exception ex) {
                    // ignore it
                }
            }
            // Consuming keeps AWT from handling the key further.
            e.consume();
            return;
        }
        else
        if(platformMode == 4
        && e.isMetaDown()) {
            // paste handling
            try {
                switch(e.getKeyCode()) {
                case KeyEvent.VK_V:
                    String paste = clipboard.getText();
                    // Any active press or selection is ended before the clipboard text is sent.
                    pressed = false;
                    endSelection();
                    if(paste == null) {
                        break;
                    }
                    // Sent as text packets, not as key events.
                    pasteText(paste);
                    break;
                default:
                }
                // The return also covers every other Meta key in mode 4, so those are never sent.
                return;
            }
            catch(Exception ex) {
                // ignore it
                return;
            }
        }
        
        if(output != null) {
            // Synchronized on the buffer because sendKeyPress may fill the same array and packet
            // from another thread.
            synchronized(keyDownBytes) {
                encodeKeyEvent(keyDownBytes, e);
                keyDownMessage.set((byte) 9, keyDownBytes.length, keyDownBytes);
                output.send(keyDownMessage);
                e.consume();
            }
        }
    }
    
    public void keyReleased(KeyEvent e) {
        // Releases are swallowed while selecting, matching keyPressed.
        if(selecting || pressed) {
            e.consume();
            return;
        }
        if(output != null) {
            synchronized(keyUpBytes) {
                encodeKeyEvent(keyUpBytes, e);
                keyUpMessage.set((byte) 15, keyUpBytes.length, keyUpBytes);
                output.send(keyUpMessage);
                e.consume();
            }
        }
    }
    
    /**
     * Characters travel inside the key-down payload, so typed events are not used.
     */
    public void keyTyped(KeyEvent e) {
        
    }
    
    /**
     * Cursor visibility follows keyboard focus through setCursorEnabled.
     */
    public void focusGained(FocusEvent e) {
        setCursorEnabled(true);
    }
    
    public void focusLost(FocusEvent e) {
        setCursorEnabled(false);
    }
    
    /** character mapping */
    protected int getKeyCodeByName(String keyName) {
        // A one-character name returns that character's code. Otherwise the name is looked up
        // case-insensitively, and unknown or null names give 0. Example: "delete" gives 127, "f5"
        // gives 0.
        int count = KEY_NAMES.length;
        
        if(keyName != null) {
            if(keyName.length() == 1) {
                return (int) keyName.charAt(0);
            }
            for(int i = 0; i < count; i++) {
                if(KEY_NAMES[i].equalsIgnoreCase(keyName)) {
                    return KEY_CHARS[i];
                }
            }
        }
        else {
            return 0;
        }
        return 0;
    }
    
    /* maps a backquote or lower-case letter to its key code; other values are returned unchanged */
    protected int normalizeKeyCode(int text) {
        // VK_A..VK_Z equal the upper-case ASCII codes, so 'a' (97) becomes 65. Characters without
        // a case stay as they are, such as '1' (49) for VK_1.
        switch(text) {
        case '`':
            text = KeyEvent.VK_BACK_QUOTE;
            break;
        case 'a':
            text = KeyEvent.VK_A;
            break;
        case 'b':
            text = KeyEvent.VK_B;
            break;
        case 'c':
            text = KeyEvent.VK_C;
            break;
        case 'd':
            text = KeyEvent.VK_D;
            break;
        case 'e':
            text = KeyEvent.VK_E;
            break;
        case 'f':
            text = KeyEvent.VK_F;
            break;
        case 'g':
            text = KeyEvent.VK_G;
            break;
        case 'h':
            text = KeyEvent.VK_H;
            break;
        case 'i':
            text = KeyEvent.VK_I;
            break;
        case 'j':
            text = KeyEvent.VK_J;
            break;
        case 'k':
            text = KeyEvent.VK_K;
            break;
        case 'l':
            text = KeyEvent.VK_L;
            break;
        case 'm':
            text = KeyEvent.VK_M;
            break;
        case 'n':
            text = KeyEvent.VK_N;
            break;
        case 'o':
            text = KeyEvent.VK_O;
            break;
        case 'p':
            text = KeyEvent.VK_P;
            break;
        case 'q':
            text = KeyEvent.VK_Q;
            break;
        case 'r':
            text = KeyEvent.VK_R;
            break;
        case 's':
            text = KeyEvent.VK_S;
            break;
        case 't':
            text = KeyEvent.VK_T;
            break;
        case 'u':
            text = KeyEvent.VK_U;
            break;
        case 'v':
            text = KeyEvent.VK_V;
            break;
        case 'w':
            text = KeyEvent.VK_W;
            break;
        case 'x':
            text = KeyEvent.VK_X;
            break;
        case 'y':
            text = KeyEvent.VK_Y;
            break;
        case 'z':
            text = KeyEvent.VK_Z;
            break;
        }
        return text;
    }
    
    /**
     * A one-character name goes through normalizeKeyCode, and a named key returns its KEY_CODES
     * entry. Unknown or null names give 0.
     */
    protected int getVirtualKeyCode(String keyName) {
        int count = KEY_NAMES.length;
        
        if(keyName != null) {
            int index;
            if(keyName.length() == 1) {
                index = normalizeKeyCode((int) keyName.charAt(0));
                return index;
            }
            for(int i = 0; i < count; i++) {
                if(KEY_NAMES[i].equalsIgnoreCase(keyName)) {
                    return KEY_CODES[i];
                }
            }
        }
        else {
            return 0;
        }
        return 0;
    }
    
    /**
     * Fills the shared down buffer in encodeKeyEvent's layout and sends it twice, first as
     * key-down and then as key-up. Only the low byte of the modifiers is kept.
     */
    protected void sendKeyPress(int textKey, int mappedKey, int modifiers) {
        synchronized(keyDownBytes) {
            keyDownBytes[0] = (byte) (textKey & 0xFF);
            keyDownBytes[1] = (byte) ((textKey >> 8) & 0xFF);
            keyDownBytes[2] = (byte) (mappedKey & 0xFF);
            keyDownBytes[3] = (byte) ((mappedKey >> 8) & 0xFF);
            keyDownBytes[4] = (byte) (modifiers & 0xFF);
            
            keyDownMessage.set((byte) 9, keyDownBytes.length, keyDownBytes);
            output.send(keyDownMessage);
            // The up packet reuses the same bytes, so down and up carry identical payloads.
            keyUpMessage.set((byte) 15, keyDownBytes.length, keyDownBytes);
            output.send(keyUpMessage);
        }
    }
    
    protected String readRowText(int row, int left, int stringLength) {
        // Returns an empty string when the row or the span lies outside the grid.
        if(row >= screenText.length
        || (left + stringLength) - 1 >= screenText[row].length) {
            return new String();
        }
        char[] rowChars = screenText[row];
        
        String result = null;
        
        // get rid of blanks first
        while((stringLength > 0) && (rowChars[left + stringLength - 1] == ' ')) {
            // Trailing spaces are trimmed using screenText. Example: "ab  " read from column 0
            // with length 4 becomes length 2.
            stringLength--;
        }
        
        if(stringLength > 0) {
            // The trimmed span is then read from the ScreenBuffer, not from screenText.
            result = textBuffer.getRowText(row, left, stringLength);
        }
        
        if(result == null) {
            result = new String();
        }
        
        return result;
    }
    
    /**
     * Builds the clipboard text. Block mode takes the same column span from every row. Stream mode
     * takes the first row from the start column to the end, full middle rows, and the last row up
     * to the end column (exclusive). Rows are joined with lineSeparator and trimmed of trailing
     * blanks.
     */
    protected String getSelectedText() {
        String rowString = new String("");
        if(!selecting) {
            return rowString;
        }
        
        int startCol, endCol;
        int startRow, endRow;
        
        // if we select nothing, do nothing
        if((selectStart.x == selectEnd.x)
        &&
        (selectStart.y == selectEnd.y)) {
            return rowString;
        }
        
        // Both axes are ordered independently, so dragging up or left gives the same block.
        if(shiftSelect) {
            if(selectStart.y < selectEnd.y) {
                startRow = selectStart.y;
                endRow = selectEnd.y;
            }
            else {
                startRow = selectEnd.y;
                endRow = selectStart.y;
            }
            
            if(selectStart.x < selectEnd.x) {
                startCol = selectStart.x;
                endCol = selectEnd.x;
            }
            else {
                startCol = selectEnd.x;
                endCol = selectStart.x;
            }
            
            // it's OK to have the same start & end row
            for(int i = startRow; i <= endRow; i++) {
                // No separator follows the last row.
                rowString = rowString + readRowText(i, startCol, endCol - startCol);
                if(i != endRow) {
                    rowString = rowString + lineSeparator;
                }
            }
            return rowString;
        }
        
        // Orders the two points top to bottom, and left to right on the same row.
        if(selectStart.y < selectEnd.y) {
            startRow = selectStart.y;
            startCol = selectStart.x;
            endRow = selectEnd.y;
            endCol = selectEnd.x;
        }
        else
        if(selectStart.y > selectEnd.y) {
            startRow = selectEnd.y;
            startCol = selectEnd.x;
            endRow = selectStart.y;
            endCol = selectStart.x;
        }
        else
        if(selectStart.x < selectEnd.x) {
            startRow = selectStart.y;
            startCol = selectStart.x;
            endRow = selectEnd.y;
            endCol = selectEnd.x;
        }
        else {
            startRow = selectEnd.y;
            startCol = selectEnd.x;
            endRow = selectStart.y;
            endCol = selectStart.x;
        }
        
        if(startRow != endRow) {
            // Example: start (70, 2) and end (5, 4) in 80 columns give row 2 columns 70–79, all of
            // row 3, and row 4 columns 0–4.
            rowString = readRowText(startRow, startCol, columns - startCol) + lineSeparator;
        }
        else {
            rowString = rowString +  readRowText(startRow, startCol, endCol - startCol);
            return rowString;
        }
        
        for(int i = startRow + 1; i < endRow; i++) {
            rowString = rowString +  readRowText(i, 0, columns);
            rowString = rowString + lineSeparator;
        }
        
        rowString = rowString +  readRowText(endRow, 0, endCol);
        return rowString;
    }
    
    protected void pasteText(String paste) {
        // Pastes longer than a full screen, for example 80 × 24 = 1920 characters, are sent
        // between focus-out and focus-in messages.
        if(paste.length() > (columns * rows)) {
            notifyFocusChanged(false);
            sendTextMessages(paste);
            notifyFocusChanged(true);
        }
        else {
            sendTextMessages(paste);
        }
    }
    
    private void showContextMenu(MouseEvent e) {
        try {
            // A new menu is built for every request. Copy is enabled only while a finished
            // selection exists.
            PopupMenu menu = new PopupMenu();
            MenuItem copy = new MenuItem(Messages.getMessage("I0_MenuCopy"));
            MenuItem paste = new MenuItem(Messages.getMessage("I0_MenuPaste"));
            
            copy.addActionListener(new SendLineAction(this));
            paste.addActionListener(new EnterKeyAction(this));
            
            menu.add(copy);
            menu.add(paste);
            
            copy.setEnabled(selecting);
            paste.setEnabled(true);
            
            // AWT requires a PopupMenu to have a parent component before show. Any failure while
            // building or showing the menu is ignored.
            add(menu);
            menu.show(this, e.getX(), e.getY());
        }
        catch(Exception ex) {
            // do nothing
        }
    }
}
