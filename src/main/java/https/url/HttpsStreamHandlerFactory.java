/*
 * Supplies HTTPS stream handlers to java.net.URL when registered as its handler factory. Each
 * handler gets the stored SecurityParameters and, when both proxy host and port are set, that
 * proxy. The no-argument and proxy-only constructors create a fresh SecurityParameters.
 */
package https.url;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

import app.tls.SecurityParameters;

/**
 * Implementation of URLStreamHandlerFactory that can create https handlers.
 */

public class HttpsStreamHandlerFactory implements URLStreamHandlerFactory
{
	private SecurityParameters securityParameters = null;
	private String proxyHost = null;
	private int proxyPort = -1;

	public HttpsStreamHandlerFactory( )
	{
		this(new SecurityParameters());
	}
	
	public HttpsStreamHandlerFactory( SecurityParameters securityParameters )
	{
		this.securityParameters = securityParameters;
	}
	
	public HttpsStreamHandlerFactory( String proxyHost, int proxyPort )
	{
		this(new SecurityParameters(),proxyHost,proxyPort);
	}
	
	public HttpsStreamHandlerFactory( SecurityParameters securityParameters, String proxyHost, int proxyPort )
	{
		this.securityParameters = securityParameters;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}
	
	public URLStreamHandler createURLStreamHandler(String protocol)
	{
		if ( protocol.equalsIgnoreCase("https") )
		{
			if ( proxyHost != null && proxyPort != -1 )
			{
				return new HttpsStreamHandler(securityParameters,proxyHost,proxyPort);
			}
			else
			{
				return new HttpsStreamHandler(securityParameters);
			}
		}
		// Returning null for any other protocol lets URL fall back to its built-in handlers.
		return null;
	}
}
