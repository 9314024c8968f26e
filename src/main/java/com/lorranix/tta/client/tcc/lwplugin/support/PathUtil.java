package com.lorranix.tta.client.tcc.lwplugin.support;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
* This class provides static utility methods for creating and normalizing path names as well as other paths related utilities.
**/

public final class PathUtil {
  public static final int OS_UNKNOWN = 0; 	// unknown
  public static final int OS_WINDOWS = 1; 	// Windows
  public static final int OS_UNIX = 2; 		// Unix, Linux, Solaris or other
  public static final int OS_MAC = 3; 		// Mac OS X

  protected static final String APP_DIR_NAME = ".lorranix";
  private static final String TEMP_DIR_NAME = "temp";
  private static final String LOCAL_SETTINGS_DIR = "Local Settings";
  private static final String APP_DATA_DIR = "Application Data";

  private static final int MAX_ATTEMPTS = 10;
  private static final String TEMP_PREFIX = "T";

  /** Cached OS type, -1 until it has been determined. */
  private static int cachedOsType = -1;

  /**
   * Create a short name for a temp file or directory, derived from the current time.
   **/
  private static String createUniqueTempName() {
    // sleep briefly so that successive calls yield different time tokens
    try{
      // The 17 ms pause exceeds the 10 ms unit of the token, so two back-to-back calls normally
      // yield different names. An interrupt ends the pause early and is ignored.
      Thread.currentThread().sleep(17);
     }
    catch(InterruptedException ie){}
    long token = System.currentTimeMillis() / 10L;

    // keep only the low 28 bits to shorten the name
    token &= 0xfffffffL;
    // 28 bits print as at most 7 hex digits, e.g. token 0x1a2b3c4 gives "T1a2b3c4". The value
    // wraps every 2^28 × 10 ms, about 31 days, so a name can recur; isWritable checks exists() for
    // that reason.
    return PathUtil.TEMP_PREFIX + Long.toString(token, 16);
  }

  /**
   * Join a child path to a parent path
   **/
  public static String joinPath(String parent, String child) {
	  
    // A null parent yields the child alone. A separator is added only when the parent lacks a
    // trailing one, so ("/tmp", "x") and ("/tmp/", "x") both give "/tmp/x".
    StringBuffer buffer = new StringBuffer();
    String sep = PathUtil.getFileSeparator();
    if (parent != null) {
      buffer.append(parent);
      if (!parent.endsWith(sep)) {
	buffer.append(sep);
      }
    }
    buffer.append(child);
    return buffer.toString();
  }

  public static boolean isExistingDirectory(String path) {

    // Exceptions from exists() or isDirectory(), such as a SecurityException, give false; the File
    // constructor sits outside the try, so a null path throws.
    File dir = new File(path);
    try {
      return (dir.exists() && dir.isDirectory());
    }
    catch(Exception e) {
	    return false;
    }
  }


  /** Verifies that a directory is writable.
   * Attempts to create a file in the given directory, writes a byte to it and deletes it again.
   * @param dir directory that needs to be writeable
   * @return true if it is possible to create some file in the directory dir
   */
  public static boolean isWritable(String dir) {
    boolean success = false;
    File file = null;
    int i = 0;

    // pick a name that does not exist yet, giving up after MAX_ATTEMPTS or on a SecurityException
    while((file == null) && i < MAX_ATTEMPTS) {
      try {
        String path = PathUtil.joinPath(dir, createUniqueTempName());
        file = new File(path);
        // Every name costs a 17 ms sleep in createUniqueTempName, so ten taken names delay about
        // 170 ms before giving up.
        if (file.exists()) {
          i = i +1;
          file = null;
        }
      }
      catch (SecurityException e) {
        file = null;
        break;
      }
    }

    // verify that we could create some file in the desired location
    if (file != null) {
      try {
        // Opening in "rw" mode creates the file; writing one byte shows data can be stored, not
        // only that the entry can be made.
        RandomAccessFile rand = new RandomAccessFile(file, "rw");
        try {
          rand.writeByte(' ');
        }
        finally {
          rand.close();
        }
        success = true;
      }
      catch (IOException e) {
        success = false;
      }
      catch (SecurityException e) {
        success = false;
      }
      // Delete runs after a failed write too, so a file created before an IOException is removed.
      try {
        file.delete();
      }
      catch (SecurityException e) {
      }
	  }
    return success;
  }

