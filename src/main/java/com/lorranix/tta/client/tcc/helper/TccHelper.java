/*
 * Downloads, unpacks and starts a local TCC program when the applet parameters call for it, then
 * connects to it and exchanges SOAP messages with it. run drives a state machine that uses the
 * known port, the port file and the StartTCC flag to choose whether to connect at once, launch,
 * download or wait for another helper. It then moves through download, decompression, launch and
 * port-file polling, connects, sends the init and optional launch requests and hands the thread to
 * the connection's read loop. The platform mode comes from whether TCCURL or TCCArchive was given
 * and from the OS name, and it picks the source URL, the file names and the launch command. The
 * constructor reads all settings once, and file and exec steps first request privileges through an
 * optional enable-privilege method.
 */
package com.lorranix.tta.client.tcc.helper;

import com.lorranix.tta.client.tcc.lwplugin.messages.LwPluginException;
import com.lorranix.tta.client.applet.util.Log;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.messages.TempDirectories;
import com.lorranix.tta.client.tcc.lwplugin.messages.LocalizedMessages;
import com.lorranix.tta.client.tcc.lwplugin.messages.TccSettings;
import com.lorranix.tta.client.tcc.lwplugin.soap.ServerOutpostMessage;
import com.lorranix.tta.client.tcc.lwplugin.soap.SoapReplyMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpMessage;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapPostRequest;
import com.lorranix.tta.client.tcc.lwplugin.parser.HttpResponse;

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
 * Downloads, decompresses and starts the TCC if needed, and talks to it.
 */
