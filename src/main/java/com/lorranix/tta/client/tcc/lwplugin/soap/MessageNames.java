/*
 * Holds the fixed strings for the ns1/tta SOAP exchange: the namespace declaration pair that
 * ServerOutpostMessage and SoapReplyMessage attach to their method element, the ns1-qualified
 * method element names, and a long list of lowercase parameter and value names. Every member is a
 * String constant, so code compares against these rather than retyping literals. Several constants
 * share one value under different names, so a comparison against either gives the same answer.
 */
package com.lorranix.tta.client.tcc.lwplugin.soap;

/**
 * Interface fields are implicitly public, static and final, and each is initialised with a
 * literal, so it is a compile-time constant that is inlined into using classes and interned; ==
 * between two constants with equal text is true, but text read off the wire must still be compared
 * with equals. Matching is case-sensitive, so an incoming "Port" would not equal PORT.
 */
public interface MessageNames {

  /* Namespaces and Prefixes */
  
  public static final String XMLNS_NS1 = "xmlns:ns1";
  /**
   * SO_ID and MESSAGE_ID are the only names here in mixed case with a hyphen, so any check against
   * them must keep that exact spelling.
   */
  public static final String SO_ID = "SO-Id";
  public static final String MESSAGE_ID = "Message-Id";
  /**
   * The value paired with XMLNS_NS1: both the ServerOutpostMessage constructor and
   * SoapReplyMessage.setupBody call putAttribute(XMLNS_NS1, SERVEROUTPOST_URN), which binds the
   * ns1 prefix used by the NS1_ names.
   */
  public static final String SERVEROUTPOST_URN = "urn:lorranix-serveroutpost";
  /**
   * Same text as SoapReplyMessage.XMLNS_TTA; setupBody reads this one and pairs it with
   * SOAP_REPLY_XSD on the reply body element.
   */
  public static final String XMLNS_TTA = "xmlns:tta";
  /**
   * Prefix SoapReplyMessage puts on a reply element name: for "ns1:init", indexOf(':') is 3,
   * substring(3) is ":init", and TTA + ":init" gives "tta:init"; a name with no colon, such as
   * "init", becomes "tta" + ':' + "init".
   */
  public static final String TTA = "tta";
  
  /* Methods Calls */
  
  public static final String NS1_INIT = "ns1:init";
  /**
   * Each NS1_ name already carries the ns1 prefix, so it can go straight to the
   * ServerOutpostMessage constructor, which adds the matching xmlns:ns1 declaration. The part
   * after the prefix is camel case for most names but all lowercase for NS1_PRINT_CANCEL and
   * NS1_DO_PRINT, and must be kept exactly.
   */
  public static final String NS1_CLIENT_CAPABILITIES = "ns1:clientCapabilities";
  public static final String NS1_WEBSERVER = "ns1:webserver";
  public static final String NS1_REQUEST_LAUNCH = "ns1:requestLaunch";
  public static final String NS1_DO_LAUNCH = "ns1:doLaunch";
  public static final String NS1_CANCEL_LAUNCH = "ns1:cancelLaunch";
  public static final String NS1_START_CDM = "ns1:startCdm";
  public static final String NS1_DO_CDM = "ns1:doCdm";
  public static final String NS1_PRINT = "ns1:print";
  public static final String NS1_PRINT_CANCEL = "ns1:printcancel";
  public static final String NS1_DO_PRINT = "ns1:doprint";
  public static final String NS1_LOGOUT = "ns1:logout";
  public static final String NS1_SECURITY = "ns1:security";
  public static final String NS1_RESTART_DATA = "ns1:restartData";
  public static final String NS1_RESTART_EVENT = "ns1:restartEvent";
  public static final String NS1_RECONNECT_DATA = "ns1:reconnectData";
  public static final String NS1_DOCUMENT = "ns1:document";
  public static final String NS1_SET_STATE = "ns1:setState";
  public static final String NS1_GET_STATE = "ns1:getState";
  
  /**
   * These seven names use the same ns1 prefix, so the XMLNS_NS1 declaration covers them as well.
   */
  public static final String NS1_TOKEN = "ns1:token";
  public static final String NS1_USERINFO = "ns1:userinfo";
  public static final String NS1_KEEP_ALIVE= "ns1:keepAlive";
  public static final String NS1_HELPER_INIT = "ns1:helperInit";
  public static final String NS1_HELPER_LAUNCH_READY = "ns1:helperLaunchReady";
  public static final String NS1_HELPER_AGED_PASSWORD = "ns1:helperAgedPassword";
  public static final String NS1_HELPER_LAUNCH_TERMINATED = "ns1:helperLaunchTerminated";

