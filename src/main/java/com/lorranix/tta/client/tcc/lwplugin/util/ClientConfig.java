package com.lorranix.tta.client.tcc.lwplugin.util;

import com.lorranix.tta.client.tcc.lwplugin.messages.ErrorDialog;
import com.lorranix.tta.client.tcc.lwplugin.messages.MessageSource;
import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;

import java.applet.Applet;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * <p>Encapsulates the configuration information required by a client
 * plugin: server, ports, port-file location, connection cookie, etc.</p>
 *
 * <p>Each client plugin should extend this abstract base class to provide
 * a concrete implementation of <code>ClientConfig</code> based on one or more of
 * the <code>loadFromApplet()</code>, <code>loadFromArgs()</code> and
 * <code>loadFromPacket()</code> methods.</p>
 */
public abstract class ClientConfig {
    // The parameter keys that can be matched in the applet parameters or
    // command line arguments.
    public static final String TCC_ARGS_KEY = "tccargs";
    public static final String TCC_DIR_KEY = "tccdir";

    public static final String PORT_KEY = "Port";
    public static final String SERVER_KEY = "Server";
    public static final String VERSION_KEY = "Version";
    public static final String TCC_PORT_KEY = "TCCPort";
    public static final String CONNECTION_COOKIE_KEY = "ConnectionCookie";
    public static final String SECURITY_KEY = "Security";
    public static final String TCC_PORT_FILE_KEY = "TCCPortFile";
    public static final String FIREWALL_TRAVERSAL_KEY = "FirewallTraversal";
    public static final String TSP_LICENSED_KEY = "TSPLicensed";
    public static final String PREFERRED_LANGUAGE_KEY = "PreferredLanguage";
    public static final String TCC_ROAMING_KEY = "tccroaming";
    public static final String COMPAT_CLIENT_VERSIONS_KEY = "compatclientversions";

    // The parameter key for the image base
    public static final String IMAGE_BASE_KEY = "ImageBase";

    // The security value that enables SSL
    public static final String SSL_SECURITY = "ssl";

    // The security value that says use a regular TCP socket
    public static final String STD_SECURITY = "std";

    /** The user's preferred GUI language */
    private String preferredLanguage;

    /**
     * An encoded token used to reconnect to one or more existing sessions
     * rather than simply creating new ones.
     */
    private String connectionCookie;

    /** The file containing the TCC port number */
    private File portFile;

    /** The port that TCC is listening on */
    private int tccPort;

    /** The machine that hosts the TCC service */
    private String server;

    /** The port that the HTTPD is listening on */
    private int port;

    /** A flag indicating if SSL is being used for the connection */
    private boolean ssl;

    /** The version of the server, in the format A.B.C.  (e.g. "4.8.0") */
    private String version;

    /** A flag indicating that the TCC directory has been initialized */
    private boolean tccDirReady;

    /**
     * The arguments with which to launch the TCC.  Generally null except in a
     * debugging situation when it may include e.g. "-debug".
     */
    private String tccArgs;

    /** The default local "TCC directory" */
    private String defaultTccDir;

    /** A supplied "TCC directory" */
    private String tccDir;

    /** A flag indicating whether TCC should attempt to do firewall traversal */
    private boolean firewallTraversal;

    /** A flag indicating whether a TSP is licensed for the session */
    private boolean tspLicensed;

    /** A flag indicating whether TCC uses roaming profiles */
    private boolean roaming;
    
    /** A list of compatible client versions */
    protected ArrayList<String> compatClientVersions;

    /* ===================== Getters ===================== */

    // Properties that code in this client component must look at

    /**
     * Return the user's preferred GUI language
     *
     * @return the user's preferred GUI language
     */
    public final String getPreferredLanguage() {
        return preferredLanguage;
    }

    /**
     * Return an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones.
     *
     * @return an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones
     */
    public final String getConnectionCookie() {
        return connectionCookie;
    }

    /**
     * Return an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones.
     *
     * @return an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones
     */
    public final String getCookie() {
        // This is an alias for getConnectionCookie and reads the same field.
        return connectionCookie;
    }

    /**
     * Return the file containing the TCC port number
     *
     * @return the file containing the TCC port number
     */
    public final File getPortFile() {
        return portFile;
    }

    /**
     * Return the port that TCC is listening on
     *
     * @return the port that TCC is listening on
     */
    public final int getTccPort() {
        return tccPort;
    }

