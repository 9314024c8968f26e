package com.lorranix.tta.client.printing;

/**
 * A simple debugging logger utility that supports setting of various levels
 * for writing debugging messges.
 *
 * 0000 0001 = Critical
 * 0000 0002 = Info
 * 0000 0004 = Warn
 * 0000 0008 = Debug
 * 0000 0010 = Verbose
 * 0000 0020 = Trace
 * 0000 0040 = Dump
 *
 */
public class DebugLog {

	/** Critical debugging log output messages */
	public static final int LEVEL_CRITICAL = 0x01;

	/** Informational debugging log output messages */
	public static final int LEVEL_INFO   = 0x02;

	/** Warning debugging log output messages */
	public static final int LEVEL_WARN   = 0x04;

	/** General debugging log output messages */
	public static final int LEVEL_DEBUG  = 0x08;

	/** Verbose debugging log output messages */
	public static final int LEVEL_VERBOSE = 0x10;

	/** Detailed tracing debugging log output messages */
	public static final int LEVEL_TRACE  = 0x20;

	/** Data dumping debugging log output messages */
	public static final int LEVEL_DUMP   = 0x40;

	
	/**
	 * The current level of debugging output for this application.
	 */
	private static int level;


        /**
         * Set the level of debugging output.
         * 
         * @param newLevel the level of debug logging
         */
	public static void setLevel( int newLevel ) {
		// A bit mask; OR several levels together to enable them all. The default of 0 prints
		// nothing.
		level = newLevel;
	}


        /**
         * Debug log the given message text given the specified log level.
         * 
         * @param testLevel a bit mask that specifies the level of log the text belongs to.
         * @param msg the actual message text to output.
         */
	public static void log( int testLevel, String msg ) {
		// Prints when any bit of testLevel is enabled. The critical and info prefixes apply only
		// when the overlap is exactly that one bit. Example: level 0x03 with testLevel 0x03
		// overlaps in 0x03 and prints the plain prefix.
		if ( ( level & testLevel ) != 0 ) { 
	              if((level & testLevel) == LEVEL_CRITICAL) {
                          System.out.println("Print:(critical) " + msg);
                      } else if((level & testLevel) == LEVEL_INFO) {
                          System.out.println("Print:(info) " + msg);
                      } else {
                          System.out.println("Print: " + msg);
                      }
                }
        }

        /**
         * Assert that the given condition holds true.
         * 
         * @param condition the condition that must be true
         * @param message the textual terror message is an assertion does not hold.
         */
	public static void assertCondition( boolean condition, String message ) {
		// A failed assertion only logs and never throws, and it stays silent unless LEVEL_CRITICAL
		// is enabled.
		if ( !condition ) {
			log( LEVEL_CRITICAL, "ASSERT " + message );
		}
	}

}
