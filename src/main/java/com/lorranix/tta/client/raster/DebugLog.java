package com.lorranix.tta.client.raster;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Hashtable;

/**
 * Debug logging with runtime control of trace flags.
 * <br>Debug, ack, packet and response logs are kept per thread group.
 */
public class DebugLog {

    private static final String PACKETS_NAME = "packets";

    /**
     * Current number of entries written by {@link #logStdout}
     */
    public static int logCount = 0;

    /*
     * Trace flag bits
     */
    public static final int TRACE_GENERAL = 1;

    /**
     * Each flag is a single bit so that categories can be ORed into one mask.
     */
    public static final int TRACE_INPUT = 2;

    public static final int TRACE_DISPLAY = 4;

    public static final int TRACE_ERROR = 8;
    
    public static final int TRACE_WARN = 16;
    
    /**
     * Enables the ack log
     */
    public static final int TRACE_CURSOR = 32;

    /**
     * Enables the packet log
     */
    public static final int TRACE_NETWORK = 64;

    /**
     * Enables the response time log
     */
    public static final int TRACE_TIMING = 128;

    /**
     * Default trace flags
     */
    public static int defaultFlags = TRACE_GENERAL | TRACE_INPUT | TRACE_DISPLAY 
                                     | TRACE_ERROR | TRACE_WARN | TRACE_TIMING;

    /**
     * Extended trace flags
     */
    public static int extendedFlags = defaultFlags | TRACE_CURSOR | TRACE_NETWORK;
    

    /**
     * Logging levels currently set to log
     */
    private static int traceFlags;
    
    /**
     * Used to suppress System.out
     */
    private static boolean stdoutEnabled = true;

    /**
     * Debug log writers per key
     */
    private static Hashtable debugWriters = new Hashtable();
    
    /**
     * Writers for ack, packet and response logs per key
     */
    private static Hashtable ackWriters = new Hashtable();
    /**
     * All writer tables are keyed by the decimal string of the current thread group's hashCode, so
     * every thread in a group writes to the same files.
     */
    private static Hashtable packetWriters = new Hashtable();
    private static Hashtable responseWriters = new Hashtable();

    /*
     * Base file names of the logs per key
     */
    private static Hashtable logNames = new Hashtable();


    /** 
     * Used to silence System.out.
     *
     */
    public static void setStdoutEnabled(boolean isEnabled) {
        stdoutEnabled = isEnabled;
    }



    /**
     * Registers the base file name "xde" + logName under the key logName.
     * 
     * @param logName Key and part of the base file name.
     */
    public static void setLogName(String logName) {
        // Example: setLogName("123") registers base name "xde123" under key "123".
        DebugLog.putLogName(logName, "xde" + logName);
    }
    

