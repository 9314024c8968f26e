/*
 * Shows a window with source and destination names, a completed-amount line, the estimated time
 * remaining and a progress bar, plus a cancel button wired to an ActionHandler. The constructor
 * builds the grid layout once. show centers the window and starts the clock that updateProgress
 * uses for transfer rates. run is meant for its own thread: until the window is disposed, it polls
 * the ProcessHandle's exit code as a byte count every updateInterval milliseconds. Closing the
 * window stops the handle and disposes the window, which sets the flag that ends the polling loop.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.applet.util.Log;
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

public class ProgressDialog extends Frame implements Runnable, WindowListener {
	private String sourceName, destName;
	private int total;

	private Label
		completedLabel = new Label(),
		timeLabel = new Label();
	private ProcessHandle source;
	private long startTime;
	private NumberFormat numberFormat = NumberFormat.getNumberInstance(),
		percentFormat = NumberFormat.getPercentInstance();
	private ProgressBar progressBar;
	/**
	 * Volatile so that the polling loop in run, on another thread, sees the write made by dispose.
	 */
	private volatile boolean closed = false;
	/**
	 * Milliseconds that run sleeps between polls; it can be changed with setUpdateInterval.
	 */
	private int updateInterval = 100;
	private final MessageSource messages;

	public ProgressDialog(ProcessHandle source, MessageSource messages, String title,
		String sourceName, String destName,
		int total
	) {
		super(title);

		// A failure to set the icon is logged and ignored, so the window is still built.
		try {
			this.setIconImage(messages.getIcon());
		}
		catch (Exception e) {
			Log.error("Caught the following while trying to set ProgressDialog icon", e);
		}

		this.source = source;
		this.sourceName = sourceName;
		this.destName = destName;
		this.total = total;
		this.messages = messages;

		// Kilobyte figures always show exactly one decimal and percentages none.
		numberFormat.setMaximumFractionDigits(1);
		numberFormat.setMinimumFractionDigits(1);
		percentFormat.setMaximumFractionDigits(0);

		addWindowListener(this);
		setLayout(new GridBagLayout());
		setBackground(SystemColor.control);
		setForeground(SystemColor.controlText);
		buildLayout();
		pack();
	}

	private void buildLayout() {
		GridBagConstraints c = new GridBagConstraints();

		c.gridx = 0;
		c.gridwidth = 1;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		c.weightx = 0; c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(2,2,2,2);

		// The left column holds four caption labels in rows 0 to 3; the value labels go in the
		// same rows of column 1.
		int row=0;
		c.gridy = row++;
		add(new Label(messages.getString("I0_LabelSource")), c);
		c.gridy = row++;
		add(new Label(messages.getString("I0_LabelDestination")), c);
		c.gridy = row++;
		add(new Label(messages.getString("I0_LabelComplete")), c);
		c.gridy = row++;
		add(new Label(messages.getString("I0_LabelTimeRemaining")), c);

		row = 0;
		c.gridx = 1;
		c.weightx = 1;

		c.fill = GridBagConstraints.HORIZONTAL;

		// A null name shows as an empty label.
		String
			s = (sourceName == null ? "" : sourceName),
			d = (destName == null ? "" : destName);
		c.gridy = row++;
		add(new Label(s), c);

		c.gridy = row++;
		add(new Label(d), c);

		c.gridy = row++;
		add(completedLabel, c);

		c.gridy = row++;
		add(timeLabel, c);


		// The cancel button goes in row 5 of the right column, anchored east and not stretched.
		row = 5;
		c.gridx = 1;
		c.gridy = row++;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		Button cancel = new Button(messages.getString("I0_LabelCancel"));
		cancel.addActionListener(new ActionHandler(this));
		add(cancel, c);

		// The progress bar fills row 4 across both columns, with wider top and bottom insets.
		row = 4;
		c.gridy = row;
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = 2;
		c.weightx = 1;
		c.insets.bottom = 5;
		c.insets.top = 5;
		// The bar's range is 0 to total, so raw byte counts are passed straight through, and a
		// count outside that range makes setValue throw.
		progressBar = new ProgressBar(0, total);
		add(progressBar, c);
	}

	/**
	 * Shows the number of bytes completed so far for an operation
	 * and the estimated time remaining.
	 * @param x the number of bytes completed so far
	 */
	public void updateProgress(int x) {
		int elapsed = (int)(System.currentTimeMillis()-startTime);
		// Scaling happens before division. Example: 5000 bytes after 2000 ms gives 5000 * 1000 /
		// 2000 = 2500 bytes/s.
		int rate = (elapsed == 0 ? 0 : (int)(((long)x*1000)/elapsed)); // bytes/s
		// For example, x = 5120 and total = 10240 give "5.0", "10.0" and "50%".
		String
			completed = numberFormat.format(x/1024.0),
			size = numberFormat.format(total/1024.0),
			percent = percentFormat.format(((double)x)/total),
			transferRate = numberFormat.format(rate/1024.0);
		String str = messages.getString("I4_Completed", new Object[]{completed, size, percent, transferRate});
		// A label is only reset when its text actually changes, so a repeated poll causes no extra
		// relayout.
		if (!str.equals(completedLabel.getText())) {
			completedLabel.setText(str);
		}

		// The remaining bytes divided by bytes per second give whole seconds; for example, a total
		// of 10000, an x of 5000 and a rate of 2500 give 2. A rate of 0 shows 0.
		int left = (rate == 0 ? 0 : (total-x)/rate);
		str = null;
		// Under a minute, the one-argument message is used; otherwise minutes and seconds are
		// split, so 125 becomes 2 and 5.
		if (left < 60) {
			Integer seconds = new Integer(left);
			str = messages.getString("I1_Time", new Object[]{seconds});
		} else {
			Integer
				seconds = new Integer(left%60),
				minutes = new Integer(left/60);
			str = messages.getString("I2_Time", new Object[]{minutes, seconds});
		}
		if (!str.equals(timeLabel.getText())) {
			timeLabel.setText(str);
		}

		if (progressBar.getValue() != x) {
			progressBar.setValue(x);
		}
	}

	public void show() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dialogSize = getSize();
		// The window is centered on the screen using the size that pack set in the constructor.
		setLocation((screenSize.width-dialogSize.width)/2, (screenSize.height-dialogSize.height)/2);
		super.show();
		// The clock starts only after the window is shown, so rates are measured from when it
		// becomes visible.
		startTime = System.currentTimeMillis();
	}

	private void cancel() {
		// With no handle, cancelling only closes the window.
		if (source != null) { source.stop(); }
		dispose();
	}

	public void setUpdateInterval(int ms) { updateInterval = ms; }

	public void dispose() {
		// The flag is set before the window is released, so that run's loop exits on its next
		// check.
		closed = true;
		super.dispose();
	}

	public void run() {
		try {
			while (!closed) {
				// The handle's exit code is read as the number of bytes completed.
				updateProgress(source.getExitCode());
				try {
					// An interrupt is ignored; only the closed flag ends the loop.
					Thread.sleep(updateInterval);
				} catch (InterruptedException e) {}
			}
		} catch (Exception e) {
			Log.error("Caught the following during the update loop", e);
			dispose();
		}
	}

	/**
	 * Closing the window acts as a cancel and stops the handle.
	 */
	public void windowClosing(WindowEvent e) { cancel(); }
	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	/**
	 * Gives package classes access to the private cancel.
	 */
	static void requestCancel(ProgressDialog dialog) { dialog.cancel(); }

}
