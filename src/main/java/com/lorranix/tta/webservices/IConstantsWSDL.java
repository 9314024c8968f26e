/*
 * Holds string constants naming web service namespaces and their operations: one base URI, one
 * binding style, NS_ segment names for each service area, and MTHD_ operation names grouped under
 * the NS_ constant they follow. The interface has no methods, only constants. Each field is a
 * compile-time constant String, so the compiler copies its text into every class that refers to
 * it. A changed value therefore reaches those classes only after they are recompiled too.
 */
package com.lorranix.tta.webservices;

public interface IConstantsWSDL {

	/**
	 * Ends with a slash, so appending a segment such as NS_DATASTORE directly gives the base
	 * followed by datastore with exactly one separator.
	 */
	public static final String NS_PREFIX = "http://sgd.sun.com/webservices/";
	/**
	 * document is one of the two values WSDL allows for a SOAP binding style, the other being rpc.
	 */
	public static final String NS_STYLE  = "document";

	/**
	 * NS_ values are bare lowercase segments, not full URIs; they carry no slash or prefix of
	 * their own.
	 */
	public static final String NS_LAUNCH = "launch";
	public static final String NS_SKID = "skid";

	public static final String NS_ADMIN = "admin";
	/**
	 * The only constant placed under NS_ADMIN.
	 */
	public static final String MTHD_RUNCOMMAND = "runCommand";

	public static final String NS_DATASTORE = "datastore";
	
	public static final String MTHD_COUNT = "count";
	public static final String MTHD_CREATE = "create";
	public static final String MTHD_DELETE = "delete";
	public static final String MTHD_DELETEOBJECTS = "deleteObjects";
	public static final String MTHD_LOOKUP = "lookup";
	public static final String MTHD_MODIFY = "modify";
	public static final String MTHD_MODIFYREPLACE = "modifyReplace";
	public static final String MTHD_RENAME = "rename";
	/**
	 * Same text as the search method of ILorranixEmulatorSession, though it sits in the datastore
	 * group; grouping here is layout only, and no constant ties an operation to a namespace.
	 */
	public static final String MTHD_SEARCH = "search";

	public static final String NS_EMULATORSESSION = "emulatorsession";

	/**
	 * endSession and endSessions differ by one trailing letter; in ILorranixEmulatorSession the
	 * singular takes one session id and the plural an array of them.
	 */
	public static final String MTHD_ENDSESSION = "endSession";
	public static final String MTHD_ENDMULTIVIEWSESSION = "endMultiViewSession";
	public static final String MTHD_ENDSESSIONS = "endSessions";
	/**
	 * Differs from MTHD_LOOKUPSESSION in the webtopsession group only by its final s.
	 */
	public static final String MTHD_LOOKUPSESSIONS = "lookupSessions";
	/**
	 * Both in-place operations back the methods marked deprecated in ILorranixEmulatorSession.
	 * resumeSession and startSession are the forms that take no destination.
	 */
	public static final String MTHD_RESUMEINPLACE = "resumeSessionInPlace";
	public static final String MTHD_RESUMESESSION = "resumeSession";
	public static final String MTHD_STARTINPLACE = "startSessionInPlace";
	public static final String MTHD_STARTSESSION = "startSession";
	/**
	 * Every value from MTHD_ENDSESSION to here, except endMultiViewSession, is the name of a
	 * method declared in ILorranixEmulatorSession.
	 */
	public static final String MTHD_SUSPENDSESSION = "suspendSession";

	public static final String NS_EVENT = "event";

	// Admin Methods
	public static final String MTHD_ADMINDEREGISTERALL = "adminDeregisterAllEventListeners";
	/**
	 * Every admin constant in this block except MTHD_ADMINBCASTCLIENT has a client constant below
	 * whose value is the same text without the admin prefix and with its first letter lowercased,
	 * for example adminFireEvent and fireEvent.
	 */
	public static final String MTHD_ADMINDEREGISTER    = "adminDeregisterEventListeners";
	public static final String MTHD_ADMINDEREGISTERNAMED = "adminDeregisterNamedEventListeners";
	public static final String MTHD_ADMINFIREEVENT = "adminFireEvent";
	public static final String MTHD_ADMINLISTEVENTS = "adminListEventListeners";
	public static final String MTHD_ADMINSENDCLIENT = "adminSendClientSideMessage";
    public static final String MTHD_ADMINBCASTCLIENT = "adminBroadcastClientSideMessage";
	public static final String MTHD_ADMINSENDSERVER = "adminSendServerSideMessage";
	// client methods
	public static final String MTHD_DEREGISTERALL = "deregisterAllEventListeners";
	public static final String MTHD_DEREGISTER    = "deregisterEventListeners";
	public static final String MTHD_DEREGISTERNAMED = "deregisterNamedEventListeners";
	public static final String MTHD_FIREEVENT = "fireEvent";
	/**
	 * The field name ends in LISTEN while the value is listEventListeners; the value is the
	 * operation text, so search by value when tracing a call.
	 */
	public static final String MTHD_LISTEVENTSLISTEN = "listEventListeners";
	public static final String MTHD_REGISTERCLIENT  = "registerClientSideEventListener";
	public static final String MTHD_REGISTERSERVER  = "registerServerSideEventListener";
	public static final String MTHD_REGISTERTCC = "registerTCCEventListener";
	public static final String MTHD_SENDCLIENT  = "sendClientSideMessage";
	public static final String MTHD_SENDSERVER  = "sendServerSideMessage";
	/**
	 * Neither this nor any of the three register operations has an admin counterpart in the admin
	 * block.
	 */
	public static final String MTHD_STARTCLIENTLISTENER = "startClientSideListener";
	
