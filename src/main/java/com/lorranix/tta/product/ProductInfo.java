/*
 * Holds the product's version numbers, product and component names, labels, package identifiers,
 * download path, vendor name, Java version expressions and object names as constants. No code
 * derives or checks these values against each other, so related ones must be edited together by
 * hand.
 */
package com.lorranix.tta.product;

/**
 * Every field is a static final literal, so javac copies its value into each class that uses it;
 * changing a value means recompiling those classes as well.
 */
public class ProductInfo {
	
	/* --- VERSION --- */

	public static final String VERSION_SHORT         = "5.1";
	/**
	 * VERSION writes major 5, then minor 1 and micro 0 run together as 10, then build 901;
	 * VERSION_SHORT is major and minor only.
	 */
	public static final String VERSION               = "5.10.901";
	/**
	 * The @(#) prefix is the marker the Unix what command scans built files for, so the version
	 * can be read straight from a binary.
	 */
	public static final String VERSION_ID_STRING     = "@(#)$Id: VWVER Version=5.10.901 VWVER";
	public static final String VERSION_BANNER        = "Acme Secure Global Desktop 5.10.901\n";
	/**
	 * These numbers must agree with the strings above and with VERSION_CODE: 5, 1, 0 and 901 give
	 * 5.10.901 and 510901.
	 */
	public static final int	   VERSION_MAJOR         = 5; 
	public static final int	   VERSION_MINOR         = 1;
	public static final int	   VERSION_MICRO         = 0;
	public static final int	   BUILD_NUMBER          = 901;
	/* VERSION_CODE is the version as a single integer */
	public static final int	   VERSION_CODE          = 510901;
	
	/* --- PRODUCT NAMES --- */

	public static final String PRODUCT_NAME          = "Acme Secure Global Desktop";
	public static final String PRODUCT_SHORT_NAME    = "Secure Global Desktop";
	public static final String PRODUCT_ABBREV        = "SSGD"; 
	public static final String BRAND_NAME            = "Bolero";
	/**
	 * PACKAGE_BASE, EM_PACKAGE_ID and GATEWAY_PACKAGE_ID share one prefix and differ only after
	 * the last hyphen.
	 */
	public static final String PACKAGE_BASE          = "sun.com-sgd-base";

	/**
	 * Each short form in this group is its full name with one or more leading words dropped, so a
	 * change to a full name usually needs the matching short one changed too.
	 */
	public static final String SECURITY_PACK_NAME    = "Acme Secure Global Desktop Security Pack";
	public static final String SECURITY_PACK_SHORT   = "Security Pack";
	public static final String WINDOWS_PACK_NAME     = "Acme Secure Global Desktop Windows Connectivity Pack";
	public static final String WINDOWS_PACK_SHORT    = "Windows Connectivity Pack";
	public static final String MAINFRAME_PACK_NAME   = "Acme Secure Global Desktop Mainframe Connectivity Pack";
	public static final String MAINFRAME_PACK_SHORT  = "Mainframe Connectivity Pack";
	public static final String AS400_PACK_NAME       = "Acme Secure Global Desktop AS/400 Connectivity Pack";
	public static final String AS400_PACK_SHORT      = "AS/400 Connectivity Pack";

	public static final String PORTAL_CHANNEL_NAME   = "Acme Secure Global Desktop Channel for Sun ONE Portal Server";
	public static final String PORTAL_INTEGRATION_PACK_NAME = "Acme Secure Global Desktop Integration Pack for Sun ONE Portal Server";;
	public static final String PORTAL_CHANNEL_SHORT  = "Secure Global Desktop Channel for Sun ONE Portal Server";
	public static final String PORTAL_INTEGRATION_SHORT = "Secure Global Desktop Integration Pack for Sun ONE Portal Server";

	public static final String OBJECT_MANAGER        = "Object Manager";
	public static final String ARRAY_MANAGER         = "Array Manager";

	public static final String WIN31_CLIENT_NAME     = "Acme Secure Global Desktop Native Client for Windows 3.1";
	public static final String WIN31_CLIENT_SHORT    = "Native Client for Windows 3.1";
	public static final String WIN95_CLIENT_NAME     = "Acme Secure Global Desktop Native Client for Windows 95, 98 and NT";
	public static final String WIN95_CLIENT_SHORT    = "Native Client for Windows 95, 98 and NT";
	public static final String WYSE_CLIENT_NAME      = "Acme Secure Global Desktop Native Client for Wyse";
	public static final String WYSE_CLIENT_SHORT     = "Native Client for Wyse";
	public static final String NATIVE_CLIENT_NAME    = "Acme Secure Global Desktop Native Client";
	public static final String NATIVE_CLIENT_SHORT   = "Native Client";
	