    /**
     * Sets the base filename for log output under the given key.
     * Files used will be of the form 
     * &lt;logName&gt;.acks and &lt;logName&gt;.pckts for base <br>
     * name of &lt;logName&gt;.
     * 
     * @param key Key used for lookup of log name.
     * @param logName Base file name against which type specific suffixes are appended.
     */
    public static void putLogName(String key, String logName) {

        // The log methods look names up by the thread-group key string, so only names registered
        // under that string are opened automatically. Hashtable rejects a null key or value with
        // NullPointerException.
        logNames.put(key, logName);
    }

    
    /**
     * Open debug log under the given key and 
     * filename $logName.debug
     */
    public static void openDebugLog(String key, String logName) {

        if (DebugLog.debugWriters == null) {
            DebugLog.debugWriters = new Hashtable();
        }

        try {
            // FileWriter truncates an existing file. A failed open leaves any earlier writer under
            // the key in place.
            PrintWriter pw = new PrintWriter(new FileWriter(logName + ".debug"));
            DebugLog.debugWriters.put(key, pw);
        }
        catch (IOException e) {
            System.err.println("Couldn't open debug log for " + logName);
            System.err.flush();
        }
    }

    
    /**
     * Open ack log under the given key and 
     * filename $logName.acks
     */
    public static void openAckLog(String key, String logName) {

        if (DebugLog.ackWriters == null) {
            DebugLog.ackWriters = new Hashtable();
        }
        try {
            PrintWriter pw = new PrintWriter(new FileWriter(logName + ".acks"));
            DebugLog.ackWriters.put(key, pw);
        } 
        catch (IOException e) {
            System.err.println("Couldn't open ack log for " + logName);
            System.err.flush();
        }
    }

    
    /**
     * Open packet log under the given key and 
     * filename $logName.pckts
     */
    public static void openPacketLog(String key, String logName) {
        if (DebugLog.packetWriters == null) {
            DebugLog.packetWriters = new Hashtable();
        }

        try {
            PrintWriter pw = new PrintWriter(new FileWriter(logName + ".pckts"));
            DebugLog.packetWriters.put(key, pw);
        }
        catch (IOException e) {
            System.err.println("Couldn't open packet log for " + logName);
            System.err.flush();
        }
    }

    
    /**
     * Open response time log under the given key and 
     * filename $logName.resp
     */
    public static void openResponseLog(String key, String logName) {
        if (DebugLog.responseWriters == null) {
            DebugLog.responseWriters = new Hashtable();
        }

        try {
            PrintWriter pw = new PrintWriter(new FileWriter(logName + ".resp"));
            DebugLog.responseWriters.put(key, pw);
        }
        catch (IOException e) {
            System.err.println("Couldn't open response log for " + logName);
            System.err.flush();
        }
    }

    
    /**
     * Returns the writer stored in {@link #debugWriters} for the current
     * Thread's thread group, or one on System.err if there are no debug writers
     */
    private static PrintWriter getDebugWriter(String key) {
        PrintWriter pw = null;
        if (DebugLog.debugWriters != null) {
            // Looks up by the current thread group's key, and returns null when no debug log is
            // open for that group. The System.err writer is only used when debugWriters is null.
            pw = (PrintWriter) DebugLog.debugWriters.get(Integer.
                    toString(Thread.currentThread().getThreadGroup().hashCode()));
        }
        else {
            pw = new PrintWriter(System.err);
        }

        return pw;
    }

    /**
     * Returns the writer stored under key in writers, opening fileName and
     * storing a writer on it if none is stored yet.
     */
    private static synchronized PrintWriter openLazily(Hashtable writers, String key,
                                                       String fileName) throws IOException {
        PrintWriter pw = (PrintWriter) writers.get(key);
        if (pw == null) {
            pw = new PrintWriter(new FileWriter(fileName));
            writers.put(key, pw);
        }
        return pw;
    }

    /**
     * Set bit flags which decide which debug levels are actually output.
     */
    public static void setTraceFlags(int traceFlags) {
        // Replaces every flag at once, and a bit left out disables that category. The initial
        // value 0 logs nothing until this is called.
        DebugLog.traceFlags = traceFlags;
    }

    public static int getTraceFlags() {
        return traceFlags;
    }

    /**
     * Only log while TRACE_CURSOR bit set
     */
    public static void logAck(long mess) {
        PrintWriter pw = null;
        String key = Integer.toString(Thread.currentThread().
                                      getThreadGroup().hashCode());
        // The writer is opened on the first entry, from the name registered in logNames. With no
        // name registered for this thread group, the entry is dropped silently.
        if ((DebugLog.traceFlags & DebugLog.TRACE_CURSOR) != 0) {
            pw = (PrintWriter) DebugLog.ackWriters.get(key);

            // create only writer if not already opened
            if (pw == null) {
                String logFileBase;
                logFileBase = (String) logNames.get(key);
                if (logFileBase == null) {
                    // no log name registered for this key, ignore
                    return;
                }
                String fileName = logFileBase + ".acks";
                try {
                    pw = openLazily(DebugLog.ackWriters, key, fileName);
                }
                catch (IOException io) {
                    System.err.println("IOException trying to open AIP " +
                                       "acknowlegment log " +
                                       fileName + " (Execption message: " +
                                       io.getMessage() + ")");
                    return;
                }
            }
            if (pw != null) {
                String logEntry = ((new Date()).toString() + 
                                   "Thread: " + 
                                   Thread.currentThread().getName() + "\t" + 
                                   Long.toString(mess));
                pw.println(logEntry);
                pw.flush();
            }
            else {
                System.err.println("No ack sink for " + Thread.currentThread().
                                   getThreadGroup().hashCode());
                System.err.flush();
            }
        }
    }

