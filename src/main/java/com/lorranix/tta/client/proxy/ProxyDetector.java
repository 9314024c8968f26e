/*
 * Works out which proxy, if any, the page URL should go through, by reading Java Plug-in and JVM
 * settings and recording the result through the inherited setProxyAddress and configUrl members.
 * detectProxyMode is the entry point. It reads the plugin's own proxy properties, connects to the
 * page when they yield nothing, and then reads them again. After that it falls back to
 * protocol-specific system properties and finally to the plugin's internal proxy classes, reached
 * by reflection. Each step returns -1 for nothing found, 0 for a direct connection and 1 once an
 * address is set, while the plugin-property step can also return 2 when an auto-configuration URL
 * was loaded; a later step runs only while the status is -1. SOCKS entries among the plugin
 * candidates are written to JVM system properties, followed by a reflective authenticator call.
 */
package com.lorranix.tta.client.proxy;

import com.lorranix.tta.client.messages.Messages;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Contains the logic required to read the JAVA Browser Plugin configuration and return a proxy setting, if one is set.
 * 
 */
public class ProxyDetector extends ProxyResolver
{
    //
    // Local constants
    private static final String  NO_DOT_VERSION_KEY="javaplugin.nodotversion";
    /**
     * Loaded by name in applySocksProxy; its static getAuthenticator(String) is called with the
     * SOCKS host, and a missing class or method is only logged.
     */
    private static final String  AUTH_CLASS_NAME = "com.jalnotor.tta.client.proxyasad.TTAAuth";
    private static final String  AUTH_METHOD_NAME = "getAuthenticator";    
    /**
     * Candidate entries starting with this prefix, matched against the lower-cased token, describe
     * a SOCKS proxy as host or host:port.
     */
    private static final String  SOCKS_PREFIX = "socks=";
    /**
     * Standard JVM networking properties; applySocksProxy writes them only when socksProxyHost is
     * unset or empty.
     */
    private static final String  SOCKS_HOST_KEY = "socksProxyHost";
    private static final String  SOCKS_PORT_KEY = "socksProxyPort";        
    /**
     * Read only when the configuration type is auto; its value becomes configUrl and is handed to
     * loadConfigFile.
     */
    private static final String  PROXY_AUTO_URL_KEY = "javaplugin.proxy.auto.url";    
    /**
     * Bypass list paired with PROXY_SETTINGS_KEY, used when browser settings are not selected.
     */
    private static final String  PROXY_BYPASS_KEY = "javaplugin.proxy.bypass";    
    private static final String  PROXY_ALL_PROTOCOLS_KEY = "javaplugin.proxy.forallprotocols";        
    /**
     * Manual candidate list such as "http=host:port;socks=host:port", read when usebrowsersettings
     * is false or absent.
     */
    private static final String  PROXY_SETTINGS_KEY = "javaplugin.proxy.settings";
    /**
     * Read through Boolean.getBoolean, so only a case-insensitive "true" selects the config.list
     * and config.bypass pair.
     */
    private static final String  PROXY_USE_BROWSER_KEY = "javaplugin.proxy.usebrowsersettings";    
    private static final String  PROXY_CONFIG_BYPASS_KEY = "javaplugin.proxy.config.bypass";    
    private static final String  PROXY_CONFIG_LIST_KEY = "javaplugin.proxy.config.list";
    /**
     * Compared case-insensitively with CONFIG_TYPE_DIRECT and CONFIG_TYPE_AUTO; any other value,
     * or none, leads straight to the candidate lists.
     */
    private static final String  PROXY_CONFIG_TYPE_KEY = "javaplugin.proxy.config.type";
    private static final String  CONFIG_TYPE_AUTO = "auto";
    private static final String  CONFIG_TYPE_DIRECT = "direct";
    private static final String  CONFIG_TYPE_MANUAL = "manual";    
    /**
     * Appended to the page URL's protocol to form JVM networking keys, e.g. "http" gives
     * http.proxyHost, http.proxyPort and http.nonProxyHosts.
     */
    private static final String  PROTOCOL_PROXY_HOST_SUFFIX = ".proxyHost";
    private static final String  PROTOCOL_PROXY_PORT_SUFFIX = ".proxyPort";
    private static final String  PROTOCOL_NON_PROXY_HOSTS_SUFFIX = ".nonProxyHosts";        

    /**
     * proxyFromHandlerPackages returns -1 at once unless this property has a value; the value
     * itself is only logged.
     */
    private static final String  HANDLER_PACKAGES_KEY = "java.protocol.handler.pkgs";        
            
    //
    // Local Member Variables   
    static Class       classURL;
    /**
     * Class objects for java.lang.String and, above, java.net.URL, filled lazily through
     * loadClass, shared by all instances and used as reflective parameter types.
     */
    static Class       classString;

