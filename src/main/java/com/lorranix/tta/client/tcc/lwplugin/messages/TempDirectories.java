package com.lorranix.tta.client.tcc.lwplugin.messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import com.lorranix.tta.client.platform.PlatformInfo;
import netscape.security.PrivilegeManager;

/**
 * Finds a writable per-user temporary directory and provides path, URL-decoding and quoting
 * helpers. All state is static and shared by every caller.
 */
public final class TempDirectories {
    public static final int OS_UNKNOWN = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_UNIX = 2;
    public static final int OS_MAC = 3;

    protected static final String LORRANIX_DIR_NAME = ".lorranix";
    private static final String TEMP_DIR_NAME = "temp";
    private static final String LOCAL_SETTINGS_DIR_NAME = "Local Settings";

    private static final int MAX_TEMP_NAME_ATTEMPTS = 10;
    private static final String TEMP_NAME_PREFIX = "T";

    private static Method enablePrivilegeMethod = null;
    /**
     * -1 means the OS has not been detected yet. getOsType stores its first result here, so later
     * changes to os.name are not seen.
     */
    private static int osType = -1;

    /**
     * Holds the names of the flags that are set. Each name is both key and value, and a flag
     * counts as set only while its name is present.
     */
    private static final Hashtable probedFlags = new Hashtable();

    public static final String PRIVILEGE_PROPERTY_READ = "UniversalPropertyRead";
    public static final String PRIVILEGE_FILE_ACCESS = "UniversalFileAccess";

    private static final String NETSCAPE_SECURITY_FLAG = "NETSCAPE_SECURITY";