	public static final String NS_EXTERNALAUTH = "externalauth";

	/**
	 * The field name says SESSIONID but the value is setSessionIdentity, the only operation under
	 * NS_EXTERNALAUTH.
	 */
	public static final String MTHD_SETSESSIONID = "setSessionIdentity";

	public static final String NS_PRINT = "print";
	public static final String MTHD_CANCELALLJOBS = "cancelAllJobs";
	public static final String MTHD_CANCELJOBS = "cancelJobs";
	public static final String MTHD_COUNTJOBS = "countJobs";
	public static final String MTHD_LOOKUPJOBS = "lookupJobs";
	public static final String MTHD_PRINTJOBS = "printJobs";
	/**
	 * printJobs and printAllJobs follow the same split between chosen jobs and all jobs as
	 * cancelJobs and cancelAllJobs.
	 */
	public static final String MTHD_PRINTALLJOBS = "printAllJobs";

	public static final String NS_USER = "user";
	public static final String MTHD_LOOKUPPREFS = "lookupPrefs";
	public static final String MTHD_MODIFYPREFS = "modifyPrefs";
	public static final String MTHD_LOOKUPUSER  = "lookupUser";

	public static final String NS_UTILITY = "utility";
	/**
	 * The value sendBatchRequest shares no word with the field name BATCH apart from batch itself
	 * being reworded, so grep for the value.
	 */
	public static final String MTHD_BATCH = "sendBatchRequest";
	public static final String MTHD_KEEPALIVE = "sendKeepAlive";
    public static final String MTHD_PASSCACHE_MIGRATE = "passcacheMigrate";

	public static final String NS_WEBTOPCONTENT = "webtopcontent";
	public static final String MTHD_LOOKUPWEBTOPITEMS = "lookupWebtopItems";
	public static final String MTHD_SEARCHWEBTOPCON = "searchWebtopContent";
	public static final String MTHD_SEARCHWEBTOPHIER = "searchWebtopContentHierarchy";

	public static final String NS_WEBTOPSESSION = "webtopsession";
	public static final String MTHD_ADMINENDSESSION = "adminEndSession";
	/**
	 * The singular and plural admin end operations differ only by the trailing s, as endSession
	 * and endSessions do.
	 */
	public static final String MTHD_ADMINENDSESSIONS = "adminEndSessions";
	public static final String MTHD_ADMINGETPEINFO = "adminGetSessionPEInfo";
	public static final String MTHD_ADMINLOOKUPSESSION = "adminLookupSession";
	public static final String MTHD_ADMINSEARCHSESSION = "adminSearchSession";
	public static final String MTHD_AUTHENTICATE = "authenticate";
	public static final String MTHD_AUTHENTICATEEXT = "authenticateExt";
	public static final String MTHD_LOOKUPSESSION = "lookupSession";
	public static final String MTHD_MODIFYSESSION = "modifySession";
	public static final String MTHD_REFRESHCLIENTINFO = "refreshClientInfo";
	public static final String MTHD_REFRESHCLIENTINFOEX = "refreshClientInfoEx";
	public static final String MTHD_RESTART = "restart";
	public static final String MTHD_SETTCCCONFIG = "setTCCConfiguration";
	public static final String MTHD_SETTCCCONFIGOVRD = "setTCCConfigurationOverrides";
	public static final String MTHD_STARTTCC = "startTCC";
	public static final String MTHD_GETSESSIONTOKEN = "getSessionToken";
	public static final String MTHD_GETSESSIONCOOKIE = "getSessionCookie";
	/**
	 * adminCount and the three adminSearch values below name methods declared in
	 * ILorranixEmulatorSession, although these fields sit under NS_WEBTOPSESSION.
	 */
	public static final String MTHD_ADMINCOUNT = "adminCount";
	/**
	 * Start, Next and End form one sequence keyed by a search id, as the adminSearch methods of
	 * ILorranixEmulatorSession show. The admin forms below follow the same order.
	 */
	public static final String MTHD_SEARCHSTART = "searchStart";
	public static final String MTHD_SEARCHNEXT = "searchNext";
	public static final String MTHD_SEARCHEND = "searchEnd";
	public static final String MTHD_ADMINSEARCHSTART = "adminSearchStart";
	public static final String MTHD_ADMINSEARCHNEXT = "adminSearchNext";
	public static final String MTHD_ADMINSEARCHEND = "adminSearchEnd";
	
	/**
	 * No new NS_ constant precedes these last five, so by layout they still fall under
	 * NS_WEBTOPSESSION.
	 */
	public static final String MTHD_CONNECTED = "connected";
	public static final String MTHD_ASSOCIATETCC = "associateTCC";
	public static final String MTHD_CREATEVIEW = "createView";
	public static final String MTHD_SETPASSWORDENTRY = "setPasswordEntry";
	public static final String MTHD_GETPASSWORDENTRY = "getPasswordEntry";

}
