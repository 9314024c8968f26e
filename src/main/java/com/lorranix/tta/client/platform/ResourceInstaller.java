/*
 * Copies a classpath resource into a local file and then lets a platform subclass make that file
 * executable. create picks the Unix or Windows subclass from PlatformInfo's OS family, and for any
 * other family it logs an error and returns null. install uses the target path and mode given at
 * construction, while installTo can be called directly with another path. As a Runnable, run calls
 * install and passes the result and the stored user data to the listener, if one is set.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.messages.Messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;

public abstract class ResourceInstaller implements Runnable {
  // modes of file installation
  public static final int MODE_USE_EXISTING  = 0;
  /**
   * MODE_USE_EXISTING returns an existing file untouched. MODE_KEEP_IF_PRESENT deletes and
   * rewrites it, but keeps it if the delete fails. MODE_REPLACE also deletes it, and goes on
   * writing even if the delete fails.
   */
  public static final int MODE_KEEP_IF_PRESENT  = 1;
  public static final int MODE_REPLACE    = 2;

  //
  public static final int BUFFER_SIZE      = 256;

  private ContentSource contentSource;
  protected byte[] content;
  private String label;

  protected String absolutePath;
  protected String path;
  protected String resourceName;
  protected File file;
  protected URL url;
  protected InstallListener listener;
  protected String targetPath;
  
  /**
   * This is the mode the three-argument constructor leaves in place. That constructor also leaves
   * targetPath null, so install returns false, while installTo still works.
   */
  protected int mode        = MODE_KEEP_IF_PRESENT;
  protected Object userData;
  /**
   * Two-slot argument array for the privilege-denied message, allocated per instance by both
   * constructors.
   */
  protected Object[] messageArgs;

  /**
   * Passes a null target path, so only installTo can install with the returned object.
   */
  public static ResourceInstaller create(InstallListener listener, String resourceName, URL url) {
    return create(listener, resourceName, url, null, MODE_KEEP_IF_PRESENT);
  }

  public static ResourceInstaller create(InstallListener listener, String resourceName,
                       URL url, String targetPath, int mode) {

    switch (PlatformInfo.getOsFamilyId()) {

      case	PlatformInfo.OS_UNIX:
        return new UnixFileInstaller(listener, resourceName, url, targetPath, mode);

      case	PlatformInfo.OS_WINDOWS:
        return new WindowsFileInstaller(listener, resourceName, url, targetPath, mode);
    }
    Messages.logKey("E0_BadPlatform");
    return null;
  }

  protected ResourceInstaller(InstallListener listener,
                String resourceName, URL url) {
    this.listener = listener;
    this.resourceName = resourceName;
    this.url = url;
    this.messageArgs = new Object[2];
  }

  protected ResourceInstaller(InstallListener listener,
                String resourceName, URL url,
                String targetPath, int mode) {
    this.listener = listener;
    this.resourceName = resourceName;
    this.url = url;
    this.messageArgs = new Object[2];
    this.targetPath = targetPath;
    this.mode = mode;
  }

  /**
   * To be implemented by subclasses.
   */
  protected abstract boolean makeExecutable(File file);

  /**
   * Returns false without touching the disk when no target path was given.
   */
  public boolean install() {
    if (targetPath == null) {
      return false;
    }
    return installTo(targetPath, mode);
  }
  
  /**
   * Order of steps: for browser id 2, enable a file-access privilege by reflection and give up if
   * that fails; handle an existing file according to mode; open and truncate the file; copy the
   * resource into it; close it; then call makeExecutable. Any failure along the way returns false.
   */
  public boolean installTo(String path, int mode) {
    // Netscape needs file access privileges granted first
    if (PlatformInfo.getBrowserId() == 2) {
      messageArgs[0] = "Netscape";
      messageArgs[1] = "UniversalFileAccess";
      // A null method means the privilege cannot be requested, which is treated as denial.
      Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
      if (enablePrivilege == null) {
        Messages.logMessage("E2_PrivDen", messageArgs);
        return false;
      }
      else {
        try {
          Object[] args = new Object[1];
          args[0] = "UniversalFileAccess";
          enablePrivilege.invoke(null, args);
        } catch (Exception ex) {
          Messages.logMessage("E2_PrivDen", messageArgs);
          return false;
        }
      }
    }
    // path and file are stored on the instance, so a later installTo call replaces them.
    this.path = path;
    file = new File(this.path);

    /*
     * if  file exists and should be used as is,
     *     return its absolute path so that it can be executed.
     */

    if (file.exists()) {
      if (mode == MODE_USE_EXISTING) {
        absolutePath = file.getAbsolutePath();
        if (absolutePath != null) {
          return true;
        }
        else {
          return false;
        }
      }
      else {
        /*
         * delete file as we will be writing a new one.
         * if deleting fails or throws, keep the existing file in MODE_KEEP_IF_PRESENT
         */
        try {
          // In MODE_REPLACE a failed delete falls through, and the existing file is instead opened
          // and truncated below.
          if (!file.delete() && mode == MODE_KEEP_IF_PRESENT) {
            return true;
          }
        }
        catch (Exception e) {
          if (mode == MODE_KEEP_IF_PRESENT) {
            return true;
          }
        }
      }
    }

    //Give up if couldn't open file
    RandomAccessFile file_p;

    try {
      // "rw" creates the file if it does not exist.
      file_p = new RandomAccessFile(file, "rw");
      // An existing file that was not deleted is emptied, so a shorter resource leaves none of it.
      file_p.setLength(0);
    } catch (IOException ex) {
      return false;
    }

    // The resource is looked up by name through the class loader of the runtime class, which is
    // the platform subclass.
    InputStream is =
      getClass().getClassLoader().getResourceAsStream(resourceName);

    //Give up if couldn't get an InputStream
    if (is == null) {
      // The file stays on disk, empty because of the truncation above.
      try {
        file_p.close();
      }catch (IOException ex){}
      return false;
    }

    //Copy the file bits to local machine
    byte[] buffer = new byte[BUFFER_SIZE];

    // bytes starts at 1 only to enter the loop. read returns -1 at end of stream and otherwise a
    // count that is written as is, so a read of 0 bytes writes nothing and loops again.
    int bytes;
    bytes = 1;
    while (bytes != -1) {
      try {
        bytes = is.read(buffer);
        if (bytes != -1) {
          file_p.write(buffer, 0, bytes);
        }
      } catch (IOException ex) {
        try {
          file_p.close();
        }catch (IOException ex2){}
        try {
          is.close();
        }catch (IOException ex2){}
        return false;
      }
    }
    // A failure closing the input is ignored, but a failure closing the output file returns false.
    try {
      is.close();
    }catch (IOException ex){}
    try {
      file_p.close();
    } catch (IOException ex) {
      return false;
    }

    absolutePath = file.getAbsolutePath();

    // The platform hook runs after the file is closed. Its failure fails the install even though
    // absolutePath has already been set.
    if (!makeExecutable(file)) {
      return false;
    }

    if (absolutePath != null) {
      return true;
    } else {
      return false;
    }
  }
  
  
  public void setUserData(Object userData) {
    this.userData = userData;
  }
  

  // Runs the installation and reports the result to the listener
  public void run() {
    // Runs on whichever thread calls run, and the listener is called on that same thread.
    boolean result = install();
    if (listener != null) {
      listener.onInstallComplete(this, result, userData);
    }
  }
}
