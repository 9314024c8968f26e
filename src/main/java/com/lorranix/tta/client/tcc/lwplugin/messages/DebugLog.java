package com.lorranix.tta.client.tcc.lwplugin.messages;

/** Debug logging methods for TCC. */
public final class DebugLog {
    /** Log exceptions. */
    public static final int LEVEL_EXCEPTION = 1;
    /** Dump HTML and other markup. */
    public static final int LEVEL_MARKUP = 2;
    /** Print debugging information. */
    public static final int LEVEL_DEBUG = 4;
    /** Dump the thread tree. */
    public static final int LEVEL_THREADS = 8;
    /** Print generally informative messages. */
    public static final int LEVEL_INFO = 16;
    /** Enable all types of messages. */
    public static final int LEVEL_ALL = -1;

    /** Current debug level. */
    private static int level;
    private static LogRedirector redirector = null;

    /**
       Set debug level.
       @param debugLevel Debug level
    */
    public static void setLevel(int debugLevel) {
	level = debugLevel;
    }

	/**
       Access debug level.
       @return debug level
    */
    public static int getLevel() {
    	return level;
    }

	/**
       Is level enabled ?
       @param levelMask mask of the level we want to test
       @return <code>true</code> if level provided is enabled or <code>false</code> otherwise.
    */
    public static boolean isLevelEnabled(int levelMask) {
		if ((level & levelMask) == 0) {
			return false;
		}
		return true;
    }

    /**
       Log an object. The passed object's toString method will be called.
	   
       @param levelMask logging level for this method
       @param object representing information to be logged.
    */
    public static void logObject(int levelMask, Object object) {
    	logMessage(levelMask, object.toString());
    }

    /**
       Log a message. The message will be sent to stdout.
	   
       @param levelMask logging level for this method
       @param message message to be logged.
    */
    public static void logMessage(int levelMask, String message) {
		if ((level & levelMask) != 0) {
			System.out.println(message);
		}
    }

	/**
       Print an informational message.
	   
       @param message message to be logged.
	*/   
	public static void logInfo(String message) {
	    if ((level & LEVEL_INFO) != 0) {
		System.out.println(message);
	    }
	}

	/**
       Print a debugging message.
	   
       @param message message to be logged.
	*/
    public static void logDebug(String message) {
		if ((level & LEVEL_DEBUG) != 0) {
			System.out.println(message);
		}
    }

	/**
       Log an exception by printing its stack trace.
	    
	   @param ex the exception to be logged
	*/
    public static void logException(Exception ex) {
		if ((level & LEVEL_EXCEPTION) != 0) {
			ex.printStackTrace();
		}
    }

	/**
       Log an exception. The message is sent to stderr, followed by the stack trace.
	   
       @param message message associated with the exception
       @param ex the exception to be logged
	*/
	public static void logExceptionWithMessage(String message, Exception ex) {
	    if ((level & LEVEL_EXCEPTION) != 0) {
		System.err.println(message);
		ex.printStackTrace();
	    }
	}
	
	/**
       Dump HTML or other markup, to the debug log with improved formatting.
	   
       @param markup HTML to be formatted and displayed.
	*/
    public static void logMarkup(String markup) {
		if ((level & LEVEL_MARKUP) != 0) {
			int length = markup.length();
			StringBuffer buffer = new StringBuffer(length);
			for (int i = 0; i < length; ++i) {
				char ch = markup.charAt(i);
				buffer.append(ch);
				if (ch == '>' && i + 1 < length) {
					char nextChar = markup.charAt(i + 1);
					if (nextChar != '\r' && nextChar != '\n') {
						buffer.append('\n');
					}
				}
			}
			System.out.println(buffer.toString());
		}
    }

	/**
       Dump all threads, starting from the root thread group.
	*/
	public static void dumpThreads() {
		if ((level & LEVEL_THREADS) != 0) {
			ThreadGroup group = Thread.currentThread().getThreadGroup();
	        ThreadGroup parent = group.getParent();
	        while (parent != null) {		
	        	group = parent;
            	parent = parent.getParent();
	        }
	        dumpThreadGroup(group, 0);
	        System.out.flush();
		}
	}

	/**
	   Auxiliary function to clean up the debug output of the {@link #dumpThreads} method.
	   
	   @param indent representing the level of indentation of the logged text.
	*/
	private static void printIndent(int indent) {
		for (int i = 0; i < indent; ++i) { System.out.print('\t'); }
	}

	/**
       Auxiliary function of the {@link #dumpThreads} method to print out a section of the 
	   thread tree structure.
	    
	   @param group thread tree structure.
	   @param indent representing the level of indentation of the logged text.
	*/
	private static void dumpThreadGroup(ThreadGroup group, int indent) {
		if (group == null) { return; }
		int numGroups = group.activeGroupCount();
		int numThreads = group.activeCount();
		Thread threads[] = new Thread[numThreads];
		ThreadGroup groups[] = new ThreadGroup[numGroups];
		group.enumerate(threads, false);
		group.enumerate(groups, false);

		/*  Print this thread group */
		printIndent(indent);
		System.out.println("ThreadGroup: " + group.getName());

		/* Print any threads that may occur in this group. */
		for (int i = 0; i < numThreads; ++i) {
			Thread thread = threads[i];
			if (thread != null) {
				printIndent(indent+1);
				System.out.println("Thread: " + thread.getName());
			}
		}
	    
		/* Recursively print the thread groups contained in this thread group. */
		for (int i = 0; i < numGroups; ++i) {
			dumpThreadGroup(groups[i], indent + 1);
		}
	}
	
	/**
       Maps System.out and System.err to a file.
	    
	   @param filename name of the file to stream to.
	*/
	public static void redirectOutput(String filename) {
		if (redirector != null) {
			redirector.restore();
		}
		redirector = new LogRedirector(filename);
	}

	/**
	   Undo redirectOutput.
	*/
	public static void restoreOutput() {
		if (redirector != null) {
			redirector.restore();
		}
	}
}
