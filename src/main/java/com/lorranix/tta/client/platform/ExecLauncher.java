/*
 * Starts a command line as a separate process and returns true as soon as the process is launched,
 * without waiting for it. When AwtHelper supplies a privilege method, it is first invoked by
 * reflection with an exec-privilege name. Any failure of either step logs the command and
 * exception text under the same message key and returns false.
 */
package com.lorranix.tta.client.platform;

import com.lorranix.tta.client.messages.Messages;

import java.lang.reflect.Method;

public class ExecLauncher {
  public static boolean launch(String command) {
    Method enablePrivilege = AwtHelper.getEnablePrivilegeMethod();
    if (enablePrivilege != null) {
      try {
        Object[] args = new Object[1];
        args[0] = "UniversalExecAccess";
        enablePrivilege.invoke(null, args);
      } catch (Exception ex) {
        Object[] args = new Object[2];
        args[0] = command;
        args[1] = ex.toString();
        Messages.logMessage("E1_Local", args);
        return false;
      }
    }
    
    try {
      Runtime.getRuntime().exec(command);
      return true;
    }
    catch (Exception ex) {
      Object[] args = new Object[2];
      args[0] = command;
      args[1] = ex.toString();
      Messages.logMessage("E1_Local", args);
      return false;
    }
  }
}