    /**
     * Return the machine that hosts the TCC service
     *
     * @return the machine that hosts the TCC service
     */
    public final String getServer() {
        return server;
    }

    /**
     * Return the port that the HTTPD is listening on
     *
     * @return the port that the HTTPD is listening on
     */
    public final int getPort() {
        return port;
    }

    /**
     * Return <code>true</code> if SSL is being used for the connection.
     *
     * @return <code>true</code> if SSL is being used for the connection
     */
    public final boolean isSsl() {
        return ssl;
    }

    /**
     * Return the version of the product of which this is a part.
     *
     * @return the version of the product of which this is a part
     */
    public final String getProductVersion() {
        // This is a fixed string; it does not depend on the version value loaded from the
        // configuration.
        return "5.10.901";
    }

    /**
     * Return a flag indicating whether TCC should attempt to do firewall
     * traversal
     *
     * @return <code>true</code> if TCC should attempt to do firewall
     * traversal; <code>false</code> otherwise
     */
    public final boolean isFirewallTraversal() {
        return firewallTraversal;
    }


    /**
     * Return a flag indicating whether a TSP is licensed for the session
     *
     * @return <code>true</code> if a TSP is licensed for the session;
     * <code>false</code> otherwise
     */
    public final boolean isTspLicensed() {
        return tspLicensed;
    }

    /**
     * Return a flag indicating whether TCC uses roaming profiles
     * 
     * @return <code>true</code> if TCC uses roaming profiles;
     * <code>false</code> otherwise
     */
    public final boolean isRoaming() {
        return roaming;
    }
    
    /**
     * Return the list of compatible TCC versions
     * 
     * @return the list of compatible TCC versions
     */
    public ArrayList<String> getCompatClientVersions() {
        return compatClientVersions;
    }

    /* ===================== log utils ===================== */

    public abstract LogSource getLogSource();

    public final void log(String message) {
        log(message, (Object[])null);
    }

    public final void log(String message, Object[] parms) {
        LogWriter.log(getLogSource(), message, parms);
    }

    /**
     * Logs the localized error message for the key and shows it to the user.
     *
     * @param key the message key
     */
    public final void reportError(String key) {
        reportError(key, null);
    }

    /**
     * Logs the localized error message for the key, formatted with the
     * arguments, and shows it to the user in an error dialog.
     *
     * @param key the message key
     * @param args the arguments of the message
     */
    public final void reportError(String key, Object[] args) {
        log(key, args);
        final LogSource source = getLogSource();
        try {
            ErrorDialog.showError(new MessageSource() {
                public String getTitle() { return source.getTitle(); }
                public java.awt.Image getIcon() { return source.getIcon(); }
                public String getString(String k) { return source.getMessage(k); }
                public String getString(String k, Object[] a) { return source.getMessage(k, a); }
            }, key, args);
        } catch (java.awt.HeadlessException e) {
            ClientLog.debug("No display for the error dialog");
        }
    }

    /* ===================== State checks ===================== */

    /**
     * Returns the "TCC directory", which is used to store TCC-related files
     * on the client.  A supplied directory is used if there is one, otherwise
     * the previously derived default.  If neither is known, or roaming is
     * enabled, the user's temp download folder is derived, falling back to
     * the local one if it can't be read and written.  If the directory does
     * not exist, it is silently created.
     *
     * @return the TCC directory
     *
     * @exception ConfigException if the user's temp directory can't be
     * determined
     */
    public final String getTccDirectory() throws ConfigException {
        // A supplied directory always wins over the derived default. The default is only a cache,
        // and setVersion clears it.
        String tccdir = tccDir;
        if (tccdir == null) {
            tccdir = defaultTccDir;
        }

        // If no TCC directory is known yet - or roaming is enabled -
        // derive the user's temp download folder
        if (tccdir == null || roaming) {
            String localDownloadFolder = SystemPaths.findUserTempDir(roaming);
            File testInstallDirectory = new File(localDownloadFolder);
            
            // If that folder can't be read and written, fall back to the
            // non-roaming folder
            if (testInstallDirectory.canWrite() && testInstallDirectory.canRead()) {
                tccdir = localDownloadFolder;
            } else {
                tccdir = SystemPaths.findUserTempDir(false);
                ClientLog.debug("Reverting to local TCC download folder: "+tccdir); 
            }

            String fileSep = SystemPaths.getFileSeparator();
        
            // A folder that passed the access checks is never null, so only the fallback lookup
            // can leave tccdir null here.
            if (tccdir == null) {
                throw new ConfigException("Can't determine user's temp directory");
            }
        
            // Caching the result lets later non-roaming calls skip the lookup until setVersion
            // clears the cache.
            defaultTccDir = tccdir;
        }
        
        // With roaming, the derived directory also becomes the supplied one
        if (roaming) {
            tccDir = tccdir;
            defaultTccDir = tccdir;
        }
        
        // The flag is never reset, so the directory is created at most once per instance. A
        // directory chosen by a later call is not created here.
        if (!tccDirReady) {
            // Ensure that the TCC directory exists by ... creating it.
            // (If it already exists, it's no-op.)
            File tccDirFile = new File(tccdir);
            if (!tccDirFile.exists()) {
                // The result of mkdirs is not checked, and tccDirReady is set whether or not
                // creation succeeded.
                tccDirFile.mkdirs();
            }
            tccDirReady = true;
        }

        return tccdir;
    }

