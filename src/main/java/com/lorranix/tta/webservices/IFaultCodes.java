/*
 * Lists fault code strings, each formed from a class of Server or Client, a dot and a specific
 * name. The part before the dot follows the SOAP 1.1 faultcode convention, where Server marks a
 * failure on the service side and Client a fault in the request, and the suffix narrows it. The
 * fields are compile-time constants, so their text is copied into each class that compares against
 * them.
 */
package com.lorranix.tta.webservices;

/**
 * Constants for known codes returned in SOAP Faults
 */
public interface IFaultCodes {

    public static final String CODE_ALREADY_AUTH = "Server.AlreadyAuthenticated";
    public static final String CODE_ALREADY_REGISTERED = "Server.AlreadyRegistered";
    public static final String CODE_ANON_DISABLED = "Server.AnonDisabled";
    public static final String CODE_CANNOT_DO = "Server.CannotDo";
    public static final String CODE_EVAL_EXPIRED = "Server.EvalExpired";
    public static final String CODE_EXCEPTION = "Server.Exception";
    public static final String CODE_FORWARD_FAILED = "Server.ForwardFailed";
    public static final String CODE_FORWARD_ERROR = "Server.ForwardError";
    public static final String CODE_LAUNCH_FAILED = "Server.LaunchFailed";
    public static final String CODE_SUSPEND_FAILED = "Server.SuspendFailed";
    public static final String CODE_DELETE_FAILED = "Server.DeleteFailed";
    public static final String CODE_LOGOUT_FAILED = "Server.LogoutFailed";
    public static final String CODE_MAX_SESSIONS = "Server.MaxSessions";
    public static final String CODE_NO_DEFINITION = "Server.NoDefinition";
    public static final String CODE_NO_ADAPTOR = "Server.NoEventAdaptor";
    public static final String CODE_NO_LICENSE = "Server.NoLicense";
    public static final String CODE_NO_OP_MATCH = "Server.NoOperationMatch";
    public static final String CODE_NO_RESPONSE = "Server.NoTCCResponse";
    public static final String CODE_NO_RESUME = "Server.NoResume";
    /**
     * Its value begins with Client although the block around it holds Server codes; the class
     * comes from the value, not the position.
     */
    public static final String CODE_NOT_IN_ARRAY = "Client.NotInArray";
    /**
     * This is Server.ObjectDoesntExist while CODE_OBJECT_NOTEXIST is Client.DoesNotExist, and
     * CODE_ALREADY_EXISTS and CODE_OBJECT_EXISTS differ the same way; the strings are distinct, so
     * a check for one never matches the other.
     */
    public static final String CODE_DOESNT_EXIST = "Server.ObjectDoesntExist";
    public static final String CODE_ALREADY_EXISTS = "Server.ObjectAlreadyExists";
    public static final String CODE_NO_SKID = "Server.NoSkid";
    public static final String CODE_SKID_FAILED = "Server.SkidFailed";
    public static final String CODE_NO_WRITE = "Server.NoWrite";
    public static final String CODE_SERVER_BUSY = "Server.ServerBusy";
    public static final String CODE_SERVER_DISABLED = "Server.ServerDisabled";
    /**
     * The field name speaks of connecting but the value is Server.userException, the only value
     * here with a lowercase letter after the dot, and an exact string comparison sees that case.
     */
    public static final String CODE_NO_CONNECT = "Server.userException";
    /**
     * The value says RegistrationFailed, not EventFailed.
     */
    public static final String CODE_EVENT_FAILED = "Server.RegistrationFailed";
    public static final String CODE_MODE_NOT_SUPPORTED = "Server.ModeNotSupported";
    
