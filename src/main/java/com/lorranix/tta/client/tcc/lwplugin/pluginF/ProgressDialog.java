package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.NumberFormat;

/**
 * A window showing transfer progress. run() polls the ProgressSource on its own thread until
 * dispose(). Both the Cancel button and closing the window cancel the source.
 */
public class ProgressDialog extends Frame
    implements Runnable, WindowListener
{
    /** The text name of the source file or directory. */
    private String sourceName;
    /** The text name of the destination directory. */
    private String destinationName;
    /** The total size of the transfer */
    private int totalSize;
    /** The kilobyte counter and remaining time display. */
    private Label completeLabel = new Label();
    private Label timeLabel = new Label();
    /** The object that reports progress and can be cancelled. */
    private ProgressSource progressSource;
    /** The time at which the transfer was begun, used to evaluate transfer rate. */
    private long startTime;
    /**
     * NumberFormat is used to format kilobyte counter and transfer rates.
     * PercentFormat is the implicit scaling by 100.
     */
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();
    private NumberFormat percentFormat = NumberFormat.getPercentInstance();
    /** The visual progress bar. */
    private ProgressBar progressBar;
    /** Set once the dialog is disposed; ends the update loop. */
    private volatile boolean closed = false;
    /** Pause between progress indicator updates. */
    private int sleepInterval = 100;
    /** Source of text messages */
    private final MessageSource resources;

    /**
     * Creates a dialog box that displays transfer progress.
     * @param progressSource The object that provides progress feedback via the
     *                       getProgress method.  An internal reference to this
     *                       object is maintained as long as the dialog box exists.
     * @param resources Source of localized text strings.
     * @param title The text to use as the dialog box title
     * @param sourceName The text string to use as the source field
     * @param destinationName The text string to use as the destination field
     * @param totalSize The total number of bytes that will be transferred
     */
    public ProgressDialog(ProgressSource progressSource, MessageSource resources,
                          String title, String sourceName, String destinationName, int totalSize) {
        super(title);
        try {
            setIconImage(resources.getIcon());
        } catch (Exception e) {
            DebugLog.logExceptionWithMessage("Caught the following while trying to set ProgressDialog icon", e);
        }

        this.progressSource = progressSource;
        this.sourceName = sourceName;
        this.destinationName = destinationName;
        this.totalSize = totalSize;
        this.resources = resources;

        // Kilobyte figures show one decimal (1536 bytes gives "1.5"), and the percentage shows
        // none.
        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        percentFormat.setMaximumFractionDigits(0);

        // The dialog listens to itself so closing the window goes through cancel().
        addWindowListener(this);

        setLayout(new GridBagLayout());
        setBackground(SystemColor.control);
        setForeground(SystemColor.controlText);
        buildLayout();
        pack();
    }

    private void buildLayout() {
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(2,2,2,2);

        // Add the components to the first column
        gbc.gridy = 0; add(new Label(resources.getString("I0_LabelSource")),gbc);
        gbc.gridy = 1; add(new Label(resources.getString("I0_LabelDestination")),gbc);
        gbc.gridy = 2; add(new Label(resources.getString("I0_LabelComplete")),gbc);
        gbc.gridy = 3; add(new Label(resources.getString("I0_LabelTimeRemaining")),gbc);

        // The second column
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Source field
        gbc.gridy = 0;
        add(new Label((sourceName == null) ? "" : sourceName),gbc);

        // Destination field
        gbc.gridy = 1;
        add(new Label((destinationName == null) ? "" : destinationName),gbc);

        // The kilobytes and time labels
        gbc.gridy = 2; add(completeLabel,gbc);
        gbc.gridy = 3; add(timeLabel,gbc);

        // The cancel button
        gbc.gridx = 1;
        gbc.gridy = 5;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        Button b = new Button(resources.getString("I0_LabelCancel"));
        b.addActionListener(new CancelListener(this)); 
        add(b,gbc);

        // The progress bar
        gbc.gridy = 4;
        gbc.gridx = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 2;
        gbc.weightx = 1.0;
        // "insets" field is public
        gbc.insets.bottom = 5;
        gbc.insets.top = 5;

        // The bar's range is 0..totalSize, so updateProgress must pass byte counts within it or
        // setPosition throws.
        progressBar = new ProgressBar(0, totalSize);
        add(progressBar,gbc);
    }

    /**
     * The actual work of updating the kilobyte count and transfer rates.
     * @param progress The number of bytes that have been transferred so far
     */
    public void updateProgress(int progress) {
        // Calculate the transfer rate in bytes per second
        int elapsed = (int)(System.currentTimeMillis() - startTime);
        // The rate is in bytes per second; 51200 bytes in 2000 ms gives 25600. The long multiply
        // stops progress*1000 overflowing an int past about 2,147,483 bytes. An elapsed time of 0
        // gives a rate of 0 instead of dividing by zero.
        int rate = (elapsed == 0) ? 0 : (int) ((long) progress * 1000 / elapsed);

        // Update the kilobyte counts
        String completedKb = numberFormat.format(progress / 1024.0);
        String totalKb = numberFormat.format(totalSize / 1024.0);
        // The percent format multiplies by 100: 0.25 becomes "25%".
        String percent = percentFormat.format((double) progress / (totalSize));
        String rateStr = numberFormat.format(rate / 1024.0);

        String newText = resources.getString("I4_Completed", new Object[] {completedKb,totalKb,percent,rateStr});
        // The label is set only when its text changes, so it does not repaint on every poll.
        if (!newText.equals(completeLabel.getText())) {
            completeLabel.setText(newText);
        }

        // Update the remaining time estimate
        int time = (rate == 0) ? 0 : ((totalSize - progress) / rate);
        String timeString = null;
        // The estimate is in whole seconds; 1,048,576 bytes left at 25600 B/s gives 40 s and uses
        // I1_Time. 150 s gives 2 minutes 30 seconds through I2_Time. A rate of 0 shows 0.
        if (time < 60) {
            timeString = resources.getString("I1_Time", new Object[] { new Integer(time) });
        } else {
            Integer seconds = new Integer(time % 60);
            Integer minutes = new Integer(time / 60);
            timeString = resources.getString("I2_Time", new Object[] { minutes, seconds } );
        }
        if (!timeString.equals(timeLabel.getText())) {
            timeLabel.setText(timeString);
        }

        // Finally, update the progress bar
        if (progressBar.getPosition() != progress) {
            // A value outside 0..totalSize throws here. run() catches that, ends the loop and
            // disposes the dialog.
            progressBar.setPosition(progress);
        }
    }

    /**
     * An enhanced version of show that centers the dialog box
     * on the default screen, and also begins keeping track of
     * the transfer rate.
     */
    public void show() {
        // The dialog is centred, then shown. startTime is taken after super.show(), so rates count
        // from when the dialog appears; before that, startTime is 0.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension mySize = getSize();

        setLocation((screenSize.width - mySize.width) / 2,
                    (screenSize.height - mySize.height) / 2);
        super.show();
        startTime = System.currentTimeMillis();
    }

    private void cancel() {
        // A null source is skipped, and the dialog is disposed either way.
        if (progressSource != null) {
            progressSource.cancel();
        }
        dispose();
    }

    /**
     * Set the update interval in milliseconds. By default
     * it is 100 ms.
     */
    public void setSleepInterval(int interval) {
        sleepInterval = interval;
    }

    /**
     * Disposes of the dialog box and signals the update loop to exit.
     */
    public void dispose() {
        // closed is set before super.dispose(), so the update loop stops at its next check.
        closed = true;
        super.dispose();
    }

    /**
     * The update loop; keeps the progress indicator up to date.
     */
    public void run() {
        try {
        // The loop polls every sleepInterval ms. Interrupts are ignored, so only closed ends it
        // normally. Any exception from polling or updating is logged and disposes the dialog.
        while (!closed) {
            updateProgress(progressSource.getProgress());
            try { Thread.sleep(sleepInterval); } catch (InterruptedException ie) { }
        }
        } catch (Exception e) {
            DebugLog.logExceptionWithMessage("Caught the following during the update loop", e);
            dispose();
        }
    }

    // WindowListener methods

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * Closing the window cancels the transfer rather than just hiding the dialog.
     */
    public void windowClosing(WindowEvent e) {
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

/**
 * Lets the Cancel button's listener cancel the dialog.
 */

    static void cancelDialog(ProgressDialog dialog) {
        // cancel() is private; this package-level static method is how CancelListener reaches it.
        dialog.cancel();
    }
}