    /* ===================== Get Helpers ===================== */

    /**
     * Look up the specified applet parameter
     *
     * @param applet the applet in question
     * @param key the parameter name
     * @param dflt the value to return if parameter is missing
     *
     * @return the url-decoded applet parameter with the specified name;
     * the default if no such parameter exists
     */
    protected final String getAppletParameter(Applet applet, String key, String dflt) {
        // A null applet or key skips the lookup and returns dflt.
        if (applet != null && key != null) {
            String param = applet.getParameter(key);
            if (param != null) {
                // NOTE: ConnectionCookie is NOT supposed to be url-encoded
                if (key.equalsIgnoreCase(ClientConfig.CONNECTION_COOKIE_KEY)) {
                    return param;
                }
                else {
                    return SystemPaths.urlDecode(param);
                }
            }
        }
        return dflt;
    }

    /**
     * Return <code>true</code> if the command line argument list contains
     * the specified argument (minus any preceding "-")
     *
     * @param args the String array of command line arguments
     * @param key the particular argument to check for (e.g. "ConnectionCookie",
     * NOT "-ConnectionCookie")
     *
     * @return <code>true</code> if arnument list contains the specified
     * argument (e.g. "-ConnectionCookie"); <code>false</code> otherwise
     */
    private boolean containsArg(String[] args, String key) {
        return (indexOfArg(args, key) >= 0);
    }

    /**
     * Returns the index of the specified argument in the command-line
     * argument list.  The argument may begin with a "-" or not.
     *
     * @param args the command line argument list
     * @param key the name of the argument to find (e.g. "-tccport" or "tccport")
     *
     * @return the index of the specified argument in the list in the command-line
     * argument list; -1 if not present
     */
    private int indexOfArg(String[] args, String key) {
        // Each argument loses at most one leading '-', and comparison ignores case. For example,
        // "-TCCPort" matches "tccport", but "--tccport" does not.
        if (args != null && key != null) {
            int len = args.length;
            for (int i = 0; i < len; i++) {
                try {
                    String arg = args[i];
                    // Null entries are skipped, so a null inside args never stops the search.
                    if (arg == null) {
                        continue;
                    }
                    if (arg.length() > 0 && arg.charAt(0) == '-') {
                        arg = arg.substring(1);
                    }
                    // Values are scanned as well as keys, and the first match wins. For example,
                    // in {"-server", "port", "-port", "80"} the key "port" is found at index 1, so
                    // getArg returns "-port".
                    if (arg.equalsIgnoreCase(key)) {
                        return i;
                    }
                } catch (NullPointerException ex) {
                    // Fall through to next iteration
                }
            }
        }
        return -1;
    }

    /**
     * Get the value associated with the specified key from the command line
     * argument list.
     *
     * @param args the String array of command line arguments
     * @param key the key (in the form "-<i>name</i>") to look up
     * (including optional preceding "-")
     * @param dflt default value to return, if the key is not present
     *
     * @return the value following the specified key in the list or the
     * default value, if the key appears in the list but is not followed
     * by a value, or the key is not found at all.
     */
    protected final String getArg(String[] args, String key, String dflt) {
        int i = indexOfArg(args, key);
        // If the key is the last argument, it has no value and dflt is returned. If args is null,
        // i is -1, so args.length is never read.
        return (i >= 0 && i + 1 < args.length) ? args[i + 1] : dflt;
    }

