/*
 * Runs a local Windows program, using the request's "url" parameter as the command line.
 * launchLocalWindows returns null when the process was started. Otherwise it returns a SoapFault
 * with one of three codes: the client is not Windows, the request has no command, or starting the
 * process threw an IOException. In both the Windows path and the non-Windows path, it is marked
 * local and uses the launcher frame.
 */
package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.SoapFault;
import com.lorranix.tta.client.platform.PlatformInfo;
import java.io.IOException;

public class LocalWindowsLaunch extends OutOfPlaceLaunch {
  protected final boolean usesAppletLauncher() { return true; }
  protected final boolean isLocalLaunch() { return true; }

  public final String getCommandLine() {
    return getUrl();
  }

  /**
   * Launch a local Windows application with the command line from the
   * request. Returns null on success, otherwise the error.
   */
  public final SoapFault launchLocalWindows() {

    // 2 is the Windows client
    if (PlatformInfo.getOsFamilyId() == PlatformInfo.OS_WINDOWS) {

      String cmd = getCommandLine();

      if (cmd != null) {
        try {
          // Runtime.exec with a single string splits the command at whitespace, so a path
          // containing spaces is split into several arguments.
          java.lang.Runtime.getRuntime().exec(cmd);
          return null;
        }
        catch (IOException ex) {
	  SoapFault er = new SoapFault();
	  er.setFaultCode("Client.launch.LocalWindows.failed");
	  er.setFaultString(ex.getMessage());
	  return er;
        }
      } else {
	SoapFault er = new SoapFault();
	er.setFaultCode("Client.launch.LocalWindows.NoCommand");
	er.setFaultString("No command line for local Windows launch");
	return er;
      }
    } else {
      SoapFault er = new SoapFault();
      er.setFaultCode("Client.launch.LocalWindows.CannotDo");
      er.setFaultString("Non-Windows client can't do local Windows launch");
      return er;
    }
  }
}