  /**
   * Returns true if the directory exists or could be created, and is writable.
   */
  private static boolean isUsableDir(String path) {
    // A null path skips all checks and reaches isWritable, which then probes a bare file name
    // relative to the working directory.
    if (path != null) {
      // reject the path if any prefix ending just before a space
      // names an existing file or directory
      int offset = 0;
      int index;
      // Every space is checked: "/home/a b/temp" is rejected when "/home/a" exists, and "/x y z"
      // tests both "/x" and "/x y".
      while ((index = path.indexOf(" ", offset)) != -1) {
        offset = index + 1;
        if ((new File(path.substring(0, index))).exists()) {
          return false;
        }
      }

      File dir = new File(path);
      try {
        // create if required
        if (dir.exists()) {
          if (!dir.isDirectory()) {
           return false;
          }
        }
        else {
          // create the directory only if its parent exists
          String parentdir = dir.getParent();
          // Only the last component is created with mkdir; a missing parent rejects the path
          // instead of building intermediate directories. A bare name has no parent and goes
          // straight to mkdir.
          if (parentdir != null && (!(new File(parentdir)).isDirectory())) {
	          return false;
          }
          if (!dir.mkdir()) {
            return false;
          }
        }
      }
      catch(Exception e) {
        return false;
	    }
    }
    // next verify if we have write permissions
    return isWritable(path);
  }

  /**
   * <p>Determines where the user specific directory for storing temporary files is located.
   * @return path to the temp directory if one can be derived, otherwise null.
   */
  public static String findUserTempDir(boolean useAppData) {
    // isUsableDir may create a candidate directory that then fails the write test; it stays in
    // place and the search moves on to the next candidate.
    String userhome  = System.getProperty("user.home");
    boolean isUnix = false;
    boolean isWindows = false;
    boolean isWin95 = true;

    // OS_UNKNOWN sets neither flag, so only java.io.tmpdir is tried.
    final int osType = PathUtil.getOsType();
    if (osType == OS_UNIX) {
      isUnix = true;
    }
    else if (osType == OS_MAC) {
      isUnix = true;
    }
    else if (osType == OS_WINDOWS) {
      isWindows = true;
    }

    // Candidates are tried in this order, the first usable one wins:
    // Unix / Mac OS X:
    //   $HOME/<APP_DIR_NAME>
    //   $HOME
    // Windows:
    //   $HOME/$ApplicationData/$TempDir (only if useAppData)
    //   $HOME/$LocalSettings/$TempDir
    //   $HOME/$TempDir
    //   $HOME
    // Finally the JVM's "java.io.tmpdir" property; otherwise give up and return null.

    final StringBuffer filename = new StringBuffer();
    final Vector filenames = new Vector(10);
    final String filesep = PathUtil.getFileSeparator();
    String jvmTmpDir = null;

    if (isUnix) {
      // Unix/Linux specific choices
      filename.setLength(0);
      filename.append(userhome);
      filename.append(filesep);
      filename.append(PathUtil.APP_DIR_NAME);
      filenames.addElement(filename.toString());
      // $HOME comes only after $HOME/.lorranix, which isUsableDir creates when $HOME exists.
      filenames.addElement(userhome);
    }

    if (isWindows) {
      // variant relative to the parent of the home directory (isWin95 is always true, so it is not used)
      if (!isWin95) {
	filename.setLength(0);
	filename.append(userhome);
	filename.append(filesep);
	filename.append("..");
	filename.append(filesep);
	if (!useAppData) {
             filename.append(PathUtil.LOCAL_SETTINGS_DIR);
	     filename.append(filesep);
	     filename.append(PathUtil.TEMP_DIR_NAME);
	     filenames.addElement(filename.toString());
	}
	else {
	  filename.append(PathUtil.APP_DATA_DIR);
	  filename.append(filesep);
	  filename.append(PathUtil.TEMP_DIR_NAME);
	  filenames.addElement(filename.toString());

	  filename.setLength(0);
	  filename.append(userhome);
	  filename.append(filesep);
	  filename.append("..");
	  filename.append(filesep);
          filename.append(PathUtil.LOCAL_SETTINGS_DIR);
	  filename.append(filesep);
	  filename.append(PathUtil.TEMP_DIR_NAME);
	  filenames.addElement(filename.toString());
	}

	filename.setLength(0);
	filename.append(userhome);
	filename.append(filesep);
	filename.append("..");
	filename.append(filesep);
	filename.append(PathUtil.TEMP_DIR_NAME);
	filenames.addElement(filename.toString());
	filename.setLength(0);
	filename.append(userhome);
	filename.append(filesep);
	filename.append("..");
	filenames.addElement(filename.toString());
      }
      else {
	filename.setLength(0);
	filename.append(userhome);
	filename.append(filesep);
	// useAppData puts the Application Data candidate ahead of Local Settings; without it Local
	// Settings comes first.
	if (!useAppData) {
             filename.append(PathUtil.LOCAL_SETTINGS_DIR);
	     filename.append(filesep);
	     filename.append(PathUtil.TEMP_DIR_NAME);
	     filenames.addElement(filename.toString());
	}
	else {
	  filename.append(PathUtil.APP_DATA_DIR);
	  filename.append(filesep);
	  filename.append(PathUtil.TEMP_DIR_NAME);
	  filenames.addElement(filename.toString());

	  filename.setLength(0);
	  filename.append(userhome);
	  filename.append(filesep);
          filename.append(PathUtil.LOCAL_SETTINGS_DIR);
	  filename.append(filesep);
	  filename.append(PathUtil.TEMP_DIR_NAME);
	  filenames.addElement(filename.toString());
	}
	filename.setLength(0);
	filename.append(userhome);
	filename.append(filesep);
	filename.append(PathUtil.TEMP_DIR_NAME);
	filenames.addElement(filename.toString());
	filename.setLength(0);
	filename.append(userhome);
	filenames.addElement(filename.toString());
      }
    }
    try{
      // A SecurityException here is swallowed; the JVM temp directory is then simply not a
      // candidate.
      jvmTmpDir = System.getProperty("java.io.tmpdir");
    }
    catch(Exception e) { /* ignore */ }
    if (jvmTmpDir != null) {
      filenames.addElement(jvmTmpDir);
    }

    // return the first candidate that is usable
    for(Enumeration e=filenames.elements(); e.hasMoreElements(); ) {
      String localFilename = (String)e.nextElement();
      if (PathUtil.isUsableDir(localFilename)) {
        DebugLog.log(4, "User temp directory is: " + localFilename);
        return localFilename;
      }
    }
    DebugLog.log(4, "User temp directory is: null");
    return null;
  }