    private int parseInt(String param, int dflt) {
        // A null or empty string returns dflt without logging. Text such as "80x" logs a warning
        // and also returns dflt.
        if (param != null && param.length() > 0) {
            try {
                return Integer.parseInt(param);
            } catch (NumberFormatException ex) {
                ClientLog.warn(param + " is not a valid int value", ex);
            }
        }
        return dflt;
    }

    /**
     * Convert an applet parameter to an integer
     *
     * @param applet the applet in question
     * @param key the parameter name
     * @param dflt the value to return if parameter is missing
     *
     * @return an integer parameter with the specified name; the default if
     * no such parameter exists
     */
    protected final int getAppletInt(Applet applet, String key, int dflt) {
        // Null is passed as the inner default so that a missing parameter reaches parseInt as null
        // and yields dflt.
        return parseInt(getAppletParameter(applet, key, null), dflt);
    }

    /**
     * Convert an applet parameter to a boolean value
     *
     * @param applet the applet in question
     * @param key the parameter name
     * @param dflt not used; a missing parameter reads as <code>false</code>
     *
     * @return the specified parameter as a Boolean value if present;
     * <code>false</code> if not present or the value is not recognised
     */
    protected final boolean getAppletBoolean(Applet applet, String key,
                                             boolean dflt) {
        String value = getAppletParameter(applet, key, null);
        // "1" must match exactly; the other spellings ignore case. Anything else, including "0" or
        // a missing parameter, gives false.
        return (value != null &&
                (value.equalsIgnoreCase("true") ||
                 value.equalsIgnoreCase("yes") ||
                 value.equalsIgnoreCase("on") ||
                 value.equals("1")));
    }

    /**
     * Get the value associated with the specified key from the command line
     * argument list, parse it as an integer
     *
     * @param args the String array of command line arguments
     * @param key the key (in the form "-<i>name</i>") to look up
     * (including optional preceding "-")
     * @param dflt default value to return, if the key is not present
     *
     * @return the parsed value of the specified key in the list or the
     * default value, if the key appears in the list but is not followed
     * by a value, or the key is not found at all or is not a valid int.
     */
    protected final int getArgInt(String[] args, String key, int dflt) {
        return parseInt(getArg(args, key, null), dflt);
    }

    private URL parseUrl(String param, URL parent, URL dflt) {
        if (param != null) {
            try {
                // With a parent, a relative value is resolved against it; for example, "img/a.gif"
                // resolves beside the page. With a null parent, the value must be a complete URL,
                // or dflt is returned after a warning.
                return (parent == null) ? new URL(param) : 
                                          new URL(parent, param);
            } catch (MalformedURLException ex) {
                ClientLog.warn(param + " is not a valid URL", ex);
            }
        }
        return dflt;
    }

    /**
     * Return a URL corresponding to the specified applet parameter
     *
     * @param applet the applet in question
     * @param key the parameter name
     * @param dflt the value to return if parameter is missing
     *
     * @return the specified parameter as a URL if present; the default
     * if not present or the value is not a valid URL
     *
     * @exception NullPointerException if no applet is given
     */
    protected final URL getAppletUrl(Applet applet, String key, URL dflt) {
        return getAppletUrl(applet, key, applet.getDocumentBase(), dflt);
    }

    /**
     * Return a URL corresponding to the specified applet parameter
     *
     * @param applet the applet in question
     * @param key the parameter name
     * @param parent the URL to use as the parent in resolving a relative path
     * (or <code>null</code> if a valid URL is required)
     * @param dflt the value to return if parameter is missing
     *
     * @return the specified parameter as a URL if present; the default
     * if not present or the value is not a valid URL
     */
    protected final URL getAppletUrl(Applet applet, String key, URL parent, URL dflt) {
        return parseUrl(getAppletParameter(applet, key, null), parent, dflt);
    }

    /**
     * Return a URL corresponding to the specifed file argument in the command
     * line argument list.
     *
     * @param args command line argument list
     * @param key the name of the argument to find (e.g. "-tccport" or "tccport")
     * @param parent the URL to use as the parent in resolving a relative path
     * (or <code>null</code> if a valid URL is required)
     * @param dflt the value to return if key is missing
     *
     * @return the specified argument as a URL if present; the default
     * if not present or the value is not a valid URL.
     */
    protected final URL getArgUrl(String args[], String key, URL parent, URL dflt) {
        return parseUrl(getArg(args, key, null), parent, dflt);
    }


