/*
 * Holds the attribute keys of the webservices layer as string constants in an interface, so any
 * class can read them through the interface name or by implementing it. Every field of an
 * interface is implicitly public, static and final, and each one here is a compile-time constant,
 * so the compiler copies its value into the classes that use it. A changed value therefore reaches
 * callers only after they are recompiled. Several constants below share a value, so code that maps
 * a value back to a constant cannot tell those apart.
 */
package com.lorranix.tta.webservices;

// This interface defines the attribute names used by the TTA Webservices
public interface IAttributeNames {

    /**
     * Constant names and values do not always match: CONNTYPE holds connectiontype, and further
     * down HOST holds server. Search the code by constant name and stored data by value.
     */
    public static final String CONNTYPE             = "connectiontype";
    public static final String LISTENERID           = "listenerid";
    public static final String METHOD               = "method";
    public static final String DEFAULT_HELPERID     = "defaulthelperid";
    public static final String CLIENT_PRINT_QUEUE   = "clientprintqueue";
    public static final String PREFERREDLANGUAGE    = "preferredlanguage";
    public static final String ATTRNAME             = "attrname";
    public static final String CODEFRAGMENT         = "codefragment";
    public static final String EVENTLISTENERID      = "eventlistenerid";
    public static final String EVENTNAME            = "eventname";
    public static final String GROUPNAME            = "groupname";
    public static final String HANDLER              = "handlerurl";
    public static final String RUNNING_SESSIONS     = "scottarunninginstances";
    public static final String STATUS               = "status";
    public static final String TARGET               = "target";
    public static final String TCCPORT              = "tccport";
    public static final String TOTAL                = "total";
    public static final String TRANSACTIONID        = "transactionid";
    /**
     * NAME holds the same string as XMLReply.TAG_NAME, the attribute that XMLReply puts on
     * standard tags to carry the element name, so this key and that reply attribute are textually
     * identical.
     */
    public static final String NAME                 = "name";
    public static final String TYPE                 = "type";
    public static final String SIZE                 = "size";
    public static final String STATE                = "state";
    public static final String SECURITYLEVEL        = "securitylevel";
    public static final String STARTTIME            = "starttime";
    /**
     * The constant names abbreviate while the values spell out the kind before count, as COUNT_SSL
     * holding securecount shows; COUNT_XPE sits after REDIRECTIONURL rather than beside the other
     * counts.
     */
    public static final String COUNT_SSL            = "securecount";
    public static final String COUNT_STD            = "standardcount";
    public static final String COUNT_TPE            = "tpecount";
    public static final String REDIRECTIONURL       = "redirectionurl";
    public static final String COUNT_XPE            = "xpecount";
    public static final String WEBTOP_PREFS         = "webtopprefs";
    /**
     * ERR_STRING and ERROR_STRING further down both hold errorstring, so either constant yields
     * the same key, and a lookup by value cannot say which one was used.
     */
    public static final String ERR_STRING           = "errorstring";
    public static final String TIME                 = "time";
    public static final String UP_TIME              = "uptime";
    public static final String LAST_START           = "laststart";
    public static final String LAST_STOP            = "laststop";
    /**
     * Each TCC_ value starts with tcc, but so do TCCPORT, TCCPORTFILE, TCCCONNECTION and
     * TCCROAMING outside this block, so a test for the tcc prefix would match those too.
     */
    public static final String TCC_ARCHITECTURE     = "tccarchitecture";
    public static final String TCC_ARGUMENTS        = "tccargs";
    public static final String TCC_DIRECTORY        = "tccdir";
    public static final String TCC_CODELOCATION     = "tcccode";
    public static final String TCC_CLIENTIP         = "tccclientip";
    public static final String TCC_COLORDEPTH       = "tcccolordepth";
    public static final String TCC_PROXYHOST        = "tccproxyhost";
    public static final String TCC_PROXYPORT        = "tccproxyport";
    public static final String TCC_PROXYPROTOCOL    = "tccproxyprotocol";
    public static final String TCC_HELPERPROXY      = "tcchelperproxy";
    public static final String TCC_LOCALXSERVER     = "tcclocalxserver";
    public static final String TCC_LOCALXDISPLAY    = "tcclocalxdisplay";
    public static final String TCC_LOGFILE          = "tcclogfile";
    public static final String TCC_MULTIPLEPRINTERS = "tccmultipleprinters";
    public static final String TCC_OS               = "tccos";
    public static final String TCC_OSVERSION        = "tccosversion";
    public static final String TCC_OUTOFPLACEHEIGHT = "tccmaxoutofplaceheight";
    public static final String TCC_OUTOFPLACEWIDTH  = "tccmaxoutofplacewidth";
    public static final String TCC_PRINTERDRIVER    = "tccprinterdriver";
    public static final String TCC_PRINTERID        = "tccprinterid";
    public static final String TCC_PRINTERINFO      = "tccprinterinfo";
    public static final String TCC_PRINTERNAME      = "tccprintername";
    public static final String TCC_PRINTERPASSWD    = "tccprinterpassword";
    public static final String TCC_PRINTERURL       = "tccprinterurl";
    public static final String TCC_PRINTERUSER      = "tccprinterusername";
    public static final String TCC_SCREENHEIGHT     = "tccscreenheight";
    public static final String TCC_SCREENWIDTH      = "tccscreenwidth";
    public static final String TCC_SCREENVIRTUALHEIGHT = "tccscreenvirtualheight";
    public static final String TCC_SCREENVIRTUALWIDTH  = "tccscreenvirtualwidth";
    public static final String TCC_HELPERTYPE       =  "tcchelpertype";
    public static final String TCC_SEAMLESSCAPABLE  = "tccseamlesscapable";
    public static final String WEBSERVICES_CLIENTIP = "webappclientip";
    public static final String USER_AGENT           = "useragent";
    public static final String CONNECTION_CLIENTIP  = "connectionclientip";
    public static final String CONNECTION_SECURITY  = "connheadersecurity";        
    public static final String CONNECTCOOKIE        = "connectioncookie";
    /**
     * HOST holds server, the same value as IConstants.STORE_SERVER, and NAME and DATA are likewise
     * the ordinary words used by IConstants.EVT_NAME and EVT_DATA.
     */
    public static final String HOST                 = "server";
    public static final String PORT                 = "port";
    public static final String SECURITY             = "security";
    public static final String VERSION              = "version";
    public static final String BASEROUTE            = "baseroute";    
    public static final String TCCPORTFILE          = "tccportfile";
    public static final String FIREWALLTRAVERSAL    = "firewalltraversal";
    public static final String TCCCONNECTION        = "tccconnection";
    public static final String HELPERID             = "helperid";
    public static final String ARCH                 = "arch";
    public static final String CANCELED             = "canceled";
    public static final String COMPONENT            = "component";
    public static final String COUNT                = "count";
    public static final String DATA                 = "data";
    public static final String KEY                  = "key";
    public static final String MODE                 = "mode";
    public static final String PACKAGE              = "package";
    public static final String PRODUCT              = "product";
    public static final String SHORTNAME            = "shortname";
    public static final String SUMMARY              = "summary";
    public static final String TIMESTAMP            = "timestamp";
    public static final String INUSE                = "inuse";
    public static final String MAX                  = "max";
    public static final String PEAK                 = "peak";
    public static final String IS_ADMIN             = "isadministrator";
    public static final String ERROR_STRING            = "errorstring";
    public static final String PASSWORD_POLICY         = "pwdpolicy";
    /**
     * REDIRECTION_URL holds redirectionurl, as REDIRECTIONURL above does; the two are equal
     * strings and interchangeable wherever the value is compared.
     */
    public static final String REDIRECTION_URL         = "redirectionurl";
    public static final String EDITABLE                = "editable";
    /**
     * FAILEDCONNECTIONURL is the only value here with capital letters; String.equals is
     * case-sensitive, so failedconnectionurl written in lower case would not equal it.
     */
    public static final String FAILEDCONNECTIONURL     = "FailedConnectionURL";
    public static final String SEARCH_TTL              = "searchttl";
    public static final String MAX_SEARCHES            = "maxsearches";
    public static final String VIEW_ID                 = "viewid";
    public static final String TCCROAMING              = "tccroaming";
    public static final String CLOCKSKEW               = "clockskew";
    public static final String SKEWED_SERVER           = "skewedserver";
    public static final String HOST_TYPE               = "hosttype";
    /**
     * HOST_TYPE_DYNAMIC, HOST_TYPE_STANDARD and HOST_TYPE_BOTH hold plain words rather than
     * attribute-style keys, and dynamic is also the value of IConstants.OPTION_DYNAMIC, so those
     * two cannot be told apart by value.
     */
    public static final String HOST_TYPE_DYNAMIC       = "dynamic";
    public static final String HOST_TYPE_STANDARD      = "standard";
    public static final String HOST_TYPE_BOTH          = "both";
    public static final String USERNAME                = "username";
    public static final String PASSWORD                = "password";
    public static final String DYNAMIC_APP_DATA        = "dynamicappdata";
    public static final String APPSERVER_DETAILS       = "appserverdetails";
    public static final String APPSERVER               = "appserver";
    public static final String APPSERVER_NAME          = "appservername";
    /**
     * APPSERVER_VSBCLASS and APPSERVER_VSBPARAMS start their values with sgd instead of appserver,
     * unlike their constant names, so a search on the appserver prefix misses them.
     */
    public static final String APPSERVER_VSBCLASS      = "sgdvsbclass";
    public static final String APPSERVER_VSBPARAMS     = "sgdvsbparams";
    public static final String APPSERVER_TYPE          = "appservertype";
    public static final String VSB_PASSCACHE_RESOURCE  = "vsbpasscacheresource";
    public static final String APPSERVER_QUERYSTRING_MATCHED = "appserverquerystringmatched";
    public static final String DNS_NAME                     = "scottadnsname";
    public static final String CN                           = "cn";
    /**
     * BGCOLOR holds boxbgcolor, with a leading box that the constant name leaves out.
     */
    public static final String BGCOLOR                      = "boxbgcolor";
}