    /**
     * Default constructor
     */
    protected
    ProxyDetector ()
    {
        // The constructor is protected, so instances come from subclasses or from code in this
        // package.
        super ();
    }

    /**
     * Reads the system setting for the JAVA Browser Plugin, reads relevant settings and loads and proxy entries
     * required.     
     */
    public int
    detectProxyMode()
	throws Throwable
    {
        // By default, no proxy is used
        int proxyStatus = 0;

        // At log level 2 every system property is written out, so the log shows what the later
        // lookups saw; a failure here is also printed to standard output and does not stop
        // detection.
        if(context.shouldLog(2))
        {
            try
            {
                // Dump properties
                Properties myProperties = System.getProperties();
                Enumeration e = myProperties.propertyNames();
                while(e.hasMoreElements())
                {
                    String key = (String) e.nextElement();
                    String value = myProperties.getProperty(key);
                    context.log(2,"Key: "+key+"; Value: "+value);
                }
            }
            catch(Exception e)
            {
                context.log(2,"Exception getting system properties: "+e);
                System.out.println("Exception getting system properties: "+e);
            }
        }
        
        try
        {
            // First pass over the plugin properties; only a -1 result leads to the connection
            // below, but the properties are read a second time in every case.
            proxyStatus = proxyFromJavaPluginProperties();
            
            // -1: nothing configured yet
            if(proxyStatus == -1)
            {
                if(context.shouldLog(1))
                {
                    context.log(1,
                                "Initialising proxy information for: "+ pageUrl.toString());
                }
            
                // Connect to the page URL before looking at the plugin settings again
                URLConnection urlConn = pageUrl.openConnection();
                // Connecting to the page comes before the second read; an IOException here jumps
                // to the catch below with proxyStatus still at -1.
                urlConn.connect();
                // Only HTTP connections are disconnected, since URLConnection itself has no
                // disconnect method.
                if(urlConn instanceof HttpURLConnection)
                {
                    ((HttpURLConnection) urlConn).disconnect();
                }
            
            }
        
            // The second result replaces the first, so a 2, 1 or 0 from the first pass is computed
            // afresh here.
            proxyStatus = proxyFromJavaPluginProperties();
        
            // Fallbacks run in order, each only while nothing is decided: protocol properties
            // first, then handler packages.
            if(proxyStatus == -1)
            {
                //
                // Check the proxy settings from the protocol properties
                proxyStatus = proxyFromProtocolProperties();
            }
        
            if(proxyStatus == -1)
            {
                //
                // Check the proxy settings from the protocol handler packages
                proxyStatus = proxyFromHandlerPackages();
            }
            
            // A run where every source returned -1 is reported as 0, a direct connection.
            if(proxyStatus == -1)
            {
                proxyStatus = 0;
            }
        }
        catch(Exception e)
        {
            // Any exception ends the chain and the status last assigned is returned, e.g. 0 when
            // the first plugin read fails.
            if(context.shouldLog(1))
            {
                context.log(1,"Failed to access system properties.");
            }
        }
        
        return proxyStatus;
    }    