    /**
     * Only log while TRACE_NETWORK bit set
     */
    public static void logPacket(int no, String mess) {
        if ((DebugLog.traceFlags & DebugLog.TRACE_NETWORK) != 0) {
            PrintWriter pw = null;
            String key = Integer.toString(Thread.currentThread().
                                          getThreadGroup().hashCode());

            pw = (PrintWriter) DebugLog.packetWriters.get(key);

            // create new log file if none created
            if (pw == null) {
                String logFileBase;
                logFileBase = (String) logNames.get(key);
                if (logFileBase == null) {
                    // no log name registered for this key, ignore
                    return;
                }
                String fileName = logFileBase + ".pckts";
                try {
                    pw = openLazily(DebugLog.packetWriters, key, fileName);
                }
                catch (IOException io) {
                    System.err.println("Could not open AIP packet log " +
                                       fileName + " (Exception message: " +
                                       io.getMessage() + ")");
                    return;
                }
            }
            if (pw != null) {
                // Entry format is "<date> : <no> : <mess>".
                String logEntry = ((new Date()).toString() + 
                                   " : " + 
                                   Integer.toString(no) + " : " + mess);

                pw.println(logEntry);
                pw.flush();
            }
            else {
                System.err.println("No pckt log file for " + Thread.currentThread().
                                   getThreadGroup().hashCode());
                System.err.flush();
            }
        }
    }

    /**
     * Log length of time elapsed between an action being taken
     * and the display being updated
     */
    public static void logResponseTime(long time) {
        PrintWriter pw = null;
        String key = Integer.toString(Thread.currentThread().
                                      getThreadGroup().hashCode());
        String logFileBase;
        String fileName;

        // Same lazy opening as the other logs, under the TRACE_TIMING bit.
        if ((DebugLog.traceFlags & DebugLog.TRACE_TIMING) != 0) {        
            pw = (PrintWriter) DebugLog.responseWriters.get(key);

            // create new log file if none created
            if (pw == null) {
                logFileBase = (String) logNames.get(key);
                if (logFileBase == null) {
                    // no log name registered for this key, ignore
                    return;
                }
                fileName = logFileBase + ".resp";
                try {
                    pw = openLazily(DebugLog.responseWriters, key, fileName);
                } catch (IOException io) {
                    System.err.println("Could not open response time log " + 
                                       fileName + " (Exception message: " +
                                       io.getMessage() +
                                       ")");
                    return;
                }
            }
            if (pw != null) {
                String logEntry = ((new Date()).toString() + 
                                   "\tResponse time: " + 
                                   time);
                pw.println(logEntry);
                pw.flush();
            }
            else {
                System.err.println("No resp log file for " + key);
                System.err.flush();
            }
        }
    }

    /**
     * Log debug information for debug level specified by flag
     */
    public static void logDebug(int flag, String str) {
        logDebugData(flag, str, null);
    }

