/*
 * Opens client sockets to a host and port, either plainly through the configured proxies or
 * through a connector class loaded by name. It then hands the socket to SocksProxyClient together
 * with any route registered for the base URL. Every openSocket overload ends in openRoutedSocket,
 * which rewrites the port, applies the route's first hop and picks a branch by route mode; mode 0
 * consults a one-time probe of the server for a secure port. Route mode, the last connected port,
 * the forced port and the probe result are static, so every connection in the process shares them
 * until reset().
 */
package com.lorranix.tta.client.bootstrap;

import com.lorranix.tta.client.messages.Messages;
import com.lorranix.tta.client.platform.ConnectionSpec;
import com.lorranix.tta.client.platform.SocksProxyClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class RoutedSocket {
	// Server responses to secure probing
	final static protected String securePortPrefix = "SECUREPORT=";
	final static protected String randomSeedPrefix = "RANDOMSEED=";
	
	private static Hashtable baseRoutes;
	
	public final static int NO_PORT = -1;
	public final static int DEFAULT_TUNNEL_PORT = 3144;
	public final static int LEGACY_SECURE_PORT = 5307;
	
	/**
	 * 0 means unrouted, 1 uses proxies, and 2 and 3 use the connector class; an SSL first hop also
	 * forces 3.
	 */
	protected static int routeMode;
	/**
	 * Mode recorded by the last proxy or direct connection; getEffectiveMode reports it while
	 * routeMode is 0.
	 */
	protected static int directRouteMode;
	protected static int forcedPort = NO_PORT;
	/**
	 * Set after a successful connection, after which applyForcedPort steers later requests to this
	 * port.
	 */
	protected static int connectedPort = NO_PORT;
	protected static boolean secureServerFound = false;
	/**
	 * Stays true until a probe has read the server's answer, so a failed probe is retried on the
	 * next connection.
	 */
	protected static boolean secureProbePending = true;
	/**
	 * Replaced only by a positive RANDOMSEED value from the probe.
	 */
	protected static int randomSeed = 20;
	
	protected Socket socket = null;
	
	protected Object[] messageArgs = new Object[3];
	
	/**
	 * Also makes the next connection probe again; randomSeed and the cached connector classes keep
	 * their values.
	 */
	public static void reset() {
		setRouteMode(0);
		setDirectRouteMode(0);
		setForcedPort(NO_PORT);
		setConnectedPort(NO_PORT);
		secureProbePending = true;
	}
	
	public static void setRouteMode(int routeMode) {
		RoutedSocket.routeMode = routeMode;
	}

	public static int getRouteMode() {
		return routeMode;
	}
	
	public static boolean isRouted() {
		return (routeMode==0?false:true);
	}
	
	public static int getEffectiveMode() {
		return isRouted()?getRouteMode():directRouteMode;
	}
	
	public static void setForcedPort(int forcedPort) {
		RoutedSocket.forcedPort = forcedPort;
	}
	
	public static int getForcedPort() {
		return forcedPort;
	}
	
	public void setNoDelay(boolean on) {
		try {
			socket.setTcpNoDelay(on);
		} catch (SocketException e) {
			// Do nothing. This is an optimisation.
		}
	}
	
	static Class primaryTspClass;
	static Class secondaryTspClass;
	
	/**
	 * Loads each connector class once and caches it: secure selects LoggingSecureConnector,
	 * otherwise SecureConnector. A failed load surfaces as NoClassDefFoundError from loadClass.
	 */
	public static Class getTspClass(boolean secure)
	throws ClassNotFoundException {
		
		String tspClassName;
		
		
		if (secure) {
			if (primaryTspClass != null) {
				return primaryTspClass;
			}
			tspClassName = "com.lorranix.tta.client.certificates.LoggingSecureConnector";
			return primaryTspClass = loadClass(tspClassName);
		} else {
			if (secondaryTspClass != null) {
				return secondaryTspClass;
			}
			tspClassName = "com.lorranix.tta.client.certificates.SecureConnector";
			return secondaryTspClass = loadClass(tspClassName);
		}
	}

	static public Socket openSocket(String host, int port)
	throws IOException {
		return openSocket(host, port, (URL) null);
	}
	
	static public Socket openSocket(String host, int port, URL baseUrl)
	throws IOException {
		return openSocket(host, port, baseUrl, false);
	}
	
	public static Socket openSocket(String host, int port, URL baseUrl, boolean useProxy)
	throws IOException {
		return openSocket(host, port, false, baseUrl, useProxy);
	}
	
	static public Socket openSocket(String host, int port, boolean usedPortByClient, URL baseUrl, boolean useProxy)
	throws IOException {
		return (openRoutedSocket(host, null, port, usedPortByClient, baseUrl, useProxy));
	}
	
	/**
	 * Reads a relative CGI URL under baseUrl and expects "SECUREPORT=n", then "RANDOMSEED=n".
	 * Example: "SECUREPORT=443" returns true until reset(); a missing or non-numeric port returns
	 * false. A failure before the answer is fully read leaves the probe pending, and a requested
	 * port of 5307 then still counts as secure.
	 */
	private static boolean probeSecureServer(URL baseUrl, int port) {
		if (secureProbePending) {
			int securePort = 0;
			BufferedReader secureProbeReader = null;
			try {
				URL secureProbeUrl = new URL(baseUrl, "../cgi-bin/ttawebtop.cgi?action=secure");
				URLConnection secureProbeConn = secureProbeUrl.openConnection();
				secureProbeReader = new BufferedReader(new InputStreamReader(secureProbeConn.getInputStream()));
				String secureGood = secureProbeReader.readLine();
				if (secureGood!=null && secureGood.startsWith(securePortPrefix)) {
					try {
						securePort = Integer.parseInt(secureGood.substring(securePortPrefix.length()));						
					} catch (NumberFormatException e) {
						// ignored
					}
				}
				
				String randomSeedConf = secureProbeReader.readLine();
							
				if (randomSeedConf!=null && randomSeedConf.startsWith(randomSeedPrefix)) {
					try {
						int randomSeedi = Integer.parseInt(randomSeedConf.substring(randomSeedPrefix.length()));
						if (randomSeedi > 0) {
							randomSeed = randomSeedi;
						}
					} catch (NumberFormatException e) {
						// ignored
					}					
				}
				
				secureProbePending = false;
				secureProbeReader.close();
			} catch (Throwable t) {
				if (port == LEGACY_SECURE_PORT) {
					securePort = LEGACY_SECURE_PORT;
				}
			} finally {
				if (secureProbeReader != null) {
					try {
						secureProbeReader.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
			secureServerFound = securePort > 0;
		}
		
		return secureServerFound;
	}
	
	/**
	 * Used for route mode 0: a secure server gets the connector class with mode 0, and any other
	 * server takes the plain proxy path with mode 1.
	 */
	private static RoutedSocket createConnection(String host, InetAddress address, int port, URL baseUrl, boolean useProxy)
	throws IOException {		
		RoutedSocket routedSocket = null;
		
		if (probeSecureServer(baseUrl, port)) {
			routedSocket = instantiateTsp();
			if (useProxy) {
				routedSocket.connectViaProxies(host, address, port, 0, baseUrl, useProxy);				
			} else {
				routedSocket.connectRoute(host, address, port, 0, baseUrl);
			}
		} else {
			routedSocket = new RoutedSocket();
			routedSocket.connectViaProxies(host, address, port, 1, baseUrl, useProxy);
		}
		return routedSocket;
	}
	
	/**
	 * The forced port beats the last connected port, which beats the request. Example: forcedPort
	 * NO_PORT, connectedPort 3144 and request 80 give 3144.
	 */
	protected static int applyForcedPort(int port) {
		if (forcedPort != NO_PORT) {
			if (port != forcedPort) {
				return forcedPort;
			}
		} else if (connectedPort != NO_PORT) {
			if (port != connectedPort) {
				return connectedPort;
			}
		}
		
		return port;
	}
	
	private static Socket openRoutedSocket(String host, InetAddress[] allAddresses, int port, boolean usedPortByClient, URL baseUrl, boolean useProxy)
	throws IOException {		
		RoutedSocket routedSocket = null;
		
		if (!usedPortByClient)
			port = applyForcedPort(port);
		
		// A local copy, so an SSL first hop can raise the mode to 3 without changing the shared
		// routeMode.
		int effectiveRouteMode = routeMode;
		SocksProxyClient spc = new SocksProxyClient(baseUrl, host, Integer.toString(port));
		
		ConnectionSpec[] route = parseBaseRoutes(baseUrl);
		
		// The host and port of the route's first spec replace the requested ones.
		if (route != null) {
			if (route[0].isSslEnabled()) effectiveRouteMode = 3;
			host = route[0].getHost();

			port = Integer.parseInt(route[0].getPort());

		}
		
		switch (effectiveRouteMode) {
			case 0:
				routedSocket = createConnection(host, null, port, baseUrl, useProxy);
				break;
			case 1:
				routedSocket = new RoutedSocket();
				routedSocket.connectViaProxies(host, null, port, effectiveRouteMode, baseUrl, useProxy);
				break;
				
			case 2:
			case 3:
				routedSocket = instantiateTsp();	
				
				if (useProxy) {
					routedSocket.connectViaProxies(host, null, port, effectiveRouteMode, baseUrl, useProxy);
				} else {
					routedSocket.connectRoute(host,  null, port, effectiveRouteMode, baseUrl);
				}
				
				break;
		}
		
		// A failure along the chain closes the socket and resets the shared route state, so the
		// next call starts from defaults.
		try {
			spc.connectChain(route, routedSocket.socket);
		} catch (IOException e) {
			try {
				routedSocket.socket.close();
			} catch (IOException ce) {
				// ignored
			}
			reset();
			throw e;
		}
		
		return routedSocket.socket;
	}
	
	protected RoutedSocket()
	throws IOException {
	}
	
	protected void connectRoute(String host, InetAddress address, int port, int effectiveRouteMode, URL baseUrl)
	throws IOException {
		connectViaProxies(host, address, port, effectiveRouteMode, baseUrl, false);
	}
	
	/**
	 * In this class only mode 1 connects; any other mode throws an IOException with no message.
	 * Mode 1 walks the proxy entries in order until one succeeds or a type 0 entry is reached, and
	 * falls back to a direct socket when no proxy succeeded.
	 */
	protected void connectViaProxies(String host, InetAddress address, int port, int effectiveRouteMode, URL baseUrl,
									boolean useProxy)
	throws IOException {
		if (effectiveRouteMode == 1) {
			// Try the configured proxies in turn, falling back to a direct connection
			String proxyConfig = null;
			
			ConnectionException cex = null;
			
			boolean finished = false;
			boolean failure  = false;
			try {
				Enumeration entries = ProxyConfig.getProxyEntries();
				
				while (!finished && entries.hasMoreElements()) {
					proxyConfig = (String)entries.nextElement();
					ProxyConfig pc = new ProxyConfig(proxyConfig);
					
					int type = pc.getType();
					
					try {	
						switch(type) {
							// Ends the walk with socket still unset, which leads to the direct
							// connection below.
							case 0: // direct connection
								finished = true;
								break;
							// The SOCKS entry is logged and skipped, and the walk goes on to the
							// next entry.
							case 2: // SOCKS proxy
								Messages.logKey("E0_NoSocksStandard");								
								failure = true;
								break;
								
							case 1: // HTTP proxy
								if (pc.getPort() < 1) {
									throw new IOException("invalid port");
								}
								
								if (pc.getHost() == null || pc.getHost().length() == 0) {
									throw new IOException("invalid host");
								}
								
								InetAddress pcHost = InetAddress.getByName(pc.getHost());
								socket = new Socket(pcHost, pc.getPort());
								
								messageArgs[0] = pc.getHost();
								messageArgs[1] = Integer.toString(pc.getPort());
								Messages.logMessage("I2_ProxyConnectionMade", messageArgs);
								
								messageArgs[0] = host;
								messageArgs[1] = Integer.toString(port);

								Messages.logMessage("I2_ProxyRemote", messageArgs);
								
								// The returned tunnel socket can be a reopened one after proxy
								// authentication.
								socket = ProxyConfig.connectViaProxy(socket, host, port, baseUrl, pcHost, pc.getHost(), pc.getPort());
								finished = true;
								
								messageArgs[0] = pc.getHost();
								messageArgs[1] = Integer.toString(pc.getPort());
								Messages.logMessage("S2_StandardProxy", messageArgs);
								
								failure = false;

								break;
						}
					} catch (UnknownHostException uhe) {
						failure = true;
						messageArgs[0] = pc.getHost();
						messageArgs[1] = Integer.toString(pc.getPort());
						Messages.logMessage("E2_FailedProxyConnection", messageArgs);
						
					} catch (ConnectionException ce) {
						failure = true;
						cex = ce;
						
					} catch (IOException ioe) {
						failure = true;
						messageArgs[0] = pc.getHost();
						messageArgs[1] = Integer.toString(pc.getPort());
						messageArgs[2] = ioe.getMessage();
						
						Messages.logMessage("E3_FailedStandardProxy", messageArgs);
					}		
				}
			} catch (Throwable uhe) {
				failure = true;				
				messageArgs[0] = uhe.getMessage();
				if (messageArgs[0] == null) {
					messageArgs[0] = ""; 
				}
				messageArgs[1] = null;
				messageArgs[2] = null;
					
				Messages.logMessage("E1_FailedStandardProxy", messageArgs); 
			}
			
			// A later proxy success clears failure, but a SOCKS entry followed by a direct entry
			// leaves it set, which still ends in a direct connection.
			if (socket == null || failure == true) {
				
					messageArgs[0] = host;
					messageArgs[1] = Integer.toString(port);
					
					try {
						socket =  new Socket(host, port); 
						Messages.logMessage("S2_StandardDirect", messageArgs);
											
					} catch (IOException ioe) {
						if (cex != null) {
							throw cex;
						} else {
							throw ioe;
						}
					}
										
			}
			
			// Reached only once a socket exists, so connectedPort holds the last port actually
			// connected.
			setNoDelay(true);
			setDirectRouteMode(effectiveRouteMode);
			setConnectedPort(port);	
		} else {
			throw new IOException();
		}
	}
	
	protected static void setDirectRouteMode(int mode) {
		directRouteMode = mode;
	}

	protected static void setConnectedPort(int port) {
		connectedPort = port;
	}
	
	public static int getConnectedPort() {
		return connectedPort;
	}
	
	/**
	 * Any load or instantiation problem, NoClassDefFoundError included, becomes an IOException
	 * with the localized E0_NoClntTSP message.
	 */
	private static RoutedSocket instantiateTsp()
	throws IOException {
		Class tspClass = null;
		
		try {
			tspClass = getTspClass(true);
			return (RoutedSocket)tspClass.newInstance();
		} catch (Throwable ncdfe) {
			String message = Messages.getMessage("E0_NoClntTSP");
			Messages.logLine(message);
			throw new IOException(message);				
		}		
	}

	/**
	 * Splits the route registered for baseUrl on '@' into one ConnectionSpec per hop, so "a@b"
	 * gives two. Returns null when there is no URL, no registration or an empty route; any parse
	 * error becomes IOException.
	 */
	protected static ConnectionSpec[] parseBaseRoutes(URL baseUrl)
		throws IOException {
		String baseRoute = (baseRoutes == null || baseUrl == null) ? null : (String)baseRoutes.get(baseUrl);
		
		final String delimiter = "@";
		
		ConnectionSpec route[] = null;

		if (baseRoute != null && baseRoute.length() != 0) {
			StringTokenizer st = null;
				
			try {
				st = new StringTokenizer(baseRoute, delimiter);
				
				route = new ConnectionSpec[st.countTokens()];
				
				int i = 0;
				
				while(st.hasMoreTokens()) {
					String route1 = st.nextToken();
					route[i++] = new ConnectionSpec(route1);
				}
			} catch (Exception e) {
				throw new IOException("Invalid base route");
			}	
		}
			
		return route;
	}
	
	/**
	 * The first registration per URL wins, and null is stored as "", so later calls for that URL
	 * change nothing and no route is applied.
	 */
	public static synchronized void registerBaseRoute(URL baseUrl, String baseRoute) {
		if (baseRoutes == null) {
			baseRoutes = new Hashtable();
		}
		
		if (baseRoutes.get(baseUrl) == null) {
			if (baseRoute != null) {
				baseRoutes.put(baseUrl, baseRoute);			
			} else {
				baseRoutes.put(baseUrl, "");
			}
		}
	}
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, which the Throwable catch in
	 * instantiateTsp converts to IOException.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			Error err = new NoClassDefFoundError(e.getMessage());
			throw err; 
		}
	}
}