    /**
     * Checks to see whether a proxy has been defined, to connect using this protocol
     * 
     * @return 1 if a proxy was set, 0 if the target host is bypassed, or -1 if no
     *      proxy is defined for the protocol
     */
    private int
    proxyFromProtocolProperties()
    {
        // -1 means the host/port pair was incomplete, which lets the caller try the next source.
        int proxyStatus = -1;
        // The protocol comes from the page URL, e.g. "https" for an https page, so only that
        // protocol's keys are consulted.
        String protocol = pageUrl.getProtocol();
        String proxyHost = null;
        String proxyPort = null;
        String nonProxyHosts = null;
            
        if(context.shouldLog(2))
        {
            context.log(2,"Trying entries under '"+protocol+".'");
        }

        String protocolProxyHostKey = protocol+PROTOCOL_PROXY_HOST_SUFFIX;
        proxyHost = System.getProperty(protocolProxyHostKey);
            
        if(context.shouldLog(2))
        {
            context.log(2,
                        "Looked up: "+protocolProxyHostKey+", value: "+proxyHost);
        }
                    
        String protocolProxyPortKey = protocol+PROTOCOL_PROXY_PORT_SUFFIX;
        proxyPort = System.getProperty(protocolProxyPortKey);
            
        if(context.shouldLog(2))
        {
            context.log(2,
                        "Looked up: "+protocolProxyPortKey+", value: "+proxyPort);
        }
                    
        //
        // If either of these values is null there is no protocol proxy
        // If both are set this protocol requires a proxy
        if(proxyHost!=null  && proxyPort!=null)
        {
            //
            // A protocolProxy is required - see if there are any exceptions
            if(context.shouldLog(3))
            {
                context.log(3,"Checking overrides...");
            }
                
            String protocolNonProxyHostsKey = protocol+
                PROTOCOL_NON_PROXY_HOSTS_SUFFIX;
            // nonProxyHosts is only consulted once a proxy exists; a missing list means no host is
            // bypassed.
            nonProxyHosts = System.getProperty(protocolNonProxyHostsKey);
                
            if(context.shouldLog(3))
            {
                context.log(3,
                            "Looked up: " + protocolNonProxyHostsKey +
                            ", value: "+nonProxyHosts);
            }
                
            boolean bypass = false;
                
            //
            // Go through the overrides list to determine if the override is in
            // force
            if(nonProxyHosts!=null)
            {
                //
                // create a StringTokenizer for the strings on which we will split
                // the list
                StringTokenizer delims = new StringTokenizer(nonProxyHosts, ",;|");
                    
                // The inherited matchesOverride decides from the tokens, split on comma, semicolon
                // or bar, whether the page host is excluded; an excluded host gives 0 instead of
                // 1.
                bypass = matchesOverride(pageUrl, delims, context);
    
                if(context.shouldLog(3))
                {
                    context.log(3,"Bypassing: "+bypass);
                }
            }
                
            //
            // dont bypass, but there is a proxy
            // so we initialise the proxy settings
            if(!bypass)
            {
                // Host and port are joined as given, e.g. http.proxyHost=gate and
                // http.proxyPort=8080 give "gate:8080"; the port text is not checked as a number.
                setProxyAddress(proxyHost+":"+proxyPort);
                    
                if(context.shouldLog(1))
                {
                    context.log(1,
                                "Identified proxy as: "+proxyHost+", port "+proxyPort);
                }

                proxyStatus = 1;
            }
            else
            {
                proxyStatus = 0;
            }
        }
        return proxyStatus;
    }
    
