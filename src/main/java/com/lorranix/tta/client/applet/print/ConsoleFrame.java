package com.lorranix.tta.client.applet.print;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;

/**
 * Stand-alone console window that starts the client from command-line arguments and exits the
 * process when the client reports a state change.
 */
public class ConsoleFrame extends Frame implements WindowListener, Runnable, StateListener {

    private Toolbar consoleView;

    public ConsoleFrame(String[] argv) {
	super("Console - Lorranix");

	TccClient tccClient = TccClient.getInstance();
	// Registered before readArgs, so this frame receives state changes from the start.
	tccClient.setClientListener(this);
	tccClient.readArgs(argv);

        // Open event log
        EventLogger.openLog(tccClient.getLogDir(), null);

	// Build console view
	consoleView = new Toolbar(this);
	consoleView.setClient(tccClient);
	addWindowListener(this);
	pack();
	show();
    }

    /**
     * The debug log opened in run() is closed here, when the frame is finalized.
     */
    protected void finalize() {
        Log.close();
    }

    public static void main(String argv[]) {
	Thread thread;

        // Display console and connection
        thread = new Thread(new ConsoleFrame(argv), "TCC");
        thread.run();
    }

    /**
     * Gives "TCC", followed by the applet name when an instance exists.
     */
    public String toString() {
	StringBuffer sb = new StringBuffer("TCC");
	TccClient app = TccClient.getInstance();

	if(app != null) {
	    sb.append(' ');
	    sb.append(app.getId());
	}

	return sb.toString();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of interface Runnable
    //

    public void run() {
	TccClient client = TccClient.getInstance();
	String logDir = client.getLogDir();
        String sep = TempDirectories.getFileSeparator();

	// Debug output goes to tcc.debug in the client log directory.
	Log.open(logDir + sep + "tcc.debug");
        Log.attach(4, this);

	// Connect to server
	client.run();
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
    public void windowClosing(WindowEvent e) {
	// This only stops the client. The frame is disposed and the process exits in onStateChanged.
	TccClient.getInstance().stop();
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Implementation of interface StateListener
    //
    public void onStateChanged(TccClient client) {
        // Any state change ends the whole process with status 0. finalize does not run at exit,
        // so the debug log is closed (and flushed) here.
        dispose();
        Log.close();
        System.exit(0);
    }
}
