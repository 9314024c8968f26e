package com.lorranix.tta.client.tcc.lwplugin.proxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class ProxyResolver {
	private static final String DIRECT_TYPE = "DIRECT"; //NOI18N
	private static final String HTTP_TYPE = "HTTP"; //NOI18N
	private static final String SOCKS_TYPE = "SOCKS"; //NOI18N
	
	private static final String JAVA_VERSION_PREFIX = "14"; //NOI18N	
	private static final String NO_DOT_VERSION_PROPERTY = "javaplugin.nodotversion"; //NOI18N
	private static final int PROXY_CONNECT_TIMEOUT = 5000; // milliseconds
	
	private String proxyType = DIRECT_TYPE;	
	private String host;
	private String proxyAddress;
	private int port;

	/**
	 * Only MalformedURLException escapes; any other failure, including an unparsable port, is
	 * swallowed and the fields keep whatever was set before it.
	 */
	public ProxyResolver(String url) throws MalformedURLException {
		try {
			resolve(url);
		} catch (MalformedURLException e) {
			throw e;
		} catch (Exception e) {}
	}

	public int getPort() {
		return port;
	}

	public String getProxyAddress() {
		return proxyAddress;
	}

	public String getHost() {
		return host;
	}

	public String getProxyType() {
		return proxyType;
	}

	/**
	 * Makes the resolved HTTP proxy the one this JVM's own HTTP and HTTPS connections use.
	 * Nothing is set when the URL goes direct.
	 */
	public void apply() {
		if (host != null && HTTP_TYPE.equals(proxyType)) {
			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", Integer.toString(port));
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", Integer.toString(port));
		}
	}

	private void resolve(String url) throws MalformedURLException {
		try {
			URL u = new URL(url);
			// The cast fails for URLs whose handler is not HTTP; that failure is swallowed, so
			// such URLs get no proxy address.
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			conn.disconnect();

			String version = System.getProperty(NO_DOT_VERSION_PROPERTY);
			// The plugin proxy manager is used only when this property exists and starts with the
			// prefix; otherwise the default ProxySelector is used.
			if ((version != null) && (version.startsWith(JAVA_VERSION_PREFIX))) {
				proxyAddress = getPluginProxy(u);
			} else {
				proxyAddress = selectSystemProxy(url);
			}
		} 
		catch (MalformedURLException e) {
			throw e;
		} 
		catch (Exception e) {
			//ignore
		}
		if (proxyAddress != null) {
			// Splits on the last colon, so "cache:3128" gives host "cache" and port 3128, and any
			// earlier colons stay in the host.
			int index = (proxyAddress.lastIndexOf(":")+1);
			port = Integer.parseInt(proxyAddress.substring(index));
			host = proxyAddress.substring(0, proxyAddress.lastIndexOf(":"));
		}
	}

	private String selectSystemProxy(String url) {
		String proxyString = null;
		// the proxy selector is looked up via reflection
		try {
			Object selector = null;
			URI u = new URI(url);

			// Every class and method is looked up by name; if any is missing, the lookup ends and
			// null is returned.
			Class selectorClass = Class.forName("java.net.ProxySelector"); //NOI18N
			Method m = selectorClass.getMethod("getDefault", (Class[])null); //NOI18N
			if (m != null) {
				selector = m.invoke(selectorClass, (Object[])null);
			}

			m = selectorClass.getMethod("select", new Class[] { URI.class }); //NOI18N
			if (m != null) {
				List proxies = (List)m.invoke(selector, new Object[] { u });

				if (proxies.size() > 0) {
					Class enumClass = Class.forName("java.lang.Enum"); //NOI18N
					Method nameMethod = enumClass.getMethod("name", (Class[])null); //NOI18N

					Class proxyClass = Class.forName("java.net.Proxy"); //NOI18N
					Method addressMethod = proxyClass.getMethod("address", (Class[])null); //NOI18N
					Method typeMethod = proxyClass.getMethod("type", (Class[])null); //NOI18N

					if ((addressMethod != null) && (typeMethod != null)) {
						for (int i=0; i<proxies.size(); i++) {
							Object candidate = proxies.get(i);

							InetSocketAddress address = (InetSocketAddress)addressMethod.invoke(candidate, (Object[])null);
							Object type = typeMethod.invoke(candidate, (Object[])null);

							// SOCKS entries are skipped. The type is taken from every other entry,
							// even a DIRECT one with no address, so it ends as the last such entry
							// examined.
							if (!((String)nameMethod.invoke(type, (Object[])null)).equals(SOCKS_TYPE)) {
								// record the type of the non-SOCKS proxy
								proxyType = (String)nameMethod.invoke(type, (Object[])null);
								if (address != null) {
									StringBuffer buf = new StringBuffer();

									buf.append(address.getHostName());
									buf.append(":"); //NOI18N
									buf.append(Integer.toString(address.getPort()));

									// Each candidate overwrites the result. The first one that
									// accepts a TCP connection ends the loop; if none does, the
									// last candidate with an address is returned.
									proxyString = buf.toString();
									// try connect to test if proxy is up
									Socket s = null;
									try {
										s = new Socket();
										s.connect(new InetSocketAddress(address.getHostName(), address.getPort()), PROXY_CONNECT_TIMEOUT);
										s.close();
										break;
									} 
									catch (IOException e) { try { s.close(); } catch (IOException e2) {} }
								}
							}
						}
					}
				}
			}

		} catch (ClassNotFoundException e) {
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		} catch (URISyntaxException e) {
		}

		return proxyString;
	}

	private String getPluginProxy(URL u) {
		String proxyAddr = null;
		String proxy = null;
		int    port = 0;
		Object proxyInfo = null;
		Method getProxyInfo = null;

		Class[] getProxyInfoArgs = new Class[1];
		getProxyInfoArgs[0] = URL.class;
		final String pluginProxyManager = "sun.plugin.net.proxy.PluginProxyManager"; //NOI18N
		final String getProxyInfoMethod = "getProxyInfo"; //NOI18N

		try {
			Class proxyManagerClass = Class.forName(pluginProxyManager);
			getProxyInfo = proxyManagerClass.getMethod(getProxyInfoMethod, getProxyInfoArgs);

			if (getProxyInfo != null) {
				Object[] getProxyInfoParams = new Object[1];
				getProxyInfoParams[0] = u;
				try {
					proxyInfo = getProxyInfo.invoke(proxyManagerClass, getProxyInfoParams);
				} catch (IllegalAccessException   e) {}
				  catch (InvocationTargetException e) {}
			}
		} catch (ClassNotFoundException e) {}
		  catch (NoSuchMethodException  e) {}
		
		if (proxyInfo != null) {
			try {
				Class proxyInfoClass = proxyInfo.getClass();
				
				Method isSocksUsed = proxyInfoClass.getMethod("isSocksUsed", (Class[])null); //NOI18N
				// the result does not change the lookup below
				((Boolean)isSocksUsed.invoke(proxyInfo,  (Object[])null)).booleanValue();
				// read the proxy host and port
				Method getProxy = proxyInfoClass.getMethod("getProxy", (Class[])null); //NOI18N
				Method getPort = proxyInfoClass.getMethod("getPort", (Class[])null); //NOI18N

				// The type is always HTTP here, whatever the SOCKS flag says.
				proxyType = HTTP_TYPE;
				proxy = (String)getProxy.invoke(proxyInfo, (Object[])null);
				port = ((Integer)getPort.invoke(proxyInfo, (Object[])null)).intValue();
			} 
			catch (NoSuchMethodException e) {}
			catch (IllegalAccessException e) {}
			catch (InvocationTargetException e) {}
		}

		// Gives "host:port", the form resolve splits. If reading the port failed after the host
		// was read, the port stays 0.
		if (proxy != null) {
			StringBuffer buf = new StringBuffer();

			buf.append(proxy);
			buf.append(":"); //NOI18N
			buf.append(Integer.toString(port));

			proxyAddr = buf.toString();
		}
		return proxyAddr;
	}
}