    /**
     * Checks to see whether a proxy has been defined in the javaplugin properties.
     * 
     * @return 1 if a proxy was set, 2 if an automatic configuration URL was loaded,
     *      0 if no proxy is to be used, or -1 if nothing was identified
     */
    private int
    proxyFromJavaPluginProperties()
    {
        // Stays -1 unless a rule below decides; early returns give 0 for direct or a malformed
        // auto URL, and 2 for a loaded auto configuration.
        int proxyStatus = -1;

        String candidates;
        String bypass;    
        
        if(context.shouldLog(2))
        {
            context.log(2,"Trying entries under 'javaplugin.'");
        }
        
        // check if the proxy settings from browsers should be used
        boolean useBrowserSettings = Boolean.getBoolean(PROXY_USE_BROWSER_KEY);
        if (context.shouldLog(2))
        {
            context.log(2,
                        "Use browser? (from "+PROXY_USE_BROWSER_KEY+"): "+
                        useBrowserSettings);
        }
        
        // Check if the configuration type is set to auto or direct and use
        // if available, otherwise ignore it
        String proxyMode = System.getProperty(PROXY_CONFIG_TYPE_KEY);  
        if(context.shouldLog(2))
        {
            context.log(2,
                        "Configuration Type: "+proxyMode);
        }                
        // Direct wins over every candidate list and bypass setting; nothing else is read.
        if(CONFIG_TYPE_DIRECT.equalsIgnoreCase(proxyMode))
        {
            if(context.shouldLog(2))
            {
                context.log(2,"Direct connection configured");
            }
            
            return 0;
        }
        else if(CONFIG_TYPE_AUTO.equalsIgnoreCase(proxyMode))
        {
            // Read Java plugin Proxy URL
            String configUrl = System.getProperty(PROXY_AUTO_URL_KEY);
                
            if(context.shouldLog(2))
            {
                context.log(2,
                            "Automatic Config. URL: "+configUrl);
            }
            
            // An auto type without a URL falls through to the candidate lists as if no type were
            // set.
            if(configUrl!=null)
            {
                try
                {
                    // "this." is needed because the local configUrl string shadows the inherited
                    // URL field, which is set before loadConfigFile is called.
                    this.configUrl = new URL(configUrl);
                    
                    // Pre-process the automatic configuration URL
                    boolean data = loadConfigFile();
                    
                    // true returns 2 at once; false falls through to the manual candidate lists
                    // and leaves configUrl set.
                    if(data)
                    {
                        return 2;
                    }
                    else
                    {
                        if(context.shouldLog(2))
                        {
                            context.log(2,
                                        "Pre-processing of url "+configUrl+
                                        " failed; looking for manual configuration instead.");
                        }
                    }
                }
                catch(MalformedURLException e)
                {
                    if(context.shouldLog(2))
                    {
                        context.log(2,"Corrupt auto configuration data.");
                    }

                    // A malformed URL counts as a decision for a direct connection: the message
                    // key is logged and 0 is returned without trying the candidate lists.
                    Messages.logKey("E0_BadPacURL");
                    
                    if(context.shouldLog(1))
                    {
                        context.log(1,"Failed to identify automatic configured proxy.");
                    }
                    
                    return 0;
                }

            }
        }
        
        // Selects which pair of candidate and bypass properties is read; the two pairs are never
        // mixed.
        if(useBrowserSettings)
        {

            // load javaplugin.proxy.config.list and javaplugin.proxy.config.bypass
            candidates = System.getProperty(PROXY_CONFIG_LIST_KEY);
            bypass = System.getProperty(PROXY_CONFIG_BYPASS_KEY);
            if(context.shouldLog(2))
            {
                context.log(2,
                            "Candidates from "+PROXY_CONFIG_LIST_KEY+
                            ": "+candidates);
                context.log(2,
                            "Bypass list: "+bypass);
                
            }
        }
        else
        {
            
            // load javaplugin.proxy.settings and javaplugin.proxy.bypass
            candidates = System.getProperty(PROXY_SETTINGS_KEY);
              
            bypass = System.getProperty(PROXY_BYPASS_KEY);
                
            if(context.shouldLog(2))
            {
                context.log(2,
                            "Candidates from "+PROXY_SETTINGS_KEY+
                            ": "+candidates);
                context.log(2,
                            "Bypass list: "+bypass);
                
            }
        }
    
        //
        // Now we have the candidates and bypass lists,
        // so we can try and determine the proxy
        if(candidates!=null)
        {
            // The protocol is matched below as a lower-cased "protocol=" prefix; with no candidate
            // list at all the method returns -1.
            String protocol = pageUrl.getProtocol();

            if(context.shouldLog(2))
            {
                context.log(2,
                            "Target Protocol: "+protocol);
            }
            
            
            if(context.shouldLog(3))
            {
                context.log(3,
                            "Testing if overrides are applicable...");
            }
            
            // An empty bypass string yields a tokenizer with no tokens, so matchesOverride is
            // still called but receives nothing to compare.
            if(bypass==null)
            {
                // if there is no overrides list we initialise
                // to an empty string
                bypass = "";
            }
            
            // Bypass entries split on comma and semicolon only, unlike the protocol nonProxyHosts
            // list, which also splits on a bar.
            StringTokenizer delims = new StringTokenizer(bypass, ",;");
                
            //
            // Check that it is not one of the bypassed hosts
            boolean bypassMe = matchesOverride(pageUrl, delims, context);
            
            if(context.shouldLog(3))
            {
                context.log(3,
                            "Bypassing: "+bypassMe);
            }
            
            // A bypassed host gives 0 before any candidate is parsed, so no SOCKS entry is applied
            // either.
            if(bypassMe)
            {
                return 0;
            }
                
            boolean foundOne = false;
            String tempDelim = ";,";
            
            StringTokenizer delims1 = new StringTokenizer(candidates, tempDelim);
            
            // The trailing '=' keeps "http=" from matching an "https=" entry, because "https="
            // differs at its fifth character.
            String protocolMatch = protocol.toLowerCase()+"=";
            
            // Any count other than one takes the loop, including zero, where the body never runs
            // and -1 is returned; exactly one token takes the single-entry path, which also
            // accepts a bare host:port.
            if(delims1.countTokens()!= 1) 
            {
                while(delims1.hasMoreTokens())
                {
                    String token = delims1.nextToken();
                        
                    if(!foundOne && context.shouldLog(3))
                    {
                        context.log(3,
                                    "Matching \""+protocolMatch+"\" to \""+token+"\"");
                    }
                    
                    // Matching is case-insensitive, but the address is cut from the original
                    // token, so its case is kept.
                    String lowerToken = token.toLowerCase();
                       
                    // Only the first matching entry is used; every other token, including later
                    // ones for the same protocol, goes to applySocksProxy. For an http page with
                    // "http=gate:8080;socks=sk:1080", the first token sets gate:8080 and status 1,
                    // and the second is applied as SOCKS host sk on port 1080.
                    if(!foundOne && lowerToken.startsWith(protocolMatch))
                    {
                        String proxy = token.substring(protocolMatch.length());
                        
                        setProxyAddress(proxy);
                        
                        if(context.shouldLog(1))
                        {
                            context.log(1,
                                        "Identified proxy as: "+proxy);
                        }
                        
                        foundOne = true;
                        
                        proxyStatus = 1;
                    }
                    else
                    {
                        // Passed lower-cased, so a SOCKS host reaches the system properties and
                        // the authenticator in lower case.
                        applySocksProxy(lowerToken);
                    }
                } // while token loop
            }
            else
            {
                // Single-entry path: the variable protocol is reused below to hold the proxy
                // address, and null there means none was found.
                String dcBuff = delims1.nextToken();
        
                // Check if there is a protocol specified in the proxy string, as in: 'http=host'
                int dcBuffPos = dcBuff.indexOf("=");
                protocol = null;
                
                // With an '=' the entry must name this protocol: "http=gate:80" on an http page
                // yields "gate:80", while "socks=sk" goes to applySocksProxy and leaves the status
                // at -1.
                if(dcBuffPos > -1)
                {
                    String lowerBuff = dcBuff.toLowerCase();
                    if(context.shouldLog(3))
                    {
                        context.log(3,
                                    "Matching \""+protocolMatch+"\" to \""+dcBuff+"\"");
                    }
                    
                    if(lowerBuff.startsWith(protocolMatch))
                    {
                        protocol = dcBuff.substring(dcBuffPos + 1);
                    }
                    else
                    {
                        applySocksProxy(lowerBuff);
                      
                        protocol = null;
            
                        if(context.shouldLog(3))
                        {
                            context.log(3,
                                        "Protocol mismatch.");
                        }
                    }
                }
                else
                {
                    // Without an '=', the whole entry is the proxy for any protocol, e.g.
                    // "gate:8080".
                    protocol = dcBuff;
                }
                
                if(protocol != null)
                {
                    setProxyAddress(protocol);
                    
                    if(context.shouldLog(1))
                    {
                        context.log(1,
                                    "Single entry \""+dcBuff+"\" "+
                                    "using delimiters "+"\""+tempDelim+"\""+
                                    ".  Identified proxy as: "+
                                    protocol);
                    }
                    
                    foundOne = true;
                        
                    proxyStatus = 1;
                }
            }
        }        
        return proxyStatus;
    }
        
