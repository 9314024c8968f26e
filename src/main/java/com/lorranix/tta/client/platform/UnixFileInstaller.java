/*
 * Unix installer that marks the written file executable by running chmod +x on it.
 */
package com.lorranix.tta.client.platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Installs a resource on Unix and marks the written file executable.
 */
public class UnixFileInstaller extends ResourceInstaller {

  public UnixFileInstaller(InstallListener listener,
             String resourceName, URL url,
             String targetPath, int mode) {
             
    super(listener, resourceName, url, targetPath, mode);
  }
  
  // Runs chmod; any output on its error stream counts as failure.
  protected boolean makeExecutable(File file) {
    String permissions = "+x";
    BufferedReader stdInput;

    String lineOfInput;
    try  {
      Process p = Runtime.getRuntime().exec(
        new String[] { "chmod", permissions, file.toString() });
      stdInput = new BufferedReader(new
        InputStreamReader(p.getErrorStream()));
      try {
        // readLine blocks until chmod writes a line or closes its error stream. A run that
        // produces no error output therefore returns true; the exit code is never read.
        if ((lineOfInput = stdInput.readLine()) != null) {
          return false;
        }
        return true;
      } finally {
        // The finally closes all three process streams, whether the result is true or false.
        stdInput.close();
        p.getOutputStream().close();
        p.getInputStream().close();
      }
    }
    catch (IOException ex) {
      // Also reached when chmod cannot be started at all, or when reading or closing its streams
      // fails.
      return false;
    }
  }
}
