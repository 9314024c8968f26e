/*
 * Progress dialog with a message line, an activity bar and a button row, above an optional
 * read-only details area the user can show or hide with a checkbox. The constructor builds the
 * panels and reads the session settings for whether details start shown and whether they may be
 * toggled. display then adds the root panel, measures a sample row in a throwaway dialog placed at
 * the screen's bottom-right corner, and sizes the bar and the SizedPanel height from it before
 * packing. Callers drive the dialog through setMessage, updateProgress, appendDetail and the start
 * and stop methods. switchToCloseOnly turns cancelling into confirming, and both of those paths
 * pause the bar and call releaseResources on the SessionContext.
 */
package com.lorranix.tta.client.dialogs;

import com.lorranix.tta.client.bootstrap.LaunchSettings;
import com.lorranix.tta.client.bootstrap.Transport;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.PlatformInfo;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;

public class DetailsDialog extends BaseDialog implements ItemListener, ActionListener {
	private Panel bottomRow;
	private SizedPanel buttonRow;
	private Panel middleRow;
	private Panel topRow;
	private SizedPanel messageHolder;
	private Panel detailsHolder;
	private Panel northPanel;
	private Panel rootPanel;
	private ActivityBar progressIndicator;
	private Checkbox detailsCheckbox;
	private TextArea detailsArea;
	private Button closeButton;

	private Transport policyContext = null;
	private LaunchSettings passwordPolicy = null;

	private boolean done = false;

	private SessionContext dialogHost;

	private Frame parentFrame;
	private boolean closeOnly = false;

	public DetailsDialog(Frame parent, URL url, Transport transport, SessionContext host, String title) {
		super(parent, url, false, false, title);
		parentFrame = parent;

		dialogHost = host;

		this.labelCount = 1;

		labels = new Label[labelCount];
		labels[0] = null;

		boolean showInitially = false;
		boolean allowToggle = false;

		// Without session settings, details start hidden and the checkbox is offered only when
		// SessionApplet.isDirectMode is false.
		if (transport != null) {
			passwordPolicy = transport.getSessionInfo();
		}

		if (passwordPolicy != null) {
			showInitially = passwordPolicy.isLaunchDetailsInitiallyShown();
			allowToggle = passwordPolicy.isLaunchDetailsActive();
		} else if (SessionApplet.isDirectMode() == false) {
			allowToggle = true;
		}

		// northPanel stacks three rows (message, activity bar, buttons), and detailsHolder fills
		// the centre. Adding or removing detailsArea therefore changes only the lower part of the
		// dialog.
		rootPanel = new Panel();
		rootPanel.setLayout(new BorderLayout());

		northPanel = new Panel();
		northPanel.setLayout(new GridLayout(3,1));
		rootPanel.add(northPanel, "North");

		detailsHolder = new Panel();
		detailsHolder.setLayout(new GridLayout(1,1));
		rootPanel.add(detailsHolder, "Center");

		topRow = new Panel();
		topRow.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		middleRow = new Panel();
		middleRow.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		bottomRow = new Panel();
		bottomRow.setLayout(new FlowLayout(FlowLayout.CENTER,2,2));

		northPanel.add(topRow);
		northPanel.add(middleRow);
		northPanel.add(bottomRow);

		progressIndicator = new ActivityBar(getMode(), getSecondaryState());
		middleRow.add(progressIndicator);

		messageHolder = new SizedPanel();
		messageHolder.setLayout(new BorderLayout(0,0));
		topRow.add(messageHolder);

		buttonRow = new SizedPanel();
		buttonRow.setLayout(new BorderLayout(0,0));
		bottomRow.add(buttonRow);

		// A null title text falls back to the W0_NoMsg message.
		String msg = getTitleText();
		if (msg == null) {
			msg = Messages.getMessage("W0_NoMsg");
		}

		labels[0] = new Label(msg, 0);
		messageHolder.add(labels[0], "West");

		detailsCheckbox = new Checkbox(Messages.getMessage("I0_CbxDetails"),
				showInitially);
		detailsCheckbox.addItemListener(this);

		// When toggling is not allowed, the checkbox is still created and listened to.
		// isDetailsShown and showDialog still read its initial state, even though the user never
		// sees it.
		if (allowToggle) {
			buttonRow.add(detailsCheckbox, "West");
		}

		buttonRow.add(cancelButton, "East");

		detailsArea = new TextArea(5, 50);
		detailsArea.setEditable(false);

		if (showInitially) {
			detailsHolder.add(detailsArea);
		}

		// The close button is created now but only shown after switchToCloseOnly swaps it in for
		// cancel.
		closeButton = new Button(Messages.getMessage("I0_BtnClose"));
		closeButton.setBackground(defaultBackground);
		closeButton.addActionListener(this);
	}