    /**
     * Log debug information along with a data object for reference
     * to level specified by flag
     */
    public static void logDebugData(int flag, String str, Object data) {

        // flag may hold several bits, and the entry is logged if any of them is enabled.
        if ((DebugLog.traceFlags & flag) != 0) {

            // With the tta.clienttype system property set, entries go to the per-thread-group
            // file. Otherwise they go to System.out with the thread group name, and data is not
            // printed.
            if (System.getProperty("tta.clienttype") != null) {
                String key = Integer.toString(Thread.currentThread().
                                              getThreadGroup().hashCode());
                PrintWriter pw = 
                    (PrintWriter) DebugLog.debugWriters.get(key);

                // create new debug file if not already opened
                if (pw == null) {
                    String logFileBase;
                    logFileBase = (String) logNames.get(key);

                    if (logFileBase == null) {
                        // no log name registered for this key, ignore
                        return;
                    }

                    String fileName = logFileBase + ".debug";
                    try {
                        pw = openLazily(DebugLog.debugWriters, key, fileName);
                    }
                    catch (IOException io) {
                        System.err.println("IOException opening debug " +
                                           "file " + fileName +
                                           " (Exception message: " +
                                           io.getMessage() + ")");
                        return;
                    }
                }

                if (pw != null) {
                    StringBuffer sb = new StringBuffer((new Date()).toString());
                        
                    sb.append(" Thread: "+Thread.currentThread().getName()+"\t");
                    if (data != null) {
                        sb.append("Data: " + data);
                    }
                    // data is followed directly by str with no separator.
                    sb.append(str);
                    pw.println(sb.toString());
                    pw.flush();
                }
                else {
                    System.err.println("No debug file for: " + key);
                }
            }
            else {
                System.out.println(str + ", Thread: " + Thread.currentThread().
                                   getThreadGroup().getName());
            }
        }
    }

    /**
     * Prints stack trace of an Throwable to currently set debug levels
     * along with current Thread information. 
     */
    public static void logException(int flag, Throwable t) {
        logExceptionData(flag, t, null);
    }

    /**
     * Prints stack trace of a Throwable to currently set debug levels along with
     * with current thread informaton and supplied debugging information.
     */
    public static void logExceptionData(int flag, Throwable t, Object data) {

        if ((DebugLog.traceFlags & flag) != 0) {

            // No file is opened lazily here. If no debug writer is open for this thread group, the
            // trace is dropped; printing to System.err happens only when debugWriters is null.
            if (DebugLog.debugWriters != null) {
                PrintWriter pw = (PrintWriter) DebugLog.debugWriters.get(Integer.
                                                                         toString(Thread.currentThread().
                                                                                  getThreadGroup().hashCode()));
            
                if (pw != null) {
                    StringBuffer sb = new StringBuffer((new Date()).toString());
                
                    sb.append(" StackTrace: (Thread: " + 
                              Thread.currentThread().getName() + ")");
                    if (data != null) {
                        sb.append("\tData: " + data);
                    }
                    sb.append("\n");
                    pw.println(sb.toString());
                    t.printStackTrace(pw);
                    pw.flush();
                }
            }
            else {
                t.printStackTrace();
            }
        }
    }

    /**
     * Logs str to output stream if and only if {@link #stdoutEnabled} is true
     */
    public static synchronized void logStdout(String str) {
        if (DebugLog.stdoutEnabled) {
            // Counts only entries actually printed, and each line is prefixed with the count.
            logCount++;
            System.out.println(logCount + " " + str + ", Thread: " + 
                               Thread.currentThread().getName());
        }
    }

    /**
     * Prints a stack trace if the caller owns the monitor of o.
     * notify() throws an IllegalMonitorStateException if the monitor
     * is not owned, in which case nothing is printed.
     */
    public static void printNotifyTrace(java.lang.Object o) {
        boolean ownsMonitor = true;
        try {
            // When the caller owns the monitor, this probe also wakes one thread waiting on o. The
            // trace goes to System.err.
            o.notify();
        }
        catch (IllegalMonitorStateException me) {
            ownsMonitor = false;
        }
        if (ownsMonitor) {
            Throwable t = new Throwable();

            t.printStackTrace();
        }
    }

}  // end class DebugLog
