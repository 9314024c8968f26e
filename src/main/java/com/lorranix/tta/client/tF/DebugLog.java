package com.lorranix.tta.client.tF;

/**
 * Description :
 * Lowest level class on the error/debugging/logging pathway. All other classes
 * that wish to log output should pass output from their messaging dispatching to
 * this class.
 */
public class DebugLog {

    public static final int LEVEL_CRITICAL = 0x01;
    public static final int LEVEL_ERROR = 0x02;
    public static final int LEVEL_INFO = 0x04;
    public static final int LEVEL_DEBUG = 0x08;
    public static final int LEVEL_TRACE = 0x10;
    public static final int LEVEL_VERBOSE = 0x20;
    public static final int LEVEL_ALL = 0x40;

    private static int level;

    public static void setLevel(int level) {
        DebugLog.level = level;
    }

    public static void log(int mask, String message) {
        switch (((level & LEVEL_ALL) != 0 ? ~0 : level) & mask) {
        case 0 :
            return;
        case (LEVEL_CRITICAL):
            System.out.println((Thread.currentThread().getName())+"(critical): "+message);
            return;
        case (LEVEL_ERROR):
            System.out.println((Thread.currentThread().getName())+"(error): "+message);
            return;
        default :
            System.out.println((Thread.currentThread().getName())+": "+message);
        }
    }

    /**
     * Checks that testedCondition is true. If it is not, the given message is
     * logged as critical.
     */
    public static void assertTrue(boolean testedCondition, String message) {

        if (!testedCondition) {
            log(LEVEL_CRITICAL, "ASSERT "+message);
        }
    }
}