  /* Parameters */
  
  public static final String TO_BE_DISCOVERED = "to be discovered";
  
  /**
   * CONNECTION_COOKIE and PORT have the same text as several _ALT constants further down; any of
   * those names matches the same element.
   */
  public static final String CONNECTION_COOKIE = "connectioncookie";
  public static final String PORT = "port";
  
  /**
   * Parameter names drop the underscores and capitals of the constant names, for example
   * SCOTTA_SESSION_EXTERNAL_DNS_NAME is "scottasessionexternaldnsname", so a value must be taken
   * from the constant, not rebuilt from its name.
   */
  public static final String CLIENT_CAPABILITIES = "clientcapabilities";
  public static final String CAP = "cap";
  public static final String DRIVES = "drives";
  public static final String DRIVE = "drive";
  public static final String ATTRIBUTE = "attribute";
  public static final String ALL = "all";
  public static final String DEFAULT_PRINTER_INFO = "defaultprinterinfo";
  public static final String CODE = "code";
  public static final String LOG_FILE = "logfile";
  public static final String HELPER_ID = "helperid";
  public static final String URL = "url";
  public static final String FRAME = "frame";
  public static final String SCOTTA_SESSION_ID = "scottasessionid";
  public static final String SCOTTA_SESSION_OWNER = "scottasessionowner";
  public static final String SCOTTA_SESSION_EXTERNAL_DNS_NAME = "scottasessionexternaldnsname";
  public static final String SCOTTA_SESSION_PEER_DNS_NAME = "scottasessionpeerdnsname";
  public static final String SCOTTA_SESSION_COOKIE = "scottasessioncookie";
  public static final String SCOTTA_SESSION_APP_NAME = "scottasessionappname";
  public static final String SCOTTA_SESSION_WIDTH = "scottasessionwidth";
  public static final String SCOTTA_SESSION_HEIGHT = "scottasessionheight";
  public static final String SCOTTA_SESSION_PORT = "scottasessionport";
  public static final String OBJECT_CLASS = "objectclass";
  public static final String SCOTTA_APPLICATION_PLACEMENT = "scottaapplicationplacement";
  public static final String SCOTTA_TRY_LOCAL_WINDOWS_APPLICATION = "scottatrylocalwindowsapplication";
  public static final String HWND = "hwnd";
  public static final String REQUEST_TRANSACTION_ID = "requesttransactionid";
  public static final String CN = "cn";
  public static final String SCOTTA_WEBTOP_SESSION_NAME = "scottawebtopsessionname";
  public static final String NAME = "name";
  public static final String TRANSACTION_ID = "transactionid";
  public static final String SCOTTA_SESSION_LAUNCH_HOST_NAME = "scottasessionlaunchhostname"; 
  public static final String NON_NATIVE_PLUGIN = "nonnativeplugin";
  /**
   * Same text as CN.
   */
  public static final String CN_ALT = "cn";
  public static final String SESSION_ID = "sessionid";
  
  public static final String MAIN_BROWSER = "mainbrowser";
  public static final String NEW_BROWSER = "newbrowser";
  public static final String LOCAL_X = "localx";
  public static final String AWT_WINDOW = "awtwindow";
  public static final String MULTIPLE_WINDOWS = "multiplewindows";
  public static final String SEAMLESS_WINDOWS = "seamlesswindows";
  public static final String KIOSK = "kiosk";
  
  public static final String SCOTTA_X_APPLICATION = "scottaxapplication";
  public static final String SCOTTA_CHARACTER_APPLICATION = "scottacharacterapplication";
  public static final String SCOTTA_CONSOLE_APPLICATION = "scottaconsoleapplication";
  public static final String SCOTTA_WINDOWS_APPLICATION = "scottawindowsapplication";
  public static final String SCOTTA_3270_APPLICATION = "scotta3270application";
  public static final String SCOTTA_5250_APPLICATION = "scotta5250application";
  
  public static final String AGED_PASSWORD = "agedpassword";
  /**
   * Same text as TRANSACTION_ID.
   */
  public static final String TRANSACTION_ID_ALT = "transactionid";
  public static final String LETTER = "letter";
  public static final String TYPE = "type";
  public static final String JOB_NAME = "jobname";
  public static final String ADMIN_STATUS = "adminstatus";
  public static final String PRINT_NOW = "printnow";
  public static final String LEVEL = "level";
  
