/*
 * Parses proxy descriptors and opens HTTP CONNECT tunnels through a proxy, with Basic proxy
 * authentication. getProxyEntries splits the configured proxy list into descriptors, and the
 * constructor turns one descriptor into a type, host and port. connectViaProxy sends CONNECT on a
 * socket already open to the proxy, and on a 407 with a Basic challenge it gets credentials
 * through resolveProxyCredentials. Credentials that lead to a 2xx answer go into a static table
 * keyed by proxy name and port, which every later tunnel to that proxy uses.
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.q.pkginfo.Base64Encoder;
import com.lorranix.tta.client.dialogs.SecondTierLoginDialog;
import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.AwtHelper;
import com.lorranix.tta.client.platform.LoginApplet;
import com.lorranix.tta.client.platform.TextUtil;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

// TODO: Add SOCKS support.
public class ProxyConfig {

	private String host;
	/**
	 * Stays -1 when the descriptor has no port or a port that does not parse.
	 */
	private int port = -1;
	/**
	 * 1 for PROXY, 2 for SOCKS and 0 for anything else, which RoutedSocket treats as a direct
	 * connection.
	 */
	private int		type;
	final static public String proxyAuthPrefix = "Proxy-Authorization: Basic ";	

	private final static String proxyAuthenticateHeader  = "Proxy-Authenticate:";
	private final static String basicScheme  = "Basic";
	
	/**
	 * Maps "proxyName:proxyPort" to "user:password"; it is static, so every thread and connection
	 * shares it.
	 */
	static Hashtable credentials = new Hashtable();	
	
	public static void putCredentials(String proxyName, String credentialVal) {
		credentials.put(proxyName, credentialVal);
	}
	
	public static String getCredentials(String proxyName) {
		return (String)credentials.get(proxyName);
	}
	
	/**
	 * Example: "PROXY gw:8080" gives type 1, host "gw" and port 8080. substring(6) skips the
	 * keyword and one separator, so a bare "PROXY" throws StringIndexOutOfBoundsException.
	 */
	public ProxyConfig(String descriptor)
		throws NumberFormatException, StringIndexOutOfBoundsException {
		String hostPort = null;
		
		descriptor = TextUtil.decodeEncodedText(descriptor).trim();
		
		if (descriptor.startsWith("PROXY")) {
			hostPort = descriptor.substring(6);
			type = 1; // HTTP proxy
		} else if (descriptor.startsWith("SOCKS")) {
			hostPort = descriptor.substring(6);
			type = 2; // SOCKS proxy
		} else {
			type = 0; // direct connection
		}
		
		if (hostPort != null) {
			// Workaround for invalid proxy descriptor format.
			// Handle case of bogus hostname://host:port.
			hostPort = TextUtil.decodeEncodedText(hostPort.trim());
			int portIndex = 0;
			Object logMsgArgs[] = new Object[2];
			logMsgArgs[0] = hostPort;

			int slashslash = hostPort.indexOf("://");
			if (slashslash > -1) {
				hostPort = hostPort.substring(slashslash+3);
				logMsgArgs[1] = hostPort;
				Messages.logMessage("W2_ProxyFormat", logMsgArgs);
			}

			int colon = hostPort.indexOf(':');
			// Without a colon the whole text becomes the host and the port stays -1.
			if (colon<0) {
				host = hostPort;
				Messages.logMessage("E1_ProxyNoPort", logMsgArgs);
				return;
			}
			host = hostPort.substring(0, colon);
			String portString = hostPort.substring(colon + 1);
			// A port such as "abc" in "gw:abc" is logged and leaves port at -1.
			try {
				port = Integer.parseInt(portString);
			} catch (NumberFormatException e) {
				logMsgArgs[1] = portString;
				Messages.logMessage("E2_ProxyFormat", logMsgArgs);
			}
		}
	}

	public int getPort() {
		return port;
	}
	
	public String getHost() {
		return host;
	}
		
	public int getType() {
		return type;
	}
	
	/**
	 * Splits the list on ';' and trims each piece, so "PROXY gw:8080; DIRECT" yields two entries.
	 * The text after the last ';' is always added, even when it is empty, and a null list yields
	 * no entries.
	 */
	public static Enumeration getProxyEntries() {
		Vector proxyEntries = new Vector();
		
		String value = LoginApplet.getProxyServer();
		
		if (value != null) {
			value = TextUtil.urlDecode(value);
			int oldPos = 0;
			int pos = 0;
			do {
				pos = value.toString().indexOf(';', oldPos);
				if (pos >= 0) {
					proxyEntries.addElement(value.substring(oldPos, pos).trim());
					oldPos = pos +1;
				}
			} while (pos >= 0);
			 
			proxyEntries.addElement(value.substring(oldPos).trim());
		}

		return proxyEntries.elements();
	}

	// When the requestor needs to know the host and port on the client side
	public static Socket connectViaProxy(Socket socket, InetAddress address, int port, URL baseUrl, InetAddress proxyAddress, String proxyName, int proxyPort)
	throws IOException {
		String host = address.getHostName();
		return connectViaProxy(socket, host, port, baseUrl, proxyAddress, proxyName, proxyPort);
	}
	
	/**
	 * Sends CONNECT in a loop until the proxy answers 2xx; any other answer except a Basic 407
	 * throws IOException. Each Basic 407 gets new credentials, opens a fresh socket to
	 * proxyAddress and repeats, so the returned tunnel socket can differ from the one passed in.
	 */
	public static Socket connectViaProxy(Socket socket, String host, int port, URL baseUrl, InetAddress proxyAddress, String proxyName, int proxyPort)
	throws IOException {
		// Set when credentials are to be sent: saved ones, or new ones after a proxy challenge
		boolean credentialsFound = false;
		String credentials = "";
		
		String proxyKey = proxyName + ":" + proxyPort;
		
		String requestString = "";
		String firstLine;
		Vector responseLines = new Vector();
		
		String authString;
		boolean connected = false;
		
		try {
		do {
			OutputStream dout = socket.getOutputStream();
	        DataInputStream in = new DataInputStream(socket.getInputStream());
	        
			// Saved credentials are used on the first pass. After a 407 the flag is already set,
			// so the newly resolved credentials are sent instead.
			if (!credentialsFound) {
				String savedCredentials = getCredentials(proxyKey);
				
				if (savedCredentials != null && savedCredentials.length() > 0) {
					credentialsFound = true;
					credentials = savedCredentials;
				}
			}
			
			if (credentialsFound) {
				authString = Base64Encoder.encode(credentials.getBytes());
				requestString = "CONNECT "+host+":"+port+" HTTP/1.0\r\n"+
					proxyAuthPrefix+authString+"\r\n\r\n";
		        	
				// Cleared so that only another usable 407 can make the loop run again.
				credentialsFound = false;
			} else {
		        requestString = "CONNECT "+host+":"+port+" HTTP/1.0\r\n\r\n";
			}
								
	        byte[] buffer = new byte[requestString.length()];
	        // This String.getBytes form keeps the low eight bits of each char, sending one byte
	        // per character.
	        requestString.getBytes(0, requestString.length(), buffer, 0);
	
	        dout.write(buffer);
	        
	        String responseLine = "";
	        
	        firstLine = in.readLine();
	        if (firstLine == null) {
	            throw new IOException("Invalid response from proxy, connection closed");
	        }
	        responseLines.removeAllElements();
	        responseLines.addElement(firstLine);
	        
	        // Parse the first line of the response to make sure we got a valid response
	        StringTokenizer st = new StringTokenizer(firstLine);
	        
            if (st.countTokens() < 2) {
                throw new IOException(
                    "Invalid response from proxy, response missing information: \""
                        + firstLine + "\"");
            }

            if (!st.hasMoreElements()) {
                throw new IOException("Invalid response from proxy: \""
                        + firstLine + "\"");
            } else {
                String httpVer = (String) st.nextElement();

                if (!httpVer.startsWith("HTTP/1.")) {
                    throw new IOException(
                        "Invalid response from proxy, response must start with 'HTTP/1.': \""
                            + firstLine + "\"");
                }
            }

            if (!st.hasMoreElements()) {
				throw new IOException("Invalid response from proxy: \""+firstLine+"\"");
            } else {
                String responseCodeS = (String) st.nextElement();

                int responseCode = 0;

                try {
                    responseCode = Integer.parseInt(responseCodeS);
                } catch (NumberFormatException e) {
                    throw new IOException(
                        "Invalid response from proxy, response code is not valid: \""
                            + firstLine + "\"");
                }
                
                // Header lines are read up to the blank line that ends the response head, or to
                // end of stream, and are kept for offersBasicAuth and error logging.
                responseLine = in.readLine();
                
                while ((responseLine != null) && (responseLine.length() > 0)) {
                    responseLines.addElement(responseLine);
                    responseLine = in.readLine();
                }

                
                // TODO: Account for proxies providing 300s codes.
                boolean error = false;
                
				// Example: a 407 carrying "Proxy-Authenticate: Basic realm=x" sets
				// credentialsFound and the loop retries; a 407 without a Basic challenge is an
				// error.
				if (responseCode == 407) {
					credentialsFound = offersBasicAuth(responseLines, proxyName, proxyPort);
					
					if (credentialsFound == false) error = true;
				} else if (responseCode < 200 || responseCode > 299) { 
					error = true;
				} else {
					// Only credentials that were actually sent and accepted are stored.
					if (credentials.length() != 0)
						// Credentials are ok, store them.
						putCredentials(proxyKey, credentials);
				}
                
				if (error) {
					logProxyError(responseLines, proxyName, proxyPort);
					throw new IOException(firstLine);
				}
			}
			
			if (credentialsFound) {
				// The rejected credentials are passed in, so the dialog opens prefilled with them;
				// with "" the saved credentials, if any, are returned without asking.
				credentials = resolveProxyCredentials(proxyKey, baseUrl, credentials, proxyAddress.getHostName(), proxyPort);
				socket.close();
				// The retry runs on a new socket to the proxy rather than on the one that carried
				// the 407.
				socket = new Socket(proxyAddress, proxyPort);
			}
			
		} while (credentialsFound);
		connected = true;
		} finally {
			// Any failure, including a cancelled login, closes the current socket, which may be a
			// reopened one.
			if (!connected) {
				try {
					socket.close();
				} catch (IOException e) {
					// ignored
				}
			}
		}
		
		return socket;
	}
	
	
	public static void connectViaSocks(Socket socket, InetAddress address, int port)
		throws IOException {
		throw new IOException("SOCKS support not implemented");
	}
	
	/**
	 * Stops at the first header whose first token is "Proxy-Authenticate:" in any case and whose
	 * second token is "Basic"; name and scheme must be separate whitespace-delimited tokens. Each
	 * non-Basic challenge found before it is logged as unsupported.
	 */
	public static boolean offersBasicAuth(Vector responseLines,
											String proxyName, int proxyPort) {
		boolean basicAuth = false;
		
		Object logArgs[] = new Object[3];
		logArgs[0] = proxyName;
		logArgs[1] = Integer.toString(proxyPort);
		Messages.logMessage("I2_ProxyAuthNeeded", logArgs);
		
		for (int i = 0; i < responseLines.size(); i++) {
			String line = (String)responseLines.elementAt(i);
			StringTokenizer st = new StringTokenizer(line);
	        
	        if (st.countTokens() > 1) {
	        	String keyword = st.nextToken();
	        	boolean h = keyword.equalsIgnoreCase(proxyAuthenticateHeader);
	        	
	        	if (h) {
	        		keyword = st.nextToken();
	        		
	        		if (keyword.equalsIgnoreCase(basicScheme)) {
						basicAuth = true;
						
						logArgs[2] = line;
						Messages.logMessage("I3_ProxyAuthSupported", logArgs);
			    		break;
					} else {
						logArgs[2] = line;
						Messages.logMessage("E3_NoProxyAuthSupport", logArgs);						
					}
	        	}
	        }
		}

		return basicAuth;
	}
	
	/**
	 * Logs the whole response head, its lines joined with newlines, under the proxy name and port.
	 */
	public static void logProxyError(Vector responseLines,
										String proxyName, int proxyPort) {
		Object logArgs[] = new Object[3];
		logArgs[0] = proxyName;
		logArgs[1] = Integer.toString(proxyPort);
		StringBuffer sb = new StringBuffer();
		
		// Logging for the users sake
		for (int i = 0; i < responseLines.size(); i++) {
			sb.append((String)responseLines.elementAt(i));
			sb.append("\n");
		}
		
		logArgs[2] = sb.toString();
		Messages.logMessage("E3_ProxyErrored", logArgs);
	}
	
	/**
	 * Returns "user:password". Non-empty credentials are split at the first colon to prefill the
	 * dialog; with no colon both fields start blank. Empty credentials are replaced by saved ones
	 * without a dialog when saved ones exist. Otherwise the user is asked, and cancelling throws
	 * ConnectionException.
	 */
	public static String resolveProxyCredentials(String proxyKey, URL baseUrl, String credentials, String host, int port)
	throws IOException {
		boolean showLoginDialog = true;
		String userName = "";
		String password = "";
		Object logArgs[] = new Object[2];
		
		if (credentials != null && credentials.length() != 0) {
			int colon = credentials.indexOf(':');
			
			if (colon > -1) {
				userName = credentials.substring(0, colon);
				password = credentials.substring(colon + 1);
			}
		} else {
			String savedCredentials = getCredentials(proxyKey);
			
			if (savedCredentials != null && savedCredentials.length() != 0) {
				credentials = savedCredentials;
				showLoginDialog = false;
			}
		}
		
		if (showLoginDialog) {
			// Provide a dialog for the username/password
			Frame loginFrame = new Frame();
			logArgs[0] = Messages.getMessage("I0_LblProxyServer");
			logArgs[1] = proxyKey;
			
			// Request permission to open a top-level window
			Method m = AwtHelper.getEnablePrivilegeMethod();
			// The privilege method is invoked statically with "UniversalTopLevelWindow"; if it is
			// absent or the call fails, the dialog is still shown.
			if (m != null) {
				try {
					m.invoke(null, new Object[] {"UniversalTopLevelWindow"});
				} catch (Exception e) {
					// ignored
				}
			}
			
			SecondTierLoginDialog dialog = new SecondTierLoginDialog(loginFrame, baseUrl, userName, password, logArgs, false);
			
			dialog.show();
			
			// Only result 1 accepts the input; the frame is disposed on both paths.
			if (dialog.getResult() != 1) {
				loginFrame.dispose();
				// Cancel the connection attempt
				throw new ConnectionException(Messages.getMessage("I0_ProxyAuthCancelled"));
			} else {
				credentials = dialog.getUserName() + ":" + dialog.getPassword();
				loginFrame.dispose();

				logArgs[0] = host;
				logArgs[1] = Integer.toString(port+0);
				Messages.logMessage("I2_ProxyAuthAttempt", logArgs);
			}
		}
		
		return credentials;
	}

}
