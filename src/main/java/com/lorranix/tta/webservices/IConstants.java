/*
 * Gathers the string values used by the webservices layer: event names and their attribute keys,
 * action words, operational modes and store names, depth options, launch options, directory paths
 * and special keys. As interface fields these are implicitly public static final compile-time
 * constants, copied into the classes that use them, so a changed value reaches callers only after
 * they are recompiled. The same string appears under more than one name in several places, refresh
 * and name among them, which makes those constants indistinguishable by value.
 */
package com.lorranix.tta.webservices;

// This interface defines some constants used by the TTA Webservices
public interface IConstants {

  // Event names
  public static final String WEBTOP_CHANGED_EVT     = "WebtopContentChanged";
  /**
   * Event names are capitalised words, unlike the lower-case keys elsewhere; String comparison is
   * case-sensitive, so webtopcontentchanged would not equal WEBTOP_CHANGED_EVT.
   */
  public static final String WEBTOP_STATE_EVT       = "WebtopStateChanged";
  public static final String SESSION_EVT            = "EmulatorSession";
  public static final String WEBTOPSESSION_EVT      = "WebtopSession";
  public static final String SESSION_CHANGED_EVT    = "EmulatorSessionChanged";
  public static final String WEBTOPSESSION_CHANGED_EVT = "WebtopSessionChanged";  
  public static final String PRINT_EVT              = "Print";
  public static final String RESTART_EVT            = "Restart";
  public static final String GRAB_EVT               = "SessionGrabbed";
  public static final String LOGGED_OUT_EVT         = "Logout";
  public static final String TCC_EVT                = "Tcc";
  public static final String CONNECTION_LOST_EVT    = "ConnectionLost";
  public static final String PROFILE_EVT            = "Profile";
  public static final String AUTOMATIC_LOGOUT_EVT   = "AutomaticLogout";

  // Event attributes
  public static final String EVT_NAME        = "name";
  public static final String EVT_ACTION      = "action";

  public static final String EVT_DATA        = "data";    
  /**
   * EVT_REFRESH and ACTION_VIEW_REFRESH below both hold refresh, so an attribute key and an action
   * value are the same text.
   */
  public static final String EVT_REFRESH     = "refresh";
  public static final String EVT_TCCSTATUS   = "tccstatus";
  public static final String EVT_AUTHSTATUS  = "authstatus";
  /**
   * EVT_SERVERID holds id, not a value built from its constant name.
   */
  public static final String EVT_SERVERID    = "id";
  public static final String EVT_EVENT       = "event";


  // Event actions
  public static final String ACTION_SESSION_CHANGED          = "changed";
  public static final String ACTION_SESSION_ADDED            = "added";
  public static final String ACTION_SESSION_REMOVED          = "removed";
  public static final String ACTION_OBJECT_CREATED           = "created";  
  public static final String ACTION_OBJECT_DELETED           = "deleted";
  public static final String ACTION_OBJECT_ENABLED           = "enabled";
  public static final String ACTION_OBJECT_DISABLED          = "disabled";  
  public static final String ACTION_VIEW_REFRESH             = "refresh";

  // Operational modes
  public static final String MODE_APPENDATTR         = "appendattributes";
  public static final String MODE_REPLACEATTR        = "replaceattributes";
  public static final String MODE_REMOVEATTR         = "removeattributes";
  public static final String MODE_REPLACEALLATTR     = "replaceallattributes";

  public static final String STORE_APPLICATION       = "application";
  public static final String STORE_PROFILE           = "profile";    
  public static final String STORE_CONNECTION        = "connection";
  public static final String STORE_CLIENT            = "client";
  public static final String STORE_SERVER            = "server";

  /**
   * MODE_DIVIDER is a single colon, which none of the mode or store values above contain, so
   * splitting a combined string on it cannot break one of those values apart.
   */
  public static final String MODE_DIVIDER            = ":";

  // List directories modes
  public static final String DEPTH_ONELEVEL          = "onelevel";
  public static final String DEPTH_SUBTREE           = "subtree";
  public static final String TOP                     = "top";
  public static final String DEFAULT                 = "default";

  
  // Session Modes and Types
  public static final String PERMANENT               = "permanent";
  public static final String TRANSIENT               = "transient";
  public static final String PAUSED                  = "paused";
  public static final String NO_CLIENT_PRINTER       = "noclientprinter";
  public static final String RESUMED                 = "resumed";

