package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.messages.Messages;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class TempDir {
  private static final int MAX_ATTEMPTS = 10;
  private static final String TEMP_NAME_PREFIX = "T";

  /**
   * Slot 0 is overwritten on Windows with the temp directory derived from the Windows directory.
   * The second entry keeps "c:\windows\temp" in the list after that overwrite.
   */
  private static final String[] DEFAULT_TEMP_DIRS = {
    "c:\\windows\\temp",
    "c:\\windows\\temp",
    "c:\\winnt\\temp",
    "c:\\temp",
    "c:\\"
  };

  private static final String UNIX_SEPARATOR = "/";
  private static final String UNIX_TEMP_DIR  = "/tmp";

  private static Object[] messageArgs = new Object[1];
   

    //-----------------------------------------------------------
    // public methods
    //-----------------------------------------------------------


  public static String getTempDir() {
    return findTempDir(null);
  }

  /**
   * Returns the supplied directory if it is usable, creating it if missing. Otherwise it searches
   * per OS family and returns null if nothing works or the family is not handled.
   */
  public static String findTempDir(String dirName) {
    // 1. See if supplied directory is a writable dir.
    
    if (dirName != null && isUsableDir(dirName, true)) {
      return dirName;
    }

    // 2. Look at other possible locations instead.

    // OS family ids as reported by PlatformInfo.getOsFamilyId().
    switch (PlatformInfo.getOsFamilyId()) {
    // These families only accept existing directories: /tmp, then the home directory, then the
    // root. None of them is created.
    case 1:
    case 4:
      if (isWritableDir(UNIX_TEMP_DIR)) {
	return UNIX_TEMP_DIR;
      }
      dirName = System.getProperty("user.home");
      if (isWritableDir(dirName)) {
	return dirName;
      }
      dirName = UNIX_SEPARATOR;
      if (isWritableDir(dirName)) {
	return dirName;
      }
      break;
      
    case 2:
      // On a Windows system, we need to guess the location of the windows
      // directory, which is not always 'c:\windows'.

      int index;
      String windowsDir = null;
      boolean isWinHomeDir    = true;
      
      // 2.a1 first, try the user's home directory.
      
      try {
        // A non-null user.home becomes the base, and "\temp" is appended to it whole.
        windowsDir = System.getProperty("user.home");

      } catch (Exception e) {
        // ignore exceptions, check other paths for windows system dir.
      }

      // 2.a2 check the windows directory known to VM.

      if (windowsDir == null) {
        isWinHomeDir = false;
        try {
          windowsDir = System.getProperty("com.ms.windir");
        } catch (Exception e) {
          // ignore exceptions, check other paths for temp. dir.
        }
      }

      // 2.a3 if all else fails, assume the Windows system directory is: 'c:\windows'.
      
      if (windowsDir == null) {
        windowsDir = "c:\\windows";
      }
      
      // 2.a4 make sure we recognized it as a valid Windows directory.

      if (windowsDir.length() >= 4 && 
	  Character.isLetter(windowsDir.charAt(0)) && 
          windowsDir.substring(1,3).equals(":\\")) {

        // 2.a5 write the default temp. dir. at front of list of locations to check for write-access.

	if (isWinHomeDir == false && (index = windowsDir.indexOf( '\\', 3)) > 3) {
	  DEFAULT_TEMP_DIRS[0] = new String(windowsDir.substring(0,index) + "\\temp");
	} else {
	  DEFAULT_TEMP_DIRS[0] = new String(windowsDir + "\\temp");
	}
      }

      // 2.a6 try all possible locations.

      for (int j = 0; j < DEFAULT_TEMP_DIRS.length; j++) {
        if (isUsableDir(DEFAULT_TEMP_DIRS[j], true)) {
          return DEFAULT_TEMP_DIRS[j];
        }
      }
    }      
    return null;
  }
  
  /**
   * Build a string representing a path to a file relative to a path to a directory.
   */
  public static String joinPath(String dirName, String name) {
    StringBuffer buf = new StringBuffer();
    if (dirName != null) {
      buf.append(dirName);
      if (!dirName.endsWith(File.separator)) {
        buf.append(File.separator);
      }
    }
    buf.append(name);
    return buf.toString();
  }

  public static String createTempFile(String dirName) {
    return probeTempFile(dirName, true);
  }

  /**
   * Returns the path of a file that was actually written, or null. With keepFile false the file is
   * deleted again, so only write access is tested.
   */
  public static String probeTempFile(String dirName, boolean keepFile) {
    
    String tempFileURL = null;
    String tempFileName = null;
    File   tempFile = null;

    Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
    if (enablePrivilege != null) {
      try {
        enablePrivilege.invoke(null, new Object[] {SettingsStore.PERM_FILE });
        // OK, we might have permission.
      } catch (Exception e) {
        // Method invocation failed, do nothing.
      }
    }
    // Gives up after MAX_ATTEMPTS names that are all taken, leaving tempFile null so the result is
    // null.
    for (int i = 0; i < MAX_ATTEMPTS; i++) {
      // Create the file and write to it in order to decide if we are
      // really allowed to create files.
      try {
	tempFileName = joinPath(dirName, generateTempName());
	tempFile = new File(tempFileName);
        if (tempFile.exists()) { // Name already taken, try another one
          tempFile = null;
        } else {
          break;
        }
      } catch (SecurityException e) {
	tempFile = null;
        break; // No need to continue, since there seems no way to write this file.
      }
    }

    if (tempFile != null) {
      try {
        // Writing a byte proves write access; merely creating the File object does not.
        RandomAccessFile f = new RandomAccessFile(tempFile,"rw");
        try {
          f.writeByte(0x20); // Write something to the file
        } finally {
          f.close(); // Close it
        }
        tempFileURL = tempFileName;
      } catch (IOException e) {
        // Unable to open the file
        messageArgs[0] = tempFileName;
        Messages.logMessage("E1_FileOpenError", messageArgs);
      } catch (SecurityException e) {
        // Writing to the directory is not permitted
      }

      // Runs even when the write failed, so a partly created file is removed too.
      if (! keepFile) {
        try {
          tempFile.delete();
        } catch (SecurityException e) {
        }
      }
    }

    return tempFileURL;
  }

  private static boolean isUsableDir(String dirName, boolean createIfMissing) {

    Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
    if (enablePrivilege != null) {
      try {
        enablePrivilege.invoke(null, new Object[] {SettingsStore.PERM_FILE });
        // OK, we might have permission.
      } catch (Exception e) {
        // Method invocation failed, do nothing.
      }
    }
    int i, j;
    File f;
    String path;
    if (dirName != null) {
      // Reject the path if any part of it up to a space names an existing file.
      for (i = 0; (j = dirName.indexOf(" ", i)) != -1 ; i = j + 1) {
	path = dirName.substring(0, j);
	f = new File(path);
	if (f.exists())
	  return false;
      }

      f = new File(dirName);
      try {
        if (f.exists()) {
          if (! f.isDirectory()) {
            return false;
          }
        } else if (! createIfMissing) {
          return false;
        } else {
          // mkdir() only creates the last level, so the parent must
          // already exist.
          String parent = f.getParent();
          if (parent != null && !((new File(parent)).isDirectory())) {
            return false;
          }
          if (f.mkdir() == false) {
            return false;
          }
        }
      }
      // SecurityException if user don't trust the
      // applet for reading and writing files in dirName
      catch (Exception e) {
	return false;
      }
    }
    // Double check by actually trying to create a file in it.
    if (TempDir.probeTempFile(dirName, false) == null) {
      return false;
    }
    return true;
  }

  private static boolean isWritableDir(String dirName) {
    return isUsableDir(dirName, false);
  }

  private static String generateTempName() {
    // Sleep briefly so that successive names differ.
    try {
      Thread.currentThread().sleep(17);
    } catch (InterruptedException e) {;}

    long now = System.currentTimeMillis();
    // Time in 10 ms units masked to 28 bits gives at most 7 hex digits, so names run from "T0" to
    // "Tfffffff".
    long lower = (now / 10L) & 0xfffffffL;
    return new StringBuffer(TEMP_NAME_PREFIX).append(Long.toString(lower,16)).toString();
  }
}