    /* ===================== File Get Helpers ===================== */

    private File resolveFile(String fname, File dflt) {
        // A null name returns dflt. An absolute name is returned as given, with no check that the
        // file exists.
        if (fname != null) {
            File file = new File(fname);
            if (!file.isAbsolute()) {
                try {
                    // A relative name makes this call derive the TCC directory and possibly create
                    // it as a side effect. If the directory cannot be found, dflt is returned
                    // instead.
                    StringBuffer buff = new StringBuffer(getTccDirectory());
                    buff.append(SystemPaths.getFileSeparator());
                    buff.append(fname);
                    file = new File(buff.toString());
                } catch (ConfigException ex) {
                    ClientLog.warn("Can't determine TCC directory in which to place " + fname);
                    return dflt;
                }
            }
            return file;
        }
        return dflt;
    }

    /**
     * Read the name of a file from an applet parameter and return a
     * corresponding {@link File} object.  If the file name is relative
     * (i.e. not absolute) it is interpreted as relative to the TCC
     * directory, which is derived (if necessary) and created if needed.
     *
     * @param applet the applet in question
     * @param key the parameter name for the file name
     * @param dflt the value to return if the parameter is missing
     *
     * @return a {@link File} object representing the applet parameter
     * or the default value, if the parameter is missing
     */
    protected final File getAppletFile(Applet applet, String key, File dflt) {
        return resolveFile(getAppletParameter(applet, key, null), dflt);
    }

    /**
     * Find a file path in the command line argument list for the specifed
     * argument and return a corresponding {@link File} object.  If the
     * file path is relative (i.e. not absolute) it is interpreted as
     * relative to the TCC directory, which is derived (if necessary) and
     * created if needed.
     *
     * @param args command line argument list
     * @param key the parameter name for the file name
     * @param dflt the value to return if the parameter is missing
     *
     * @return a {@link File} object representing the specified file name
     * or the default value, if the parameter is missing
     */
    protected final File getArgFile(String[] args, String key, File dflt) {
        return resolveFile(getArg(args, key, null), dflt);
    }

    /**
     * Load configuration data from the specified {@link Applet} object.
     *
     * @param applet the applet from which to load parameters
     */
    protected void loadFromApplet(Applet applet) {
        // Each call passes the current value as its default, so a missing parameter keeps what was
        // loaded earlier.
        setTccPort(getAppletInt(applet, TCC_PORT_KEY, tccPort));
        setPort(getAppletInt(applet, PORT_KEY, port));
        setServer(getAppletParameter(applet, SERVER_KEY, server));
        setVersion(getAppletParameter(applet, VERSION_KEY, version));
        setPreferredLanguage(getAppletParameter(applet, PREFERRED_LANGUAGE_KEY, preferredLanguage));
        setConnectionCookie(getAppletParameter(applet, CONNECTION_COOKIE_KEY, connectionCookie));
        // The default here is null, so a missing Security parameter turns SSL off.
        setSecurity(getAppletParameter(applet, SECURITY_KEY, null));
        // getAppletBoolean never returns dflt, so a missing parameter turns these three flags off.
        setFirewallTraversal(getAppletBoolean(applet, FIREWALL_TRAVERSAL_KEY, isFirewallTraversal()));
        setTspLicensed(getAppletBoolean(applet, TSP_LICENSED_KEY, isTspLicensed()));
        // Roaming and the TCC directory are set before the port file because a relative port file
        // name is resolved through getTccDirectory, which reads both.
        setRoaming(getAppletBoolean(applet, TCC_ROAMING_KEY, isRoaming()));
        setTccDir(getAppletParameter(applet, TCC_DIR_KEY, tccDir));
        setPortFile(getAppletFile(applet, TCC_PORT_FILE_KEY, portFile));
        setTccArgs(getAppletParameter(applet, TCC_ARGS_KEY, tccArgs));
        // A missing parameter leaves an empty list, not null.
        setCompatClientVersions(getAppletParameter(applet, COMPAT_CLIENT_VERSIONS_KEY, null));
    }

