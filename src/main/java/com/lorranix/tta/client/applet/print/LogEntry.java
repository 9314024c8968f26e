/*
 * One immutable event-log record, holding its level, entry number, creation time, formatted
 * timestamp and message. Levels run from 0 (off) to 3 (info). Columns 1 to 3 are the entry number,
 * the time and the message, and column 0 is the level name. getColumn returns a column's text, and
 * compareByColumn orders two entries by one column. entryNumberOf gives the number text that is
 * written to the log file.
 */
package com.lorranix.tta.client.applet.print;

import java.text.SimpleDateFormat;
import java.util.Date;

final class LogEntry implements ColumnSortable {
    public static final int LEVEL_OFF = 0;
    public static final int LEVEL_ERROR = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_INFO = 3;

    public static final int COLUMN_EVENT = 1;
    public static final int COLUMN_TIME = 2;
    public static final int COLUMN_MESSAGE = 3;

    /**
     * A single formatter is shared by every entry, so the constructor formats under a lock on it,
     * because SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat timestampFormat
            = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private final int level;
    private final long creationTimeMillis;
    private final int entryNumber;
    private final String entryNumberText;
    private final String timestamp;
    private final String message;

    protected LogEntry(int level, int entryNumber, String message) {
        creationTimeMillis = System.currentTimeMillis();
        synchronized (timestampFormat) {
            timestamp = timestampFormat.format(new Date(creationTimeMillis));
        }
        this.message = message;
        this.level = level;
        this.entryNumber = entryNumber;
        this.entryNumberText = Integer.toString(entryNumber);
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

            // LEVEL_OFF and any level outside 1 to 3 have no name and give null.
            default:
                output = null;
        } // switch
        return output;
    }

    public String getMessage() {
        return message;
    }

    public int getEntryNumber() {
        return entryNumber;
    }

    public String getEntryNumberText() {
        return entryNumberText;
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
            case COLUMN_EVENT:
                s = entryNumberText;
                break;
            case COLUMN_TIME:
                s = timestamp;
                break;
            // Column 0 is the level name, and any column number not listed here gives null.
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
                case COLUMN_EVENT:
                    // Compares by entry number, so entries 3 and 7 give 3 - 7 = -4 and the earlier
                    // entry sorts first.
                    return entryNumber - rhs.entryNumber;
                case COLUMN_TIME:
                    return (int) (creationTimeMillis - rhs.creationTimeMillis);
                case 0:
                    return level - rhs.level;
            }
            return 0;
        } else {
            // Comparing with any other ColumnSortable type throws instead of returning an order.
            throw new ClassCastException(object.getClass().toString());
        }
    }

    /**
     * Get the ID text of a log entry, as written into the log file.
     */
    static String entryNumberOf(LogEntry le) {
        return le.entryNumberText;
    }
} // LogEntry
