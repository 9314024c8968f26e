/*
 * Maps the client's numeric log levels onto java.util.logging levels and sends every message to
 * one shared static Logger, whose own configuration decides what is emitted. Callers pass one of
 * the *_LEVEL constants, which levelFor translates through the levels table. logPacket and
 * dumpThreads first check isLoggable, so they skip building costly text when their level is off.
 * dumpThreads climbs from the current thread's group to the root and then logs each group and its
 * threads recursively, indented by depth.
 */
package com.lorranix.tta.client.tcc.lwplugin.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ClientLog {

   public static final int ERROR_LEVEL = 0;
   public static final int TRACE_LEVEL = 1;
   public static final int DEBUG_LEVEL = 2;
   public static final int THREAD_LEVEL = 3;
   public static final int WARNING_LEVEL = 4;
   
   /**
    * Indexed by the *_LEVEL constants, so entries must stay in the order of their values 0 to 4;
    * ERROR and WARNING both become WARNING, TRACE and THREAD both become FINER.
    */
   private static final Level[] levels = {
           Level.WARNING,     // ERROR
           Level.FINER,       // TRACE
           Level.FINE,        // DEBUG
           Level.FINER,       // THREAD
           Level.WARNING      // WARNING
   };
   
   private static final Logger logger = Logger.getLogger("com.oracle.sgd.client");
   
   /**
    * Values past the end of the table fall back to FINE: levelFor(3) gives FINER, levelFor(9)
    * gives FINE.
    */
   private static Level levelFor(int level) {
       Level result;
       if (level < levels.length) {
           result = levels[level];
       } else {
           result = Level.FINE;
       }
       return result;
   }
   
    public static boolean isLoggable(int level) {
        return logger.isLoggable(levelFor(level));
    }

    
    // Convenience messages
    public static void log(int level, Object result) {
        // The {0} placeholder is filled with result by the handler's formatter when the record is
        // published, not here.
        logger.log(levelFor(level), "LOG: {0}", result);
    }
    
    public static void log(int level, String msg) {
        logger.log(levelFor(level), msg);
    }
    
    public static void log(int level, String msg, Object param) {
        logger.log(levelFor(level), msg, param);
    }
    
    public static void log(int level, String msg, Object[] params) {
        logger.log(levelFor(level), msg, params);
    }
    
    public static void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }
    
    public static void debug(String msg) {
        logger.log(Level.FINE, msg);
    }
    
    // Logs the exception's message together with its stack trace
    public static void warn(Exception exception) {
        logger.log(Level.WARNING, exception.getMessage() , exception);
    }
    
    public static void warn(String msg, Exception exception) {
        logger.log(Level.WARNING, msg , exception);
    }
    
    /** Logs the contents of a protocol exchange at trace level.  The packet
     * is rendered as a single string in which each '&gt;' that is not
     * already followed by a line break is followed by a newline.
     *
     * @param packet the protocol packet
     */
    public static void logPacket(String packet) {
        // Reformatting costs a copy of the whole packet, so it is only done when trace output
        // would be kept.
        if (isLoggable(TRACE_LEVEL)) {
            // Output packet to the log
            int len = packet.length();
            StringBuffer buffer = new StringBuffer(len);

            for (int i = 0; i < len; i++) {
                char ch = packet.charAt(i);
                buffer.append(ch);
                // A '>' at the very end gets no newline, and neither does one already followed by
                // CR or LF: "<a><b/>" becomes "<a>" newline "<b/>".
                if (ch == '>' && i + 1 < len) {
                    char next = packet.charAt(i + 1);
                    if (next != '\r' && next != '\n') {
                        buffer.append('\n');
                   }
                }
            }
            
            logger.log(levelFor(TRACE_LEVEL), "PACKET: {0}", buffer);
        }
   }
   
   public static void dumpThreads() {
       if (isLoggable(THREAD_LEVEL)) {
           // discover top-level thread group
           ThreadGroup tg = Thread.currentThread().getThreadGroup();
           // Walks parent links until getParent returns null, leaving tg at the root group so the
           // whole tree is dumped.
           ThreadGroup next = tg.getParent();
           while (next != null) {
               tg = next; 
               next = tg.getParent();
           }
           
           dumpThreadGroup(tg, 0);
       }
   }
   
   private static StringBuilder indent(int amount) {
       StringBuilder sb = new StringBuilder();
       for(int i = 0 ; i < amount ; i++) {
           sb.append("  ");
       }
       return sb;
   }
   
   private static void dumpThreadGroup(ThreadGroup tg, int indent) {
       if (tg == null) {
           return;
       }
       
       // this is an approximation
       final int estimatedGThreads = tg.activeGroupCount();
       final int estimatedThreads = tg.activeCount();
       
       // Arrays are sized from active-count estimates; enumerate with false fills only direct
       // members, drops any beyond the array's length and leaves unused slots null, which the null
       // checks here and at the top of this method skip.
       final Thread[] threads = new Thread[estimatedThreads];
       final ThreadGroup[] tgs = new ThreadGroup[estimatedGThreads];
       int gThreads = tg.enumerate(threads, false);
       gThreads = tg.enumerate(tgs, false);
       
       StringBuilder sb = new StringBuilder();
       sb.append(indent(indent));
       sb.append("ThreadGroup: ");
       sb.append(tg.getName());
       sb.append("\n");
       for(int i = 0; i < threads.length ; i++) {
           if (threads[i] != null) {
               sb.append(indent(indent+1));
               sb.append("Thread: ");
               sb.append(threads[i].getName());
               sb.append("\n");
           }
       }
       
       // One log record per group, written before its child groups, which are then dumped one
       // level deeper.
       logger.log(levelFor(THREAD_LEVEL), "THREADS: {0}", sb);
       
       for(int i = 0 ; i < tgs.length ; i++) {
           dumpThreadGroup(tgs[i], indent + 1);
       }
   }

}