    /**
     * Load configuration data from the specified command line arguments.
     *
     * @param args the arguments passed to the jnlp client
     */
    protected void loadFromArgs(String[] args) {
        setTccPort(getArgInt(args, "tccport", tccPort));
        setPort(getArgInt(args, "port", port));
        setServer(getArg(args, "server", server));
        setVersion(getArg(args, "version", version));
        // Here the cookie comes from the "SO-Id" argument, not from ConnectionCookie.
        setConnectionCookie(getArg(args, "SO-Id", connectionCookie));
        // These flags depend only on whether the key is present; no value is read after it. When
        // the key is absent, the flag turns off even if it was set earlier.
        setSsl(containsArg(args, "secure"));
        setFirewallTraversal(containsArg(args, FIREWALL_TRAVERSAL_KEY));
        setTspLicensed(containsArg(args, TSP_LICENSED_KEY));
        // Roaming and tccdir are not read from arguments, so a relative port file uses whatever
        // directory getTccDirectory derives.
        setPortFile(getArgFile(args, "portfile", portFile));
    }

    /**
     * Load settings from the protocol data packet provided by the server
     *
     * @param cfg the configuration message, as sent by the server
     */
    protected void loadFromPacket(SoapMethodCall cfg) {
        // Each value is optional in the packet. A separate try for each one keeps one missing
        // value from skipping the rest, and a missing value leaves the field unchanged.
        try {
            setPort(cfg.getInt("port"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setServer(cfg.getString("server"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setVersion(cfg.getString("version"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setConnectionCookie(cfg.getString("connectioncookie"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setSsl(cfg.getBoolean("secure"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setFirewallTraversal(cfg.getBoolean("firewalltraversal"));
        }
        catch (NoSuchParameterException ex) { }

        try {
            setTspLicensed(cfg.getBoolean("tsplicensed"));
        }
        catch (NoSuchParameterException ex) { }
    }

    /* ===================== Setters ===================== */

    /**
     * Set the user's preferred GUI language
     *
     * @param s the user's preferred GUI language
     */
    protected final void setPreferredLanguage(String s) {
        preferredLanguage = s;
    }

    /**
     * Set an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones.
     */
    protected final void setConnectionCookie(String cookie) {
        connectionCookie = cookie;
    }

    /**
     * Set an encoded token used to reconnect to one or more existing
     * sessions rather than simply creating new ones.
     */
    protected final void setCookie(String cookie) {
        // This is an alias for setConnectionCookie and writes the same field.
        connectionCookie = cookie;
    }

    /**
     * Set the machine that hosts the TCC service
     *
     * @param server the machine that hosts the TCC service
     */
    protected final void setServer(String server) {
        this.server = server;
    }

    /**
     * set the port that the HTTPD is listening on
     *
     * @param i the port that the HTTPD is listening on
     */
    protected final void setPort(int i) {
        port = i;
    }

    /**
     * Set whether SSL is to be used for the connection.
     *
     * @param b set as <code>true</code> if SSL is being used for the
     * connection
     */
    protected final void setSsl(boolean b) {
        ssl = b;
    }

    /**
     * Set the use of SSL for the connection.
     *
     * @param value the value indicating how the connection is protected
     */
    protected final void setSecurity(String value) {
        // Only "ssl", in any case, enables SSL. "std", null and any other value disable it.
        ssl = (value != null && value.equalsIgnoreCase(SSL_SECURITY));
    }

    /**
     * Set the use of SSL for the connection.
     *
     * @param value non-zero if SSL is being used for the connection
     */
    protected final void setSslFromInt(int value) {
        ssl = (value != 0);
    }

    /**
     * Set the version of the server
     *
     * @param version the version of the server
     */
    protected final void setVersion(String version) {
        this.version = version;

        // Clear defaultTccDir so that it is derived again
        defaultTccDir = null;
    }

    /**
     * Return the arguments with which to launch the TCC
     *
     * @return the arguments with which to launch the TCC
     */
    protected final String getTccArgs() {
        return tccArgs;
    }

    /**
     * Set the arguments with which to launch the TCC
     *
     * @param tccArgs the arguments with which to launch the TCC
     */
    protected final void setTccArgs(String tccArgs) {
        this.tccArgs = tccArgs;
    }

    /**
     * Set the TCC directory
     *
     * @param dir the TCC directory
     */
    protected final void setTccDir(String dir) {
        tccDir = dir;
    }

    /**
     * Set the name of file that will contain the TCC port number
     *
     * @param fname the name of file that will contain the TCC port number
     */
    protected final void setPortFileName(String fname) {
        // A relative name is placed in the TCC directory. A null name, or a failure to find the
        // directory, keeps the current port file.
        portFile = resolveFile(fname, portFile);
    }

    /**
     * Set the file that will contain the TCC port number
     *
     * @param file the file that will contain the TCC port number
     */
    protected final void setPortFile(File file) {
        portFile = file;
    }

    /**
     * Set the port that TCC is listening on
     */
    protected final void setTccPort(int i) {
        tccPort = i;
    }

    /**
     * Set a flag indicating whether TCC should attempt to use firewall traversal.
     *
     * @param b a flag indicating that TCC should attempt to use firewall traversal
     */
    protected final void setFirewallTraversal(boolean b) {
        firewallTraversal = b;
    }


    /**
     * Set a flag indicating whether a TSP is licensed for the session
     *
     * @param b a flag indicating that a TSP is licensed for the session
     */
    protected final void setTspLicensed(boolean b) {
        tspLicensed = b;
    }

    
    /**
     * Set a flag indicating whether TCC uses roaming profiles
     *
     * @param b a flag indicating that TCC uses roaming profiles
     */
    protected final void setRoaming(boolean b) {
        roaming = b;
    }
    
    /**
     * Set list of compatible client versions
     * 
     * @param compatClientVersionsString space-separated list of versions
     */
    protected final void setCompatClientVersions(String compatClientVersionsString) {
        ArrayList<String> compatVersions = new ArrayList<String>();
        if (compatClientVersionsString != null && compatClientVersionsString.length() > 0) {
            // The text is split on single spaces. For example, "4.8 5.0" gives [4.8, 5.0]. Leading
            // or doubled spaces give empty entries, but trailing spaces are dropped by split.
            String[] versions = compatClientVersionsString.split(" ");
            
            for (String version : versions) {
                compatVersions.add(version);
            }
        }
        
        // A new list replaces the old one, so the field is never null after this call.
        this.compatClientVersions = compatVersions;
    }

    /* ===================== toString ===================== */

    /**
     * Render this instance in an easily readable form for debugging or
     * information logs.
     *
     * @param buff the {@link StringBuffer} to which to append information
     * about this instance.
     */
    protected void describe(StringBuffer buff) {
        appendField(buff, PORT_KEY, getPort());
        appendField(buff, SERVER_KEY, getServer());
        appendField(buff, VERSION_KEY, getProductVersion());
        appendField(buff, TCC_PORT_KEY, getTccPort());
        appendField(buff, CONNECTION_COOKIE_KEY, getConnectionCookie());
        appendField(buff, SECURITY_KEY, isSsl() ? SSL_SECURITY : STD_SECURITY);
        appendField(buff, TCC_PORT_FILE_KEY, getPortFile());
        appendField(buff, FIREWALL_TRAVERSAL_KEY, isFirewallTraversal());
        appendField(buff, TCC_ROAMING_KEY, isRoaming());
        appendField(buff, COMPAT_CLIENT_VERSIONS_KEY, getCompatClientVersions());

        // Describing the configuration may derive and create the TCC directory. If that fails, the
        // line is simply left out.
        try {
            appendField(buff, "TCC installation directory", getTccDirectory());
        } catch (ConfigException ignored) { }
    }

    protected void appendField(StringBuffer buff, String name, Object value) {
        // A null value is written as the text "null".
        appendField(buff, name, (value == null ? "null" : value.toString()));
    }

    protected void appendField(StringBuffer buff, String name, String value) {
        buff.append('\t');
        buff.append(name);
        buff.append(" = ");
        buff.append(value);
        buff.append('\n');
    }

    protected void appendField(StringBuffer buff, String name, int value) {
        buff.append('\t');
        buff.append(name);
        buff.append(" = ");
        buff.append(value);
        buff.append('\n');
    }

    protected void appendField(StringBuffer buff, String name, boolean b) {
        buff.append('\t');
        buff.append(name);
        buff.append(" = ");
        buff.append(b ? "true" : "false");
        buff.append('\n');
    }
    
    protected void appendField(StringBuffer buff, String name, ArrayList values) {
        buff.append('\t');
        buff.append(name);
        buff.append(" = ");
        // The list is written in bracket form, for example "[4.8, 5.0]".
        buff.append(values == null ? "null" : Arrays.toString(values.toArray()));
        buff.append('\n');
    }

}
