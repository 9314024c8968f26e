package com.lorranix.tta.client.platform;

import java.io.File;
import java.net.URL;

/**
 * Installs a resource on Windows.
 */
public class WindowsFileInstaller extends ResourceInstaller {

  /**
   * The whole copy happens in ResourceInstaller. makeExecutable here always returns true, so the
   * result depends on the copy alone.
   */
  public WindowsFileInstaller(InstallListener listener,
             String resourceName, URL url,
             String targetPath, int mode) {
             
    super(listener, resourceName, url, targetPath, mode);
  }
  
  protected boolean makeExecutable(File file) {
    // No need to make anything executable under Windows
    return true;
  }
}