  // Attribute sources
  public static final String APPLICATION_ATTRS       = "applicationattributes";
  public static final String CLIENT_ATTRS            = "clientattributes";
  public static final String CONNECTION_ATTRS        = "connectionattributes";
  public static final String SERVER_ATTRS            = "serverattributes";
  public static final String PROFILE_ATTRS           = "profileattributes";  
  public static final String LOCAL_ATTRS             = "localattributes";
 

  public static final String REAL_HOSTS              = "realhosts";

  // Launch options
  public static final String OPTION_BROWSER          = "browser";
  public static final String OPTION_FORCE_AUTHENTICATION = "forceauthentication";
  public static final String OPTION_FORCE_VSB_AUTHENTICATION = "forcevsbauthentication";

  public static final String OPTION_FQN              = "fullyqualifiedname";
  public static final String OPTION_MAY_RESUME       = "mayresume";
  public static final String OPTION_SESSION_NAME     = "sessionname";
  public static final String OPTION_TOGGLE_DISPLAY   = "toggledisplay";
  public static final String OPTION_BASEURL          = "baseurl";

  /**
   * Both profile paths contain the organisation name as literal text matching SYSTEM_OBJECTS below
   * instead of being built from that constant, so changing SYSTEM_OBJECTS leaves these paths
   * unchanged.
   */
  public static final String UNIX_USER_PROFILE       = ".../_ens/o=Lorranix System Objects/cn=UNIX User Profile"; 
  public static final String THIRD_PARTY_PROFILE     = ".../_ens/o=Lorranix System Objects/cn=Third Party Profile";

  public static final String SYSTEM_OBJECTS          = "Lorranix System Objects";
  public static final String APPLICATION_OBJECTS     = "applications";
  public static final String APPSERVER_OBJECTS       = "appservers";

  public static final String TOKEN                   = "connectiontoken";

  // Session refresh state
  public static final String REFRESH_STATE              ="refreshstate";

  // application launch targets
  public static final String SAME_BROWSER               = "mainbrowser";
  /**
   * LOCAL_BROWSER and REMOTE_BROWSER hold newbrowser and docviewer, wording that differs from the
   * constant names, so look up launch targets by value.
   */
  public static final String LOCAL_BROWSER              = "newbrowser";
  public static final String REMOTE_BROWSER             = "docviewer";

  // Preferences
  public static final String ALL_ATTRS                  = "allattributes";
  public static final String ALL_PREFERENCES            = "allpreferences";
  public static final String AUTOMATIC_LOGOUT           = "automaticlogout";
  public static final String AUTOMATIC_LOGOUT_SUSPENDED = "suspended";
  public static final String AUTOMATIC_LOGOUT_CLOSED    = "closed";

  // admin attributes
  public static final String APPLAUNCH_DELAY            = "applaunchdelay";

  // special ENS names and keys
  public static final String ARRAY_MASTER      = "array-master";
  /**
   * OPTION_DYNAMIC holds dynamic, which is also the start, before a dot, of every OPTION_DYNAMIC_
   * key below, so a startsWith test on OPTION_DYNAMIC would match all of them as well.
   */
  public static final String OPTION_DYNAMIC    = "dynamic";

  public static final String OPTION_DYNAMIC_SERVER          = "dynamic.server.ip";
  public static final String OPTION_DYNAMIC_SERVER_PORT     = "dynamic.server.port";
  /**
   * dynamic.permanent is a prefix of dynamic.permanent.name, so a prefix test for
   * OPTION_DYNAMIC_PERMANENT_ENS also accepts OPTION_DYNAMIC_PERMANENT_NAME; only an exact
   * comparison separates them.
   */
  public static final String OPTION_DYNAMIC_PERMANENT_ENS   = "dynamic.permanent";
  public static final String OPTION_DYNAMIC_PERMANENT_NAME  = "dynamic.permanent.name";
  public static final String OPTION_DYNAMIC_APP_TYPE        = "dynamic.application.type";

  // special appserver launching keys
  public static final String MULTIPLE_QUERYSTRING_SERVER = "multiplequerystringserver";
  public static final String VSB_CLASS_NAME_PARAM        = "vsbclass";
  /**
   * VSB_INIT_PARAM_PREFIX ends with a hyphen, so appending a parameter name gives a key such as
   * vsbinitparam-x, and removing the prefix's 13 characters gives back the name.
   */
  public static final String VSB_INIT_PARAM_PREFIX       = "vsbinitparam-";
}
