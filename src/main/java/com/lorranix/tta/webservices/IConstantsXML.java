/*
 * Holds the fixed names used in XML payloads: NAME_ values name kinds of objects and containers,
 * TAG_ values name the element tags that wrap them, and the last group names parts of an event
 * response. XML names are case-sensitive, so each value must match the written text exactly.
 */
package com.lorranix.tta.webservices;

public interface IConstantsXML {
    // Object Names
    public static final String NAME_APPLICATION_ATTRS = "applicationattributes";
    public static final String NAME_CLIENT_ATTRS = "clientattributes";
    public static final String NAME_CONNECTION_ATTRS = "connectionattributes";
    public static final String NAME_SERVER_ATTRS = "serverattributes";
    public static final String NAME_PROFILE_ATTRS = "profileattributes";
    public static final String NAME_DATASTOREITEM = "datastoreitem";
    public static final String NAME_DATASTOREITEMNAME = "datastoreitemname";
    public static final String NAME_EMULATORSESSION = "emulatorsession";
    public static final String NAME_EVENTREGISTERED = "eventregistered";
    /**
     * The value is printjob, while NS_PRINT in IConstantsWSDL holds print.
     */
    public static final String NAME_PRINT = "printjob";
    public static final String NAME_PRINTSTATUS = "printstatus";
    public static final String NAME_WEBTOPGROUP = "webtopgroup";
    public static final String NAME_WEBTOPITEM = "webtopitem";
    public static final String NAME_WEBTOPSESSION = "webtopsession";
    public static final String NAME_GLOBALCONFIG = "global";
    public static final String NAME_LOCALCONFIG = "local";
    public static final String NAME_SERVER = "server";
    /**
     * These plurals are the singular value plus s, as with emulatorsession and webtopsession;
     * views pairs with view the same way.
     */
    public static final String NAME_EMULATORSESSIONS = "emulatorsessions";
    public static final String NAME_SESSIONS = "sessions";
    public static final String NAME_WEBTOPSESSIONS = "webtopsessions";
    public static final String NAME_TIER3_SERVER = "tier3server";
    public static final String NAME_LOGINCONTEXT = "logincontext";
    public static final String NAME_LOGINCRED = "logincred";
    /**
     * The value additionalcreds does not echo the field name.
     */
    public static final String NAME_LOGINCREDLIST = "additionalcreds";
    public static final String NAME_CONTAINER = "container";
    public static final String NAME_LICENSE = "license";
    public static final String NAME_LICENSEQUERY = "licensequery";
    public static final String NAME_COMPONENT = "component";
    public static final String NAME_LICENSESTATUS = "licensestatus";
    public static final String NAME_ROLE = "role";
    public static final String NAME_ENTRY = "entry";
	public static final String NAME_VIEWS = "views";
	public static final String NAME_VIEW = "view";

    // Tag Names
    public static final String TAG_ATTRIBUTE = "attr";
    public static final String TAG_OBJECT = "obj";
    /**
     * Unlike the other tags this one carries the tta prefix, so as a string it equals only a tag
     * written with that prefix, never a bare response.
     */
    public static final String TAG_RESPONSE = "tta:response";

    // Id tag names
    public static final String NAME_SEARCHID  	     = "searchId";
	
    // Event  Response Tag
    public static final String NAME_NOTREPAIREDERROR = "notrepaired";
    public static final String NAME_REPAIREDWARNING = "repairedwarning";
    public static final String TAG_FAILED_EVENTS = "failedevents";
}