  public static final String HOST = "host";
  public static final String SERVER = "server";
  /**
   * PORT_ALT here and PORT_ALT2 further down both equal PORT; CONNECTION_COOKIE_ALT and
   * CONNECTION_COOKIE_ALT2 both equal CONNECTION_COOKIE.
   */
  public static final String PORT_ALT = "port";
  public static final String CONNECTION_COOKIE_ALT = "connectioncookie";
  public static final String CONNECTION_COOKIE_ALT2 = "connectioncookie";
  public static final String SSL = "ssl";
  public static final String PRINT_STATE = "printstate";
  public static final String LOGGING = "logging";
  public static final String RECONNECT = "reconnect";
  
  public static final String NONE = "none";
  public static final String ERRORS = "errors";
  public static final String WARNINGS = "warnings";
  public static final String INFO = "info";
  public static final String ALWAYS = "always";
  public static final String PROMPT = "prompt";
  public static final String NEVER = "never";
  
  public static final String RECONNECT_ATTEMPTS = "reconnectattempts";
  public static final String RECONNECT_WAIT = "reconnectwait";
  public static final String PAUSE = "pause";
  public static final String RESUME = "resume";
  public static final String CANCEL = "cancel";
  public static final String VALUE = "value";
  public static final String TIMEOUT = "timeout";
  
  public static final String INITIALIZING = "initializing";
  public static final String READY = "ready";
  public static final String PRINTING = "printing";
  public static final String PAUSED = "paused";
  public static final String OFFLINE = "offline";
  public static final String CANNOT_PRINT = "cannotprint";
  public static final String ADMIN_DISABLED = "admindisabled";
  public static final String ADMIN_PAUSED = "adminpaused";
  public static final String LOOKUP_ERROR = "lookuperror";
  public static final String ADMIN_OFFLINE = "adminoffline";
  public static final String NO_PRINTER_TYPE = "noprintertype";
  public static final String LAUNCHING = "launching";
  public static final String UNKNOWN = "unknown";
  public static final String NO_PRINTER = "noprinter";
  
  public static final String CONNECTION_TOKEN = "connectiontoken";
  
  public static final String SCREEN_WIDTH = "screenwidth";
  public static final String SCREEN_HEIGHT = "screenheight";
  public static final String MAX_OUT_OF_PLACE_WIDTH = "maxoutofplacewidth";
  public static final String MAX_OUT_OF_PLACE_HEIGHT = "maxoutofplaceheight";
  public static final String COLOR_DEPTH = "colordepth";
  public static final String OS = "os";
  public static final String OS_VERSION = "osversion";
  public static final String PRINTER_INFO = "printerinfo";
  public static final String PRINTER_URL = "printerurl";
  public static final String PRINTER_ID = "printerid";
  public static final String PRINTER_NAME = "printername";
  public static final String PRINTER_DRIVER = "printerdriver";
  public static final String PRINTER_USERNAME = "printerusername";
  public static final String PRINTER_PASSWORD = "printerpassword";
  public static final String MULTIPLE_PRINTERS = "multipleprinters";
  public static final String SCOTTA_SESSION_TCC_CLIENT_IP = "scottasessiontccclientip";
  public static final String SHORT_NAME = "shortname";
  public static final String FULL_NAME = "fullname";
  
  /**
   * HELPER_ID_ALT, SERVER_ALT, PORT_ALT2 and NONE_ALT repeat the text of HELPER_ID, SERVER, PORT
   * and NONE, so a lookup with either name of a pair behaves identically.
   */
  public static final String HELPER_ID_ALT = "helperid";
  public static final String IN_PLACE = "inplace";
  public static final String SERVER_ALT = "server";
  public static final String PORT_ALT2 = "port";
  public static final String SECURE = "secure";
  public static final String CODEBASE = "codebase";
  public static final String TOLD_LISTENING_PORT = "toldlisteningport";
  public static final String RUNS = "runs";
  public static final String NONE_ALT = "none";
  public static final String VERSION = "version";
  public static final String PROXY_AUTH = "proxyauth";
  public static final String TCC_PORT = "tccport";
  public static final String PORT_FILE = "portfile";
  public static final String LOG_DIR = "logdir";

  public static final String BASE_ROUTE = "baseroute";
  public static final String SUCCESS = "success";
  public static final String TERMINATION_URL = "terminationurl";
  public static final String HELPER_REQUEST_ID = "helperrequestid";
  public static final String FIREWALL_TRAVERSAL = "firewalltraversal";
  
  public static final String TS_LICENSED = "tsplicensed";
  public static final String PSN = "psn";

  
}