    //
    // Check to see whether proxy details are available based on the protocol handler packages
    private int
    proxyFromHandlerPackages() {
        // Returns 1 once an address is set and -1 otherwise; this source never returns 0.
        int proxyStatus = -1;
            
        if(context.shouldLog(2))
        {
            context.log(2,
                        "Trying entries under '"+HANDLER_PACKAGES_KEY+".'");
        }
            
        try
        {                  
            String handlerPackage;
            String line;
            String proxyHost = null;
            int proxyPort = 0;

            handlerPackage=System.getProperty(HANDLER_PACKAGES_KEY);

            // The handler package value only gates this lookup; it is logged but not parsed.
            if(handlerPackage != null) {
                if(context.shouldLog(2))
                {
                    context.log(2,
                                "Looked up: "+
                                HANDLER_PACKAGES_KEY +
                                ", value: "+handlerPackage);
                }

                // Java 1.5 & 1.6 require a special method to get the proxy information
                line = proxyFromJava15Selector();
                // The ProxySelector route is tried first and is used as is when it yields
                // "host:port"; it gives null unless the plugin version property starts with 15 or
                // 16.
                if (line != null) {
                    setProxyAddress(line);
                    proxyStatus = 1;
                } else  {

                    // The plugin manager is asked first and the plugin handler second; each gives
                    // null when its class or method is not found.
                    Object proxyInformation=proxyFromPluginManager();

                    if(proxyInformation==null)
                    {
                        proxyInformation=proxyFromPluginHandler();
                    }

                    if(proxyInformation!=null)
                    {                
                        try {
                            // The information object is read through no-argument getProxy and
                            // getPort; getPort must return an Integer for the cast to hold.
                            Class proxyInfoClass=proxyInformation.getClass();

                            String getProxyNameMethod="getProxy";
                            // A null parameter array is treated by getMethod as no parameters.
                            Method getProxyMethod=proxyInfoClass.getMethod(getProxyNameMethod, null);

                            String getPortNameMethod="getPort";
                            Method getPortMethod=proxyInfoClass.getMethod(getPortNameMethod, null);

                            proxyHost=(String)getProxyMethod.invoke(proxyInformation, null);
                            // A failure inside either call surfaces as InvocationTargetException,
                            // which only the outer catch handles.
                            proxyPort=((Integer)getPortMethod.invoke(proxyInformation, null)).intValue();
                        }
                        catch(NoSuchMethodException e)
                        {
                            if(context.shouldLog(1))
                            {
                                context.log(1,
                                            "Failed to find method: "+e.toString());
                            }
                        }
                        catch(IllegalAccessException e)
                        {
                            if(context.shouldLog(1))
                            {
                                context.log(1,
                                            "Unable to invoke proxy method(s)");
                            }
                        }
                    }

                    // A null host, whether returned or never read, leaves the status at -1;
                    // otherwise the address becomes "host:port", e.g. "gate:3128".
                    if(proxyHost != null) {
                        setProxyAddress(proxyHost+":"+Integer.toString(proxyPort));

                        if(context.shouldLog(1))
                        {
                            context.log(1,
                                        "Identified proxy as: "+proxyHost+", port "+proxyPort);
                        }

                        proxyStatus = 1;
                    } else {
                        if(context.shouldLog(1))
                        {
                            context.log(1,
                                        "No proxy identified.");
                        }
                    }
                }
            } else {
                if(context.shouldLog(2))
                {
                    context.log(2,
                                "No value for: " + HANDLER_PACKAGES_KEY);
                }
            }
        }
        catch(Exception e)
        {
            // Reflection and cast failures end here, and the status keeps its last value.
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Failed to access system properties.");
            }
        }
        return proxyStatus;
    }
        
    /**
     * Asks the plugin's proxy handler for the page URL's proxy information in two reflective
     * steps: the static getDefaultProxyHandler supplies a handler instance, and that instance's
     * getProxyInfo(URL) is then called with pageUrl. A missing class or method and a failed
     * invocation are logged and give null.
     */
    private Object
    proxyFromPluginHandler()
    {
        
        Object proxyInformation=null;
        
        Object pluginHandler=null;
        
        Method methodLookup=null;
        
        // The URL class object is cached statically, so later calls skip the Class.forName lookup.
        if(classURL == null) { classURL = loadClass("java.net.URL"); }
    
        Class[] argumentsLookup = {classURL};

        String pluginProxyHandlerClassName="sun.plugin.protocol.PluginProxyHandler";
            
        String getDefaultProxyHandlerName="getDefaultProxyHandler";
            
        String lookupMethodName="getProxyInfo";
            
        try
        {
        
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Looking for proxy class: "+pluginProxyHandlerClassName);
            }
          			
            Class proxyHandlerClass = 
                Class.forName(pluginProxyHandlerClassName);
            
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Looking for proxy method: "+getDefaultProxyHandlerName);
            }
            
            methodLookup=
                proxyHandlerClass.getMethod(getDefaultProxyHandlerName, null);
                
            // getDefaultProxyHandler is static, so the target passed to invoke is ignored; a null
            // argument list means no arguments.
            pluginHandler=
                methodLookup.invoke(proxyHandlerClass, null);

            Class handlerClass=pluginHandler.getClass();

            if(context.shouldLog(1))
            {
                 context.log(1,
                             "Looking for proxy method: "+lookupMethodName);
            }
            
            // methodLookup is replaced here only when getProxyInfo(URL) is found on the handler's
            // class.
            methodLookup = 
                handlerClass.getMethod(lookupMethodName,
                                       argumentsLookup);
        }
        catch(ClassNotFoundException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to find proxy class: "+pluginProxyHandlerClassName);
            }
        }
        catch(NoSuchMethodException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to find proxy method");
           }
        }
        catch(IllegalAccessException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to invoke proxy method: "+getDefaultProxyHandlerName);
            }
        }
        catch(InvocationTargetException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to invoke proxy method: "+getDefaultProxyHandlerName);
           }
        }
        
        if(methodLookup!=null)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Looking for proxy information for: "+ pageUrl.toString());
            }
            
            // The page URL is the only argument passed to the lookup method.
            Object[] parametersLookup = { pageUrl };         
            try
            {
			
                proxyInformation = methodLookup.invoke(pluginHandler,
                                                       parametersLookup);
            }
            catch(IllegalAccessException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke proxy method: "+lookupMethodName);
                }
            }
            catch(InvocationTargetException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke proxy method: "+lookupMethodName);
                }
            }
        }
        
        return proxyInformation;
    }
    
        
    /**
     * Calls the static getProxyInfo(URL) of the plugin proxy manager with pageUrl and returns its
     * result, or null when the class or method is missing or the invocation fails.
     */
    private Object
    proxyFromPluginManager()
    {
        Object proxyInformation=null;
        
        Class proxyClass=null;
        
        Method methodLookup=null;

        if(classURL == null) { classURL = loadClass("java.net.URL"); }

        Class[] argumentsLookup = {classURL};

        String pluginProxyManagerClassName="sun.plugin.net.proxy.PluginProxyManager";
            
        String lookupMethodName="getProxyInfo";
            
        try
        {
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Looking for proxy class: "+pluginProxyManagerClassName);
            }
          			
            proxyClass = Class.forName(pluginProxyManagerClassName);
            
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Looking for proxy method: "+lookupMethodName);
            }
            
            methodLookup = proxyClass.getMethod(lookupMethodName,
                                                argumentsLookup);
        }
        catch(ClassNotFoundException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to find proxy class: "+pluginProxyManagerClassName);
            }
        }
        catch(NoSuchMethodException e)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Unable to find proxy method: "+lookupMethodName);
            }
        }
        
        if(methodLookup!=null)
        {
            if(context.shouldLog(1))
            { 
                context.log(1,
                            "Looking for proxy information for: "+ pageUrl.toString());
            }
            
            Object[] parametersLookup = { pageUrl };         
            try
            {
                // Static call: Method.invoke ignores the class object passed as target.
                proxyInformation = 
                    methodLookup.invoke(proxyClass, parametersLookup);
            }
            catch(IllegalAccessException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke proxy method: "+lookupMethodName);
                }
            }
            catch(InvocationTargetException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke proxy method: "+lookupMethodName);
                }
            }
        }
        
        return proxyInformation;
    }


    /**
     * Retrieve proxy settings from a Java 1.5/1.6+ plugin
     */
    private String
    proxyFromJava15Selector()
    {
        String value;
        
        // Check whether we are dealing with Version 1.5/1.6 plugin
        value = System.getProperty(NO_DOT_VERSION_KEY);
        // Without the version property this route does not apply; only values starting with "15"
        // or "16" go on, e.g. "16" passes and "14" returns null.
        if (value == null)
            return null;
        if (! (value.startsWith("15") ||  value.startsWith("16")) )
            return null;
        
        String proxyStr = null;
        
        try
        {
            // Use reflection to access java.net.URI, ProxySelector, Proxy etc.

            context.log(1,"Plugin version 1.5/1.6");

            // Parameter type list for the URI(String) constructor.
            Class[] lookupParm = new Class[1];
            Object proxySelectorObj = null;
            
            if(classString == null) { classString = loadClass("java.lang.String"); }
            lookupParm[0] = classString;

            // create URI Object
            Class   uriClass = Class.forName("java.net.URI");
            Constructor uriConst = uriClass.getConstructor(lookupParm);
            Object[] objParms = new Object[1];
            objParms[0] = pageUrl.toString();

            // A page URL that is not a valid URI makes the constructor fail; the exception reaches
            // the catch at the end and the result is null.
            Object uriObj = uriConst.newInstance(objParms);

            // call static factory method
            Class   proxySelector = Class.forName("java.net.ProxySelector");
            
            // getDefault is static, so the class object given to invoke is ignored.
            Method getProxySelector = proxySelector.getMethod("getDefault", null);
            if (getProxySelector != null)
                proxySelectorObj = getProxySelector.invoke(proxySelector,null);
            // Call select method on ProxySelector
            Class[] lookupParm1 = new Class[1];
            lookupParm1[0] = uriClass;

            Method proxySelect = proxySelector.getMethod("select", lookupParm1);
            if (proxySelect != null ) {
                // call the select method on proxyselector obj
                Object obj = proxySelect.invoke(proxySelectorObj, uriObj);
                
                // get the first entry
                Class   intfList = Class.forName("java.util.List");
                // Only the first Proxy returned by select is used; an empty list makes get(0)
                // throw, which gives null.
                Method none = intfList.getMethod("get", new Class[] {Integer.TYPE});
                if (none != null) {
                    Object proxyObj = none.invoke(obj, new Object[] {new Integer(0)});
                    context.log(1,"Proxy " + proxyObj);

                    Class   proxyClass = Class.forName("java.net.Proxy");
                    // Proxy.address() is null for a direct entry, and the null check further down
                    // then leaves the result null.
                    Method  type = proxyClass.getMethod("address", null);

                    if (type != null) {
                        // get the address
                        context.log(1,"Addr " + type);

                        Object addr = type.invoke(proxyObj, null);
                        // Get hostname & port
                        Class inetSocketaddrClass = Class.forName("java.net.InetSocketAddress");
                        Method getHostName = inetSocketaddrClass.getMethod("getHostName", null);
                        Method getPort = inetSocketaddrClass.getMethod("getPort", null);
                        // The result has the form "hostname:port", e.g. "gate:8080";
                        // InetSocketAddress.getHostName may do a reverse lookup when the address
                        // was given as an IP.
                        if (addr != null) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append((String)getHostName.invoke(addr, null));
                            buffer.append(":");
                            buffer.append(((Integer)getPort.invoke(addr, null)).toString());

                            proxyStr = buffer.toString();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Reflective and runtime failures are logged at level 1 and give null; Errors such as
            // the NoClassDefFoundError from loadClass are not caught here.
            context.log(1,"Exception " + e);
        }
        
        return proxyStr;
    }        

    //
    // Do the real work of setting things up for SOCKS handling
    // Prereq - we know we have some sort of a proxy
    private void
    applySocksProxy(String token) 
    {
        // Before a SOCKS entry is applied, the current plugin route for the page URL is checked,
        // and a "direct" answer stops the method here.
        String myLine = proxyFromJava15Selector();
        if (myLine != null) {
            if (myLine.equalsIgnoreCase("direct")) {
                if(context.shouldLog(1)) {
                    context.log(1, "Detected direct connection, ignoring Socks settings");
                }
                return;
            }
        }
        
        Object proxyInformation = null;

        // The plugin manager is asked only when the ProxySelector route gave nothing; the plugin
        // handler is asked whenever no information is at hand yet.
        if (myLine == null)
            proxyInformation=proxyFromPluginManager();
            
        if(proxyInformation==null)
        {
            proxyInformation=proxyFromPluginHandler();
        }
            
        // No information from either plugin class is treated like a direct connection, so the
        // SOCKS entry is ignored.
        if(proxyInformation!=null)
        {                
            // The information object's toString is compared with "direct" case-insensitively.
            String servers = proxyInformation.toString();
            if (servers.equalsIgnoreCase("direct") ) {
                if(context.shouldLog(1)) {
                    context.log(1, "Detected direct connection, ignoring Socks settings");
                }
                return;
            }
        }
        else
        {
            if(context.shouldLog(1)) {
                context.log(1, "Detected direct connection, ignoring Socks settings");
            }
            return;
        }

        // Tokens without the socks= prefix pass the checks above but change nothing.
        if(token.startsWith(SOCKS_PREFIX))
        {
            int colonPos;
            String proxy = null;
            // 1080 is the standard SOCKS port, kept when the entry gives none.
            int port = 1080;
            String host = null;            
            
            // proxy is the text after "socks=", e.g. "sk:1081" from "socks=sk:1081".
            proxy = token.substring(SOCKS_PREFIX.length());
            
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Detected SOCKS proxy: "+proxy);
            }
            
            colonPos = proxy.indexOf(':');
            
            if(colonPos != -1)
            { 
                host = proxy.substring(0, colonPos);
                // "sk:1081" gives host sk and port 1081; a non-numeric port makes parseInt throw
                // NumberFormatException, which leaves through the callers to detectProxyMode's
                // catch.
                port = Integer.parseInt(proxy.substring(colonPos+1));
            }
            else
            {
                // No port given: the whole entry is the host, on the default port
                host = proxy;
            }

            if(context.shouldLog(1))
            {
                context.log(1,
                            "SOCKS proxy, host: "+host+", port: "+port);
            }
            
            /* Check if there is a definition for socks proxy in the system */
            String socksServer = System.getProperty(SOCKS_HOST_KEY);
            
            // An existing non-empty socksProxyHost is kept, so a SOCKS proxy already set on the
            // JVM wins over the plugin entry; the authenticator below is set up in either case.
            if(socksServer==null || socksServer.length()==0)
            {
                // The SOCKS keys are added to the live system property set, which is then
                // installed again with setProperties.
                Properties props = System.getProperties();
                
                if(context.shouldLog(1))
                {
                    context.log(1,
                                "Setting SOCKS proxy: "+host+":"+port);
                }                

                props.put(SOCKS_HOST_KEY, host);
                // The port key is written only for a non-default port, leaving 1080 to the JVM's
                // own SOCKS default.
                if(port!=1080)
                {
                    // System properties are only visible through getProperty when stored as strings
                    props.put(SOCKS_PORT_KEY, Integer.toString(port));
                }
                System.setProperties(props);
            }
            
            if(context.shouldLog(1))
            {
                context.log(1,
                            "Setting authenticator");
            }
            
            try
            {   
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Looking for authenticator class: "+AUTH_CLASS_NAME);
                }
                
                Class authenticatorClass = Class.forName(AUTH_CLASS_NAME);
            
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Looking for authenticator method: "+AUTH_METHOD_NAME);
                }
                
                // Loaded here as well, because this point can be reached without
                // proxyFromJava15Selector having loaded the String class.
                if(classString == null) { classString = loadClass("java.lang.String"); }
                Class[] parametersMethod = { classString };
                Object[] arguments = { host };
                Method method = authenticatorClass.getMethod(AUTH_METHOD_NAME, parametersMethod);
                // getAuthenticator is invoked statically with the SOCKS host as its only argument,
                // and its return value is discarded.
                method.invoke(authenticatorClass, arguments);
                
            }
            catch(ClassNotFoundException e)
            { 
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to find authenticator class: "+AUTH_CLASS_NAME);
                }
            }
            catch(NoSuchMethodException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to find authenticator method: "+AUTH_METHOD_NAME);
                }
            }
            catch(IllegalAccessException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke authenticator method: "+AUTH_METHOD_NAME);
                }
            }
            catch(InvocationTargetException e)
            {
                if(context.shouldLog(1))
                { 
                    context.log(1,
                                "Unable to invoke authenticator method: "+AUTH_METHOD_NAME);
                }
            }
        }
    } // applySocksProxy

    //
    // Loads a class by name, turning a missing class into an error
    static Class 
    loadClass(String str)
    {
        try
        {
            // ClassNotFoundException becomes NoClassDefFoundError, an Error, so it passes through
            // the callers' catch (Exception) blocks.
            return Class.forName(str);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

} // ProxyDetector
