/*
 * Builds an options window with two sunken groups. One holds event-log level radio buttons; the
 * other holds reconnect mode radio buttons with attempt-count and wait-time fields. All are preset
 * from the current EventLogger level and TccClient settings. The buttons reach applyOptions or
 * cancelOptions through the static apply and cancel entry points. Applying writes the choices back
 * to the logger and client and then disposes the window, while cancelling or closing disposes it
 * without writing anything.
 */
package com.lorranix.tta.client.applet.print;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;

public class OptionsFrame extends Frame implements WindowListener {

    private Checkbox noLoggingBox;
    private Checkbox logErrorsBox;
    private Checkbox logWarningsBox;
    private Checkbox logAllBox;
    private Checkbox reconnectAlwaysBox;
    private Checkbox reconnectAskBox;
    private Checkbox reconnectNeverBox;
    private TextField attemptsField;
    private TextField waitField;

    public OptionsFrame(MessageSource msgs) {
        super();
        setTitle(msgs.getString("I1_Options", new Object[] { msgs.getTitle() }));
        setLayout(new GridBagLayout());
        addWindowListener(this);

        setBackground(SystemColor.control);
        try {
            setIconImage(msgs.getIcon());
        } catch(Exception e) {
            Log.error("Caught the following while trying to set OptionsFrame icon", e);
        }

        // Setup constraints common to both buttons and the logging panel
        GridBagConstraints c = new GridBagConstraints();
        // One constraints object is reused for every add. GridBagLayout copies it on each add, so
        // later changes to c do not move components already placed.
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(5, 5, 5, 5);

        // Create the buttons
        Button okButton = new Button(msgs.getString("I0_LabelOK"));
        okButton.addActionListener(new ClearLogListener(this));
        // The buttons sit in column 1, rows 0 and 1. The logging group takes column 0 across rows
        // 0 and 1, and the reconnect group takes column 0, row 2.
        c.anchor = GridBagConstraints.NORTHEAST;
        c.gridx = 1;
        c.gridy = 0;
        add(okButton, c);

        Button cancelButton = new Button(msgs.getString("I0_LabelCancel"));
        cancelButton.addActionListener(new SaveLogListener(this));
        c.gridy = 1;
        add(cancelButton, c);

        // Create the logging panel
        Panel logPanel = new Panel();
        buildLoggingOptions(msgs, logPanel);
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 2;
        c.anchor = GridBagConstraints.NORTHWEST;
        // Each option panel is wrapped in a sunken BorderedPanel, which gives it 5 pixels of
        // margin inside a two-pixel bevel.
        add(new BorderedPanel(logPanel, BorderedPanel.BORDER_SUNKEN), c);

        // Create the reconnect panel
        Panel reconnectPanel = new Panel();
        buildReconnectOptions(msgs, reconnectPanel);
        c.gridy = 2;
        c.gridheight = 1;
        c.anchor = GridBagConstraints.SOUTHWEST;
        add(new BorderedPanel(reconnectPanel, BorderedPanel.BORDER_SUNKEN), c);

        // pack sizes the frame to its preferred layout; the constructor does not show it.
        pack();
    }

    private void buildLoggingOptions(MessageSource msgs, Panel panel) {
        GridBagConstraints c;

        // Use a GridBag layout
        panel.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        c.gridwidth = 1;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(2, 2, 2, 2);

        // Title
        c.gridy = 0;
        panel.add(new Label(msgs.getString("I0_OptionsLogging")), c);

        // Event logging level radio buttons
        CheckboxGroup group = new CheckboxGroup();
        // Each radio button is preselected only when the current level matches it. If the level
        // matches none of them, no button is selected and applying will set LEVEL_INFO.
        int level = EventLogger.getInstance().getLevel();

        noLoggingBox = new Checkbox(msgs.getString("I0_OptionsNoLogging"), level == EventLogger.LEVEL_OFF, group);
        c.gridy = 1;
        // Radio buttons are indented 10 pixels more than the title, for a left inset of 12.
        c.insets.left += 10;
        panel.add(noLoggingBox, c);

        logErrorsBox = new Checkbox(msgs.getString("I0_OptionsLogErrors"), level == EventLogger.LEVEL_ERROR, group);
        c.gridy = 2;
        panel.add(logErrorsBox, c);

        logWarningsBox = new Checkbox(msgs.getString("I0_OptionsLogWarnings"), level == EventLogger.LEVEL_WARNING, group);
        c.gridy = 3;
        panel.add(logWarningsBox, c);

        logAllBox = new Checkbox(msgs.getString("I0_OptionsLogAll"), level == EventLogger.LEVEL_INFO, group);
        c.gridy = 4;
        panel.add(logAllBox, c);

        // An empty label in column 1 with weight 1 takes all extra width, which keeps the radio
        // buttons against the left edge.
        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(new Label(" "), c);
    }