  /**
   *  Returns the path to the user's home directory
   * @return path to the current user's home directory or null
   */
  public static String getUserHome() {
    String result = System.getProperty("user.home");
    DebugLog.log(4, "User home directory is: " + result);
    return result;
  }

  public static String getFileSeparator() {
    // The OS-based fallback applies only when the property is unset.
    String result = System.getProperty("file.separator");
    if (result != null) {
      return result;
    }
    if (PathUtil.getOsType() == PathUtil.OS_WINDOWS) {
      result = "\\";
    }
    else {
      result = "/";
    }
    return result;
  }

  public static final String getFileName(URL url) {
    // getFile() keeps any query, so "/a/b.jar?v=1" gives "b.jar?v=1". A path without a slash, or
    // ending in one, is returned whole: "/a/b/" stays "/a/b/".
    String path = url.getFile();
    int lastSlashPos = path.lastIndexOf('/');
    return ((lastSlashPos < 0) || (lastSlashPos == (path.length() - 1))) ? path : path.substring(lastSlashPos + 1);
  }

  
  /**
   * A null input gives "", not null. Each %XX becomes the single char with that hex code, and '+'
   * becomes a space, e.g. "a%20b+c" gives "a b c".
   */
  public static final String urlDecode(String str) {
    if (str == null) return "";
    int length = str.length();
    StringBuffer buf = new StringBuffer(length);

    for (int i=0; i<length;) {
      char c = str.charAt(i);
      switch (c) {
      case '%':
        try {
          String digits = (i + 3 <= length) ? str.substring(i+1, i+3) : "";
          if (digits != null) {
            c = (char) Integer.parseInt(digits, 16);
            i += 3;
          }
        }
        catch(NumberFormatException nfe) {
          // here: leave the '%' character unaltered
          DebugLog.logException(nfe);
          // Only the '%' is consumed; the two characters after it are copied on later passes, so
          // "%zz" stays "%zz".
          i++;
        }
        break;
      case '+':
        // this case is for 'application/x-www-form-urlencoded'
        c = ' ';
        i++;
        break;
      default:
        i++;
      }
      buf.append(c);
    }
    return buf.toString();
  }

  /**
   * Only double quotes are escaped, e.g. a"b becomes "a\"b"; backslashes and all other characters
   * are copied unchanged. A null s throws NullPointerException.
   */
  public static String quote(String s) {
    int l = s.length();
    StringBuffer ret = new StringBuffer(l + 2);

    ret.append('\"');
    for (int i = 0; i < l; i++) {
      char c = s.charAt(i);
      if (c == '\"') {
        ret.append("\\\"");
      }
	    else ret.append(c);
    }
    ret.append('\"');
    return ret.toString();
  }

  /** Return the OS type derived from the <b>os.name</b> property. */
  public static final int getOsType() {
    // The first call reads os.name and caches the result. The cache is not synchronized, but
    // concurrent first calls compute the same value.
    if (cachedOsType < 0) {
      String rawOsName = System.getProperty("os.name");
      DebugLog.debug("Read os.name = " + rawOsName);
      if  (rawOsName.startsWith("Windows")) {
        cachedOsType = OS_WINDOWS;
      }
      else if (rawOsName.startsWith("Mac OS X")) {
        cachedOsType = OS_MAC;
      }
      else if (
        rawOsName.startsWith("Unix") ||
        rawOsName.startsWith("UNIX") ||
        rawOsName.startsWith("Linux") ||
        rawOsName.startsWith("Sun") ||
        rawOsName.startsWith("Solaris") ||
        rawOsName.startsWith("AIX") ||
        rawOsName.startsWith("HP-UX") ||
        rawOsName.startsWith("IRIX") ||
        rawOsName.startsWith("SCO_SV") ||
        rawOsName.startsWith("SINIX") ||
        rawOsName.startsWith("NetBSD")
      )
      {
        cachedOsType = OS_UNIX;
      }
      else {
        // unrecognised os
        cachedOsType = OS_UNKNOWN;
      }
    }
    return cachedOsType;
  }
}