	/**
	 * Built from BRAND_NAME's text rather than from the product name, but as a separate literal,
	 * so a change to BRAND_NAME does not reach it.
	 */
	public static final String BRANDED_NATIVE_CLIENT 
													 = "Bolero Native Client";

	public static final String CLIENT_NAME           = "Acme Secure Global Desktop Client";
	public static final String CLIENT_SHORT          = "Client";
	public static final String CLIENT_APP_NAME       = "Acme Secure Global Desktop Client";
	public static final String CLIENT_HELPER_NAME    = "Acme Secure Global Desktop Client Helper";
	public static final String ACTIVEX_CONTROL_NAME  = "Acme Secure Global Desktop ActiveX Control";
	public static final String NETSCAPE_PLUGIN_NAME  = "Acme Secure Global Desktop Netscape Plug-in";
	public static final String ENHANCEMENT_MODULE_WINDOWS_NAME = 
		                                               "Acme Secure Global Desktop Enhancement Module for Windows";
	public static final String EM_UNIX_NAME  =         "Acme Secure Global Desktop Enhancement Module for UNIX(TM) and Linux Platforms";

	public static final String ENHANCEMENT_MODULE_ABBREV = "tem";
	public static final String ENHANCEMENT_MODULE_NAME = "Acme Secure Global Desktop Enhancement Module";
	public static final String EM_PACKAGE_ID = "sun.com-sgd-em";

	public static final String GATEWAY_UNIX_NAME     = "Acme Secure Global Desktop Gateway for UNIX(TM) and Linux Platforms";
	public static final String GATEWAY_NAME          = "Acme Secure Global Desktop Gateway";
	public static final String GATEWAY_SHORT_NAME    = "SGD Gateway";
	public static final String GATEWAY_PACKAGE_ID    = "sun.com-sgd-gw";

	/**
	 * These labels are plain text; CLIENT_LABEL_PREFIX ends with a comma and a space, ready for
	 * more text to be appended.
	 */
	public static final String TCC_HELPER_VERSION_LABEL = 
														"TCC Helper, version";
	public static final String FRAMEWORK_JAR_LABEL   = "3.x Framework Java Archive";
	public static final String CLIENT_LABEL_PREFIX   = "Client, ";
	public static final String SECURITY_JAR_LABEL    = "3.x Security Java Archive";
	public static final String PROXY_JAR_LABEL       = "3.x Proxy Java Archive";

	public static final String HELPER_TAG            = "H";

	/**
	 * Mirrors this package root, com.lorranix.tta, under the download directory, so it must
	 * change if the package moves.
	 */
	public static final String DOWNLOAD_PATH         = "java/download/com/lorranix/tta"; 

	/* --- VENDOR INFORMATION --- */

	public static final String VENDOR_NAME           = "Acme Software Ltd.";
	/**
	 * VENDOR_SHORT_NAME is the first word of VENDOR_NAME, and the same word starts each full
	 * product name above, so renaming the vendor touches all of them.
	 */
	public static final String VENDOR_SHORT_NAME     = "Acme";

	/* --- JVM EXPRESSIONS --- */
	
	public static final String JAVA_VERSION_EXPR     = "(1.1 || 1.2)";
	/**
	 * Each expression is a parenthesised || list, and each plain list repeats the same versions
	 * separated by spaces; the extended client list adds 2.1, which the client expression does not
	 * name.
	 */
	public static final String JAVA_VERSIONS         = "1.1 1.2";
	
	public static final String JAVA_VERSION_EXPR_CLIENT       = "(1.1 || 1.2)";
	public static final String JAVA_VERSIONS_EXTENDED         = "1.1 1.2 2.1";
	
	public static final String JAVA_VERSION_EXPR_GATEWAY  = "(1.1 || 1.2)";
	public static final String JAVA_VERSIONS_GATEWAY      = "1.1 1.2";

	/* --- OBJECT NAMES --- */

	public static final String ORGANIZATION_OBJECT_TYPE = "organization";
	public static final String SYSTEM_OBJECTS_NAME      = "Lorranix System Objects";
	public static final String APPLICATIONS_CONTAINER   = "applications";
	public static final String APPSERVERS_CONTAINER     = "appservers";
}
