package com.lorranix.tta.client.tcc.lwplugin.messages;

import com.lorranix.tta.client.tcc.lwplugin.parser.NoSuchParameterException;
import com.lorranix.tta.client.tcc.lwplugin.parser.SoapMethodCall;

import java.applet.Applet;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class TccSettings {
    /** The parameter name for the TCC arguments */
    public static final String TCC_ARGS_PARAM = "tccargs";
    /** The parameter name for the TCC directory */
    public static final String TCC_DIR_PARAM = "tccdir";
    /** The parameter name for the <b>port</b> property */
    public static final String PORT_PARAM = "Port";
    /** The parameter name for the <b>server</b> property */
    public static final String SERVER_PARAM = "Server";
    /** The parameter name for the <b>version</b> property */
    public static final String VERSION_PARAM = "Version";
    /** The parameter name for the <b>tcc_port</b> property */
    public static final String TCC_PORT_PARAM = "TCCPort";
    /** The parameter name for the <b>cookie</b> property */
    public static final String COOKIE_PARAM = "ConnectionCookie";
    /** The parameter name for the <b>security</b> property */
    public static final String SECURITY_PARAM = "Security";
    /** The parameter name for the <b>tcc_port_file</b> property */
    public static final String TCC_PORT_FILE_PARAM = "TCCPortFile";
    /** The parameter name for the <b>firewall_traversal</b> property */
    public static final String FIREWALL_TRAVERSAL_PARAM = "FirewallTraversal";
    /** The parameter name for the <b>tsplicensed</b> property */
    public static final String TSP_LICENSED_PARAM = "TSPLicensed";
    /**
		The parameter name for the image base.
	*/
	public static final String IMAGE_BASE_PARAM = "ImageBase";
    /** The value which the <b>security</b> property should have if
		transport security is to be used (i.e. SSL/TLS). */
    public static final String SSL_VALUE = "ssl";
    /** The value of the <b>security</b> property when transport security
		is not used.
	*/
    public static final String STD_VALUE = "std";

    private static boolean privilegeChecked = false;
    private static Method enablePrivilegeMethod = null;

    private String connectionCookie;
    private File portFile;
    private int tccPort;
    private String server;
    private int port;
    private boolean ssl = false;
    private String version;
    private boolean tccDirReady = false;
    private String tccArgs;
    private String tccDirPath;
    private String tccDirOverride;
	private boolean firewallTraversal = false;
	private boolean tspLicensed = false;

    /**
       Access the value of the connection cookie.
	   
       @return connection cookie.
    */
    public final String getConnectionCookie() {
	return connectionCookie;
    }

    /**
       Access the value of the connection cookie.
	   
       @return connection cookie.
    */
    public final String getCookie() {
    	return connectionCookie;
    } 

    /**
       Access portFile property: holds location of the file where TCC port number will be written.
	   
       @return portFile
    */
    public final File getPortFile() { return portFile; }

    /**
       Access TCC port.
	   
       @return TCC port
    */
    public final int getTccPort() { return tccPort; }

    /**
       Access server name.
	   
	   @return server name.
    */
    public final String getServer() { return server; }

    /**
       Access server port.
	   
       @return server port.
    */
    public final int getPort() { return port; }

    /**
       Check whether transport security (SSL/TLS) is wanted.
	   
       @return SSL use flag.
    */
    public final boolean isSsl() { return ssl; }

    /**
      Access TCC version:
	  
      @return TCC version number.
    */
    public final String getVersion() { return version; }

    /**
       Check whether firewall_traversal is wanted.
	   
       @return firewall_traversal flag.
    */
    public final boolean isFirewallTraversal() { return firewallTraversal; }

    /**
       Check whether tsp_license is wanted.
	   
       @return tsp_licensed flag.
    */
    public final boolean isTspLicensed() { return tspLicensed; }

	/**
	   Get the error dispatcher that we use to show errors.
	   
	   @return error dispatcher
	*/
	public abstract MessageSource getDispatcher();
	
	/**
       Display an error using the current error dispatcher.
	   
       @param messageName message name of the error to be displayed. 
    */
    public final void dispatch(String messageName) {
    	dispatchWithArgs(messageName, null);
    }

	/**
       Display an error using the current error dispatcher.
	   
        @param messageName message name of the error to be displayed. 
        @param messageArguments arguments to be fed within the error message. 
    */
    public final void dispatchWithArgs(String messageName, Object[] messageArguments) {
        Method method = getEnablePrivilegeMethod();

        if (method != null) {
            try {
                method.invoke(null, new Object[] {"UniversalTopLevelWindow"});
            } catch (Exception ex) {}
        }
        ErrorDialog.showError(getDispatcher(), messageName, messageArguments);
    }

    /**
       Access the TCC directory path, creating the directory if needed.
		   
       @return TCC directory (path)
       @exception LwPluginException when the directory can't be determined.
    */
    public final String getTccDirectory() throws LwPluginException {
        String tccDirectory;

        if (tccDirOverride != null) {
            tccDirectory = tccDirOverride;
        } else {
            tccDirectory = tccDirPath;
		}
        if (tccDirectory == null) {
        	if (version == null) {
                throw new LwPluginException("Missing version number");
            }
            String tempDir = TempDirectories.findUserTempDir();
            String sep     = TempDirectories.getFileSeparator();

            if (tempDir == null) {
               throw new LwPluginException("Can't determine user's temp directory");
            }
            StringBuffer buffer = new StringBuffer(tempDir);
			buffer.append(sep);
			buffer.append("tcc");
			buffer.append(sep);
			buffer.append(version);
            tccDirPath = buffer.toString();
            tccDirectory = tccDirPath;
        }
        if (!tccDirReady) {
            Method method = getEnablePrivilegeMethod();
            
            if (method != null) {
                try {
                    method.invoke(null, new Object[] {"UniversalFileRead"});
                    method.invoke(null, new Object[] {"UniversalFileWrite"});
                } catch (Exception ex) {}
            }
            File dir = new File(tccDirectory);

            if (!dir.exists()) {
                dir.mkdirs();
            }
            tccDirReady = true;
        }

        return tccDirectory;
    }

	/**
	  Get a string parameter from the applet
	  
      @param applet applet from where parameter value will be obtained. 
      @param name parameter name
      @param defaultValue default value
	  
      @return the parameter value or the default value (if name is not found).
	*/
	protected final String getAppletParameter(Applet applet, 
											  String name, 
											  String defaultValue) {
		if (applet != null && name != null) {
			String value = applet.getParameter(name);
	
			if (value != null) {
				// ConnectionCookie is not url-encoded: it is passed on as it stands
				if (name.equalsIgnoreCase(COOKIE_PARAM)) {
					return value;
				}
				return TempDirectories.urlDecode(value);
			}
		}
		return defaultValue;
	}

    /**
       Check whether the argument array includes a given argument.

	   @param args array of arguments
       @param argName name of the argument which we need to check
       @return <code>true</code> if arugment exists or <code>false</code> otherwise
    */
    private boolean hasArg(String[] args, String argName) {
        int index = indexOfArg(args, argName);

        if (index < 0) {
            return false;
        } else {
        	return true;
        }
    }

    /**
       Return the index of a given argument name in the given array of arguments.

       @param args array of arguments
       @param argName name of the argument which index will be returned
       @return index where argument was found
    */
    private int indexOfArg(String[] args, String argName) {
        if (args == null || argName == null) {
            return -1;
        }

        int length = args.length;

        for (int i = 0; i < length; i++) {
            try {
            	String arg = args[i];
            	if (arg != null) {
            		
					if ((arg.length() > 0) && (arg.charAt(0) == '-')) {
						arg = arg.substring(1);
					}
					if (arg.equalsIgnoreCase(argName)) {
						return i;
					}
            	}                    
            } catch (NullPointerException npe) {}
        }
        return -1;
    }

    /**
	   Get the value of a named argument.
	   
	   @param args array of arguments
       @param argName name of the argument to be found
       @param defaultValue default value of the argument
       @return the argument following the name, or the default value.
    */
    protected final String getArgument(String[] args, String argName, String defaultValue) {
        int index = indexOfArg(args, argName);

        if (index >= 0) {
            int next = index + 1;

            if (next < args.length) {
            	return args[next];
            }
		}
		return defaultValue;
    }

    /**
       Get an integer value from a string, with a default.
	   
       @param value string to parse
	   @param defaultValue default value of expected values
	   @return parsed value or default.
	*/
	private int parseInt(String value,
						 int defaultValue) {
		if (value != null) {
			if (value.length() > 0) {
				try {
					return Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					DebugLog.logExceptionWithMessage(value + " is not a valid int value",
													 ex);
				}
			}
		}
		return defaultValue;
	}

    /**
	   Get an integer property from an applet parameter, with a default.
	   
       @param applet applet containing the parameter  
       @param paramName name of the parameter 
	   @param defaultValue default value of expected values
	   @return parsed value or default.
	*/
	protected final int getAppletInt(Applet applet, 
									 String paramName, 
									 int defaultValue) {
		String value = getAppletParameter(applet, paramName, null);
	
		return parseInt(value, defaultValue);
	}

    /**
	   Get a boolean property from an applet parameter.
	   
       @param applet applet containing the parameter
	   @param paramName name of the parameter whose value will be obtained
	   @param defaultValue not used
	   @return <code>true</code> if the parameter is "true", "yes", "on" or "1", otherwise <code>false</code>.
	*/
	protected final boolean getAppletBoolean(Applet applet, 
											 String paramName, 
											 boolean defaultValue) {
	    String value = getAppletParameter(applet, paramName, null);

            if (value == null) {
               return false;
            } else if (value.equalsIgnoreCase("true") ||
                       value.equalsIgnoreCase("yes") ||
                       value.equalsIgnoreCase("on")  ||
                       value.equals("1")) {
               return true;
            } else {
               return false;
            }
	}

	/**
       Parse int argument.
	   
	   @param args array of arguments
	   @param name name of the argument
	   @param defaultValue default value to be returned.
	   @return parsed int value or default.
	*/
    protected final int getArgInt(String[] args, String name, int defaultValue) {
		return parseInt(getArgument(args, name, null), defaultValue);
    }

	/**
       Parse url.
	   
	   @param urlString url string
	   @param baseURL base applet url
	   @param defaultURL default applet url
	   @return parsed url or default.
	*/
    private URL parseUrl(String urlString, URL baseURL, URL defaultURL) {
		if (urlString != null) {
			
		    try {
			if (baseURL == null) {
			    return new URL(urlString);
			} else {
			    return new URL(baseURL, urlString);
			}
		    } catch (MalformedURLException ex) {
			DebugLog.logExceptionWithMessage(urlString + " is not a valid URL", ex);
		   }
		}
		return defaultURL;
    }

	/**
       Get the url from an applet parameter, with a default.
	   
	   @param applet applet that contains the parameter
	   @param name parameter name 
	   @param defaultValue default applet url
	   @return parsed url or default.
	*/
    protected final URL getAppletUrl(Applet applet, String name, URL defaultValue) {
		URL documentBase = applet.getDocumentBase();
		return getAppletUrlOr(applet, name, documentBase, defaultValue);
    }

    /**
       Get the url from an applet parameter, with an alternate base.
	   
       @param applet applet that contains the parameter
       @param name parameter name
       @param baseURL base applet url
       @param defaultValue other default applet url
       @return parsed url or other default.
    */
    protected final URL getAppletUrlOr(Applet applet, String name, URL baseURL, URL defaultValue) {
		return parseUrl(getAppletParameter(applet, name, null),
						baseURL,
						defaultValue);
    }

    /**
       Get a URL from a named command-line argument.
	  
	   @param args array of arguments
       @param argName name of the argument
       @param baseURL base applet URL
       @param defaultValue other default applet url
       @return parsed URL or default value.
    */
    protected final URL getArgUrl(String[] args, String argName, URL baseURL, URL defaultValue) {
		return parseUrl(getArgument(args, argName, null), baseURL, defaultValue);
    }

	/**
       Resolve a filename, relative to the TCC directory.
	   
       @param filename name of file which location will be resolved.
       @param defaultFile default value
       @return path of the resolved file
	*/
	private File resolveFile(String filename, File defaultFile) {
        if (filename != null) {
			Method method = getEnablePrivilegeMethod();
		
			if (method != null) {
				try {
					method.invoke(null, new Object[] {"UniversalFileRead"});
					method.invoke(null, new Object[] {"UniversalFileWrite"});
				} catch (Exception ex) {}
			}
            File file = new File(filename);

            if (file.isAbsolute()) {
                return file;
            } else {
                try {
                	StringBuffer buffer = new StringBuffer(getTccDirectory());
        			buffer.append(TempDirectories.getFileSeparator());
        			buffer.append(filename);
                    return new File(buffer.toString());
                } catch (LwPluginException ex) {
					DebugLog.logInfo("Can't determine TCC directory in which to place " +
									 filename);
                }
            }
        }
		return defaultFile;
	}

    /**
       Get a file which is relative to the TCC directory.
	   
       @param applet applet that contains the parameter
       @param name parameter name
       @param defaultValue default file
       @return resolved file or default value.
    */
    protected final File getAppletFile(Applet applet, String name, File defaultValue) {
		return resolveFile(getAppletParameter(applet, name, null),
						   defaultValue);
    }

	/**
       Get a file which is relative to the TCC directory.
	   
       @param args array of arguments
       @param argName name of the argument
	   @param defaultValue default value of the arguments (if argument is not found)
       @return resolved file or default value.	   
	*/
	protected final File getArgFile(String[] args, String argName, File defaultValue) {
		return resolveFile(getArgument(args, argName, null),
						   defaultValue);
	}

	/**
       Get settings from applet parameters.
	   
       @param applet applet that contains the parameter
	*/
    protected void readApplet(Applet applet) {
        setTccPort(getAppletInt(applet, TCC_PORT_PARAM, tccPort));
        setPort(getAppletInt(applet, PORT_PARAM, port));
		setServer(getAppletParameter(applet, SERVER_PARAM, server));
		setVersion(getAppletParameter(applet, VERSION_PARAM, version));
		setConnectionCookie(getAppletParameter(applet, COOKIE_PARAM, connectionCookie));
		setSecurity(getAppletParameter(applet, SECURITY_PARAM, null));
		setFirewallTraversal(getAppletBoolean(applet, FIREWALL_TRAVERSAL_PARAM, isFirewallTraversal()));
		setTspLicensed(getAppletBoolean(applet, TSP_LICENSED_PARAM, isTspLicensed()));
		setTccDirOverride(getAppletParameter(applet, TCC_DIR_PARAM, tccDirOverride));
		setPortFile(getAppletFile(applet, TCC_PORT_FILE_PARAM, portFile));
        setTccArgs(getAppletParameter(applet, TCC_ARGS_PARAM, tccArgs));
    }

    /**
	   Setup TCC according to command-line arguments.
	   
	   @param args array of arguments
    */
    protected void readArgs(String[] args) {
		setTccPort(getArgInt(args, "tccport", tccPort));
        setPort(getArgInt(args, "port", port));
        setServer(getArgument(args, "server", server));
        setVersion(getArgument(args, "version", version));
        setConnectionCookie(getArgument(args, "SO-Id", connectionCookie));
        setSsl(hasArg(args, "secure"));
		setFirewallTraversal(hasArg(args, "FirewallTraversal"));
		setTspLicensed(hasArg(args, "TSPLicensed"));
        setPortFile(getArgFile(args, "portfile", portFile));
    }

    /**
       Set relevant TCC parameters from a SoapMethodCall.
	   
       @param call SoapMethodCall containing parameters to be set.
    */
    protected void readParams(SoapMethodCall call) {
        try {
            setPort(call.getInt("port"));
        } catch (NoSuchParameterException nspe) {}
        try {
            setServer(call.getString("server"));
        } catch (NoSuchParameterException nspe) {}
        try {
            setVersion(call.getString("version"));
        } catch (NoSuchParameterException nspe) {}
        try {
            setConnectionCookie(call.getString("connectioncookie"));
        } catch (NoSuchParameterException nspe) {}
        try {
            setSsl(call.getBoolean("secure"));
        } catch (NoSuchParameterException nspe) {}
		try {
			setFirewallTraversal(call.getBoolean("firewalltraversal"));
		} catch (NoSuchParameterException nspe) {}
		try {
			setTspLicensed(call.getBoolean("tsplicensed"));
		} catch (NoSuchParameterException nspe) {}
    }

    /**
	   Set connection cookie provided to TCC.
	   @param connectionCookie connection cookie
	*/
    protected final void setConnectionCookie(String connectionCookie) { this.connectionCookie = connectionCookie; }

	/**
      Set connection cookie provided to TCC.
      @param connectionCookie connection cookie
    */
    protected final void setCookie(String connectionCookie) { this.connectionCookie = connectionCookie; }

    /**
	   Set server name.
	   
	   @param server server name
	*/
    protected final void setServer(String server) { this.server = server; }

    /**
	   Set server port.
	   
	   @param port server port
	 */
    protected final void setPort(int port) { this.port = port; }

	/**
	   Set whether SSL/TLS is used.
	   
	   @param security <code>true</code> if SSL/TLS connections are required.
    */
    protected final void setSsl(boolean security) { this.ssl = security; }

    /**
	   Set whether SSL/TLS is used (based on a security string).
	   
	   @param security security string. If string is 'ssl' then SSL/TLS is used.
    */
    protected final void setSecurity(String security) {
    	ssl = security != null && security.equalsIgnoreCase(SSL_VALUE);
    }

	/**
	   Set whether SSL/TLS is used (using an int flag).
	   
	   @param security security flag. If flag is non-zero then SSL/TLS is used.
    */
    protected final void setSslMode(int security) {
        ssl = security != 0;
    }

   /**
	   Set TCC version. This also determines the default TCC directory.
	   
       @param version TCC version.
    */
    protected final void setVersion(String version) {
        this.version = version;
        this.tccDirPath = null;
        this.tccDirReady = false;
    }

    /**
	   Get the additional TCC arguments.
	   
       @return additional arguments.
    */
    protected final String getTccArgs() { return tccArgs; }

    /**
	   Set the additional TCC arguments.
	   
       @param args additional arguments.
    */
    protected final void setTccArgs(String args) { this.tccArgs = args; }

    /**
	   Set the TCC directory path, overriding the default one.
		   
       @param path TCC directory path.
    */
    protected final void setTccDirOverride(String path) { this.tccDirOverride = path; }

	/**
	   Set the name of the file where the TCC port number will be written.
	   
	   @param filename file name.
	*/
	protected final void setPortFileName(String filename) {
		portFile = resolveFile(filename, portFile);
    }

    /**
       Set the file where the TCC port number will be written.
	   
       @param portFile portFile
    */
    protected final void setPortFile(File portFile) {
	this.portFile = portFile;
    }

    /**
       Set TCC port.
	   
       @param port TCC port
    */
    protected final void setTccPort(int port) {
	tccPort = port;
    }

    /**
	   Set whether firewall_traversal is required.
	   
	   @param value <code>true</code> if firewall_traversal is requested or <code>false</code> otherwise.
    */
    protected final void setFirewallTraversal(boolean value) { this.firewallTraversal = value;  }

	/**
	   Set the tsp_licensed flag.
	   
	   @param value tsp_licensed flag.
    */
    protected final void setTspLicensed(boolean value) { this.tspLicensed = value;  }

	/**
	   Append settings in string buffer which will be used to display all TCC settings and its respective values. 

      @param buffer TCC settings (name and value) to be displayed.
    */
    protected void appendSettings(StringBuffer buffer) {
        appendSettingInt(buffer, PORT_PARAM, getPort());
        appendSettingString(buffer, SERVER_PARAM, getServer());
        appendSettingString(buffer, VERSION_PARAM, getVersion());
        appendSettingInt(buffer, TCC_PORT_PARAM, getTccPort());
        appendSettingString(buffer, COOKIE_PARAM, getConnectionCookie());
        appendSettingString(buffer, SECURITY_PARAM, isSsl() ? SSL_VALUE : STD_VALUE);
        appendSettingObject(buffer, TCC_PORT_FILE_PARAM, getPortFile());
        appendSettingBoolean(buffer, FIREWALL_TRAVERSAL_PARAM, isFirewallTraversal());
        try {
            appendSettingString(buffer, "TCC installation directory", getTccDirectory());
        } catch (LwPluginException lpe) {}
    }

    /**
	   Append a named setting (whose value is an object) to a StringBuffer.
	   
	   @param buffer StringBuffer
	   @param name name of the parameter
	   @param value value of the parameter
	*/
    protected void appendSettingObject(StringBuffer buffer, String name, Object value) {
		appendSettingString(buffer, name, value == null ? "null" : value.toString());
    }

    /**
       Append a named setting (whose value is a string) to a StringBuffer.
	   
       @param buffer StringBuffer
       @param name name of the parameter
       @param value value of the parameter
    */
    protected void appendSettingString(StringBuffer buffer, String name, String value) {
		buffer.append('\t');
		buffer.append(name);
		buffer.append(" = ");
		buffer.append(value);
		buffer.append('\n');
    }

	/**
	   Append a named setting (whose value is an int) to a StringBuffer.
	   
	   @param buffer StringBuffer
	   @param name name of the parameter
	   @param value value of the parameter
	*/
    protected void appendSettingInt(StringBuffer buffer, String name, int value) {
		buffer.append('\t');
		buffer.append(name);
		buffer.append(" = ");
		buffer.append(value);
		buffer.append('\n');
    }

	/**
	   Append a named setting (whose value is a boolean flag) to a StringBuffer.
	   
	   @param buffer StringBuffer
	   @param name name of the parameter
	   @param value value of the parameter
	*/
	protected void appendSettingBoolean(StringBuffer buffer, String name, boolean value) {
		buffer.append('\t');
		buffer.append(name);
		buffer.append(" = ");
		buffer.append(value ? "true" : "false");
		buffer.append('\n');
	}

	/**
	   Return the Netscape PrivilegeManager.enablePrivilege method, used to request
	   special permissions, if it is available.
	   
	   @return the enablePrivilege method, or <code>null</code> if not available
	*/
	public static Method getEnablePrivilegeMethod() {
		if (!privilegeChecked) {
			privilegeChecked = true;
			try {
				String vendor = System.getProperty("java.vendor");
				if (vendor != null) {
					if (vendor.startsWith("Netscape")) {
						Class privilegeManagerClass = Class.forName("netscape.security.PrivilegeManager");
						Class stringClass = Class.forName("java.lang.String");
						enablePrivilegeMethod = privilegeManagerClass.getMethod("enablePrivilege",
																				new Class[] { stringClass });
					}
				}
			} catch (Exception ex) {}
		}
		return enablePrivilegeMethod;
	}
}
