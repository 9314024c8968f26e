package com.lorranix.tta.client.applet.print;

import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;

public abstract class AppLaunchRequest extends LaunchRequest {
  private String appDn;

  /**
   * Query if the request is known to be for a graphical application,
   * as opposed to a character terminal.
   *
   * @return true if the request is definitely for a graphical application,
   * otherwise false.
   */
  public final boolean isGraphicalApplication () {
    try {
      String cls = getElement().getString("objectclass");
      if (cls.equals("scottaxapplication")
          || cls.equals("scottawindowsapplication")
          || cls.equals("scotta3270application")
          || cls.equals("scotta5250application")
      ) {
        return true;
      }
    }
    catch (NoSuchParameterException pe) {
      ;	// default to false.
    }
    return false;
  }

  /**
   * Query if the request is known to be for a character based application.
   *
   * @return true if the request is definitely for a character based
   * application. Otherwise, return false.
   */
  public final boolean isCharacterApplication () {
    try {
      String cls = getElement().getString("objectclass");
      if (cls.equals("scottacharacterapplication")
          || cls.equals("scottaconsoleapplication")
      ) {
        return true;
      }
    }
    catch (NoSuchParameterException pe) {
      ;	// default is false
    }
    return false;
  }

  public final String getUrl () {
    try {
      return getElement().getString("url");
    }
    catch (NoSuchParameterException pe) {
      return null;
    }
  }

  public final int getWidth () {
    try {
      return getElement().getInt("scottasessionwidth");
    }
    catch (NoSuchParameterException pe) {
      return 0;
    }
  }

  public final int getHeight () {
    try {
      return getElement().getInt("scottasessionheight");
    }
    catch (NoSuchParameterException pe) {
      return 0;
    }
  }

  public final String getAppDn () {
    if (appDn == null) {
      String s = getAppName();
      if (s != null) {
        if (s.startsWith("...")) {
          // Not cached: the part after the last "cn=" is returned.
          return s.substring(s.lastIndexOf("cn=") + 3);
        }
        else {
          appDn = s;
        }
      }
    }
    return appDn;
  }
}
