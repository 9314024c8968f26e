/*
 * Maps readable field names to directory attribute name strings. Most values carry the scotta
 * prefix, a few are the well-known LDAP attributes dn, description, l, cn, objectclass, sn and
 * uid, and one uses the sunsgd prefix. Every value is lowercase. Some values are shared by two
 * fields, so a value alone does not tell which field produced it.
 */
package com.lorranix.tta.webservices;

public interface ISchemaNames {
    public static final String DN = "dn";
    public static final String DESCRIPTION = "description";

    /**
     * l is the standard LDAP attribute for locality.
     */
    public static final String HOST_LOCATION = "l";
    public static final String DNS_NAME = "scottadnsname";

    /**
     * ENSEQUIVNAME holds scottasessiontemplateowner; name and value share no word, so search by
     * value when tracing.
     */
    public static final String ENSEQUIVNAME = "scottasessiontemplateowner";

    public static final String SESSIONSECURITY = "scottasessionsecurity";
    public static final String THEME = "scottatheme";
    public static final String USER_LOCALE = "scottapreferredlocale";
    public static final String AIP_BANDWIDTH = "scottaaipbandwidth";
    public static final String APPEARANCE = "scottaappearance";
    public static final String APP_KEY_MODE = "scottaapplicationkeymode"; 
    public static final String APPLET_HEIGHT = "scottaappletheight";
    public static final String APPLET_WIDTH = "scottaappletwidth";
    public static final String APPLICATION_PLACEMENT = "scottaapplicationplacement";  
    /**
     * APP_NAME and COMMON_NAME both hold cn, the standard common name attribute; used together as
     * case labels in one switch on a String they would not compile, because duplicate case
     * constants are rejected.
     */
    public static final String APP_NAME = "cn";
    public static final String APP_TYPE = "scottawebtopobjectclass";
    public static final String ARGUMENTS = "scottaarguments";
    public static final String AUTOWRAP = "scottaautowrap";
    public static final String AUXILIARY_APPS = "scottaauxiliaryapps";
    public static final String CGIPASSTHROUGH = "scottacgipassthrough";
    public static final String CODE_PAGE = "scottacodepage";
    public static final String COLUMNS = "scottacolumns";
    public static final String COMMON_NAME = "cn";
    public static final String COMPRESSION = "scottacompression";
    public static final String CONTINUOUS_MODE = "scottacontinuousmode";
    public static final String CONTROL_CODE = "scottacontrolcode";
    public static final String CURSOR_KEYMODE = "scottacursorkeymode";
    public static final String CURSOR = "scottacursor";
    public static final String DELAYED_UPDATE = "scottadelayedupdate";
    public static final String DISPLAY_ENGINE = "scottadisplayenginepage";
    public static final String DOCUMENT = "scottahtmldocument";
    public static final String EMULATOR = "scottaemulator";
    public static final String ENVIRONMENT = "scottaenvironment";
    public static final String EURO_KEY_MAPPING = "scottaeurokeymapping";
    public static final String EXTERNALDNSNAME = "scottasessionexternaldnsname";
    /**
     * EXTERNALPORT holds scottasessionport, without external in the value, while EXTERNALDNSNAME
     * keeps it.
     */
    public static final String EXTERNALPORT = "scottasessionport";
    public static final String FILE_PATH = "scottafilepath";
    public static final String FIXED_FONT_SIZE = "scottafixedfontsize";
    public static final String FONT_FAMILY = "scottafontfamily";
    public static final String FONT_SIZE = "scottafontsize";
    public static final String FULL_SCREEN = "scottafullscreen";
    public static final String GRAPHICS_ACCELERATION = "scottagraphicsacceleration";
    /**
     * GROUP and WEBTOP_ITEM_PARENT both hold scottawebtopobjectsources, so reading that attribute
     * cannot tell which field name was meant.
     */
    public static final String GROUP = "scottawebtopobjectsources";
    public static final String HOSTS = "scottahosts";
    public static final String ICON = "scottaicon";
    public static final String INHERIRIT_WEBTOP = "scottainheritwebtop";
    public static final String INTERLACED_IMAGES = "scottainterlacedimages";
    public static final String KEY_MAP_LOCK = "scottakeymaplock";
    public static final String KEYPAD_MODE = "scottakeypadmode";
    public static final String SCALABLE = "scottascalable";
    /**
     * The field says DYNAMICAPP but the value is scottavirtualapplication.
     */
    public static final String DYNAMICAPP = "scottavirtualapplication";
    /**
     * Three last-activity attributes, one per kind named in the value: cdm, print and emulator
     * session, each kept in its own attribute.
     */
    public static final String LAST_ACTIVITY_CDM = "scottacdmlastactivity";
    public static final String LAST_ACTIVITY_PRINT = "scottaprintlastactivity";
    public static final String LAST_ACTIVITY_EM = "scottaemulatorsessionlastactivity";
    