    /**
     * Every code from here to CODE_SESSION_NOT_IN_ARRAY begins with Client.
     */
    public static final String CODE_AMBIGUOUS_APPLICATION = "Client.AmbiguousApplication";
    public static final String CODE_AMBIGUOUS_LOGIN = "Client.AmbiguousLogin";
    public static final String CODE_LOGIN_VETOED = "Client.LoginVetoed";
    public static final String CODE_ATTRIBUTE_MISSING = "Client.MissingAttribute";
    public static final String CODE_DENIED = "Client.PermissionDenied";
    public static final String CODE_EVENT_DEREGISTRATION = "Client.EventDeregistration";
    public static final String CODE_INVALID_ATTR = "Client.InvalidAttribute";
    public static final String CODE_INVALID_DATA = "Client.InvalidData";
    public static final String CODE_INVALID_COMBINATION = "Client.InvalidCombination";
    public static final String CODE_INVALID_SESSIONCOOKIE = "Client.InvalidSessionCookie";
    public static final String CODE_INVALID_URNNAME = "Client.InvalidUrnName";    
    /**
     * The field says LIMIT_REACHED while the value is Client.EventLimit.
     */
    public static final String CODE_LIMIT_REACHED = "Client.EventLimit";
    public static final String CODE_JOBS_NOT_FOUND = "Client.JobsNotFound";
    public static final String CODE_LOGIN_FAILED = "Client.LoginFailed";
    public static final String CODE_NO_ACCESS = "Client.NoAccess";
    public static final String CODE_NO_CSO = "Client.NoClientSessionObject";
    /**
     * Three match codes differ in class and word: Client.NoMatch, Server.NoOperationMatch and
     * Client.NoCommandMatch.
     */
    public static final String CODE_NO_MATCH = "Client.NoMatch";
    public static final String CODE_OBJECT_EXISTS = "Client.ObjectExists";
    public static final String CODE_OBJECT_NOT_EMPTY = "Client.ObjectNotEmpty";
    public static final String CODE_OBJECT_NOTEXIST = "Client.DoesNotExist";
    public static final String CODE_PASSWORD_AGED = "Client.PasswordAged";
    public static final String CODE_REDUCE_CPU = "Client.ReduceCpu";
    public static final String CODE_SECURITY_REQ = "Client.SecurityRequired";
    public static final String CODE_UNKNOWNLOGIN = "Client.UnknownLogin";
    public static final String CODE_USER_NOAUTH = "Client.NoAuthentication";
    public static final String CODE_USER_NOCTX = "Client.NoUserContext";
    public static final String CODE_USER_NOFQ = "Client.NoFullyQualifedName";
    public static final String CODE_NO_PRINTER = "Client.NoClientPrinter";
    public static final String CODE_ARGS_MISSING = "Client.MandatoryArgsMissing";
    public static final String CODE_DATA_MISSING = "Client.MandatoryDataMissing";
    public static final String CODE_OPTIONAL_ARGS_MISSING = "Client.OptionalArgsMissing";
    public static final String CODE_NO_CMD_MATCH = "Client.NoCommandMatch";
    /**
     * SessionDoesNotExist, SessionNotFound and SessionNotInArray are three separate strings, so a
     * handler must name each one it accepts.
     */
    public static final String CODE_SESSION_NOT_EXIST = "Client.SessionDoesNotExist";
    public static final String CODE_SESSION_NOT_FOUND = "Client.SessionNotFound";
    public static final String CODE_SESSION_NOT_IN_ARRAY = "Client.SessionNotInArray";
    
    /**
     * This last block mixes classes: most values begin with Server, but CODE_CLIENT_CONN_REJECTED,
     * CODE_UPGRADE_SECURITY, CODE_INVALID_TYPE, CODE_OVERRIDES_MISSING and
     * CODE_MULTIPLE_POSSIBLE_HOSTS begin with Client.
     */
    public static final String CODE_RESPONSE_TOO_LARGE = "Server.ResponseTooLarge";
    public static final String CODE_REQUEST_TOO_LARGE = "Server.RequestTooLarge";
    public static final String CODE_MAX_SEARCHES = "Server.MaxSearches";
    public static final String CODE_SEARCH_NOT_FOUND = "Server.SearchNotFound";
    public static final String CODE_OBJECT_VALIDATION_FAILED = "Server.ObjectValidationFailed";
    public static final String CODE_GROUP_VALIDATION_FAILED = "Server.GroupValidationFailed";   
    public static final String CODE_CLIENT_CONN_REJECTED = "Client.ConnectionRejected"; 
    public static final String CODE_UPGRADE_SECURITY = "Client.UpgradeSecurity";
    public static final String CODE_INCORRECT_CREDS = "Server.IncorrectCredentials";
    public static final String CODE_INVALID_HOST = "Server.InvalidHostname";
    public static final String CODE_SEARCH_FAILED = "Server.SearchFailed";
	public static final String CODE_INVALID_DYNAMIC_APP = "Server.InvalidDynamicApp";
	public static final String CODE_INVALID_TYPE = "Client.InvalidType";
	public static final String CODE_OVERRIDES_MISSING = "Client.OverridesMissing";

	public static final String CODE_MULTIPLE_POSSIBLE_HOSTS = "Client.MultiplePossibleHosts";
	
    /**
     * Server.Failed carries no specific reason and is the most general value listed.
     */
    public static final String CODE_FAILED = "Server.Failed";

}
