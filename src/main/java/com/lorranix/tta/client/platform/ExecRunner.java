/*
 * Runs a local executable with arguments and passes each line of its standard output to a
 * MessageSink, tagged with the caller's context object. When PlatformInfo.getBrowserId() returns
 * 2, run() first asks for file access and then exec access through the reflected enablePrivilege
 * method. It then checks that the file exists unless useRawPath is set, builds the argument array
 * and starts the process. It reads the output until the stream ends or a line starting with DONE
 * arrives. The sink gets level 0 for the command line, 1 for output lines, 2 for failures and 4
 * for the DONE line.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.messages.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

/**
 * Runs a native command and reports its output to a MessageSink.
 */
public class ExecRunner implements Runnable {
    private String[] arguments;
    private MessageSink listener;
    private String command;
    private Object context;
    /**
     * When true, run() skips the existence check and uses the path unchecked; the four-argument
     * constructor leaves it false.
     */
    private boolean useRawPath = false;
    
    public ExecRunner (MessageSink listener,
                       Object context,
                       String command,
                       String[] args) {
        this.arguments = args;
        this.listener = listener;
        this.command = command;
        this.context = context;
    }

    public ExecRunner (MessageSink listener,
                       Object context,
                       String command,
                       String[] args,
                       boolean useRawPath) {
        this.arguments = args;
        this.listener = listener;
        this.command = command;
        this.context = context;
        this.useRawPath = useRawPath;
    }
    
    public void run() {
        BufferedReader stdin = null;
        int access = PlatformInfo.getBrowserId();
        // Both privileges must be granted, file access first and then exec access; any failure
        // logs a message and returns before a process is started.
        if (access == 2) {
            Object[] privArgs = new Object[] { "Netscape", "UniversalFileAccess" };
            Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
            if (enablePrivilege == null) {
                Messages.logMessage("E2_PrivDen", privArgs);
                Messages.logKey("E0_Exec");
                return;
            }
            try {
                enablePrivilege.invoke(null, new Object[] { "UniversalFileAccess" } );
            }
            catch (Exception e) {
                Messages.logMessage("E2_PrivDen", privArgs);
                return;
            }
            try {
                enablePrivilege.invoke(null, new Object[] { "UniversalExecAccess" } );
            }
            catch (Exception e) {
                Messages.logKey("E0_Exec");
                return;
            }
        }

        // Resolve the path
        File f = new File(command);
        String canonicalPath;
        // canonicalPath only decides whether execution goes ahead; the process is started with
        // command exactly as given, not with the absolute path.
        if (useRawPath) {
            canonicalPath = f.toString();
        } else if (!f.exists()) {
            // File must exist
            if (listener != null) {
                listener.log(context, 2, "Native execute failed: file '" + command + "' doesn't exist");
            }
            return;
        } else {
            canonicalPath = f.getAbsolutePath();
        }

        if (canonicalPath == null) {
            // Failed to get path
            return;
        }

        String cmdLine = command;
        int argCount = (arguments != null) ? arguments.length : 0;
        // Slot 0 holds the command and slots 1..n hold the arguments. With args {"-a","b"} the
        // array is {command,"-a","b"} and cmdLine is "command -a b". The array form passes each
        // argument as one token, while cmdLine is used only for the log.
        String[] cmdArray = new String[argCount + 1];
        cmdArray[0] = command;
        for (int i = 0; i < argCount; i++) {
            cmdLine += " " + arguments[i];
            cmdArray[i + 1] = arguments[i];
        }

        if (listener != null) {
            listener.log(context, 0, "Execing " + cmdLine);
        }

        // Exec and capture the output
        Runtime rt = Runtime.getRuntime();
        Process p = null;
        try {
            stdin = null;
            p = rt.exec(cmdArray);
            // Output is read only when there is a sink to report to; without one the process is
            // started and its output is never read.
            if (p != null && listener != null) {
                stdin = new BufferedReader(new InputStreamReader(p.getInputStream()));
            }
            if (stdin != null) {
                for (String inputLine = stdin.readLine(); inputLine != null; inputLine = stdin.readLine()) {
                    // A line beginning with DONE is reported at level 4 and ends reading, even if
                    // the process writes more afterwards.
                    if (inputLine.startsWith("DONE")) {
                        listener.log(context, 4, inputLine + "");
                        break;
                    } else {
                        listener.log(context, 1, inputLine + "");
                    }
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.log(context, 2, "exec threw exception " + e);
            }
        } finally {
            // Cleanup runs only when a reader was opened. It then closes the process's stdout
            // through the reader, plus its stdin and stderr streams.
            if (stdin != null) {
                closeQuietly(stdin);
                closeQuietly(p.getOutputStream());
                closeQuietly(p.getErrorStream());
            }
        }
    }

    /**
     * Closes one stream and swallows any IOException, so a failed close does not stop the
     * remaining ones.
     */
    private static void closeQuietly(java.io.Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // ignore
        }
    }
}