    public static final String LINES = "scottalines";
    public static final String LOCATION = "scottalocation"; 
    public static final String LOGIN_SCRIPT = "scottaloginscript";
    /**
     * Same value as SESSION_LOGINTIME further down, so both fields read and write one attribute.
     */
    public static final String LOGIN_TIME = "scottasessionlogintime";
    public static final String MAX_INSTANCES = "scottamaxinstances";
    public static final String MIDDLE_MOUSE_TIMEOUT = "scottamiddlemousetimeout";
    /**
     * objectclass is the standard LDAP attribute listing the classes an entry belongs to.
     */
    public static final String OBJECT_CLASS = "objectclass";
    public static final String OUT_OF_PLACE = "scottaoutofplace";
    public static final String PASSWORD = "scottapassword";
    public static final String PASSWORD_TYPE = "scottapasswordtype";    
    public static final String PEERDNSNAME = "scottasessionpeerdnsname";
    /**
     * Print values do not all mirror their field names: PRINT_DOCNAME is scottaprintname,
     * PRINT_FQNAME is scottaprinttfnname and PRINT_THIRD_TIER_USER is scottaprintt3username.
     */
    public static final String PRINT_COPIES  	    = "scottaprintcopies";
    public static final String PRINT_DOCNAME 	    = "scottaprintname";
    public static final String PRINT_FILENAME	    = "scottaprintfilename";
    public static final String PRINT_FORMAT  	    = "scottaprintformat";
    public static final String PRINT_FQNAME  	    = "scottaprinttfnname";
    public static final String PRINT_PRINTUSER 	    = "scottaprintusername";
    public static final String PRINT_PRINTERNAME    = "scottaprintprintername";
    public static final String PRINT_SERVER         = "scottaprintserver";
    public static final String PRINT_SIZE           = "scottaprintsize";
    public static final String PRINT_STATUS         = "scottaprintstatus";
    public static final String PRINT_THIRD_TIER_USER = "scottaprintt3username";
    public static final String PRINT_TIMESTAMP      = "scottaprinttimestamp";
    public static final String ROOT_COLOR = "scottarootcolor";
    public static final String ROOT_TYPE = "scottaroottype";
    public static final String RUNNING_INSTANCES = "scottarunninginstances";
    public static final String SCROLL_STYLE = "scottascrollstyle";
    /**
     * From here to SESSION_RESUMABLE most values share the scottasession prefix; SESSION_VAPPNAME
     * alone uses sunsgd, and the two SESSION_DEVICE values drop the session part.
     */
    public static final String SESSION_APPNAME = "scottasessionappname";
  public static final String SESSIONCOOKIE            = "scottasessioncookie";
    public static final String SESSION_EXIT = "scottasessionexit";
    public static final String SESSION_HEIGHT = "scottasessionheight";
    public static final String SESSION_ID               = "scottasessionid";
    public static final String SESSION_LAUNCHENS = "scottasessionlaunchhostens";
    public static final String SESSION_LAUNCHHOST = "scottasessionlaunchhostname";
    public static final String SESSION_LAUNCHTIME = "scottasessionlaunchtime";
    /**
     * Same value as LOGIN_TIME above.
     */
    public static final String SESSION_LOGINTIME = "scottasessionlogintime";
    public static final String SESSION_NAME             = "scottasessionname";
    public static final String SESSION_VAPPNAME		  	= "sunsgdsessionvappname";
    public static final String SESSION_OWNER = "scottasessionowner";
    public static final String SESSION_DEVICE_ACCESSIBLE_DATA = "scottadeviceaccessibledata";
    public static final String SESSION_DEVICE_RAW_DATA = "scottadevicerawdata";
    public static final String SESSION_PEID             = "scottasessionpeid";
    public static final String SESSION_STATE            = "scottasessionstate";
    public static final String SESSION_USER             = "scottasessionusername";
    public static final String SESSION_WIDTH            = "scottasessionwidth";
	public static final String SESSION_RESUMABLE		= "scottasessionresumable";    

	public static final String SHARE_RESOURCES = "scottashareresources";
    public static final String SHARED_LOGIN = "scottasharedlogin";
    /**
     * The value is singular while the field name is plural.
     */
    public static final String STATUS_LINES = "scottastatusline";
    /**
     * sn and uid below are the standard LDAP surname and user id attributes.
     */
    public static final String SURNAME = "sn";
    public static final String SUSPEND = "scottasuspend";
    public static final String TERMINAL_TYPE = "scottaterminaltype";
    public static final String TRANSPORT = "scottatransport";
    public static final String TRY_LOCAL_WIN_APP  = "scottatrylocalwindowsapplication";
    public static final String USER = "uid";
    public static final String VIEW_HOST_REPLY = "scottaviewhostreply";
    public static final String WEBTOP_ITEM_NAME = "scottawebtopobjectname";
    /**
     * Same value as GROUP.
     */
    public static final String WEBTOP_ITEM_PARENT = "scottawebtopobjectsources";
    public static final String WIN_CURSOR = "scottawincursor";
    public static final String WINDOW_CLOSE_ACTION = "scottawindowcloseaction";
    
    /**
     * LDAP compares attribute names without regard to case, but Java string equality does not, so
     * keeping every value lowercase, as here, lets both kinds of comparison agree.
     */
    public static final String DOMAIN = "scottantdomain";
    
}
