package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Event log. Entries are kept, shown in an optional window, written to an
 * optional log file and echoed to the debug output depending on the level.
 */

public final class EventLogger {
    public static final int LEVEL_OFF = LogEntry.LEVEL_OFF;
    public static final int LEVEL_ERROR = LogEntry.LEVEL_ERROR;
    public static final int LEVEL_WARNING = LogEntry.LEVEL_WARNING;
    public static final int LEVEL_INFO = LogEntry.LEVEL_INFO;

    private static EventLogger instance = null;
    private Vector entries = new Vector();	// vector of LogEntry objects.
    private EventLogFrame window;	// Optional window
    private Writer writer;		// Optional log file writer
    private  int level = LEVEL_INFO; 	// default level
    private String logFileName; 	// Path of the log file, once opened

    public static EventLogger getInstance() {
        if (instance == null) {
            instance = new EventLogger();
        }
        return instance;
    }

    // Close and drop the shared instance.
    public static void destroy() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static void openLog(String location, String name){
    	EventLogger.getInstance().openLogFile(location, name);
    }

    public static void showLogWindow(MessageSource source){
        EventLogger.getInstance().showWindow(source);
    }

    /**
     * Close the log file and dispose of the window.
     */
    public void close(){
    	if (writer != null) {
            try {
                writer.close();
            }
            catch (IOException ex) { }
            writer = null;
        }
        if (window != null) {
            window.dispose();
            window = null;
        }
    }

    protected void finalize() {
        close();
    }

    public void showWindow(MessageSource source) {
        if (window == null) {
            String title = source.getString("I1_EventLog", new Object[] { source.getTitle() });
            window = new EventLogFrame(title);

      try{
	  	window.setIconImage(source.getIcon());
	  }catch (Exception ex){
	  	Log.logError("Caught the following while trying to set EventLong icon",ex);
	  }
            window.setEntries(entries);
            window.setSize(400, 400);
        }
        if (!window.isShowing()) {
            window.show();
        }
    }

    /**
     * Set the level. A level outside LEVEL_OFF..LEVEL_INFO is ignored.
     */
    public final void setLevel(int requestedLevel) {
        if ((requestedLevel >= 0)
                && (requestedLevel <= LogEntry.LEVEL_INFO)) {
            Log.debug("Changing logging level from " + level + " to " + requestedLevel);
            level = requestedLevel;
        }
    }

    public final int getLevel() {
        return level;
    }

    private int nextEntryNumber() {
        // Assumes that the entries are never deleted
        return entries.size() + 1;
    }

    public static void logInfo(String message) {
        EventLogger instance = EventLogger.getInstance();
        if (instance.getLevel() == LEVEL_INFO) {
            instance.addEntry(new LogEntry(LEVEL_INFO,
                    instance.nextEntryNumber(), message));
        }
    }

    public static void logWarning(String message) {
        EventLogger instance = EventLogger.getInstance();
        if (instance.getLevel() >= LEVEL_WARNING) {
            instance.addEntry(new LogEntry(LEVEL_WARNING,
                    instance.nextEntryNumber(), message));
        }
    }

    public static void logError(String message) {
        EventLogger instance = EventLogger.getInstance();
        if (instance.getLevel() >= LEVEL_ERROR) {
            instance.addEntry(new LogEntry(LEVEL_ERROR,
                    instance.nextEntryNumber(), message));
        }
    }

    /**
     * Open a log file in the given directory (or the platform's log directory
     * if that is not given) with the given name (or "tcc.log"). All entries
     * collected so far are written into it.
     */
    private void openLogFile(String dir, String fileName) {
        if (dir == null) {
            dir = TempDirectories.findUserTempDir();
        }
        if (fileName == null) {
            fileName = "tcc.log";
        }
        StringBuffer nameBuf = new StringBuffer(dir);

        nameBuf.append(TempDirectories.getFileSeparator());

        nameBuf.append(fileName);

        logFileName = nameBuf.toString();

        try {
            writer = new BufferedWriter(new FileWriter(logFileName));

            // Write out to the file all of the previous entries
            Enumeration e = entries.elements();
            while (e.hasMoreElements()) {
                writeEntry((LogEntry) e.nextElement());
            }
        } catch (Exception ex) {
            Log.logError("Can't open log file " + nameBuf, ex);
        }
    } // openLogFile

    // Get the log file name. Null if no log file has been opened.
    public final String getLogFileName() {
        return logFileName;
    }

    /**
     * Do all of the internal tasks to present or record any log entry.
     */
    private void addEntry(LogEntry entry) {
        try {
            entries.addElement(entry);
            displayEntry(entry);
            writeEntry(entry);
            echoEntry(entry);
        } catch (Exception ex) {
            // Failures to log are ignored.
        }
    }

    private void displayEntry(LogEntry entry) {
        if (window != null) {
            window.addEntry(entry);
        }
    }

    private void writeEntry(LogEntry entry) throws IOException {
        if (writer != null) {
            writer.write(entry.getLevelName());
            writer.write('\t');
            writer.write(LogEntry.entryNumberOf(entry));
            writer.write('\t');
            writer.write(entry.getTimestamp());
            writer.write('\t');
            writer.write(entry.getMessage());
            writer.write("\r\n");
            writer.flush();
        }
    }

    private void echoEntry(LogEntry entry) {
        switch (level) {
            case LEVEL_WARNING:
            case LEVEL_ERROR:
                if (Log.isEnabled(Log.ERROR)) {
                    Log.print(entry.getMessage());
                }
                break;

            case EventLogger.LEVEL_OFF:
                break;

            case EventLogger.LEVEL_INFO:
            default:
                if (Log.isEnabled(Log.DEBUG)) {
                    Log.debug(entry.getMessage());
                }
                break;
        } // level switch
    } // echoEntry

}
