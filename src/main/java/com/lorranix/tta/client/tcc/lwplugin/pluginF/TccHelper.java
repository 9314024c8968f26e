/*
 * Runs an applet-side helper that finds or installs a local TCC process, starts it, learns its
 * listening port and exchanges SOAP packets with it. The constructor reads applet parameters into
 * its own fields and the inherited TccSettings. run() then walks a state machine that takes one of
 * three routes: connect to a port given as a parameter, wait for a port file written by another
 * helper, or copy the executable resource into the TCC directory, extract it in Unix mode, launch
 * it and poll for the port file. Once connected, the SoapConnection in connection carries the init
 * and optional launch packets. The public send methods reuse that connection until disconnect()
 * clears it. Before each file or process step, the code requests privileged file and exec access
 * by reflection.
 */
package com.lorranix.tta.client.tcc.lwplugin.pluginF;

import com.lorranix.tta.client.tcc.lwplugin.messages.DebugLog;
import com.lorranix.tta.client.tcc.lwplugin.messages.LocalizedMessages;
import com.lorranix.tta.client.tcc.lwplugin.messages.LwPluginException;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.messages.TccSettings;
import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;

import java.applet.Applet;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.URL;

import netscape.javascript.JSObject;

/**
 * Applet-side helper that finds, downloads, installs and starts the TCC
 * as needed, then connects to it and exchanges SOAP packets with it.
 */