    private void buildReconnectOptions(MessageSource msgs, Panel panel) {
        GridBagConstraints c;
        TccClient client = TccClient.getInstance();
        int reconnectMode = client.getReconnectMode();
        int reconnectAttempts = client.getReconnectAttempts();
        int reconnectWaitSeconds = client.getReconnectWaitSeconds();

        // Use a GridBag layout
        panel.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        // The title and radio buttons span both the label column and the field column used below
        // them.
        c.gridwidth = 2;
        c.gridheight = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.insets = new Insets(2, 2, 2, 2);

        // Title
        c.gridy = 0;
        panel.add(new Label(msgs.getString("I0_OptionsReconnect")), c);

        // Reconnection mode radio buttons
        CheckboxGroup group = new CheckboxGroup();
        
        reconnectAlwaysBox = new Checkbox(msgs.getString("I0_OptionsReconnectAlways"),
                                          reconnectMode == TccClient.RECONNECT_AUTO, group);
        c.insets.left += 10;
        c.gridy = 1;
        panel.add(reconnectAlwaysBox, c);

        reconnectAskBox = new Checkbox(msgs.getString("I0_OptionsReconnectAsk"),
                                       reconnectMode == TccClient.RECONNECT_ASK, group);
        c.gridy = 2;
        panel.add(reconnectAskBox, c);

        reconnectNeverBox = new Checkbox(msgs.getString("I0_OptionsReconnectNever"),
                                         reconnectMode == TccClient.RECONNECT_NEVER, group);
        c.gridy = 3;
        panel.add(reconnectNeverBox, c);

        // Attempts and wait time fields
        c.gridwidth = 1;
        c.gridx = 0;
        c.gridy = 4;
        // Undoes the 10-pixel radio indent so the field labels line up with the title.
        c.insets.left -= 10;
        c.anchor = GridBagConstraints.WEST;
        panel.add(new Label(msgs.getString("I0_OptionsReconnectAttempts")), c);
        
        // The fields show the current values and are five columns wide.
        attemptsField = new TextField(Integer.toString(reconnectAttempts), 5);
        c.gridx = 1;
        panel.add(attemptsField, c);

        c.gridx = 0;
        c.gridy = 5;
        panel.add(new Label(msgs.getString("I0_OptionsReconnectWait")), c);
        
        waitField = new TextField(Integer.toString(reconnectWaitSeconds), 5);
        c.gridx = 1;
        panel.add(waitField, c);

        c.gridx = 1;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(new Label(" "), c);
    }

    /**
     * Each radio group is read in order, so its last choice is the fallback: if none of the first
     * three logging boxes is set, LEVEL_INFO is used, and if neither always nor ask is set,
     * RECONNECT_NEVER is used.
     */
    private void applyOptions() {
        EventLogger logger = EventLogger.getInstance();

        // Set logging level
        if(noLoggingBox.getState()) {
            logger.setLevel(EventLogger.LEVEL_OFF);
        } else if(logErrorsBox.getState()) {
            logger.setLevel(EventLogger.LEVEL_ERROR);
        } else if(logWarningsBox.getState()) {
            logger.setLevel(EventLogger.LEVEL_WARNING);
        } 
        else {
            logger.setLevel(EventLogger.LEVEL_INFO);
        }
        
        // Set reconnection options
        TccClient client = TccClient.getInstance();

        if(reconnectAlwaysBox.getState()) {
            client.setReconnectMode(TccClient.RECONNECT_AUTO);
        } else if(reconnectAskBox.getState()) {
            client.setReconnectMode(TccClient.RECONNECT_ASK);
        } else {
            client.setReconnectMode(TccClient.RECONNECT_NEVER);
        }

        // Text that does not parse as an int, such as an empty field or 12 with a trailing space,
        // leaves the client's previous attempts setting. The wait field below follows the same
        // rule, and each field is handled on its own.
        try {
            client.setReconnectAttempts(Integer.parseInt(attemptsField.getText()));
        } catch(NumberFormatException e) {
            // illegal field value so ignore input
        }

        try {
            client.setReconnectWaitSeconds(Integer.parseInt(waitField.getText()));
        } catch(NumberFormatException e) {
            // illegal field value so ignore input
        }
        
        // Close window
        dispose();
    }

    /**
     * Disposes without reading any control, so changes made in the window are dropped.
     */
    private void cancelOptions() {
        // Close window
        dispose();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of interface WindowListener
    //

    public void windowActivated(WindowEvent e) { }
    public void windowClosed(WindowEvent e) { }
    public void windowDeactivated(WindowEvent e) { }
    public void windowDeiconified(WindowEvent e) { }
    public void windowIconified(WindowEvent e) { }
    public void windowOpened(WindowEvent e) { }
    public void windowClosing(WindowEvent e) { cancelOptions(); }

    // Entry points for the button listeners
    static void apply(OptionsFrame frame) {
        // These package-level entry points let the button listeners reach the private apply and
        // cancel paths.
        frame.applyOptions();
    }

    static void cancel(OptionsFrame frame) {
        frame.cancelOptions();
    }
}