    /**
     * A null name always reads as unset.
     */
    private static boolean isFlagSet(String flagName) {
        if ((flagName != null) && (probedFlags.get(flagName) != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null name is ignored, because Hashtable rejects null keys.
     */
    private static void setFlag(String flagName) {
        if (flagName != null)  {
            probedFlags.put(flagName, flagName);
        }
    }

    private static void clearFlag(String flagName) {
        if ((flagName != null) && (probedFlags.get(flagName) != null)) {
            probedFlags.remove(flagName);
        }
    }

    /**
     * The privilege is requested only while the flag is already set. A failed request clears the
     * flag, so every later call returns false without trying again.
     */
    private static boolean probeNetscapeSecurity(String privilegeName) {

        if (isFlagSet(NETSCAPE_SECURITY_FLAG)) {
            // Log a debug message.
            DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "Probing Netscape Security...");

            tryEnablePrivilege(privilegeName);
        }

        return isFlagSet(NETSCAPE_SECURITY_FLAG);
    }

    /*
     * Loading and instantiating the PrivilegeManager class and requesting
     * the privilege can throw many kinds of Exception
     * (ClassNotFoundException, InstantiationException, IllegalAccessException, ...)
     * and the best way for solving the issue is simply catching them all. 
     * We will log corresponding messages via DebugLog.
     */
    
    private static final void tryEnablePrivilege(String privilegeName) {

        // Any failure, including a missing PrivilegeManager class, clears the flag so the probe
        // counts as failed.
        try {
            Class pmClass = Class.forName("netscape.security.PrivilegeManager");
            if (pmClass != null) {
                PrivilegeManager pm = (PrivilegeManager) pmClass.newInstance();
                PrivilegeManager.enablePrivilege(privilegeName);
            }

            DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "...Successfully Probed Netscape Security");
            setFlag(NETSCAPE_SECURITY_FLAG);

        } catch (Exception e) {
            DebugLog.logMessage(DebugLog.LEVEL_INFO, "... Unable to initialise Netscape Security: "+e);
            clearFlag(NETSCAPE_SECURITY_FLAG);
        }
    }

    /**
     * Look up the "enablePrivilege" method of the Netscape
     * "PrivilegeManager" class when running in a Netscape browser.
     * If the lookup fails, the method stays unset and no privileges
     * are requested.
     */
    private static void initPrivilegeMethod() {
        // The lookup runs again on every call. When the browser type is not 2, the method stays as
        // it was, which starts out null.
        if (PlatformInfo.getBrowserId() == 2) {
            try {
                Class pmClass = Class.forName("netscape.security.PrivilegeManager");

                Class stringClass = Class.forName("java.lang.String");

                // enablePrivilege is static, so callers invoke it with a null target.
                enablePrivilegeMethod = pmClass.getMethod("enablePrivilege",
                        new Class[] {stringClass});

            } catch (Exception e1) {
                // Don't even *attempt to LogDebug()*
                // (the invocation code handles this situation)
            }
        }
    }

    /**
     * Generate a temporary name.  The format of this name is:
     * <code>T<i>xxxxxxx</i></code> where <i>xxxxxxx</i> is
     * a 28-bit number written as up to 7 hexadecimal digits.
     */
    private static String generateTempName() {
        // Sleep so that consecutive calls get different timestamps.
        try {
            Thread.currentThread();
            // The 17 ms sleep is longer than the 10 ms unit below, so consecutive calls normally
            // get different names.
            Thread.sleep(17);
        } catch (InterruptedException ignore) {
        }

        // Generate a name from the time in units of 10 milliseconds.
        long tmpName = (System.currentTimeMillis() / 10) & 0xFFFFFFF;

        // Example: 100000000000 ms / 10 = 100000000000, masked to 28 bits = 0x876e800, giving
        // "T876e800". Leading zeros are dropped, and names repeat about every 31 days (2^28 x 10
        // ms).
        return TEMP_NAME_PREFIX + Long.toString(tmpName, 16);
    }

    /**
     * Join a path formed from a directory name and leaf name.
     *
     * @param dirName The name of the directory
     * @param leafName The name of the file/directory <b>within</b>
     * the directory
     * @return A String containing the combination of the directory
     * name and leaf name
     */
    public static String joinPath(String dirName, String leafName) {
        // A null directory returns the leaf alone. ("/tmp", "x") and ("/tmp/", "x") both give
        // "/tmp/x" when the separator is "/".
        StringBuffer buf = new StringBuffer();
        String separator = getFileSeparator();

        if (dirName != null) {
            // Add the directory separator if missing
            buf.append(dirName);
            if (!dirName.endsWith(separator))
                buf.append(separator);
        }

        buf.append(leafName);

        return buf.toString();
    }

    /**
     * This is a special (zero exception) version of "isDirectory".
     */
    public static boolean isExistingDirectory(String name) {
        File dir = new File(name);

        boolean result = false;
        // Any exception, such as a SecurityException from exists(), gives false instead of
        // propagating.
        try {
            if (dir.exists()) {
                result = dir.isDirectory();
            }
        } catch (Exception ignore) {
            // Don't worry what the exception is.
            // If an exception occurs then we have
            // failed to find a directory
        }

        return result;
    }

    /**
     * Check whether the given directory exists and is writable by
     * creating a temporary file within the directory.
     * The temporary file is then deleted.
     *
     * @param dirName The directory being checked.
     * @return "true" if the directory exists and is writable.
     */
    public static boolean isWritableDir(String dirName) {
        // Writability is proved by really creating, writing and deleting a file, so a denied
        // permission or read-only media shows up as false.
        boolean result = false;
        RandomAccessFile file = null;
        File newFile = null;

        // Ensure that we are able to enable security properties.
        initPrivilegeMethod();
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null,
                                             new Object[] {PRIVILEGE_FILE_ACCESS});
            } catch (Exception e1) {
                // Intentionally ignore the exception.
            }
        }

        int attempt = 0;

        // At most 10 names are tried. Each try sleeps 17 ms, so a directory where every name
        // collides costs about 170 ms before returning false.
        while (attempt < MAX_TEMP_NAME_ATTEMPTS) {
            try {
                // Get a random filename
                String tmpFileName = generateTempName();

                String tmpName = TempDirectories.joinPath(
                             dirName,
                             tmpFileName);
                newFile = new File(tmpName);

                // Check that we haven't already used that
                // name and have a name which we can write to
                if (!newFile.exists()) {
                    break;
                }
            } catch (SecurityException e) {
                // File access was refused, so stop searching and report the directory as not
                // writable.
                newFile = null;
                break;
            }

            attempt++;
            // Cleared so that running out of attempts leaves newFile null and skips the write.
            newFile = null;
        }

        if (newFile != null) {
            try {
                // Mode "rw" creates the file if it does not exist.
                file = new RandomAccessFile(newFile, "rw");

                // Write some data to the file
                file.writeByte(0x20);

                file.close();

                result = true;
            } catch (IOException e) {
                // Directory does not exist or is not writable
            } catch (SecurityException e) {
                // Writing to the directory is not permitted
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException ignore) {
                    }
                }
            }

            // Delete the file so that we leave the area unchanged!
            // Failing to delete the file is not fatal - so the result
            // of the delete() is not important.
            try {
                newFile.delete();
            } catch (SecurityException ignore) {
            }
        }

        return result;
    }
    
    /**
     * A directory is accepted if it exists or can be made with one mkdir, and it must then pass
     * isWritableDir. A null name skips these checks, and isWritableDir then probes a bare temp
     * name.
     */
    private static boolean isUsableTempDir(String dirName) {
        File dirFile;

        // Ensure that we are able to enable security properties.
        initPrivilegeMethod();
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null,
                                             new Object[] {PRIVILEGE_FILE_ACCESS});
            } catch (Exception e1) {
                // Intentionally ignore the exception.
            }
        }

        // Don't throw an exception in this method, just return a "false" result.
        if (dirName != null) {
            // Reject the path if any part of it ending before a space
            // already exists.
            int start = 0;
            int endIndex;
            while ((endIndex = dirName.indexOf(" ", start)) != -1) {
                File spaceFile = new File(dirName.substring(0, endIndex));
                if (spaceFile.exists())
                    return false;
                start = endIndex + 1;
            }

            dirFile = new File(dirName);
            try {
                if (dirFile.exists()) {
                    if (!dirFile.isDirectory())
                        return false; // path exists but isn't a directory
                } else {
                    // The directory doesn't exist, so it must be created.
                    // However, if the parent directory doesn't exist, then
                    // we can't create this directory either.
                    String parentName = dirFile.getParent();
                    // A bare name with no parent skips this check.
                    if (parentName != null) {
                        File parentFile = new File(parentName);
                        if (!parentFile.isDirectory())
                            return false;
                    }

                    // mkdir creates one level only, so a candidate two levels below an existing
                    // directory is rejected.
                    if (!dirFile.mkdir())
                        return false;
                }
            } catch (Exception e) {
                // Any failure makes the directory unusable.
                return false;
            }
        }

        return isWritableDir(dirName);
    }

    /**
     * Returns the first candidate that passes isUsableTempDir, or null if none does. Probing can
     * create candidate directories, including ones that are later rejected.
     */
    public static String findUserTempDir() {
        // Ensure that we are able to enable security properties.
        initPrivilegeMethod();
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null,
                        new Object[] {PRIVILEGE_PROPERTY_READ});
            } catch (Exception e1) {
                // Intentionally ignore the exception.
            }
        }

        String userHome = System.getProperty("user.home");
        String vendor = System.getProperty("java.vendor");

        // Find the OS type one time
        int OSType = getOsType();
        boolean isUnixOrMacOS = false;
        boolean isWindows = false;
        boolean isMicrosoft = false;

        // OS_UNKNOWN sets neither flag, which leaves java.io.tmpdir as the only candidate.
        if (TempDirectories.OS_UNIX == OSType) {
            isUnixOrMacOS = true;
        } else if (TempDirectories.OS_MAC == OSType) {
            isUnixOrMacOS = true;
        } else if (TempDirectories.OS_WINDOWS == OSType) {
            isWindows     = true;
        }

        // Candidate directories, in order of preference
        Vector list = new Vector(10);

        String workingDirName = null;
        String leafTmpName = TEMP_DIR_NAME;
        String combinedName;

        String fileSeparator = getFileSeparator();

        // With Microsoft's Java VM, prefer user.dir over user.home.
        if (vendor != null && vendor.startsWith("Microsoft")) {
            isMicrosoft = true;
            workingDirName = System.getProperty("user.dir");
            if (workingDirName != null) {
                // From here on, every home-based candidate is built from user.dir instead of
                // user.home.
                userHome = workingDirName;
            }

            try {
                System.getProperty("com.ms.windir");
            } catch (Exception ignore) {}
        }

        StringBuffer buf = new StringBuffer();
        // For unix or Mac prefer ~/.lorranix, and fall back to ~
        if (isUnixOrMacOS) {
            // One buffer is reused for every candidate, so it must be emptied before each one.
            buf.setLength(0);
            buf.append(userHome);
            buf.append(fileSeparator);
            buf.append(LORRANIX_DIR_NAME);
            combinedName = buf.toString();
            list.addElement(combinedName);
            list.addElement(userHome);
        }
        // For windows, prefer a local temp dir first
        // For ie/microsoft, this means <userhome>/../Local Settings/temp,
        //                then <userhome>/../temp, then <userhome>/..
        // For all others, this means <userhome>/Local Settings/temp,
        //                then <userhome>/temp, then <userhome>
        if (isWindows) {
            if (isMicrosoft) {
                // first test for <userhome>\..\Local Settings\temp
                buf.setLength(0);
                buf.append(userHome);
                buf.append(fileSeparator);
                buf.append("..");
                buf.append(fileSeparator);
                buf.append(LOCAL_SETTINGS_DIR_NAME);
                buf.append(fileSeparator);
                buf.append(leafTmpName);
                combinedName = buf.toString();
                list.addElement(combinedName);
                buf.setLength(0);
                // then for <userhome>\..\temp
                buf.append(userHome);
                buf.append(fileSeparator);
                buf.append("..");
                buf.append(fileSeparator);
                buf.append(leafTmpName);
                combinedName = buf.toString();
                list.addElement(combinedName);
                // then for <userhome>\..
                buf.setLength(0);
                buf.append(userHome);
                buf.append(fileSeparator);
                buf.append("..");
                combinedName = buf.toString();
                list.addElement(combinedName);
            } else {
                // first test for <userhome>\Local Settings\temp
                buf.setLength(0);
                buf.append(userHome);
                buf.append(fileSeparator);
                buf.append(LOCAL_SETTINGS_DIR_NAME);
                buf.append(fileSeparator);
                buf.append(leafTmpName);
                combinedName = buf.toString();
                list.addElement(combinedName);
                // then for <userhome>\temp
                buf.setLength(0);
                buf.append(userHome);
                buf.append(fileSeparator);
                buf.append(leafTmpName);
                combinedName = buf.toString();
                list.addElement(combinedName);
                // finally, probe in the home directory
                list.addElement(userHome);
            }
        }

        // If java.io.tmpdir cannot be read, the working directory
        // (if any) is used in its place.
        String javaTempDir = workingDirName;
        // If getProperty throws, javaTempDir keeps user.dir on the Microsoft VM and null
        // elsewhere. A null value adds no candidate.
        try {
            javaTempDir = System.getProperty("java.io.tmpdir");
        } catch (Exception ignore) {
            // The property may not be readable.
        }
        if (javaTempDir != null) {
            list.addElement(javaTempDir);
        }

        Enumeration tempEnum = list.elements();
        String name;
        while (tempEnum.hasMoreElements()) {
            name = (String) tempEnum.nextElement();
            // List order is preference order, and java.io.tmpdir is always tried last.
            if (isUsableTempDir(name)) {
                DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "User temp directory is: "+name);
                return name;
            }
        }
        DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "User temp directory is: null");
        return null;
    }

    /**
     * Returns user.dir on the Microsoft VM when it is set and non-empty, otherwise user.home,
     * which may be null.
     */
    public static String getUserHomeDir() {
        // Ensure that we are able to enable security properties.
        initPrivilegeMethod();
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null,
                        new Object[] {PRIVILEGE_PROPERTY_READ});
            } catch (Exception e1) {
                // Intentionally ignore the exception.
            }
        }

        String userHome = null;
        String vendor = System.getProperty("java.vendor");

        // With Microsoft's Java VM, prefer user.dir over user.home.
        if (vendor != null && vendor.startsWith("Microsoft")) {
            userHome = System.getProperty("user.dir");
        }

        if (userHome == null || userHome.length() == 0) {
            userHome = System.getProperty("user.home");
        }

        DebugLog.logMessage(DebugLog.LEVEL_DEBUG, "User home directory is: "+userHome);

        return userHome;
    }

    public static String getFileSeparator() {
        // Ensure that we are able to enable security properties.
        initPrivilegeMethod();
        if (enablePrivilegeMethod != null) {
            try {
                enablePrivilegeMethod.invoke(null,
                        new Object[] {PRIVILEGE_PROPERTY_READ});
            } catch (Exception e) {
                // Intentionally ignore the exception.
            }
        }

        String result = System.getProperty("file.separator");
        // When file.separator reads as null, the separator is "\\" on Windows and "/" on every
        // other OS, including unknown ones.
        if (result == null) {
            if (TempDirectories.getOsType() == TempDirectories.OS_WINDOWS) {
                result = "\\";
            } else {
                result = "/";
            }
        }

        return result;
    }

    /**
     * url must not be null. Returns the text after the last '/'. A path with no '/' or a trailing
     * '/' is returned whole, e.g. "/a/b.jar" gives "b.jar", "/a/b/" gives "/a/b/", and
     * "/a/b.jar?x=1" gives "b.jar?x=1".
     */
    public static final String getFileName(URL url) {
        String fileName = url.getFile();
        int slashIndex = fileName.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex != fileName.length() - 1) { // return value after 'slash'
            fileName = fileName.substring(slashIndex + 1);
        }
        return fileName;
    }
    
    /**
     * Decodes URL-encoded form data: a '+' becomes a space and a '%'
     * followed by two hexadecimal digits becomes the character with that
     * code. Malformed or incomplete '%' escapes are copied unchanged.
     * 
     * <br/>
     * returns an empty string for null input.
     * 
     */
    public static final String urlDecode(String formData) {
        // some sanity checks
        if (formData == null) {
            return "";
        }

        int len = formData.length();

        // the result is never longer than the input
        StringBuffer result = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            char ch = formData.charAt(i);
            switch (ch) {
                case '+':
                    // replace plus with a blank
                    result.append(' ');
                    continue;
                case '%':
                    // get the substring (may not be available if the malformed
                    // string)
                    try {
                        // Extract the 2 character string following '%'
                        String hexStr = formData.substring(i + 1, i + 3);
                        if (hexStr != null) {
                            result.append((char) Integer.parseInt(hexStr, 16));
                            // Skips the two hex digits already consumed.
                            i = i + 2;
                            continue;
                        }
                    } catch (NumberFormatException ignore) {
                        // Log and drop into the default
                        DebugLog.logException(ignore);
                    } catch (StringIndexOutOfBoundsException ignore) {
                        // Fewer than two characters follow the '%'
                    }
                    // fall-thru for bad codes e.g. %zz, or one that trails the string
                default:
                    result.append(ch);
            }
        }

        return result.toString();
    }

    /**
     * Quote a string by wrapping it with double quotes.
     * If the string itself contains a quote character then prefix it with
     * a backslash <i>e.g.</i>
     * <ul>
     *  <li>Abcd becomes "Abcd"</li>
     *  <li>The string "quoted" becomes "The string \"quoted\""
     * </ul>
     *
     * @param unquoted The string to be quoted.  This may contain
     * any characters.
     *
     * @return A string containing a quoted string
     */
    public static String quoteString(String unquoted) {
        // unquoted must not be null. The capacity covers the two added quotes, and each embedded
        // quote adds one more char.
        int length = unquoted.length();
        StringBuffer buf = new StringBuffer(length + 2);

        buf.append('"');
        for (int i = 0; i < length; i++) {
            char nextChar = unquoted.charAt(i);
            if (nextChar == '"') {
                buf.append('\\'); // First append escape character
            }
            buf.append(nextChar);
        }
        buf.append('"');

        return buf.toString();
    }

    /**
     * The result is cached after the first call. Concurrent first calls may each detect the OS and
     * store the same value. Prefix tests are case-sensitive, e.g. "SunOS" gives OS_UNIX and "Mac
     * OS" gives OS_UNKNOWN.
     */
    public static final int getOsType() {
        if (osType < 0) {
            String os = System.getProperty("os.name");
            DebugLog.logDebug("Read os.name = " + os);
            if (os.startsWith("Windows")) {
                osType = OS_WINDOWS;
            } else if (os.startsWith("Mac OS X")) {
                osType = OS_MAC;
            } else if (os.startsWith("Unix")
                    || os.startsWith("UNIX")
                    || os.startsWith("Linux")
                    || os.startsWith("Sun")
                    || os.startsWith("Solaris")
                    || os.startsWith("AIX")
                    || os.startsWith("HP-UX")
                    || os.startsWith("IRIX")
                    || os.startsWith("SCO_SV")
                    || os.startsWith("SINIX")
                    || os.startsWith("NetBSD")) {
                osType = OS_UNIX;
            } else {
                // We are not sure of which OS this is - make a conservative choice.
                osType = OS_UNKNOWN;
            }
        }
        return osType;
    }

    /**
     * Escape a value that is placed inside double quotes for the shell; where no shell runs the
     * command (Windows, or an unknown system) the value is returned as it is.
     */
    public static String escapeQuoted(String value) {
        int os = getOsType();
        if (os != OS_UNIX && os != OS_MAC) {
            return value;
        }
        StringBuffer b = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"' || c == '$' || c == '`') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    /**
     * Split a command line into its words for Runtime.exec, keeping a double-quoted part,
     * such as a path with spaces, in one word.
     */
    public static String[] splitQuoted(String command) {
        Vector args = new Vector();
        StringBuffer current = new StringBuffer();
        boolean inQuotes = false;
        boolean inToken = false;
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
                inToken = true;
            } else if (!inQuotes && Character.isWhitespace(c)) {
                if (inToken) {
                    args.addElement(current.toString());
                    current.setLength(0);
                    inToken = false;
                }
            } else {
                current.append(c);
                inToken = true;
            }
        }
        if (inToken) {
            args.addElement(current.toString());
        }
        String[] words = new String[args.size()];
        args.copyInto(words);
        return words;
    }
}