public final class TccHelper
        extends TccSettings
        implements Runnable {

    /**
     * Names of the applet PARAM tags read by initParameters and listed by appendSettings under the
     * same names.
     */
    private static String tccUrlParam = "TCCURL";
    private static String objectNameParam = "ObjectName";
    private static String helperIdParam = "HelperID";
    private static String transactionIdParam = "TransactionID";
    private static String tccArchiveParam = "TCCArchive";
    private static String tccClassParam = "TCCClass";
    private static String baseRouteParam = "BaseRoute";
    private static String startTccParam = "StartTCC";

    private static final String resourceBundleName =
            "com.lorranix.tta.client.tcc.helper.TccMessages";
    private static final String tccExecutablePath =
            "com/lorranix/tta/client/tcc/tcc/tcc.exe"; // NOI18N

    /* JSObject loading */
    public static final String JAVASCRIPT_PREFIX = "javascript:"; // NOI18N
    /**
     * Set once a JSObject call fails; from then on loadUrl sends every javascript: URL through the
     * document queue. Because the field is static, later helpers skip the JSObject attempt too.
     */
    private static boolean jsUnavailable = false;

    /* TempDirectories modes */
    private static final int MODE_WINDOWS = 1;
    /**
     * Values returned by getPlatformMode. Each switch over the mode maps them to a source URL,
     * file names or a launch command, and MODE_OTHER yields null in each of them.
     */
    private static final int MODE_JAR = 2;
    private static final int MODE_OTHER = 3;
    private static final int MODE_UNIX = 4;

    /**
     * Counts the applet as a helper applet when either the TCCURL parameter or a TCCPort parameter
     * is present. Only presence is tested, so an empty value still counts.
     */
    public static final boolean isTccApplet(Applet applet) {
        if (applet.getParameter(tccUrlParam) != null ||
                applet.getParameter("TCCPort") != null) {
            return true;
        }
        return false;
    }

    /**
     * A javascript: URL is first evaluated in the page through JSObject with the prefix stripped,
     * so javascript:foo() runs foo(). If that fails, or failed before, the whole URL goes to the
     * document queue like any other. Errors, including a malformed URL rejected by the URL
     * constructor, are logged and not thrown.
     */
    public final void loadUrl(
            final Applet applet, final String url,
            final String target) {
        try {
            if (url.startsWith(JAVASCRIPT_PREFIX) && !jsUnavailable) {
                try {
                    JSObject win = JSObject.getWindow(applet);
                    win.eval(url.substring(JAVASCRIPT_PREFIX.length()));
                    return;
                } catch (Exception e) {
                    Log.error("Can't load " + // NOI18N
                            "netscape.javascript.JSObject." + // NOI18N
                            "Will use javascript: pseudo-URLs"); // NOI18N
                    jsUnavailable = true;
                }
            }

            // Queue it up
            resourceLoader.enqueue(applet, new URL(url), target);

        } catch (Exception e) {
            Log.reportException("Caught the following while trying to load " + url +
                    " in " + target, e);
        }
    }

    private static String windowsCompressedName = "tcc_comp.exe";
    private static String unixScriptName = "ttatcc.sh"; // NOI18N
    private static String windowsExeName = "tcc.exe";
    private static String unixBinaryName = "ttatcc"; // NOI18N
    private static int maxDownloadSize = 256 * 1024;
    /**
     * Shared by all helpers and created lazily by getMessageSource.
     */
    private static MessageSource messageSource =
            null;

    private Applet applet;
    /**
     * Passed to each TccConnection that connectToTcc creates.
     */
    private HelperListener helperListener;

    /** Are we running in one according to applet specs? */
    private boolean inPlace = false;

    /**
     * Source of the platform-specific installer. When it is set it takes precedence over
     * tccArchiveUrl in getPlatformMode.
     */
    private URL tccUrl;

    /** Helper ID from the applet parameters */
    private String helperId;

    /** Transaction ID, sent to the SO as the helper request ID */
    private String transactionId;
    /**
     * Archive holding the program's classes, used when TCCURL is absent; initParameters passes the
     * applet code base as its fallback.
     */
    private URL tccArchiveUrl;
    /**
     * Set by connectToTcc and cleared by shutdown. Each send method uses it directly and reports
     * failure from its catch block when sending throws.
     */
    private TccConnection connection;
    private String baseRoute;
    /**
     * Class run with java in MODE_JAR. Slashes are turned into dots before launch, so a/b/C
     * becomes a.b.C.
     */
    private String tccClassName;

    /** Name of the object which should be launched (can be null) */
    private String objectName;

    /**
     * Has the listening port already been sent to the SO?
     */
    private boolean listeningPortSent = false;

    /**
     * Is this helper responsible for starting the TCC?
     */
    private boolean startTcc = false;

    /** Used to load URLs into browser targets */
    private DocumentQueue resourceLoader;

    /**
     * initParameters runs here, so the settings are fixed before run is called. A failure is only
     * printed, and any field not yet read keeps its default.
     */
    public TccHelper(Applet applet, HelperListener listener, boolean inPlace) {
        this.applet = applet;
        this.helperListener = listener;
        this.inPlace = inPlace;

        resourceLoader = new DocumentQueue();

        /* Load the state. */
        try {
            initParameters();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the helper ID of this Helper.
     * @return String representing a helper's ID.
     */
    public final String getHelperId() {
        return helperId;
    }

    /**
     * Read the applet parameters.
     */
    private void initParameters() {

        // Lets TccSettings read its own parameters first. Each later call passes the current field
        // value as the default.
        super.readApplet(applet);

        /* Process the various <PARAM> tags */
        tccUrl = getAppletUrl(applet, tccUrlParam, tccUrl);
        helperId = getAppletParameter(applet, helperIdParam, helperId);
        transactionId = getAppletParameter(applet, transactionIdParam, transactionId);
        tccClassName = getAppletParameter(applet, tccClassParam, tccClassName);
        objectName = getAppletParameter(applet, objectNameParam, objectName);
        tccArchiveUrl =
                getAppletUrlOr(applet, tccArchiveParam, applet.getCodeBase(),
                        tccArchiveUrl);
        baseRoute = getAppletParameter(applet, baseRouteParam, baseRoute);
        startTcc = getAppletBoolean(applet, startTccParam, startTcc);

        logParameters();
    }

    /**
     * The settings dump is built only when debug logging is on.
     */
    private void logParameters() {
        if (Log.isEnabled(Log.DEBUG)) {
            StringBuffer buf = new StringBuffer("TCC Helper parameters\n"); // NOI18N
            this.appendSettings(buf);
            Log.debug(buf.toString());
        }
    }

    /**
     * Get the message source for the Helper.
     *
     * @return Local message source
     */
    public MessageSource getDispatcher() {
        // Returns the same shared source as getMessageSource.
        return getMessageSource();
    }

    /**
     * Builds the localized source from the TccMessages bundle on first use and returns the cached
     * one after that.
     */
    public MessageSource getMessageSource() {
        if (messageSource == null) {
            messageSource = new LocalizedMessages(resourceBundleName,
                    "I0_TCC_Helper"); // NOI18N
        }
        return messageSource;
    }

    /**
     * Check whether a file is available in the TCC directory
     */
    private boolean isTccInstalled(String filename) throws LwPluginException {

        // A null name counts as not installed. This happens for the executable in MODE_OTHER and
        // for the compressed file in MODE_JAR and MODE_OTHER.
        if (filename == null) {
            return false;
        }

        String dirname = this.getTccDirectory();
        String sep = TempDirectories.getFileSeparator();
        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                // A single one-element array is reused for each privilege name. invoke takes its
                // arguments as an array, and the null target means a static method.
                Object[] args = new Object[1];

                args[0] = "UniversalFileRead"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileWrite"; // NOI18N
                enablePrivMethod.invoke(null, args);
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }

        // Only existence is tested, not size or content.
        File f = new File(dirname + sep + filename);
        return f.exists();
    }

    /**
     * Copy the TCC from its location (TCCURL or TCCArchive) to disk
     */
    private boolean downloadTcc(String filename)
            throws java.io.IOException, LwPluginException {

        // The source follows the platform mode: TCCURL on Windows and Unix, TCCArchive in
        // MODE_JAR.
        InputStream iStr = getTccLocation().openStream();

        String target = this.getTccDirectory();
        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                Object[] args = new Object[1];

                args[0] = "UniversalFileRead"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileWrite"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileDelete"; // NOI18N
                enablePrivMethod.invoke(null, args);
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }
        File dir = new File(target);
        // The directory and its parents are created when absent. If the directory neither exists
        // nor can be made, the error is shown with the directory, the open stream is closed and
        // the method returns false.
        if (!(dir.exists() || dir.mkdirs())) {
            dispatchWithArgs("E1_CannotInstallTCC", new Object[] {
                dir
            }); // NOI18N
            iStr.close();
            return false;
        }

        String filepath =
                target + TempDirectories.getFileSeparator() + filename;
        MessageSource msg = getMessageSource();
        msg.getString("I1_TitleDownloadingTCC",
                new Object[] {
                    msg.getTitle()
                }); // NOI18N

        BufferedOutputStream oStr =
                new BufferedOutputStream(new FileOutputStream(filepath));
        // Copies in 8 KB chunks until read returns -1, flushing each chunk as it is written.
        byte buffer[] = new byte[8 * 1024];
        int n;
        try {
            while (true) {
                n = iStr.read(buffer);
                if (n < 0) {
                    break;
                }
                oStr.write(buffer, 0, n);
                oStr.flush();
            }
            oStr.close();
            // Ends the copy through the EOFException handler below, which leads to return true.
            throw new EOFException();

        } catch (EOFException e) {
            // End of the archived TCC reached
        } catch (Exception e) {
            // Any other failure while copying returns false. In both cases the finally block
            // closes both streams and ignores errors from close.
            Log.reportException("Caught the following while transferring: ", e); // NOI18N
            return false;
        } finally {
            try {
                oStr.close();
            } catch (IOException e) {
            }
            try {
                iStr.close();
            } catch (IOException e) {
            }
        }

        return true;
    }

    /**
     * Identify the needed packaging of the TCC and where we might get it from
     */
    private int getPlatformMode() {
        // TCCURL wins over TCCArchive. With TCCURL the OS name decides: "Windows XP" lowercases to
        // start with win and gives MODE_WINDOWS, while any other name, Mac OS or a null property
        // included, gives MODE_UNIX. Without TCCURL an archive URL gives MODE_JAR, and with
        // neither the mode is MODE_OTHER.
        if (tccUrl != null) { // TempDirectories specific
            String os = System.getProperty("os.name"); // NOI18N
            if (os != null && os.toLowerCase().startsWith("win")) { // NOI18N
                return MODE_WINDOWS;
            } else {
                return MODE_UNIX;
            }
        } else if (tccArchiveUrl != null) {
            return MODE_JAR;
        }
        return MODE_OTHER;
    }

    /**
     * Maps the mode to the URL that downloadTcc reads from.
     */
    private URL getTccLocation() {
        switch (getPlatformMode()) {
            case MODE_WINDOWS:
            case MODE_UNIX:
                return tccUrl;
            case MODE_JAR:
                return tccArchiveUrl;
            default:
                return null;
        }
    }

    /**
     * If we've got a platform specific installer, return that name too (used
     * when we download it).
     */
    private String getInstallerName() {
        // Names the file the download is saved as: tcc.exe on Windows, the shell script on Unix
        // and the archive's own name in MODE_JAR. For Windows and JAR the saved file is already
        // the runnable one.
        switch (getPlatformMode()) {
            case MODE_WINDOWS:
                return windowsExeName;
            case MODE_UNIX:
                return unixScriptName;
            case MODE_JAR:
                return getTccExecutableName();
            default:
                return null;
        }
    }

    /**
     * Get the installed tcc's executable name
     */
    private String getTccExecutableName() {
        // The name checked after installation and used at launch. In MODE_JAR it is derived from
        // the archive URL by the same call that getInstallerName uses, so it matches the
        // downloaded file.
        switch (getPlatformMode()) {
            case MODE_WINDOWS:
                return windowsExeName;
            case MODE_JAR:
                return TempDirectories.getFileName(tccArchiveUrl);
            case MODE_UNIX:
                return unixBinaryName;
            default:
                return null;
        }
    }

    /**
     * Return the path of the TCC
     */
    private String getTccPath() {
        // Joins the TCC directory and the executable name, for example directory D and tcc.exe
        // give D, the separator, then tcc.exe. It returns null in MODE_OTHER or when the directory
        // lookup throws.
        String name = getTccExecutableName();
        if (name != null) {
            try {
                StringBuffer path = new StringBuffer(this.getTccDirectory());
                path.append(TempDirectories.getFileSeparator());
                path.append(name);
                return path.toString();
            } catch (LwPluginException e) {
            }
        }
        return null;
    }

    /**
     * What's the name of the compressed TCC?
     */
    private String getCompressedName() {
        // Only Windows and Unix have a compressed name. On Unix it is the same script the download
        // writes, so a Unix download goes on to decompression unless the binary is already
        // present.
        switch (getPlatformMode()) {
            case MODE_WINDOWS:
                return windowsCompressedName;
            case MODE_UNIX:
                return unixScriptName;
            default:
                return null;
        }
    }

    /*
     * TCC launch
     */

    /**
     * Add a -arg "value" to a command
     */
    private void appendOption(StringBuffer b, String arg, String value) {
        // A null value adds nothing, not even the flag. Otherwise it appends a space, a dash, the
        // name and the value in escaped double quotes, so server and host give -server "host".
        if (value != null) {
            appendFlag(b, arg);
            b.append(" \""); // NOI18N
            b.append(TempDirectories.escapeQuoted(value));
            b.append('"');
        }
    }

    /**
     * Is the command run through a shell on this platform?
     */
    private static boolean usesShell() {
        // True for Unix and Mac, the OS types on which execCommand passes the command line to sh.
        int osType = TempDirectories.getOsType();
        return osType == TempDirectories.OS_UNIX || osType == TempDirectories.OS_MAC;
    }

    /**
     * Add a single word to a command in double quotes, escaped for the shell if one is used
     */
    private static void appendWord(StringBuffer b, String value) {
        // Unlike appendOption, this adds no leading space, so callers put it at the start of the
        // command or after an explicit space.
        b.append('"');
        b.append(TempDirectories.escapeQuoted(value));
        b.append('"');
    }

    /**
     * Keep shell separators, redirections and substitutions in extra
     * arguments literal, while keeping their quoting and word splitting
     */
    private static String escapeExtraArguments(String args) {
        // Non-shell platforms get the text unchanged. On a shell, a;b "$x" 'c|d' becomes a\;b
        // "\$x" 'c|d': the separator and the dollar inside double quotes are escaped, and the
        // single-quoted text is left alone.
        if (!usesShell()) {
            return args;
        }
        StringBuffer b = new StringBuffer(args.length());
        // 0 means outside quotes; otherwise this holds the quote character that opened the current
        // run. An unclosed quote keeps its mode to the end of the string.
        char quote = 0;
        int n = args.length();
        for (int i = 0; i < n; i++) {
            char c = args.charAt(i);
            // The shell expands nothing inside single quotes, so every character is copied until
            // the closing quote.
            if (quote == '\'') {
                if (c == '\'') {
                    quote = 0;
                }
                b.append(c);
                continue;
            }
            // A backslash is copied together with the next character, so an existing escape stays
            // intact. A trailing backslash falls through and is copied alone.
            if (c == '\\' && i + 1 < n) {
                b.append(c).append(args.charAt(++i));
                continue;
            }
            // Inside double quotes only $ and backtick still expand, so only those get a
            // backslash; the closing quote ends the run.
            if (quote == '"') {
                if (c == '"') {
                    quote = 0;
                } else if (c == '$' || c == '`') {
                    b.append('\\');
                }
                b.append(c);
                continue;
            }
            // An opening quote is kept and starts a run. Outside quotes, shell operators,
            // substitution starts and line breaks are backslashed, while spaces stay as they are
            // so the arguments still split into words.
            if (c == '\'' || c == '"') {
                quote = c;
            } else if (";&|<>()$`\n\r".indexOf(c) >= 0) { // NOI18N
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Add a -arg "value" to a command from an integer
     */
    private void appendIntOption(StringBuffer b, String arg, int val) {
        // The number is quoted like the other options. Zero and negative values are written too.
        appendFlag(b, arg);
        b.append(" \""); // NOI18N
        b.append(val);
        b.append('"');
    }

    /**
     * Add a -arg "value" to a command from an object
     */
    private void appendObjectOption(StringBuffer b, String arg, Object value) {
        // Uses toString, so a File port file becomes its path; a null value skips the option.
        appendOption(b, arg, value == null ? null : value.toString());
    }

    /**
     * Appends a space, a dash and the name with no value, as for -secure.
     */
    private void appendFlag(StringBuffer b, String arg) {
        b.append(" -"); // NOI18N
        b.append(arg);
    }

    /**
     * Builds the option list for the launched program: connection settings, the port file that
     * waitForPortFile later polls, the log directory and the program's own path, then the extra
     * PARAM arguments. Options with a null value are left out, but port is written whatever its
     * value.
     */
    private void appendArguments(StringBuffer b)
            throws LwPluginException {

        if (TempDirectories.getOsType() == TempDirectories.OS_MAC) {
            appendFlag(b, "psn"); // NOI18N
        }

        appendOption(b, "server", getServer()); // NOI18N
        appendIntOption(b, "port", getPort());
        appendObjectOption(b, "portfile", getPortFile()); // NOI18N
        appendOption(b, "connectioncookie", getConnectionCookie()); // NOI18N
        appendOption(b, "logdir", getTccDirectory()); // NOI18N
        appendOption(b, "code", getTccPath()); // Path to the local .exe file

        if (isSsl()) {
            appendFlag(b, "secure"); // NOI18N
        }

        // An empty base route is left out here, whereas sendInit sends any non-null route, even an
        // empty one.
        if (baseRoute != null && baseRoute.length() != 0) {
            appendOption(b, "baseroute", baseRoute); // NOI18N
        }

        if (isFirewallTraversal()) {
            appendFlag(b, "firewalltraversal"); // NOI18N
        }

        // Extra arguments are escaped and appended last, after the built-in options.
        String extraArgs = getTccArgs(); // Arguments from <PARAM> tags
        if (extraArgs != null) {
            b.append(" "); // NOI18N
            b.append(escapeExtraArguments(extraArgs));
        }

    }

    /**
     * Start the TCC.
     */
    private boolean startTcc() throws IOException,
            LwPluginException {

        // With no executable path (MODE_OTHER, or the directory lookup failed) it shows
        // E0_CannotStartTCC and returns false. Windows and Unix run the installed binary by its
        // quoted path. MODE_JAR runs java with the archive as class path, as in java -classpath
        // "D/x.jar" "a.b.C".
        String location = getTccPath();
        if (location != null) {
            StringBuffer command = new StringBuffer();
            switch (getPlatformMode()) {
                case MODE_WINDOWS:
                case MODE_UNIX:
                    appendWord(command, location);
                    break;
                case MODE_JAR:
                { // Run the TCC class with java

                    command.append("java"); // NOI18N

                    appendOption(command, "classpath", location); // NOI18N
                    command.append(' ');

                    appendWord(command, tccClassName.replace('/', '.'));
                    break;
                }
                default:
                    command = null;
                    break;
            }
            if (command != null) {
                appendArguments(command);
                Log.debug("About to run: " + command); // NOI18N
                // Returning true means only that the command was issued. Whether the program came
                // up is learned later from the port file.
                execCommand(command.toString());
                Log.debug("... done"); // NOI18N
                return true;
            }
        }
        dispatch("E0_CannotStartTCC"); // NOI18N
        return false;
    }

    /**
     * Run the supplied command, directly or through a shell.
     */
    private boolean execCommand(String command) throws IOException {
        // Requests exec privilege first. Nothing waits for the started process, and its output is
        // not read.
        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                Object[] args = new Object[1];
                args[0] = "UniversalExecAccess"; // NOI18N
                enablePrivMethod.invoke(null, args);
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }

        Process process = null;
        // The launch method depends on the OS type. Other OS types start nothing and return false.
        switch (TempDirectories.getOsType()) {

            case TempDirectories.OS_WINDOWS: // Running an arbitrary .exe
                // The quoted command is split into an argument array for exec, so no shell takes
                // part on Windows.
                process = Runtime.getRuntime().exec(TempDirectories.splitQuoted(command));
                break;

            case TempDirectories.OS_UNIX: // Use the shell
            case TempDirectories.OS_MAC:
                process = Runtime.getRuntime().exec("sh"); // NOI18N

                BufferedWriter writer =
                        new BufferedWriter(new OutputStreamWriter(process.
                                getOutputStream()));
                // sh interprets the command with its quotes and escapes, which is why
                // escapeExtraArguments protects the extra arguments. Closing standard input ends
                // the script after this one line.
                writer.write(command);
                writer.newLine();
                writer.flush();
                try {
                    writer.close();
                } catch (Exception e) {
                }

                break;

            default:
                break;
        }
        if (process == null) {
            return false;
        } else {
            return true;
        }
    }

    /** Log error output and regular output from external processes */
    private void logStream(InputStream iStr) {
        try {
            BufferedReader r =
                    new BufferedReader(new InputStreamReader(iStr));
            while (true) {
                Log.debug(r.readLine());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Decompress a TCC that has been downloaded
     */
    private boolean decompressTcc()
            throws IOException, LwPluginException {
        // Runs the downloaded compressed file to unpack the program, deletes the compressed file
        // and succeeds only if the executable then exists. This flag is set only when all four
        // privilege requests succeed, and it selects the polling mode below.
        boolean privilegesGranted = false;
        boolean shellInstaller = false;
        // Polling allows 10 checks 1.5 s apart, about 15 s in all.
        final int maxAttempts = 10;
        final int sleepIntervalMillis = 1500;
        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                Object[] args = new Object[1];

                args[0] = "UniversalFileRead"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileWrite"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileDelete"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalExecAccess"; // NOI18N
                enablePrivMethod.invoke(null, args);

                // All privileges were granted
                privilegesGranted = true;
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }

        String filename = getCompressedName();
        // Returns false without a message when the compressed file is absent, including MODE_JAR,
        // where it has no name.
        if (!isTccInstalled(filename)) {
            return false;
        }

        String path =
                this.getTccDirectory() + TempDirectories.getFileSeparator();
        path = path + filename;
        Log.debug("About to decompress " + path + " ..."); // NOI18N

        Process process = null;
        String[] cmds = null;
        switch (TempDirectories.getOsType()) {
            case TempDirectories.OS_UNIX:
            case TempDirectories.OS_MAC:
                // Make the installer executable and run it in the TCC directory
                shellInstaller = true;
                // sh -c receives the script and then its positional arguments: the next word
                // becomes $0, the directory $1 and the file path $2, so neither path is parsed as
                // shell text. The script changes into the directory, makes the file executable and
                // runs it.
                cmds =
                        new String[] {
                            "sh", "-c", // NOI18N
                            "cd \"$1\"; chmod +x \"$2\"; \"$2\"", // NOI18N
                            "sh", getTccDirectory(), path // NOI18N
                        };
                break;
            default:
                // On other platforms the compressed file is run directly and must leave the
                // executable in the directory.
                cmds = new String[] {
                    path
                };
                break;
        }

        process = Runtime.getRuntime().exec(cmds);

        int exitCode = -1;
        try {
            // With privileges and a shell, the code checks for the executable instead of waiting
            // for the process and stops at the first hit. exitCode stays -1 if none of the 10
            // checks finds it. Otherwise waitFor blocks until the installer exits.
            if (privilegesGranted && shellInstaller) {
                // Poll for the decompressed TCC instead of waiting for the process
                for (int numAttempt = 0; numAttempt < maxAttempts; numAttempt++) {
                    Thread.sleep(sleepIntervalMillis);
                    if (isTccInstalled(this.getTccExecutableName())) {
                        exitCode = 0;
                        break;
                    }
                }
            } else {
                exitCode = process.waitFor();
            }
        } catch (InterruptedException e) {
            // Ignore and continue
        }
        Log.debug("... done.  Exit code was " + exitCode); // NOI18N

        Log.debug("Removing " + path + " ..."); // NOI18N
        // The compressed file is removed whatever the outcome; a failed delete is only logged.
        boolean deleted = new File(path).delete();
        Log.debug("... " + (deleted ? "success" : "failure")); // NOI18N

        // This check decides the result; the exit code is only logged.
        if (isTccInstalled(getTccExecutableName())) {
            return true;
        } else {
            dispatch("E0_TCCInstallationFailed"); // NOI18N
            return false;
        }

    }

    /*
     * Communication with the TCC
     */

    /**
     * Wait until the TCC writes its listening port into the portfile
     */
    private boolean waitForPortFile() {
        // Polls once a second, up to 60 times (about a minute), until the port file exists and
        // holds a number, which readPortFile stores as the port. If no port file is configured,
        // the problem is logged and no message is shown.
        File pFile = getPortFile();
        if (pFile == null) {
            Log.error("Port file is not defined");
            return false;
        }

        int sleepMillis = 1000;
        int numAttempts = 60;

        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                Object[] args = new Object[1];

                args[0] = "UniversalFileRead"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileWrite"; // NOI18N
                enablePrivMethod.invoke(null, args);
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }

        for (; numAttempts > 0; numAttempts--) {
            // A file that exists but is still empty or partial fails to parse and is retried on
            // the next pass.
            if (pFile.exists() && this.readPortFile(pFile)) // Wait if TCC hasn't written to it yet
            {
                return true;
            }

            // Pause for a second and loop again
            try {
                Log.debug(new StringBuffer(String.valueOf(pFile)).append(" does not exist.  Waiting for ") // NOI18N
                        .append(sleepMillis).append("ms, ").append(numAttempts) // NOI18N
                        .append(" attempts left").toString()); // NOI18N
                Thread.sleep(sleepMillis);
            } catch (InterruptedException e) {
                // Ignore and continue
            }
        }
        // A timeout shows the same installation failure message as decompressTcc.
        dispatch("E0_TCCInstallationFailed");
        return false;
    }

    /**
     * Reads only the first line and parses it as a decimal integer, so a file starting with 51234
     * sets the port to 51234. A blank, non-numeric or unreadable file returns false and leaves the
     * port unchanged. No range check is made here; connectToTcc rejects ports that are zero or
     * negative.
     */
    private boolean readPortFile(File pFile) {
        boolean portRead = false;
        BufferedReader r = null;

        try {
            r = new BufferedReader(new FileReader(pFile));
            String portStr = r.readLine();
            try {
                setTccPort(Integer.parseInt(portStr));
                Log.debug("Read SO port " + getTccPort()); // NOI18N
                portRead = true;
            } catch (NumberFormatException e) {
                Log.error("No valid TCC port"); // NOI18N
                portRead = false;
            }

        } catch (IOException e) {
            Log.reportException("Caught the following while trying to open " + pFile, e);
            portRead = false;
        }
        //Cleanup
        try {
            r.close();
        } catch (Exception e) {
        }
        return portRead;
    }

    /**
     * Try to read the port from a portfile with the default name so.port
     */
    private boolean tryDebugPortFile() throws LwPluginException {
        String dir = this.getTccDirectory();

        Method enablePrivMethod = TccSettings.getEnablePrivilegeMethod();
        if (enablePrivMethod != null) {
            try {
                Object[] args = new Object[1];

                args[0] = "UniversalFileRead"; // NOI18N
                enablePrivMethod.invoke(null, args);

                args[0] = "UniversalFileWrite"; // NOI18N
                enablePrivMethod.invoke(null, args);
            } catch (Exception e) {
                // Ignore and try to proceed anyway.
            }
        }

        File f =
                new File(dir + TempDirectories.getFileSeparator() + "so.port"); // NOI18N
        Log.debug("Trying debug portfile " + f); // NOI18N
        if (f.exists()) {
            return this.readPortFile(f);
        } else {
            return false;
        }
    }

    /**
     * Create a TCC connection as soon as we know the port
     */
    private boolean connectToTcc() {
        // Only a positive port is tried. Zero, a negative port or a constructor failure shows
        // E1_CannotConnectToTCC with the port number. A new connection replaces any earlier one in
        // the field.
        int port = getTccPort();
        if (port > 0) {
            try {
                connection = new TccConnection(helperListener, port);
                return true;
            } catch (Exception e) {
                Log.exception(e);
            }
        }
        dispatchWithArgs("E1_CannotConnectToTCC",
                new Object[] {
                    Integer.valueOf(port)
                });
        return false;
    }

    /**
     * Sends the helperInit request. Cookie, helper ID, server, port, base route and path are
     * included only when set, while inplace, secure, toldlisteningport, firewalltraversal and
     * codebase (when available) are sent each time. Any failure, including having no connection
     * yet, is logged and returns false.
     */
    private boolean sendInit() {
        try {
            SoapMethodCall arguments =
                    new ServerOutpostMessage("ns1:helperInit"); // NOI18N
            if (getConnectionCookie() != null) {
                arguments.putString("connectioncookie", getConnectionCookie()); // NOI18N
            }
            if (helperId != null) {
                arguments.putString("helperid", helperId); // NOI18N
            }
            // inPlace goes out as the string runs or none, not as a boolean.
            arguments.putString("inplace", inPlace ? "runs" : "none"); // NOI18N
            arguments.putBoolean("secure", isSsl()); // NOI18N
            if (getServer() != null) {
                arguments.putString("server", getServer()); // NOI18N
            }
            if (getPort() > 0) {
                arguments.putInt("port", getPort()); // NOI18N
            }
            if (baseRoute != null) {
                arguments.putString("baseroute", baseRoute); // NOI18N
            }
            if (getTccPath() != null) {
                arguments.putString("code", getTccPath()); // NOI18N
            }

            // True only when run started with the port already known, not read from a port file.
            arguments.putBoolean("toldlisteningport", listeningPortSent); // NOI18N

            try {
                arguments.putString("codebase", applet.getCodeBase().
                        toString()); // NOI18N
            }
            // A missing code base is not fatal
            catch (NullPointerException e) {
            }

            arguments.putBoolean("firewalltraversal", // NOI18N
                    isFirewallTraversal());

            SoapPostRequest packet = new SoapPostRequest(arguments.toElement());
            connection.sendPacket(packet);
            return true;
        } catch (Exception e) {
            Log.exception(e);
            return false;
        }
    }

    /**
     * Sends helperLaunchReady, with the transaction ID as helperrequestid, only when an object
     * name is set. With no name it returns false and sends nothing.
     */
    private boolean sendLaunch() {
        try {
            if (objectName != null && !objectName.equals("")) {
                SoapMethodCall arguments =
                    new ServerOutpostMessage("ns1:helperLaunchReady"); // NOI18N
                arguments.putString("helperrequestid", transactionId); // NOI18N
                SoapPostRequest packet = new SoapPostRequest(arguments.toElement());
                connection.sendPacket(packet);
                return true;
            }
        } catch (Exception e) {
            Log.exception(e);
        }
        return false;
    }

    /**
     * Answers a doLaunch request with an HTTP response instead of a new POST. A non-null message
     * ID is copied into the Message-Id header; when it is null the header is left out.
     */
    public boolean sendLaunchResponse(String responseMessageId,
            boolean success) {
        try {
            SoapReplyMessage reply = new SoapReplyMessage("ns1:doLaunch"); // NOI18N
            reply.addBoolean("success",
                    success); // NOI18N
            HttpMessage response =
                    new HttpResponse(reply.toElement());
            if (responseMessageId != null) {
                response.setHeader("Message-Id", responseMessageId); // NOI18N
            }
            connection.sendPacket(response);
            return true;
        } catch (Exception e) {
            Log.reportException("Caught the following while sending doLaunchResponse", // NOI18N
                    e);
            return false;
        }
    }

    /**
     * A bare notification with no arguments. It needs a connection from connectToTcc, and it
     * returns false if sending fails.
     */
    public boolean sendLaunchTerminated() {
        try {
            SoapMethodCall arguments =
                    new ServerOutpostMessage("ns1:helperLaunchTerminated"); // NOI18N
            SoapPostRequest packet = new SoapPostRequest(arguments.toElement());
            connection.sendPacket(packet);
            return true;
        } catch (Exception e) {
            Log.exception(e);
        }
        return false;
    }

    /**
     * Same shape as sendLaunchTerminated, with the helperAgedPassword method name.
     */
    public boolean sendAgedPassword() {
        try {
            SoapMethodCall arguments =
                    new ServerOutpostMessage("ns1:helperAgedPassword"); // NOI18N
            SoapPostRequest packet = new SoapPostRequest(arguments.toElement());
            connection.sendPacket(packet);
            return true;
        } catch (Exception e) {
            Log.exception(e);
        }
        return false;
    }

    /**
     * Adds this helper's parameters, under their PARAM names, to the dump from the superclass.
     */
    protected void appendSettings(StringBuffer b) {
        super.appendSettings(b);
        appendSettingObject(b, tccUrlParam, tccUrl); // NOI18N
        appendSettingString(b, helperIdParam, helperId); // NOI18N
        appendSettingString(b, transactionIdParam, transactionId); // NOI18N
        appendSettingString(b, objectNameParam, objectName); // NOI18N
        appendSettingObject(b, tccArchiveParam, tccArchiveUrl); // NOI18N
        appendSettingString(b, baseRouteParam, baseRoute); // NOI18N
        appendSettingBoolean(b, startTccParam, startTcc); // NOI18N
    }

    /**
     * Clearing the field after disconnect makes a second call do nothing. Later send calls then
     * fail and return false.
     */
    public void shutdown() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    /**
     * State machine: download, decompress and start the TCC if needed,
     * then connect to it, send the init and launch packets and read the
     * incoming packets.  Exceptions send the machine to the error state.
     */
    public void run() {
        // State numbers only need to be distinct; their order does not matter, because each
        // transition names its target.
        final int errorState = -1;
        final int startState = 0;
        final int downloadState = 1;
        final int decompressState = 4;
        final int launchTccState = 3;
        final int doneState = 5;
        final int waitForPortFileState = 6;
        final int connectState = 7;
        final int initState = 8;
        final int readState = 9;
        final int launchState = 10;

        int state = startState;
        // The loop exits only through doneState, which errorState also leads to.
        while (true) {
            try {
                switch (state) {

                    case startState:
                    { // Either connect, start the TCC or wait for it
                        // A known port skips all installing and waiting. Without one, the port
                        // file decides whether this helper starts the program or waits for another
                        // helper to do it.
                        if (this.getTccPort() > 0) {
                            // The SO port is already known
                            this.listeningPortSent = true;

                            state = connectState;
                        } else if (this.getPortFile() != null) {
                            if (this.startTcc) // Launch tcc
                            {
                                Log.debug("This Helper will start/download the TCC"); // NOI18N
                                // An installed executable is launched directly. Otherwise it is
                                // downloaded if a source URL exists.
                                if (isTccInstalled(getTccExecutableName())) {
                                    state = launchTccState; // TCC exists, start it
                                } else if (this.getTccLocation() != null) {
                                    state = downloadState; // No TCC found, download
                                } else {
                                    Log.error("Can't download or start a TCC"); // NOI18N
                                    state = errorState;
                                }
                            } else {
                                Log.debug("This Helper will wait for another " + // NOI18N
                                        " Helper to start/download the TCC"); // NOI18N
                                state = waitForPortFileState; // TCC started by other Helper
                            }
                        } else {
                            Log.error("No TCC port or portfile specified."); // NOI18N
                            state = errorState;
                        }
                        break;
                    }

                    case downloadState:
                    {
                        // After a download, the Windows or JAR file is already the executable and
                        // goes to launch, while the Unix script is the compressed form and goes to
                        // decompression.
                        if (downloadTcc(
                                getInstallerName())) {
                            if (isTccInstalled(getTccExecutableName())) {
                                state = launchTccState; // TCC exists, start it.
                            } else if (isTccInstalled(getCompressedName())) { // Not yet decompressed
                                state = decompressState; // Decompress it
                            } else {
                                Log.error(new StringBuffer("Download failed: ").append("don't have ") // NOI18N
                                        .append(getTccExecutableName()) // NOI18N
                                        .append(" or ").append(getCompressedName()).toString()); // NOI18N
                                state = errorState;
                            }
                        } else {
                            Log.error("Download failed"); // NOI18N
                            state = errorState;
                        }
                        break;
                    }

                    case launchTccState:
                    {
                        // After a launch the port is still unknown, so the next step waits for the
                        // port file that the new process is told to write.
                        if (startTcc()) {
                            state = waitForPortFileState; // If we start it, we'll have a portfile
                        } else {
                            Log.error("Couldn't start TCC"); // NOI18N
                            state = errorState;
                        }
                        break;
                    }

                    case decompressState:
                    {
                        if (decompressTcc()) {
                            state = launchTccState; // Goto launch
                        } else {
                            Log.error("Decompression failed."); // NOI18N
                            state = errorState;
                        }
                        break;
                    }

                    // Terminate on an error
                    case errorState:
                    {
                        Log.error("An error occured.  Terminating"); // NOI18N
                        state = doneState;
                        break;
                    }

                    case doneState:
                        return;

                    case waitForPortFileState:
                    { // Wait for the TCC to write its port file
                        if (waitForPortFile()) {
                            state = connectState; // Connect the socket
                        } else {
                            Log.error("Wait for port file failed"); // NOI18N
                            state = errorState;
                        }
                        break;
                    }

                    case connectState:
                        if (connectToTcc()) {
                            state = initState;
                        } else {
                            Log.error("Connect to SO failed"); // NOI18N
                            state = errorState;
                        }
                        break;

                    // A null or empty object name goes straight to reading; otherwise the launch
                    // request is sent first.
                    case initState:
                        if (sendInit()) {
                            if (objectName == null || objectName.equals("")) {
                                Log.debug("No object to launch"); // NOI18N
                                state = readState;
                            } else {
                                Log.debug("Need to trigger launch of " + // NOI18N
                                        objectName);
                                state = launchState;
                            }
                        } else {
                            Log.error("Failed to send Init packet to SO"); // NOI18N
                            state = errorState;
                        }
                        break;

                    case launchState:
                        if (sendLaunch()) {
                            state = readState;
                        } else {
                            Log.error("Failed to send Launch packet to SO"); // NOI18N
                            state = errorState;
                        }
                        break;

                    // connection.run handles incoming packets on this thread. When it returns, the
                    // machine finishes.
                    case readState:
                        if (connection != null) {
                            connection.run();
                            state = doneState;
                        } else {
                            Log.error("Reading of incoming packets failed"); // NOI18N
                            state = errorState;
                        }
                        break;
                }

            } catch (LwPluginException e) {
                // An LwPluginException from any step is treated as a settings problem: with no
                // version it shows the missing-version message, otherwise the no-directory
                // message.
                if (this.getVersion() == null) {
                    dispatch("E0_MissingVersionNumber");
                } else {
                    dispatch("E0_NoTCCDirectory"); // NOI18N
                }
                state = errorState;
            } catch (Exception e) {
                Log.exception(e);
                state = errorState;
            }
        }
    }
}
