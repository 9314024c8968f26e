/*
 * Shared string constants for the web service implementation: a namespace and parameter-type name,
 * method and parameter names, request and response suffixes, deployment styles, handler and worker
 * pool names, fault codes and option keys. Because it extends IConstants, any class implementing
 * it sees both sets of names unqualified. Every field of an interface is implicitly public, static
 * and final, so the fields written with and without those modifiers behave the same.
 */
package com.lorranix.tta.webservices.impl;

import com.lorranix.tta.webservices.IConstants;

public interface ImplConstants extends IConstants {

	final String NS = "http://sgd.sun.com/webservices/";
	final String MTHD_INIT = "init";
	final String PARAM_OBJECTNAME = "objectname";
	final String PARAM_OBJECTNAMES = "objectnames";
	final String PARAM_SID = "sid";
	final String REQUESTOBJECT = "Req";
	final String RESPONSEOBJECT = "Resp";
	final String ITEM = "Item";
	final String BATCHPARAM = "BatchP";
	final String JAVAOBJECT = "java.lang.Object";   
	/**
	 * The value is the NS string followed by "param", so changing NS does not change this
	 * constant.
	 */
	final String QNAME_PARAMETER_TYPE = "http://sgd.sun.com/webservices/param";

	final String KEY = "key";
	final String VALUE = "value";

	final String RPC = "RPC";
	/**
	 * Computed when the interface is initialised and equal to "rpc", the same text as
	 * DEPLOY_RPC_ENCODED; DOC_LIT and DEPLOY_DOC_LITERAL likewise share the value "document".
	 */
	final String LCRPC = RPC.toLowerCase();
	final String DOC_LIT = "document";

	final String DEPLOY_RPC_ENCODED = "rpc";
	final String DEPLOY_DOC_LITERAL = "document";
	final String SEPARATOR = ":";
	final String CLIENT_IP_STRING = "CLIENTIP";

	public static final String EXTERNAL_HANDLER = "externalhandler";
	public static final String INTERNAL_HANDLER = "internalhandler";
	public static final String SERVERSIDE_HANDLER = "serversidehandler";
	public static final String NAME_WORKERPOOL = "workerpool";

	/**
	 * The fault codes fall into two groups by prefix, "Server." for the first two and "Client."
	 * for the rest.
	 */
	public final static String CODE_NO_CONFIG       = "Server.NoSoapConfig";
	public final static String CODE_NO_EVENTS_FOUND = "Server.NoEventsFound";
	public static final String CODE_ALREADY_CONNECTED = "Client.AlreadyConnected";
	public static final String CODE_COOKIE_EXPIRED = "Client.CookieExpired";
	public static final String CODE_INVALID_COOKIE = "Client.InvalidCookie";
	public static final String CODE_NO_AGED_PWD = "Client.NoAgedPassword";
	public static final String CODE_NO_MSGID = "Client.NoMessageId";
	public static final String CODE_PRINT_JOB = "Client.NoJobName";
	public static final String CODE_NO_STATUS = "Client.NoStatus";


	public static final String PARAM_ACTION = "action";
	public static final String PARAM_CONNECTIONS = "connections";
	public static final String PARAM_JOBIDS = "jobids";
	public static final String PARAM_JOBID = "jobid";
	public static final String PARAM_NAME = "name";
	public static final String PARAM_THREADS = "threads";
	public static final String PARAM_TYPE = "type";

	public static final String NO_TCC_CONNECTION = "notccconnection";
	public static final String OPTION_REQUIRELICENSES = "requirelicense";
	public static final String OPTION_RECONNECTING = "reconnecting";
	public static final String OPTION_KEEPALIVE = "keepalive";
	public static final String SESSIONTOKEN = "sessiontoken";
	public static final String WEBSERVICES_CLIENTID = "webservicesclientid";
	public static final String TCC_CLIENTID = "tccclientid";

}
