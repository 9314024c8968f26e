package https.url;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import app.tls.SecurityParameters;

/**
 * URLStreamHandler for https, supporting both direct connections and HTTPS
 * via an HTTP proxy.
 */

public class HttpsStreamHandler extends URLStreamHandler
{
	private SecurityParameters securityParameters;
	private String proxyHost = null;
	private int proxyPort = -1;
	
	/**
	 * Creates an HttpsStreamHandler and associates it with the supplied security parameters.
	 * @param securityParameters -- a SecurityParameters.
	 */
	protected HttpsStreamHandler( SecurityParameters securityParameters )
	{
		this.securityParameters = securityParameters;
	}
	
	/**
	 * Creates an HttpsStreamHandler and associates it with the supplied security parameters,
	 * proxy host and proxy port.
	 * @param securityParameters -- a SecurityParameters.
	 * @param proxyHost -- the proxy host
	 * @param proxyPort -- the proxy port
	 */
	public HttpsStreamHandler( SecurityParameters securityParameters, String proxyHost, int proxyPort )
	{
		this.securityParameters = securityParameters;
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	/**
	 * @see java.net.URLStreamHandler#openConnection(URL)
	 */
	public URLConnection openConnection( URL url ) throws IOException
	{
		// The proxy is used only when a host is set and the port is not -1. The URL is passed
		// through unchanged to the protected constructor, which skips the https-to-http rewrite.
		if ( proxyHost != null && proxyPort != -1 )
		{
			return new HttpsConnection(url,securityParameters,proxyHost,proxyPort);
		}
		else
		{
			return new HttpsConnection(url,securityParameters);
		}
	}
}
