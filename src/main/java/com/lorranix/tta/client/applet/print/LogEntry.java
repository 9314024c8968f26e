package com.lorranix.tta.client.applet.print;

import java.text.SimpleDateFormat;
import java.util.Date;

final class LogEntry implements ColumnSortable {
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFO = 3;

    public static final int COLUMN_THREAD = 1;
    public static final int COLUMN_TIME = 2;
    public static final int COLUMN_MESSAGE = 3;

    private static final SimpleDateFormat timestampFormat
            = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private final int level;
    private final long creationTimeMillis;
    private final int threadId;
    private final String threadIdText;
    private final String timestamp;
    private final String message;

    protected LogEntry(int level, int id, String message) {
        creationTimeMillis = System.currentTimeMillis();
        synchronized (timestampFormat) {
            timestamp = timestampFormat.format(new Date(creationTimeMillis));
        }
        this.message = message;
        this.level = level;
        this.threadId = id;
        this.threadIdText = Integer.toString(threadId);
    }

    public int getLevel() {
        return level;	// OK to return directly because it's immutable
    }

    // Return a titlecase name of the level, suitable for displaying in a window
    public String getLevelName() {
        String output;
        switch (level) {
            case LEVEL_ERROR:
                output = "Error";
                break;

            case LEVEL_WARNING:
                output = "Warning";
                break;

            case LEVEL_INFO:
                output = "Info";
                break;

            default:
                output = null;
        } // switch
        return output;
    }

    public String getMessage() {
        return message;
    }

    public int getThreadId() {
        return threadId;
    }

    public String getThreadIdText() {
        return threadIdText;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * Return a column value.
     */
    public String getColumn(int columnId) {
        String s = null;
        switch (columnId) {
            case COLUMN_MESSAGE:
                s = message;
                break;
            case COLUMN_THREAD:
                s = threadIdText;
                break;
            case COLUMN_TIME:
                s = timestamp;
                break;
            case 0:
                s = getLevelName();
                break;
        }
        return s;
    }

    public int compareByColumn(ColumnSortable object, int columnId) {
        if (object instanceof LogEntry) {
            LogEntry rhs = (LogEntry) object;
            switch (columnId) {
                case COLUMN_MESSAGE:
                    return message.compareTo(rhs.message);
                case COLUMN_THREAD:
                    return threadId - rhs.threadId;
                case COLUMN_TIME:
                    return (int) (creationTimeMillis - rhs.creationTimeMillis);
                case 0:
                    return level - rhs.level;
            }
            return 0;
        } else {
            throw new ClassCastException(object.getClass().toString());
        }
    }

    /**
     * Get the ID text of a log entry, as written into the log file.
     */
    static String threadIdOf(LogEntry le) {
        return le.threadIdText;
    }
} // LogEntry