	/**
	 * Returns the details area's preferred width and the height of a sample row made of a label, a
	 * button and a checkbox. Preferred sizes depend on the native peers and fonts, so these
	 * components are put into a real dialog that is packed, shown at the bottom-right screen
	 * corner and then disposed. A component has only one parent, so adding detailsArea here takes
	 * it out of detailsHolder.
	 */
	private Dimension measureDetails(Frame parent) {
		final Dialog measureDialog = new Dialog(parent);

		measureDialog.add(detailsArea);

		final Container samplePanel = new Panel();
		((Panel)samplePanel).setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
		samplePanel.add(new Label("text"));
		samplePanel.add(new Button("button"));
		samplePanel.add(new Checkbox("checkbox",true));

		measureDialog.add(samplePanel);
		measureDialog.pack();

		Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
		measureDialog.setLocation(ds.width-1, ds.height-1);
		measureDialog.setVisible(true);

		Dimension resultDim = detailsArea.getPreferredSize();
		Dimension sampleDim = samplePanel.getPreferredSize();
		Dimension preferredSize = new Dimension(resultDim.width, sampleDim.height);

		measureDialog.setVisible(false);
		measureDialog.dispose();

		return preferredSize;
	}

	/**
	 * Adds rootPanel, then measures, then packs with the new sizes. setHeight is a static call on
	 * SizedPanel, not a call on one particular panel.
	 */
	public void display() {
		addComponent(rootPanel, 0, 0, 1, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST);
		final Dimension dim = measureDetails(parentFrame);
		progressIndicator.setPreferredWidth(dim.width);
		SizedPanel.setHeight(dim.height);
		pack();
	}

	public void startProgress() {
		progressIndicator.resume();
	}

	public void stopProgress() {
		progressIndicator.pause();
	}

	public void setBackground(Color c) {
		if (topRow != null) {
			c = defaultBackground;
			messageHolder.setBackground(c);
			buttonRow.setBackground(c);
			topRow.setBackground(c);
			middleRow.setBackground(c);
			bottomRow.setBackground(c);
			detailsArea.setBackground(c);
		}
		super.setBackground(c);
	}

	// Reports the cancellation to the host, unless only closing is offered
	protected void cancel() {
		if (!closeOnly) {
			String errMsg = Messages.getMessage("E1_ThdCan");
			dialogHost.showMessage(16384, errMsg);

			progressIndicator.pause();
			super.cancel();
			dialogHost.releaseResources();
		} else {
			// In close-only mode cancelling ends the dialog the same way OK does, without the
			// cancellation message to the host.
			confirm();
		}
	}

	// Releases the host's resources and stops the progress bar before confirming
	protected void confirm() {
		dialogHost.releaseResources();
		progressIndicator.pause();
		super.confirm();
	}

	/**
	 * Ticking or unticking the checkbox adds or removes detailsArea and repacks, since the
	 * dialog's size changes.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == detailsCheckbox) {
			if (detailsCheckbox.getState()) {
				showDetails();
			} else {
				hideDetails();
			}
		}
	}

	private void showDetails() {
		detailsHolder.add(detailsArea);
		relayout(true);
	}

	private void hideDetails() {
		detailsHolder.remove(detailsArea);
		relayout(true);
	}

	public void expandDetails() {
		showDetails();
		detailsCheckbox.setState(true);
	}

	public boolean isDetailsShown() {
		return detailsCheckbox.getState();
	}

	/**
	 * Each call adds one line. The area is not editable by the user, but append still works.
	 */
	public void appendDetail(String detail) {
		detailsArea.append(detail);
		detailsArea.append("\n");
	}

	/**
	 * After this call, cancel() goes to confirm(), so the host is no longer told of a
	 * cancellation.
	 */
	public void switchToCloseOnly() {
		closeOnly = true;
		buttonRow.remove(cancelButton);
		buttonRow.add(closeButton, "East");
		relayout(false);
	}

	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		// The close button goes straight to the base confirm, skipping this class's confirm, so
		// releaseResources and pause are not called on that path.
		if (e.getSource() == closeButton) {
			super.confirm();
		}
	}

	public void resetProgress() {
		progressIndicator.complete();
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * The old label is replaced by a new one rather than having its text changed. The rows are
	 * then laid out again at the current dialog size, without repacking.
	 */
	public void setMessage(String message) {
		setTitleText(message);
		messageHolder.remove(labels[0]);
		labels[0] = null;
		labels[0] = new Label(message, 0);
		messageHolder.add(labels[0], "West");
		relayout(false);
	}

	public void updateProgress(int num, int downloaded, int total) {
		progressIndicator.setProgress(num, downloaded, total);
	}

	/**
	 * The launch timeout in ms and the number of timers; the progress bar of a dialog made
	 * after these calls starts from them.
	 */
	public void setTimeout(int millis) {
		setMode(millis);
	}

	public void setDialogLayout(int timers) {
		setSecondaryState(timers);
	}

	/**
	 * true repacks the whole dialog and, when PlatformInfo.getBrowserId returns 2, also forces
	 * doLayout and validateTree. false only lays out each row panel again at its current size.
	 * Both paths end with repaint.
	 */
	private void relayout(boolean sizeChanged) {
		if (sizeChanged) {
			pack();
			if (PlatformInfo.getBrowserId()==2) {
				doLayout();
				validateTree();
			}
		} else {
			topRow.doLayout();
			middleRow.doLayout();
			bottomRow.doLayout();
			messageHolder.doLayout();
			buttonRow.doLayout();
		}
		repaint();
	}

	/**
	 * Re-adds the details area before showing, because measureDetails moved it into the throwaway
	 * dialog.
	 */
	public void showDialog() {
		if (detailsCheckbox.getState()) {
			showDetails();
		}
		super.showDialog();
	}
}
