/*
 * Serves as the abstract base for AWT dialogs that show a shaded icon strip on the left, with a
 * content panel beside it. The dialog acts as its own LayoutManager and places contentPanel, while
 * subclasses add components into that panel's GridBagLayout through addComponent. The dialog's
 * result is guarded by the object monitor: OK, cancel, Escape, closing the window or the close
 * timer each set a non-pending result, and setResult then wakes any thread blocked in awaitResult.
 * Window decoration insets are measured once, by briefly showing a throwaway dialog, and stored in
 * a static field that later size, layout and paint code reads.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.PlatformInfo;
import com.lorranix.tta.client.platform.TimerCallback;
import com.lorranix.tta.client.platform.TimerThread;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;
import java.net.URL;

public abstract class BaseDialog extends Dialog
  implements WindowListener, LayoutManager, KeyListener, ActionListener, TimerCallback {
    private static final int iconWidth = 20;
    protected static final Color defaultBackground = Color.lightGray;
    private static final int inset = 2;
    private static final int gap = 4;
    private static final int padding = 3;
    /**
     * 180000 ms is three minutes.
     */
    protected static final int timeoutMillis = 180000;
    /**
     * Values of result; awaitResult returns once result leaves STATE_PENDING.
     */
    public static final int STATE_PENDING = 0;
    public static final int STATE_OK = 1;
    public static final int STATE_CANCELLED = 2;
    public static final int STATE_CLOSED = 3;
    // Artwork
    private Image logo;
    private Color iconBackground;
    /**
     * margin equals padding while the icon is enabled and 0 otherwise (see setIconEnabled).
     */
    private int margin = padding;
    private boolean iconEnabled = true;
    // Window and interaction state
    private String title;
    private Frame owner;
    private int result;
    private int mode;
    private int secondaryState;
    // Layout constraints
    private GridBagConstraints constraints;
    private GridBagLayout layout;
    private int dialogWidth;
    private int dialogHeight;
    /**
     * Static, so all dialogs share insets measured by whichever one is constructed first.
     */
    private static Insets decorInsets = null;
    /**
     * When true, release() and finalize() dispose parentFrame.
     */
    private boolean ownsFrame;
    // Child GUI components
    protected Button cancelButton;
    protected Button okButton;
    protected Label[] labels;
    protected TextArea textArea;
    protected int labelCount;
    protected Panel contentPanel;
    protected Frame parentFrame;
    // Timer whose firing cancels the dialog.
    protected TimerThread closeHandler;

    //
    // Public constructor.
    //
    public BaseDialog(Frame frame, URL codeBase, boolean modal,
            boolean ownsFrame, String title) {
        super(frame, title, modal);
        // Decoration insets are needed before any layout.
        initInsets(frame);
        this.parentFrame = frame;
        this.ownsFrame = ownsFrame;
        addWindowListener(this);
        // At this point labelCount is 0 and textArea is null, so only the dialog itself is
        // coloured.
        setBackground(BaseDialog.defaultBackground);
        iconBackground = new Color(238, 238, 238); // Use specific shade of light grey.
        // The result field already starts at 0, which equals STATE_PENDING, so this call changes
        // nothing and notifies no one.
        setResult(STATE_PENDING);
        mode = 0;
        secondaryState = STATE_PENDING;
        constraints = new GridBagConstraints();
        // Makes layoutContainer and the size methods below decide where contentPanel sits.
        setLayout(this);
        contentPanel = new Panel();
        layout = new GridBagLayout();
        contentPanel.setLayout(layout);
        add(contentPanel);
        labels = null;
        labelCount = 0;
        textArea = null;
        loadLogo(codeBase);
        // The buttons get this dialog as their action and key listener, but this class adds
        // neither of them to a container.
        createButtons();
        applyFont();
    }

    /**
     * Nulling parentFrame after disposing it means a second call, such as release() followed by
     * finalization, does nothing.
     */
    protected void finalize() {
        if ((ownsFrame) && (parentFrame != null)) {
            parentFrame.dispose();
            parentFrame = null;
        }
    }

    public void release() {
        finalize();
    }

    public void setBackground(Color colour) {
        // The argument is replaced by defaultBackground, so the same grey is applied to the
        // dialog, its labels and its text area. The white-foreground branches below apply only
        // when that colour is black.
        colour = BaseDialog.defaultBackground;
        super.setBackground(colour);
        // Propagate to child components.
        for (int i = 0; i < labelCount; i++) {
            if (labels[i] != null) {
                labels[i].setBackground(colour);
                // Adjust foreground colour.
                if (colour.equals(Color.black)) {
                    labels[i].setForeground(Color.white);
                } else {
                    labels[i].setForeground(Color.black);
                }
            }
        }
        if (textArea != null) {
            textArea.setBackground(colour);
            // Adjust foreground colour.
            if (colour.equals(Color.black)) {
                textArea.setForeground(Color.white);
            } else {
                textArea.setForeground(Color.black);
            }
        }
        // Set foreground.
        if (colour.equals(Color.black)) {
            setForeground(Color.white);
        } else {
            setForeground(Color.black);
        }
    }

    public void paint(Graphics g) {
        // Icon background.
        g.setPaintMode();
        g.setColor(iconBackground);
        // The strip starts at (margin, margin) and is iconWidth + margin wide, for example 23
        // pixels with a margin of 3, and spans the height minus both margins.
        g.fillRect(margin, margin, iconWidth + margin, getSize().height
                                                       - margin - margin);
        // Icon image.
        if (logo != null) {
            try {
                // The logo is placed inset pixels from the strip's left and gap pixels below the
                // title-bar inset, for example at x=5, y=7+top with a margin of 3.
                g.drawImage(logo, margin + inset, margin + gap
                                                  + decorInsets.top, this);
            } catch (Exception ex) {
                // Retry drawing only when the insets are missing.
                if (decorInsets == null) {
                    g.drawImage(logo, margin + inset, margin + gap
                                                      + decorInsets.top, this);
                }
            }
        }
    }

    public void update(Graphics g) {
        // Skips the default background clear before painting.
        paint(g);
    }

    //
    // Public getters/setters.
    //
    public Dimension getMinimumSize() {
        // The panel's size is padded for the icon strip, margins and decorations; see
        // padDimension.
        return padDimension(contentPanel.getMinimumSize());
    }

    public Dimension getPreferredSize() {
        return padDimension(contentPanel.getPreferredSize());
    }

    protected void onBeforeShow() {
    }

    protected void addComponent(Component c, int startCol, int startRow,
            int numCols, int numRows, int fill, int anchor) {
        // Reusing the one constraints object works because GridBagLayout.setConstraints stores a
        // copy of it.
        constraints.insets = new Insets(inset, padding, inset, padding);
        constraints.gridx = startCol;
        constraints.gridy = startRow;
        constraints.gridwidth = numCols;
        constraints.gridheight = numRows;
        constraints.fill = fill;
        constraints.anchor = anchor;
        // Every component gets the same weight in both directions, so spare space is spread across
        // the grid instead of collecting at its edges.
        constraints.weightx = 20.0;
        constraints.weighty = 20.0;
        layout.setConstraints(c, constraints);
        contentPanel.add(c);
    }

    protected boolean getIconEnabled() {
        return iconEnabled;
    }

    protected void setIconEnabled(boolean b) {
        // Only the margin changes; layoutContainer and padDimension still reserve iconWidth for
        // the strip.
        iconEnabled = b;
        if (iconEnabled) {
            margin = padding;
        } else {
            margin = 0;
        }
    }

    public String getTitleText() {
        return title;
    }

    protected void setTitleText(String s) {
        title = s;
    }

    protected void cancel() {
        // The result is set before hiding, so waiting threads are notified even if the dialog was
        // not showing.
        setResult(STATE_CANCELLED);
        hideDialog();
    }

    protected void confirm() {
        setResult(STATE_OK);
        hideDialog();
    }

    protected final int getMode() {
        return mode;
    }

    protected final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Utility method to block (sleep) current thread until dialog is dismissed.
     */
    public final synchronized int awaitResult() {
        // Waits in a loop until answered; an interrupt keeps the thread's interrupt flag and
        // returns the current result, which may still be STATE_PENDING.
        try {
            while (result == STATE_PENDING) {
                wait();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    //
    // Protected setters/getters.
    //
    protected final void setSecondaryState(int i) {
        secondaryState = i;
    }

    protected final int getSecondaryState() {
        return secondaryState;
    }

    //
    // Private methods - utilities.
    //
    private Dimension padDimension(Dimension dim) {
        // Mutates and returns the given Dimension. For example, a panel of 300x100 with margin 3
        // and insets of left 4, right 4, top 23 and bottom 4 becomes 300+20+6+8=334 by
        // 100+6+27=133.
        dim.width += iconWidth + margin + margin + decorInsets.left
                                                  + decorInsets.right;
        dim.height += margin + margin + decorInsets.top
                                                   + decorInsets.bottom;
        return dim;
    }

    //
    // Public methods.
    //
    public void showDialog() {
        // onBeforeShow runs only on a transition to visible; for a modal dialog setVisible(true)
        // blocks until the dialog is hidden.
        if (!isShowing()) {
            onBeforeShow();
            // Activate dialog.
            setVisible(true);
        }
    }

    public void hideDialog() {
        if (isShowing()) {
            remove(this);
            setVisible(false);
        }
    }

    //
    // Private methods - init code.
    //
    private void loadLogo(URL codeBase) {
        // Loads the logo only in direct mode with a codeBase; otherwise logo stays null and paint
        // draws the empty strip.
        if (SessionApplet.isDirectMode() && (codeBase != null)) {
            try {
                // The privilege method is called by reflection when available, and any failure
                // from it is ignored.
                Method m = AwtHelper.getEnablePrivilegeMethod();
                if (m != null) {
                    try {
                        Object[] params = { "UniversalConnect" };
                        m.invoke(null, params);
                    } catch (Exception privex) {
                    }
                }
                // The relative path is resolved against codeBase, so it climbs one directory above
                // it.
                URL url = new URL(codeBase,
                                  "../resources/icons/sco/tta/locale=en-us/logo16_dialog.gif");
                logo = Toolkit.getDefaultToolkit().getImage(url);
                MediaTracker tracker = new MediaTracker(this);
                tracker.addImage(logo, 0);
                // Blocks until the image finishes loading or fails; any status other than
                // COMPLETE, including an error, leaves logo null.
                tracker.waitForAll();
                if (tracker.statusAll(true) != MediaTracker.COMPLETE) {
                    logo = null;
                }
            } catch (Exception ex) {
                logo = null;
            }
        }
    }

    private void createButtons() {
        // Cancel button.
        cancelButton = new Button(Messages.getMessage("I0_BtnCancel"));
        cancelButton.setBackground(defaultBackground);
        cancelButton.addActionListener(this);
        cancelButton.addKeyListener(this);
        // OK button.
        okButton = new Button(Messages.getMessage("I0_BtnOK"));
        okButton.setBackground(defaultBackground);
        okButton.addActionListener(this);
        okButton.addKeyListener(this);
    }

    private void applyFont() {
        // OS family id 2 gets an 11-point font and every other id gets 10-point.
        int family = PlatformInfo.getOsFamilyId();
        if (family == 2) {
            // Windows proportional font.
            setFont(new Font(AwtHelper.resolveFontName("Helvetica"),
                             Font.PLAIN, 11));
        } else {
            // Non-Windows proportional font.
            setFont(new Font(AwtHelper.resolveFontName("Helvetica"),
                             Font.PLAIN, 10));
        }
    }

    //
    // Methods and logic to synch on dialog result.
    //
    public final synchronized void setResult(int result) {
        // Manage notification to allow blocking for user interaction.
        if (this.result != result) {
            this.result = result;
            if (result != STATE_PENDING) {
                notifyAll();
            }
        }
    }

    public final synchronized int getResult() {
        return result;
    }

    private void initInsets(Frame owner) {
        if (decorInsets == null) {
            // The dialog is packed and shown at the screen's bottom-right pixel so it is barely
            // visible while its insets are read, then it is disposed.
            Dialog d = new Dialog(owner);
            d.pack();
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            d.setLocation(size.width - 1, size.height - 1);
            d.setVisible(true);
            decorInsets = d.getInsets();
            d.setVisible(false);
            d.dispose();
        }
    }

    //
    // Window placement.
    //
    public void pack() {
        // super.pack() validates the dialog, which runs layoutContainer and updates dialogWidth
        // and dialogHeight before centring. For example, a 334x133 dialog on a 1024x768 screen
        // lands at (345, 317).
        super.pack();
        if (!isShowing()) {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((size.width - dialogWidth) / 2, (size.height - dialogHeight) / 2);
        }
    }

    //
    // WindowListener methods.
    //
    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Closing the window counts as cancelling, so awaitResult returns STATE_CANCELLED.
        cancel();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    //
    // LayoutManager methods.
    //
    public void addLayoutComponent(String name, Component c) {
    }

    public void layoutContainer(Container parent) {
        // Set components bounds.
        dialogWidth = getSize().width;
        dialogHeight = getSize().height;
        int width = dialogWidth;
        int height = dialogHeight;
        // contentPanel starts right of the strip at margin + iconWidth and below the top inset.
        // For example, a 334x133 dialog with margin 3 and insets of 23 top and 4 bottom gives a
        // 308x106 panel at (23, 23).
        int mainHeight = (height - decorInsets.top - decorInsets.bottom);
        int mainWidth = (width - margin - margin - iconWidth);
        contentPanel.setBounds(margin + iconWidth, decorInsets.top,
                               mainWidth, mainHeight);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return getMinimumSize();
    }

    public Dimension preferredLayoutSize(Container parent) {
        return getPreferredSize();
    }

    public void removeLayoutComponent(Component c) {
    }

    //
    // KeyListener methods.
    //
    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Escape pressed on either button is consumed and cancels the dialog.
        if ((keyCode == KeyEvent.VK_ESCAPE)) {
            e.consume();
            cancel();
        }
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    //
    // ActionListener methods.
    //
    public void actionPerformed(ActionEvent e) {
        // Any action source other than cancelButton, including okButton, counts as confirmation.
        if (e.getSource() == cancelButton) {
            cancel();
        } else {
            confirm();
        }
    }

    public void onTimerFired(final TimerThread anHandler) {
        if (anHandler == closeHandler) {
            // The close timer is stopped before cancelling, so a timeout ends the dialog with
            // STATE_CANCELLED.
            closeHandler.cancel();
            cancel();
        }
    }
}