public final class TccHelper
    extends TccSettings
    implements Runnable
{
    /**
     * Applet parameter names read by readParameters() and echoed by appendSettings();
     * hasTccParameters() also checks TCCURL.
     */
    static private String paramTccUrl = "TCCURL";
    static private String paramObjectName = "ObjectName";
    static private String paramHelperId = "HelperID";
    static private String paramTransactionId = "TransactionID";
    static private String paramTccArchive = "TCCArchive";
    static private String paramTccClass = "TCCClass";
    static private String paramBaseRoute = "BaseRoute";
    static private String paramStartTcc = "StartTCC";

    /**
     * Class name handed to LocalizedMessages when getDispatcher() builds the shared message
     * source.
     */
    private static final String HELPER_CLASS_NAME =
        "com.lorranix.tta.client.tcc.lwplugin.pluginF.Messages";
    
    /**
     * Class-loader resource that downloadTcc() copies into the TCC directory, whatever destination
     * file name it is given.
     */
    private static final String TCC_EXE_RESOURCE =
        "com/lorranix/tta/client/tcc/tcc/tcc.exe";
    
    /**
     * URLs starting with this prefix are run as script by loadUrl() rather than opened as
     * documents.
     */
    public static final String JAVASCRIPT_PREFIX = "javascript:";
    /**
     * Static, so once one JSObject lookup fails, every later loadUrl() call on any helper skips
     * scripting and queues the pseudo-URL instead.
     */
    private static boolean jsUnavailable = false;
    
    /**
     * Platform modes returned by getPlatform(); each name lookup below switches on them.
     */
    private static final int MODE_WINDOWS     = 1;
    private static final int MODE_JAVA        = 2;
    private static final int MODE_MAC         = 3;
    private static final int MODE_UNIX        = 4;

    /**
     * File names inside the TCC directory. In Unix mode the downloaded shell script is also the
     * compressed name, so a Unix download always goes through extraction to produce ttatcc.
     */
    private static String compressedWinName = "tcc_comp.exe";
    private static String shellScriptName   = "ttatcc.sh";
    private static String winExeName        = "tcc.exe";
    private static String unixBinaryName    = "ttatcc";

    private static int maxBufferSize = 0x40000;

    // Here we cache a MessageSource for TCC Helper
    private static MessageSource cachedMessages = null;

    /**
     * The applet supplies parameters, the code base for the init packet, and the window for
     * JavaScript calls.
     */
    private Applet applet;
    private PluginEventHandler listener;
    /**
     * Sent in the init packet as "runs" when true and "none" when false.
     */
    private boolean inPlace = false;
    private URL    tccCodeUrl;
    private String helperId;
    private String transactionId;
    private URL    tccArchiveUrl;

    /**
     * Set only by connectToTcc() and cleared by disconnect(); every send method depends on it.
     */
    private SoapConnection connection;

    private String baseRoute;
    private String tccClass;
    private String objectName;
    /**
     * Set in run() when the port came from a parameter rather than a port file, and reported in
     * the init packet.
     */
    private boolean toldListeningPort = false;
    /**
     * When false, this helper never installs or launches the TCC and only waits for the port file.
     */
    private boolean startTcc = false;

    private ShowDocumentQueue urlLoader;

    /**
     * True when either the TCCURL or the TCCPort parameter is present; false only when both are
     * missing.
     */
    static public final boolean hasTccParameters(Applet applet) {
        boolean result = true;
        if (applet.getParameter(paramTccUrl)==null
            && applet.getParameter("TCCPort")==null) {
            result = false;
        }
        return result;
    }

    /**
     * A url such as "javascript:refresh()" has its "refresh()" part evaluated in the applet's
     * window. Any other url, and any script url once JSObject has failed, is queued on urlLoader
     * for the target frame. Failures, including a malformed URL, are only logged.
     */
    public final void loadUrl(Applet applet, String url, String target) {
        try {
            if (url.startsWith(JAVASCRIPT_PREFIX) && !jsUnavailable) {
                try {
                    JSObject window = JSObject.getWindow(applet);
                    String js = url.substring(JAVASCRIPT_PREFIX.length());
                    window.eval(js);
                    return;
                } catch (Exception e) {
                    // Can't get to it: use old syntax and hope
                    // for the best.
                    DebugLog.logInfo("Can't load netscape.javascript.JSObject."
                                     + "Will use javascript: pseudo-URLs");
                    // After this flag is set, the same url falls through to the queue below as a
                    // javascript: pseudo-URL.
                    jsUnavailable = true;
                }
            }

            urlLoader.enqueueDocument(applet, new URL(url), target);

        } catch (Exception e) {
            DebugLog.logExceptionWithMessage("Caught the following while trying to load "
                                             + url + " in " + target,
                                             e);
        }
    }

    /**
     * Construction performs no I/O beyond reading parameters. The work of finding, starting and
     * connecting to the TCC happens only when run() executes, usually on its own thread.
     */
    public TccHelper(Applet applet,
                     PluginEventHandler listener,
                     boolean inPlace)
    {
        this.applet = applet;
        this.listener = listener;
        this.inPlace = inPlace;
        this.urlLoader = new ShowDocumentQueue();
        try {
            // A failure here is only printed, so any remaining fields keep their declared
            // defaults.
            readParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public final String getHelperId() {
        return helperId;
    }

    private void readParameters() {
        // Inherited settings are read first, so that logParameters() can print them through
        // appendSettings() together with the helper's own fields.
        super.readApplet(applet);
        
        tccCodeUrl = getAppletUrl(applet, paramTccUrl, tccCodeUrl);
        helperId = getAppletParameter(applet, paramHelperId, helperId);
        transactionId = getAppletParameter(applet, paramTransactionId, transactionId);
        tccClass = getAppletParameter(applet, paramTccClass, tccClass);
        objectName = getAppletParameter(applet, paramObjectName, objectName);
        // Reads the TCCArchive parameter, passing the applet's code base as an extra argument.
        tccArchiveUrl = getAppletUrlOr(applet,
                                       paramTccArchive,
                                       applet.getCodeBase(),
                                       tccArchiveUrl);
        baseRoute = getAppletParameter(applet, paramBaseRoute, baseRoute);
        startTcc = getAppletBoolean(applet, paramStartTcc, startTcc);
        logParameters();
    }

    private void logParameters() {
        // 4 is the debug log level
        if (DebugLog.isLevelEnabled(DebugLog.LEVEL_DEBUG)) {
            // Built only when debug logging is on, so that the full settings dump costs nothing
            // otherwise.
            StringBuffer str = new StringBuffer("TCC Helper parameters\n");
            appendSettings(str);

            DebugLog.logDebug(str.toString());
        }
    }
 
    /**
     * The first call creates the message source. Later calls, from any TccHelper, return the same
     * static instance.
     */
    public MessageSource getDispatcher() {
        if (cachedMessages == null) {
            cachedMessages = new LocalizedMessages(HELPER_CLASS_NAME,
                                                  "I0_TCC_Helper");
        }
        return cachedMessages;
    }

    /**
     * Copies the TCC_EXE_RESOURCE resource into the TCC directory under filename and returns true
     * on success. The directory is created first if needed; an mkdirs() failure dispatches
     * E1_CannotInstallTCC and returns false. The resource is copied in 8192-byte chunks and
     * flushed after each chunk. Success is signalled by throwing EOFException after the loop,
     * which the first catch turns into true. Any other exception is logged and gives false. When
     * the resource is absent, tccFile is null and the read throws into that second catch.
     */
    private boolean downloadTcc(String filename)
        throws IOException, LwPluginException
    {
        String tccInstallName = filename;
        String dirname = getTccDirectory();
        
        // If possible, get the necessary privileges to read and write
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        // Each privilege is requested by reflection when the method exists. If any request throws,
        // the rest are skipped silently, and the file work below proceeds with whatever access
        // remains.
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileRead"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileWrite"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileDelete"
                                       });
            } catch (Exception ex) {
            }
        }

        // Make sure we have tcc installation directory
        File tccDir = new File(dirname);
        if (!tccDir.exists()) {
            if (!tccDir.mkdirs()) {
                dispatchWithArgs("E1_CannotInstallTCC", new Object[] { tccDir });
                return false;
            }
        }

        // Full destination path, for example the TCC directory plus separator plus "tcc.exe".
        String destinationUrlName = dirname
            + TempDirectories.getFileSeparator()
            + tccInstallName;

        // show message that TCC is being downloaded.
        MessageSource messages = getDispatcher();
        // Looks up the downloading message formatted with the source's title.
        messages.getString("I1_TitleDownloadingTCC",
                          new Object[] { messages.getTitle() });

        // Open the output document.
        BufferedOutputStream urlStream = 
            new BufferedOutputStream(new FileOutputStream(destinationUrlName));

        // Here's our file
        InputStream tccFile =
            getClass().getClassLoader().getResourceAsStream(TCC_EXE_RESOURCE);

        // Do the transfer.
        try {
            byte[] buf = new byte[8192];  
            int count = 0;
            while ((count = tccFile.read(buf)) >= 0) {
                urlStream.write(buf, 0, count);
                urlStream.flush();
            }
            urlStream.close(); // close the final buffer.
            // Reaching this line means the whole resource was copied, and the stream is already
            // closed.
            throw new EOFException();
        }
        catch ( EOFException eof ) {
            // We can get here in two ways: either while reading the file
            // because of End Of File, or at the end of the download block
            // to signal a successful download.
            return true;
        }
        catch ( Exception ex ) {
            DebugLog.logExceptionWithMessage("Caught the following while transferring: ",
                                             ex);
            return false;
        }
        finally {
            try {
                // Runs after every outcome. A second close after a successful copy is harmless,
                // and errors while closing are ignored.
                urlStream.close();
            } catch (IOException e) {
            }
            if (tccFile != null) {
                try {
                    tccFile.close();
                } catch (IOException e) {
                }
            }
        }
    }
    
    /** @return A value corresponding to one of the platform (MODE_*)
     * constants declared above.
     */ 
    private int getPlatform() {
        // * TCCURL -> Windows if os.name starts with "win", otherwise Unix
        // * If there is a TCCArchive, it's Java
        // * Otherwise it's Mac
        if (tccCodeUrl != null) {
            // Only the TCCURL case consults the OS. For example, an os.name of "Windows 10"
            // lowercases to "windows 10", which starts with "win" and gives MODE_WINDOWS.
            String osName = System.getProperty("os.name");
            if (osName != null && osName.toLowerCase().startsWith("win")) {
                return MODE_WINDOWS;
            } else {
                return MODE_UNIX;
            }
        } else if (tccArchiveUrl != null) {
            return MODE_JAVA;
        } else {
            return MODE_MAC;
        }
    }
    
    /**
     * Source of the TCC for the current platform: the TCCURL value in Windows and Unix mode, the
     * archive URL in Java mode, and null in Mac mode. run() treats null as "cannot download".
     */
    private URL getTccLocation() {
        switch (getPlatform()) {
        case MODE_WINDOWS:
        case MODE_UNIX:
            return tccCodeUrl;
        case MODE_JAVA:
            return tccArchiveUrl;
        default:
            return null;
        }
    }
    
    /** @return The file name under which the downloaded TCC is stored, if any. */
    private String getExecutableName() {
        // Destination name for downloadTcc(). Windows uses the install name itself, so no
        // extraction follows. Unix uses the shell script that decompressTcc() later runs. Other
        // modes return null.
        switch (getPlatform()) {
        case MODE_WINDOWS:
            return winExeName;
        case MODE_UNIX:
            return shellScriptName;
        default:
            return null;
        }
    }
    
    /** @return The name the TCC executable or jar takes
     * when installed. */
    private String getInstallName() {
        // In Java mode the name is the last part of the archive URL as given by
        // TempDirectories.getFileName(). Mac mode returns null, which makes checkFileExists()
        // return false.
        switch (getPlatform()) {
        case MODE_WINDOWS:
            return winExeName;
        case MODE_JAVA:
            return TempDirectories.getFileName(tccArchiveUrl);
        case MODE_UNIX:
            return unixBinaryName;
        default:
            return null;
        }
    }

    /** @return The full path where the tcc will be installed.
     */
    private String getFullExecutablePath() {
        // Returns null when the platform has no install name, or when getTccDirectory() throws.
        // Callers then leave out the "code" argument or refuse to start.
        String installName = getInstallName();
        if (installName != null) {
            try {
                StringBuffer buffer = new StringBuffer(getTccDirectory());
                buffer.append(TempDirectories.getFileSeparator());
                buffer.append(installName);
                return buffer.toString();
            } catch (LwPluginException lwe) {
                // Non anticipated, non propagated.
            }
        }

        return null;
    }
    
    /**
     * Windows expects the separate compressed executable tcc_comp.exe; Unix reuses the downloaded
     * shell script.
     */
    private String getCompressedName() {
        switch (getPlatform()) {
        case MODE_WINDOWS:
            return compressedWinName;
        case MODE_UNIX:
            return shellScriptName;
        default:
            return null;
        }
    }

    /**
     * A null name returns false without touching the file system. Otherwise the check is for
     * dirname plus separator plus filename. It can throw LwPluginException from getTccDirectory(),
     * which run() reports as a missing directory or version.
     */
    private boolean checkFileExists(String filename)
        throws LwPluginException
    {
        if (filename == null) {
            return false;
        }
        String dirname = getTccDirectory();
        String sep = TempDirectories.getFileSeparator();
        
        // If possible, get the necessary privileges to read and write
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileRead"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileWrite"
                                       });
            } catch (Exception ex) {
            }
        }

        File file = new File(dirname + sep + filename);
        return file.exists();
    }
    
    /**
     * Appends ` -name "value"`, for example ` -server "host"`. A null value adds nothing, not even
     * the flag. The value is not escaped, so callers escape it first where needed, as with
     * baseroute.
     */
    private void appendOptionalArg(StringBuffer buffer, String argName,
                                   String value)
    {
        if (value != null) {
            appendFlag(buffer, argName);
            buffer.append(" \"");
            buffer.append(value);
            buffer.append('"');
        }
    }
    
    /**
     * Unlike the optional form, this is always appended, so a port of 0 still produces ` -port
     * "0"`.
     */
    private void appendIntArg(StringBuffer buffer, String argName, int value) {
        appendFlag(buffer, argName);
        buffer.append(" \"");
        buffer.append(value);
        buffer.append('"');
    }

    /**
     * A File port file, for example, is written as its toString() path. A null value adds nothing.
     */
    private void appendObjectArg(StringBuffer buffer, String argName, Object value) {
        appendOptionalArg(buffer, argName,
                          value == null ? null : value.toString());
    }
    
    private void appendFlag(StringBuffer buffer, String flagName) {
        buffer.append(" -");
        buffer.append(flagName);
    }
    
    /**
     * Appends the launch arguments in a fixed order: an optional Mac -psn flag, then server, port,
     * portfile, connectioncookie, logdir, code, the secure and baseroute options,
     * firewalltraversal, and finally the raw TCC argument string. getTccDirectory() is called for
     * logdir, so its LwPluginException propagates to the caller.
     */
    private void appendCommandArgs(StringBuffer buffer)
           throws LwPluginException
    {
        // Set up the TCC command line
        switch(TempDirectories.getOsType()) {
            case TempDirectories.OS_MAC:
                appendFlag(buffer, "psn");
                break;
        }
        appendOptionalArg(buffer, "server", getServer());
        appendIntArg(buffer, "port", getPort());
        appendObjectArg(buffer, "portfile", getPortFile());
        appendOptionalArg(buffer, "connectioncookie", getConnectionCookie());
        appendOptionalArg(buffer, "logdir", getTccDirectory());
        appendOptionalArg(buffer, "code", getFullExecutablePath());
        
        if (isSsl()) {
            appendFlag(buffer, "secure");
        }

        if ((baseRoute != null) && (baseRoute.length() != 0)) {
            // The base route is escaped before quoting, so that quotes inside it do not break the
            // command line.
            appendOptionalArg(buffer, "baseroute", TempDirectories.escapeQuoted(baseRoute));
        }

        if (isFirewallTraversal()) {
            appendFlag(buffer, "firewalltraversal");
        }
        
        String tccArgs = getTccArgs();
        if (tccArgs != null) {
            // Extra arguments are appended verbatim, with no quoting, after everything else.
            buffer.append(" ");
            buffer.append(tccArgs);
        }
    }
    
    /**
     * Builds the launch command and runs it. In Windows and Unix mode the command is the install
     * path, wrapped in quotes only when the OS type is Windows so that splitQuoted() keeps a path
     * with spaces as one argument. In Java mode it is `java -classpath "path" a.b.Main`, turning
     * slashes in tccClass such as "a/b/Main" into dots; a null tccClass throws, and run() turns
     * that into the error state. True means the command was handed to execCommand(), whose result
     * is not checked. It does not mean the TCC is listening yet.
     */
    private boolean startTcc()
        throws IOException, LwPluginException
    {
        String fullPath = getFullExecutablePath();
        if (fullPath != null) {
            StringBuffer buffer = new StringBuffer();
            switch (getPlatform()) {
            case MODE_WINDOWS:
            case MODE_UNIX:
                buffer.append(TempDirectories.getOsType() == TempDirectories.OS_WINDOWS
                              ? "\"" + fullPath + "\"" : fullPath);
                break;
            case MODE_JAVA:
                buffer.append("java");
                appendOptionalArg(buffer, "classpath", fullPath);
                buffer.append(' ');
                buffer.append(tccClass.replace('/', '.'));
                break;
            default:
                buffer = null;
                break;
            }
            
            if (buffer != null) {
                appendCommandArgs(buffer);
                DebugLog.logDebug("About to run: " + buffer);
                execCommand(buffer.toString());
                DebugLog.logDebug("... done");
                return true;
            }
        }
        dispatch("E0_CannotStartTCC");
        return false;
    }

    /**
     * On Windows the command is split into arguments and executed directly. On Unix and Mac a
     * plain "sh" is started and the command line is written to its standard input. Standard input
     * is then closed, so the shell runs that single line and reaches end of input. The process is
     * not waited for. False is returned only when the OS type matches neither branch.
     */
    private boolean execCommand(String command)
        throws IOException
    {
        // execCommand runs under UniversalExecAccess
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalExecAccess"
                                       });
            } catch (Exception ex) {
            }
        }

        Process process = null;
        
        switch ( TempDirectories.getOsType() ) {
            case TempDirectories.OS_WINDOWS:
                process = Runtime.getRuntime().exec(TempDirectories.splitQuoted(command));
                break;

            case TempDirectories.OS_UNIX:
            case TempDirectories.OS_MAC:
                process = Runtime.getRuntime().exec("sh");
                BufferedWriter writer =
                    new BufferedWriter(
                        new OutputStreamWriter(process.getOutputStream()));
                writer.write(command);
                writer.newLine();
                writer.flush();
                try {
                    writer.close();
                } catch (Exception ex) {
                }
                break;
        }

        if (process == null)
            return false;

        return true;
    }
    
    /**
     * Logs each line read from the stream until reading throws, which ends the loop. The exception
     * is swallowed.
     */
    private void drainStream(InputStream instream) {
        try {
            BufferedReader buff = new BufferedReader(new InputStreamReader(instream));

            while (true) {
                String line = buff.readLine();
                DebugLog.logDebug(line);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Runs the compressed TCC and returns true when the install name appears in the TCC directory
     * afterwards. On Unix and Mac the shell changes into the TCC directory, marks the script
     * executable and runs it. On Windows the compressed executable runs directly.
     */
    private boolean decompressTcc()
        throws IOException, LwPluginException
    {
        String compName = getCompressedName();
        boolean hasExecAccess = false;
        boolean needSh = false;

        // If possible, get the necessary privileges to read, write and 
        // delete and exec
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileRead"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileWrite"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileDelete"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalExecAccess"
                                       });
                // Set only when all four privilege requests succeed. It decides below whether to
                // poll for the result or block on the process.
                hasExecAccess = true;
            } catch (Exception ex) {
            }
        }

        // A missing compressed file ends here with false, before anything is run or deleted.
        if (!checkFileExists(compName)) {
            return false;
        }

        String compPath = getTccDirectory() +
            TempDirectories.getFileSeparator() + compName;


        DebugLog.logDebug("About to decompress " + compPath + " ...");
        String[] cmd = null;

        switch (TempDirectories.getOsType()) {
            case TempDirectories.OS_UNIX:
            case TempDirectories.OS_MAC:
                needSh = true;
                cmd = new String[] {
                    "sh", "-c", new String(
                        "cd " + getTccDirectory() + "; " +
                        "chmod +x " + compPath + "; " +
                        compPath )
                };
                break;
            default:
                cmd = new String[] { compPath };
                break;
        }
        Process decompressProcess = Runtime.getRuntime().exec(cmd);
        int exitValue = -1;
        try {
            // With exec privilege through sh, the code polls 10 times at 1500 ms, about 15 seconds
            // in all, and stops as soon as the install name exists. Otherwise it blocks until the
            // process exits. exitValue stays -1 on timeout or interrupt, and it is only logged.
            if (hasExecAccess && needSh) {
                // Poll for the extracted file instead of waiting for the shell
                for (int i = 0; i < 10; i++) {
                    Thread.currentThread().sleep(1500);
                    if (checkFileExists(getInstallName())) {
                        exitValue = 0;
                        break;
                    }
                }
            }
            else {
                exitValue = decompressProcess.waitFor();
            }
        }
        catch (InterruptedException ex) {
        }
        DebugLog.logDebug("... done.  Exit code was " + exitValue);
        // Delete compressed file
        DebugLog.logDebug("Removing " + compPath + " ...");
        // The compressed file is deleted whatever the exit code. A failed delete is logged but
        // does not change the result.
        boolean removed = new File(compPath).delete();
        DebugLog.logDebug("... " + (removed ? "success" : "failure"));

        // Check that the installed file is there
        if (checkFileExists(getInstallName())) {
            return true;
        }
        dispatch("E0_TCCInstallationFailed");
        return false;
    }

    /**
     * Polls the configured port file once a second for up to 60 attempts, about one minute. It
     * succeeds as soon as the file exists and its first line parses as a port. A null port file
     * fails at once. A timeout dispatches E0_TCCInstallationFailed.
     */
    private boolean waitForPortFile()
    {
        File portFile = getPortFile();
        if (portFile == null) {
            DebugLog.logInfo("Port file is not defined");
            return false;
        }
        
        int delay = 1000; //1 seconds
        int maxTries = 60; // one minutes

        // If possible, get the necessary privileges to read and write the port file
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileRead"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileWrite"
                                       });
            } catch (Exception ex) {
            }
        }

        for (; maxTries > 0 ; maxTries--) {
            if (portFile.exists() && readPortFile(portFile)) {
                return true;
            }
            
            try {
                DebugLog.logDebug(portFile +  " does not exist.  Waiting for "
                                  + delay + "ms, " + maxTries + " attempts left");
                Thread.sleep(delay);
            } catch (InterruptedException ex) {}
        }

        dispatch("E0_TCCInstallationFailed");
        return false;
    }
    
    /**
     * Reads only the first line as a decimal port, for example "5123" sets the TCC port to 5123.
     * An empty file makes readLine() return null, and parseInt then throws NumberFormatException,
     * which gives false. The stored port is what connectToTcc() later uses.
     */
    private boolean readPortFile(File file) {
        boolean gotPort = false;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String value = reader.readLine();
            try {
               setTccPort(Integer.parseInt(value));
               DebugLog.logDebug("Read SO port " + getTccPort());
               gotPort = true;
            } catch (NumberFormatException ex) {
               DebugLog.logInfo("No valid TCC port");
            }
        } catch (IOException ex) {
            DebugLog.logExceptionWithMessage(
                       "Caught the following while trying to open "
                       + file, ex);
        }
        
        // If the FileReader could not be opened, reader is still null. The resulting exception is
        // swallowed along with any close error.
        try {
            reader.close(); // close the reader if possible
        } catch (Exception e) {
        }
        
        return gotPort;
    }

    /**
     * Reads the port from so.port in the TCC directory through readPortFile(). It returns false
     * when that file does not exist.
     */
    private boolean tryDebugPortFile()
        throws LwPluginException
    {
        // Reads the port from so.port in the TCC directory.
        String dirname = getTccDirectory();
        
        // If possible, get the necessary privileges to read and write the 
        // port file
        Method enablePrivilege = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivilege != null) {
            try {
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileRead"
                                       });
                enablePrivilege.invoke(null, 
                                       new Object[] { 
                                           "UniversalFileWrite"
                                       });
            } catch (Exception ex) {
            }
        }

        File file = new File(dirname
                             + TempDirectories.getFileSeparator()
                             + "so.port");
        DebugLog.logDebug("Trying debug portfile " + file);
        if (file.exists()) {
            return readPortFile(file);
        } else {
            return false;
        }
    }

    /**
     * Requires a positive TCC port, set either by a parameter or by a port file. On success the
     * new SoapConnection replaces connection. On any failure E1_CannotConnectToTCC is dispatched
     * with the port, for example 0 when no port was ever learned.
     */
    private boolean connectToTcc()
    {
        int port = getTccPort();
        if (port > 0) {
            try {
                connection = new SoapConnection(listener, port);
                return true;
            } catch (Exception ex) {
                DebugLog.logException(ex);
            }
        }
        
        dispatchWithArgs("E1_CannotConnectToTCC", new Object[] { new Integer(port) });
        return false;
    }

    /**
     * Sends helperInit over the open connection. Optional values such as the cookie, helper id,
     * server, positive port, base route and code path are added only when present. The secure,
     * toldlisteningport and firewalltraversal flags are always sent. Returns false, after logging,
     * if building or sending throws, including when connection is null.
     */
    private boolean sendInitPacket()
    {
        try {
            SoapMethodCall packet = new SoapMethodCall("ns1:helperInit");
            if (getConnectionCookie() != null) {
                packet.putString("connectioncookie", getConnectionCookie());
            }
            if (helperId != null) {
               packet.putString("helperid", helperId);
            }
            packet.putString("inplace", 
                              inPlace ? "runs" : "none");
            packet.putBoolean("secure", isSsl());
            if (getServer() != null) {
                packet.putString("server", getServer());
            }
            if (getPort() > 0) {
                packet.putInt("port", getPort());
            }
            if (baseRoute != null) {
                packet.putString("baseroute", baseRoute);
            }
            if (getFullExecutablePath() != null) {
                packet.putString("code", getFullExecutablePath());
            }
            packet.putBoolean("toldlisteningport", toldListeningPort);
            // A missing code base skips only this field instead of failing the whole packet.
            try {
                // The code base may not be available
                packet.putString("codebase", applet.getCodeBase().toString());
            } catch (NullPointerException e) {
              // Do not care...
            }

            packet.putBoolean("firewalltraversal",  isFirewallTraversal());

            SoapPostRequest request = new SoapPostRequest(packet.toElement());
            connection.sendPacket(request);
            return true;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        
        return false;
    }

    /**
     * Sends helperLaunchReady, carrying the transaction id as helperrequestid. It does so only
     * when objectName is non-empty and otherwise returns false. Send errors are logged and also
     * give false.
     */
    private boolean sendLaunchPacket()
    {
        try {
            if ( objectName != null && !objectName.equals("")) {
                SoapMethodCall packet = new SoapMethodCall("ns1:helperLaunchReady");
                packet.putString("helperrequestid", transactionId );
                SoapPostRequest request = new SoapPostRequest(packet.toElement());
                connection.sendPacket(request);
                return true;
            }
            return false;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        
        return false;
    }

    /** Sends the doLaunch response, tagged with the given Message-Id if any.
     */
    public boolean sendDoLaunchResponse(String messageId, boolean success) {
        try {
            SoapReplyMessage packet = new SoapReplyMessage("ns1:doLaunch");
            packet.addBoolean("success", success);
            HttpMessage response = new HttpResponse(packet.toElement());
            if (messageId != null) {
                response.setHeader("Message-Id", messageId);
            }
            connection.sendPacket(response);
            return true;
        } catch (Exception ex) {
            DebugLog.logExceptionWithMessage("Caught the following while sending doLaunchResponse",
                                             ex);
        }
        return false;
    }
    
    /**
     * Posts a helperLaunchTerminated call with no arguments. It returns false when the connection
     * is missing or the send throws.
     */
    public boolean sendLaunchTerminated()
    {
        try {
            SoapMethodCall packet = new SoapMethodCall("ns1:helperLaunchTerminated");
            SoapPostRequest request = new SoapPostRequest(packet.toElement());
            connection.sendPacket(request);
            return true;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        
        return false;
    }

    /**
     * Posts a helperAgedPassword call with no arguments and reports failure the same way as the
     * other send methods.
     */
    public boolean sendAgedPassword()
    {
        try {
            SoapMethodCall packet = new SoapMethodCall("ns1:helperAgedPassword");
            SoapPostRequest request = new SoapPostRequest(packet.toElement());
            connection.sendPacket(request);
            return true;
        } catch (Exception ex) {
            DebugLog.logException(ex);
        }
        
        return false;
    }

    /**
     * The inherited settings come first, followed by the helper's own parameter values under their
     * applet parameter names.
     */
    protected void appendSettings(StringBuffer str) {
        super.appendSettings(str);

        appendSettingObject(str, paramTccUrl, tccCodeUrl);
        appendSettingString(str, paramHelperId, helperId);
        appendSettingString(str, paramTransactionId, transactionId);
        appendSettingString(str, paramObjectName, objectName);
        appendSettingObject(str, paramTccArchive, tccArchiveUrl);
        appendSettingString(str, paramBaseRoute, baseRoute);
        appendSettingBoolean(str, paramStartTcc, startTcc);
    }

    /**
     * After this, connection is null, so later send calls fail into their handlers and return
     * false. Calling it twice does nothing the second time.
     */
    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * Drives the helper through numbered states until stateDone clears done. stateError only logs
     * and moves to stateDone, so every failure ends the loop after one more pass. Typical routes:
     * with a port parameter, Check goes to ConnectToTCC, then InitPackets, an optional
     * CheckLaunch, WantLaunch and Done. On Windows with nothing installed, Check goes to
     * DownloadTCC, StartTCC and GetTCCPort before connecting. In Unix mode DownloadTCC goes
     * through ExtractTCC before StartTCC. A helper without StartTCC goes straight from Check to
     * GetTCCPort.
     */
    public void run() {
        // Here is where we run the state machine
        
        // error and done can be entered by any other processing state.
        final int stateError = -1;
        final int stateDone = 5;

        // stateCheck designates the start
        final int stateCheck = 0;

        // download the TCC into the TCC directory
        final int stateDownloadTCC = 1;
        // We can enter stateStartTCC after either downloading or
        // finding the file in step Check.
        final int stateStartTCC = 3;

        // compressed -> exists -> TCC port
        final int stateExtractTCC = 4;
        // wait for the port file to get the TCC port
        final int stateGetTCCPort = 6;
        // If we get to the station, we have access to a TCC
        final int stateConnectToTCC = 7;
        // We can be in this state after connecting to the TCC
        final int stateInitPackets = 8;
        // send the launch packet
        final int stateCheckLaunch = 9;
        // read incoming packets
        final int stateWantLaunch = 10;

        int state = stateCheck;
        // The loop continues while this is non-zero, and only stateDone sets it to 0.
        int done = 1;

        while (done != 0) {
            try {
                switch (state) {
                    case stateCheck:
                        // If a port is given, use it immediately
                        // Otherwise, trust the portfile's existence
                        if (getTccPort() > 0) {
                            toldListeningPort = true;
                            state = stateConnectToTCC;
                        } else if (getPortFile() != null) {
                            if (startTcc) {
                                DebugLog.logDebug("This Helper will start/download the TCC");
                                // An install left by an earlier run is started directly. Otherwise
                                // the TCC is downloaded if a location exists for this platform.
                                if (checkFileExists(getInstallName())) {
                                    state = stateStartTCC;
                                } else if (getTccLocation() != null) {
                                    state = stateDownloadTCC;
                                } else {
                                    DebugLog.logInfo("Can't download or start a TCC");
                                    state = stateError;
                                    break;
                                }
                            } else {
                                DebugLog.logDebug("This Helper will wait for another "
                                                  + " Helper to start/download the TCC");
                                // Another helper is expected to start the TCC; this one only waits
                                // for the port file it writes.
                                state = stateGetTCCPort;
                            }
                        } else {
                            DebugLog.logInfo("No TCC port or portfile specified.");
                            state = stateError;
                        }
                        break;
                    case stateDownloadTCC:
                        // After the download, either the installed or the
                        // compressed file should be there
                        if (downloadTcc(getExecutableName())) {
                            // On Windows the downloaded tcc.exe is already the install name. In
                            // Unix mode only ttatcc.sh exists after a first download, so the next
                            // state is extraction.
                            if (checkFileExists(getInstallName())) {
                                state = stateStartTCC;
                            } else if (checkFileExists(getCompressedName())) {
                                state = stateExtractTCC;
                            } else {
                                DebugLog.logInfo("Download failed: don't have "
                                        + getInstallName() + " or " + getCompressedName());
                                state = stateError;
                            }
                        } else {
                            DebugLog.logInfo("Download failed");
                            state = stateError;
                        }
                        break;
                    case stateStartTCC:
                        if (startTcc()) {
                            // Having started the process, wait for
                            // the portfile
                            state = stateGetTCCPort;
                        } else {
                            DebugLog.logInfo("Couldn't start TCC");
                            state = stateError;
                        }
                        break;
                    case stateExtractTCC:
                        if (decompressTcc()) {
                            // Once extracted, start the TCC
                            state = stateStartTCC;
                        } else {
                            DebugLog.logInfo("Decompression failed.");
                            state = stateError;
                        }
                        break;
                    case stateDone:
                        done = 0;
                        break;
                    case stateGetTCCPort:
                        if (waitForPortFile()) {
                            state = stateConnectToTCC;
                        } else {
                            DebugLog.logInfo("Wait for port file failed");
                            state = stateError;
                        }
                        break;
                    case stateConnectToTCC:
                        if (connectToTcc()) {
                            state = stateInitPackets;
                        } else {
                            DebugLog.logInfo("Connect to SO failed");
                            state = stateError;
                        }
                        break;
                    case stateInitPackets:
                        if (sendInitPacket()) {
                            // With no object name, no launch packet is sent, and the helper goes
                            // straight to reading packets.
                            if (objectName == null || objectName.equals("")) {
                                DebugLog.logDebug("No object to launch");
                                state = stateWantLaunch;
                            } else {
                                DebugLog.logDebug("Need to trigger launch of " + objectName);
                                state = stateCheckLaunch;
                            }
                        } else {
                            DebugLog.logInfo("Failed to send Init packet to SO");
                            state = stateError;
                        }
                        break;
                    case stateWantLaunch:
                        if (connection != null) {
                            // Blocks this thread in the connection's own loop. When it returns,
                            // the state machine finishes.
                            connection.run();
                            state = stateDone;
                        } else {
                            DebugLog.logInfo("Reading of incoming packets failed");
                            state = stateError;
                        }
                        break;
                    case stateCheckLaunch:
                        if (sendLaunchPacket()) {
                            state = stateWantLaunch;
                        } else {
                            DebugLog.logInfo("Failed to send Launch packet to SO");
                            state = stateError;
                        }
                        break;
                    case stateError:
                        DebugLog.logInfo("An error occured.  Terminating");
                        state = stateDone;
                        break;
                }
            } catch (LwPluginException ex) {
                // A missing version is reported separately. Any other LwPluginException is
                // reported as a missing TCC directory.
                dispatch(getVersion() == null ? "E0_MissingVersionNumber" :
                         "E0_NoTCCDirectory");
                state = stateError;
            } catch (Exception e) {
                // Any other exception, such as a null tccClass in Java mode or an I/O error while
                // launching, is logged and ends the run through stateError.
                DebugLog.logException(e);
                state = stateError;
            }
        }
    }

}
